/*
 * Robolectric tests that drive the app from the home screen into a channel list and one article,
 * using ReadingDriver and AppDriver. They check the article screen's WebView through its shadow:
 * the cached HTML file it loads, the script URLs it is handed, the script interface that reports
 * pictures, and the intents that sharing and links start. Every test opens the same channel path
 * and article, so all of them rely on the backend stub's fixed pages under BASE. The helpers share
 * and waitPage wrap the share dialog's tap and the poll for one page's cache file.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.MD5;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J19-J22: reading an article, going on to the next, sharing it, its links. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/**
	 * Root of the backend stub, as the cache keys see it: pages sit at "html/<id>.html" and
	 * pictures under "img/".
	 */
	private static final String BASE = "http://androidphone.backend.example/";

	@Test
	public void articleIsCachedStyledMarkedReadAndItsPicturesSwappedIn() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		// Row 1 holds the article. Its item URL keys one cache file, the fetched article data,
		// while the rendered page is cached under a separate key, html/10001.html.
		String itemUrl = ((Item) rows.getAdapter().getItem(1)).getUrl();
		ArticleActivity article = ReadingDriver.openArticle(list, "渔村三日");
		final WebView web = ReadingDriver.currentWebView(article);
		String loaded = shadowOf(web).getLastLoadedUrl();
		assertTrue(ReadingDriver.cacheFile(itemUrl).exists());
		assertEquals("file://" + ReadingDriver.cacheFile(BASE + "html/10001.html"), loaded);
		String page = ReadingDriver.page(loaded);
		assertTrue(page.contains("<h1>渔村三日</h1>"));

		// while the page loads its font size style is set, when done it counts as read
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		// At 50 percent progress the style script is the last URL loaded, so the page is not yet
		// counted as read.
		assertEquals("javascript:changestyle(1)", shadowOf(web).getLastLoadedUrl());
		// a history of over 10000 read articles is started afresh with this one
		SQLiteDatabase db = new DbHelper(article).getWritableDatabase();
		// All 10001 inserts go into one transaction, so they commit together instead of once per
		// row.
		db.beginTransaction();
		// i runs from 0 to 10000 inclusive, giving 10001 rows: one more than the 10000 limit.
		for (int i = 0; i <= 10000; i++) {
			db.execSQL("insert into read(url) values(?)", new Object[] { BASE + "read/" + i });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// The test's own connection is closed before the activity's helper writes, at progress
		// 100.
		db.close();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(new DbHelper(article).isRead(itemUrl));
		// read/0 is the first row inserted. Its absence shows the table was emptied, not just
		// given one more row.
		assertFalse(new DbHelper(article).isRead(BASE + "read/0"));
		// The list row, redrawn, now shows the tick drawable as its read mark.
		assertEquals(R.drawable.tick, ReadingDriver.background(rows.getAdapter().getView(1, null, rows)
				.findViewById(R.id.leftTopImage)));

		// the page reports its pictures; with image mode on they are saved and swapped in
		Matcher m = Pattern.compile("var IMAGES=\\[\"(.*)\"\\];").matcher(page);
		// The page's script holds the picture URLs as a JS string array. group(1) is the text
		// between the first and the last quote, and splitting it on the "," separator yields the
		// bare URLs.
		assertTrue(m.find());
		String[] images = m.group(1).split("\",\"");
		assertEquals(2, images.length);
		// as the page's script reaches it: a method marked for script
		Object add = shadowOf(web).getJavascriptInterface("add");
		Method report = add.getClass().getMethod("getAllImageUrl", String[].class);
		assertTrue(report.isAnnotationPresent(JavascriptInterface.class));
		// The interface object's class need not be public, so reflective invocation is allowed
		// explicitly.
		report.setAccessible(true);
		// Casting to Object passes the array as the single varargs argument instead of spreading
		// it into several.
		report.invoke(add, (Object) images);
		// Once the pictures are reported, the page's end starts saving them.
		shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
		// the page is handed each picture on the screen's thread, not on the one that saves them
		File last = new File(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(images[1]));
		ReadingDriver.idle();
		// Polls up to 1500 × 20 ms = 30 s for the last file to get content.
		for (int i = 0; i < 1500 && last.length() == 0; i++) {
			Thread.sleep(20);
		}
		// Saving is over, but the main looper has not run yet, so the WebView has not been handed
		// the pictures.
		assertEquals("javascript:changestyle(1)", shadowOf(web).getLastLoadedUrl());
		AppDriver.waitFor("the pictures swapped in", new Callable<Boolean>() {
			public Boolean call() {
				return "javascript:imgLoading()".equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		for (String image : images) {
			// Every reported picture ends up as a non-empty file.
			assertTrue(image, new File(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(image)).length() > 0);
		}
	}

	@Test
	public void anArticleSavedCutShortSaysTimeoutAndLiftsItsProgress() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		File cache = ReadingDriver.cacheFile(((Item) rows.getAdapter().getItem(1)).getUrl());
		ArticleActivity article = ReadingDriver.openArticle(list, "渔村三日");
		// The first article is closed so the list can open it again after the cache is damaged.
		AppDriver.tap(article.findViewById(R.id.backBtn));
		// the saved article cut short, as a write broken off leaves it, and the backend away
		Files.write(cache.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><art".getBytes(StandardCharsets.UTF_8));
		ReadingDriver.backendDown();
		// Clears earlier toasts so the latest toast comes from this open.
		ShadowToast.reset();
		ReadingDriver.tap(list, "渔村三日");
		final ArticleActivity cut = AppDriver.follow(ArticleActivity.class);
		AppDriver.waitFor("the progress lifted", new Callable<Boolean>() {
			public Boolean call() {
				return !cut.findViewById(R.id.progress_layout).isShown();
			}
		});
		// A damaged cache with no backend ends with the timeout toast, once the progress overlay
		// is hidden.
		assertEquals(cut.getString(R.string.net_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingUpAtTheListsEndLoadsItsNextPageAndPullingDownGoesBack() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		// the page's last article, reached from its first one by pulling up
		ReadingDriver.tapRow(list, 0);
		final ArticleActivity article = AppDriver.follow(ArticleActivity.class);
		waitPage(article, "10001");
		// Dragging from y 400 to y 20 is a pull up, which moves on to a next article.
		ReadingDriver.drag(ReadingDriver.currentPull(article), 400, 20);
		waitPage(article, "10003");
		ReadingDriver.drag(ReadingDriver.currentPull(article), 400, 20);
		waitPage(article, "10002");
		// At the end of the loaded list page, the "more" text shows that the next pull fetches the
		// list's next page.
		assertTrue(AppDriver.texts(article).contains(article.getString(R.string.more)));

		ReadingDriver.drag(ReadingDriver.currentPull(article), 400, 20);
		waitPage(article, "10004");
		// The first article of the new page names the article before it.
		assertTrue(AppDriver.texts(article).contains("上一篇：一篇没有图的短记"));

		// Dragging from y 20 to y 400 is a pull down, which goes back to the previous article.
		ReadingDriver.drag(ReadingDriver.currentPull(article), 20, 400);
		waitPage(article, "10002");
	}

	@Test
	public void shareGoesToSystemShareAndToSinaAfterItsBind() throws Exception {
		MainActivity home = ReadingDriver.home();
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		ArticleActivity article = ReadingDriver.openArticle(list, "渔村三日");

		// Item 0 of the share dialog is the system share.
		share(article, 0);
		Intent chooser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text starts with the bracketed title and the app's attribution.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("【渔村三日】（分享自橙子新闻）"));

		// not bound: the bind page; bound: the send screen with the article's first picture
		share(article, 1);
		WebViewActivity web = AppDriver.follow(WebViewActivity.class);
		WeiboSteps.signIn(web);
		// Signing in stores "ok" under "sina" in the "weibo" preferences. That is what lets the
		// next share skip the bind page.
		assertEquals("ok", article.getSharedPreferences("weibo", 0).getString("sina", ""));
		share(article, 1);
		Intent weibo = AppDriver.nextStarted();
		assertEquals(WeiboSendActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals("archive", weibo.getStringExtra("from"));
		assertEquals("10001", weibo.getStringExtra("id"));
		// The picture handed on is the article's first picture in its t400 form.
		assertEquals(BASE + "img/a/10001_1.t400.jpg", weibo.getStringExtra("url"));
		// Sharing also sets the global weibo type, which other screens read.
		assertEquals("sina", Globals.k_weibo_type);

		// an article its source keeps from sharing
		AppDriver.tap(article.findViewById(R.id.backBtn));
		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();
		list = ReadingDriver.openChannel(home, "A+餐厅", "巷子里的牛肉面");
		// Row 2 of that channel's list is the article whose source forbids sharing.
		ReadingDriver.tapRow(list, 2);
		article = AppDriver.follow(ArticleActivity.class);
		ReadingDriver.waitLoaded(article);
		// Here the share button shows no dialog, only a toast.
		AppDriver.tap(article.findViewById(R.id.shareBtn));
		assertEquals(article.getString(R.string.sorry_article_cannot_share),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void minisiteLinkOpensInTheInAppBrowser() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		ArticleActivity article = ReadingDriver.openArticle(list, "渔村三日");
		WebView web = ReadingDriver.currentWebView(article);
		String page = ReadingDriver.page(shadowOf(web).getLastLoadedUrl());
		Matcher m = Pattern.compile("href=\"(add://global[^\"]*)\"").matcher(page);
		assertTrue(m.find());
		// Inside an href the ampersands are HTML-escaped, so they are turned back into "&" before
		// the link is handed on.
		String link = m.group(1).replace("&amp;", "&");
		// Returning true means the article's WebView does not load the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		LinkWebViewActivity browser = AppDriver.follow(LinkWebViewActivity.class);
		// The in-app browser loads the minisite page that the link's parameters point to.
		assertEquals(BASE + "mini/c3741.html",
				shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/**
	 * Taps share, clicks the given item of the latest dialog, then idles so the started intent or
	 * activity is recorded.
	 */
	private static void share(ArticleActivity article, int item) {
		AppDriver.tap(article.findViewById(R.id.shareBtn));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		ReadingDriver.idle();
	}

	/**
	 * Polls until the current WebView has loaded the cache file of the given page id.
	 */
	private static void waitPage(final ArticleActivity article, final String id) throws Exception {
		final String file = "file://" + ReadingDriver.cacheFile(BASE + "html/" + id + ".html");
		AppDriver.waitFor("the page of " + id, new Callable<Boolean>() {
			public Boolean call() {
				// The WebView is looked up anew on each poll, so the check follows whichever view
				// is current after a pull.
				return file.equals(shadowOf(ReadingDriver.currentWebView(article)).getLastLoadedUrl());
			}
		});
	}
}
