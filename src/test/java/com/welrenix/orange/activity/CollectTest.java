/*
 * Robolectric tests of favourites: starring from a list row and from the article, the home menu's
 * favourites screen, removal while that screen is stopped, and deleting them all from the
 * settings. Most tests go through the UI with ReadingDriver and AppDriver and check the results
 * through DbHelper. Two tests call DbHelper and DateParseUtil directly, for the rules behind
 * favourites and the date labels. The helpers star and tapRow wrap the taps that the UI tests
 * repeat.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.activity.setting.SettingClearCacheActivity;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.DateParseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J28-J30: favourites; the rules of favourites and of the lists' date labels. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {

	@Test
	public void favouriteTogglesFromAListRowAndFromTheArticle() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		// This helper reads the same database that the app's screens write.
		DbHelper db = new DbHelper(list);
		star(list, "渔村三日");
		assertEquals(list.getString(R.string.favorsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("渔村三日", db.getCollectionList().get(0).getTitle());
		// The same star toggles: a second tap removes the favourite.
		star(list, "渔村三日");
		assertEquals(list.getString(R.string.delfavor), ShadowToast.getTextOfLatestToast());
		// "10001" is the id of this article.
		assertFalse(db.hasCollected("10001"));

		ArticleActivity article = ReadingDriver.openArticle(list, "渔村三日");
		AppDriver.tap(article.findViewById(R.id.favBtn));
		assertEquals(article.getString(R.string.favorsuccess), ShadowToast.getTextOfLatestToast());
		Item stored = db.getCollectionList().get(0);
		assertEquals("10001", stored.getId());
		// Adding from the article stores its id and its first picture as the list picture.
		assertEquals("http://androidphone.backend.example/img/a/10001_1.jpg", stored.getLitpic());
		AppDriver.tap(article.findViewById(R.id.favBtn));
		assertEquals(article.getString(R.string.delfavor), ShadowToast.getTextOfLatestToast());
		assertFalse(db.hasCollected("10001"));
	}

	@Test
	public void favouritesFromTheHomeMenuShowNewestFirstAndOpenTheArticle() throws Exception {
		MainActivity home = ReadingDriver.home();
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		star(list, "渔村三日");
		// Starred in this order, so this one is the newer favourite.
		star(list, "古村的石板路");
		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();

		ReadingDriver.press(home, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(home.findViewById(R.id.collectLayout));
		ReadingDriver.leaveHome();
		CollectActivity collect = AppDriver.follow(CollectActivity.class);
		ReadingDriver.waitShown(collect, "渔村三日");
		List<String> texts = AppDriver.texts(collect);
		// A lower index means the row sits higher on screen, so the newest favourite comes first.
		assertTrue(texts.indexOf("古村的石板路") < texts.indexOf("渔村三日"));
		// a touch on one row that the system takes back, then a finger's tap on another opens it
		ListView rows = (ListView) collect.findViewById(R.id.mediaList_listView);
		// DOWN followed by CANCEL on one row must not open it. Only the DOWN and UP on the other
		// row open an article, and that article must be 10001.
		HomeGridTest.touch(rows, MotionEvent.ACTION_DOWN, ReadingDriver.row(collect, "古村的石板路"));
		HomeGridTest.touch(rows, MotionEvent.ACTION_CANCEL, ReadingDriver.row(collect, "古村的石板路"));
		HomeGridTest.touch(rows, MotionEvent.ACTION_DOWN, ReadingDriver.row(collect, "渔村三日"));
		HomeGridTest.touch(rows, MotionEvent.ACTION_UP, ReadingDriver.row(collect, "渔村三日"));
		ArticleActivity article = AppDriver.follow(ArticleActivity.class);
		ReadingDriver.waitLoaded(article);
		assertTrue(shadowOf(ReadingDriver.currentWebView(article)).getLastLoadedUrl()
				.endsWith(ReadingDriver.cacheFile("http://androidphone.backend.example/html/10001.html")
						.getName()));
	}

	@Test
	public void theLastFavouriteRemovedInItsArticleIsGoneFromTheListOnReturn() throws Exception {
		MainActivity home = ReadingDriver.home();
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		star(list, "渔村三日");
		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();

		ReadingDriver.press(home, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(home.findViewById(R.id.collectLayout));
		ReadingDriver.leaveHome();
		// A controller keeps the favourites screen so its lifecycle can be driven by hand.
		ActivityController<CollectActivity> collect = AppDriver.followController(CollectActivity.class);
		ReadingDriver.waitShown(collect.get(), "渔村三日");
		ReadingDriver.tap(collect.get(), "渔村三日");
		// Pause and stop, as when the article covers the screen.
		collect.pause().stop();
		ArticleActivity article = AppDriver.follow(ArticleActivity.class);
		ReadingDriver.waitLoaded(article);
		AppDriver.tap(article.findViewById(R.id.favBtn));
		assertEquals(article.getString(R.string.delfavor), ShadowToast.getTextOfLatestToast());
		AppDriver.tap(article.findViewById(R.id.backBtn));
		// Restart, start and resume, as on return from the article. This is when the list must
		// drop the removed favourite.
		collect.restart().start().resume();
		AppDriver.watch(collect.get(), 200);
		assertFalse(AppDriver.texts(collect.get()).contains("渔村三日"));
		// With no favourites left, the guide image is shown in place of the list.
		assertTrue(collect.get().findViewById(R.id.guideImage).isShown());
	}

	@Test
	public void allFavouritesDeletedFromTheSettingsAndThenNoneAreLeft() throws Exception {
		MainActivity home = ReadingDriver.home();
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		star(list, "渔村三日");
		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();

		AppDriver.tap(home.findViewById(R.id.settingView));
		ReadingDriver.leaveHome();
		SettingActivity settings = AppDriver.follow(SettingActivity.class);
		// Row 3 of the settings list opens the clear-cache screen, and row 2 there deletes the
		// favourites.
		tapRow((ListView) settings.findViewById(R.id.listView), 3);
		final SettingClearCacheActivity clear = AppDriver.follow(SettingClearCacheActivity.class);
		ListView rows = (ListView) clear.findViewById(R.id.listView);
		tapRow(rows, 2);
		final String done = clear.getString(R.string.deleteCollectionSucess);
		// Deleting ends with a toast that may come later, so the test polls for it.
		AppDriver.waitFor("the favourites deleted", new Callable<Boolean>() {
			public Boolean call() {
				return done.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(new DbHelper(clear).getCollectionList().isEmpty());

		// A second delete with nothing stored gives the "no data" toast instead.
		tapRow(rows, 2);
		final String none = clear.getString(R.string.noCollectData);
		AppDriver.waitFor("nothing to delete", new Callable<Boolean>() {
			public Boolean call() {
				return none.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void anArticleIsAFavouriteOnceWhicheverWayItIsAdded() {
		DbHelper db = new DbHelper(AppDriver.app());
		Item item = new Item();
		item.setId("10001");
		item.setTitle("渔村三日");
		// addCollection returns true on the first add and false for the same id again.
		assertTrue(db.addCollection(item));
		assertFalse(db.addCollection(item));
		ArticleInfo info = new ArticleInfo();
		info.setId("10001");
		info.setTitle("渔村三日");
		// An ArticleInfo with the same id is refused too, so favourites are unique by id across
		// both types.
		assertFalse(db.addCollection(info));
		assertEquals(1, db.getCollectionList().size());
		// Deleting returns true only while the id is present.
		assertTrue(db.deletedCollection("10001"));
		assertFalse(db.deletedCollection("10001"));
		assertFalse(db.hasCollectData());
	}

	@Test
	public void datesAreLabelledTodayYesterdayOrByTheirDay() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		assertEquals("今天", DateParseUtil.convertDate(day.format(c.getTime())));
		String now = DateParseUtil.getTimeText(c.getTimeInMillis());
		// Today's time text uses a full-width colon and zero-padded fields; 9:05, for example,
		// gives "今天 09：05".
		assertEquals(String.format("今天 %02d：%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)), now);
		c.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("昨天", DateParseUtil.convertDate(day.format(c.getTime())));
		assertTrue(DateParseUtil.getTimeText(c.getTimeInMillis()).startsWith("昨天 "));
		// Three days back, a date is no longer labelled. Calendar.MONTH is zero-based, hence the
		// +1, and neither field is padded, as "2012-07-20" → "7月20日" shows.
		c.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日",
				DateParseUtil.convertDate(day.format(c.getTime())));
		// Older times are given as the plain yyyy-MM-dd day.
		assertEquals(day.format(c.getTime()), DateParseUtil.getTimeText(c.getTimeInMillis()));
		assertEquals("7月20日", DateParseUtil.convertDate("2012-07-20"));
		// Unparsable or null input gives an empty label.
		assertEquals("", DateParseUtil.convertDate("not a date"));
		assertEquals("", DateParseUtil.convertDate(null));
	}

	/** Taps the favourite star of the list's row that shows the title. */
	private static void star(MediaListActivity list, String title) {
		// Finds the row by its title and taps its star view.
		AppDriver.tap(ReadingDriver.row(list, title).findViewById(R.id.collectImage));
	}

	/** Taps the row of the list shown at the position, once the list takes taps. */
	private static void tapRow(final ListView rows, final int position) throws Exception {
		// The overlay may be absent from the layout, so null is allowed.
		final View overlay = rows.getRootView().findViewById(R.id.progress_layout);
		AppDriver.waitFor("row " + position + " to tap", new Callable<Boolean>() {
			public Boolean call() {
				// getChildAt counts shown child views, so the position is from the first visible
				// row. The tap waits until that row exists and no progress overlay covers the
				// list.
				return rows.getChildAt(position) != null
						&& (overlay == null || overlay.getVisibility() == View.GONE);
			}
		});
		AppDriver.tapItem(rows.getChildAt(position));
		// Idles so the screen or action the tap starts has been run.
		ReadingDriver.idle();
	}
}
