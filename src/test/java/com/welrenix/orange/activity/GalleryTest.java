package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.SettingPreference;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J23-J27: an article's pictures, saving, the thumbnail grid, forwarding, pictures on demand. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * The prefix of the picture URLs that the tests expect from the backend.
	 */
	private static final String BASE = "http://androidphone.backend.example/";

	@Test
	public void galleryPagesByFlingDoubleTapZoomsFullScreenAndSaves() throws Exception {
		// Index 1 opens the article's second picture, so the counter shows 2/2.
		final ImageCollectionActivity gallery = gallery("渔村三日", 1);
		assertEquals("2/2", counter(gallery));
		waitPicture(gallery);
		assertTrue(AppDriver.texts(gallery).contains("渔村三日 2"));
		// A swipe from x 20 to 300 moves right and goes back one page.
		swipe(gallery, 20, 300);
		assertEquals("1/2", counter(gallery));
		waitPicture(gallery);

		// double tap: full screen, where a pinch zooms and a zoomed picture stays put
		doubleTap(gallery);
		assertFalse(gallery.findViewById(R.id.topBar).isShown());
		pinch(picture(gallery));
		// While zoomed, the same swipe leaves the page at 1/2.
		swipe(gallery, 300, 20);
		assertEquals("1/2", counter(gallery));
		// A second double tap restores the top bar, and the swipe pages forward again.
		doubleTap(gallery);
		assertTrue(gallery.findViewById(R.id.topBar).isShown());
		swipe(gallery, 300, 20);
		assertEquals("2/2", counter(gallery));

		waitPicture(gallery);
		AppDriver.tap(gallery.findViewById(R.id.saveBtn));
		// The toast is the pic_has_saved_into text followed by the file's path. The path is cut
		// out of it, then checked to be under SAVE_IMAGE_PATH and not empty.
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(gallery.getString(R.string.pic_has_saved_into)));
		File saved = new File(toast.substring(gallery.getString(R.string.pic_has_saved_into).length()));
		assertTrue(saved.getPath().startsWith(Globals.SAVE_IMAGE_PATH));
		assertTrue(saved.length() > 0);
	}

	@Test
	public void pictureChosenFromTheThumbnailGridIsShownBack() throws Exception {
		ImageCollectionActivity gallery = gallery("古村的石板路", 0);
		assertEquals("1/3", counter(gallery));
		AppDriver.tap(gallery.findViewById(R.id.thumbBtn));
		ImageGridActivity grid = AppDriver.follow(ImageGridActivity.class);
		final GridView cells = (GridView) grid.findViewById(R.id.gridView);
		assertEquals(3, cells.getCount());
		// The third picture's c100x100 thumbnail URL; its cache file existing means the grid has
		// loaded.
		final String thumb = BASE + "img/a/10003_3.c100x100.jpg";
		AppDriver.waitFor("the thumbnails", new Callable<Boolean>() {
			public Boolean call() {
				return new File(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(thumb)).exists();
			}
		});
		AppDriver.tapItem(cells.getChildAt(2));
		assertTrue(grid.isFinishing());
		// Robolectric does not deliver the grid's result, so its result code and intent are handed
		// to the gallery here, which then shows 3/3.
		shadowOf(gallery).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(),
				shadowOf(grid).getResultIntent());
		assertEquals("3/3", counter(gallery));
		assertTrue(AppDriver.texts(gallery).contains("古村的石板路 3"));
	}

	@Test
	public void pictureForwardedToSinaAfterItsBind() throws Exception {
		ImageCollectionActivity gallery = gallery("渔村三日", 1);
		// Before binding, item 0 of the share dialog opens the Sina sign-in page, sinaUrl plus
		// sid.
		forward(gallery, 0);
		WebViewActivity web = AppDriver.follow(WebViewActivity.class);
		assertEquals(gallery.getString(R.string.sinaUrl) + Globals.sid,
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		WeiboSteps.signIn(web);
		// After the sign-in, the same item starts WeiboSendActivity with the full picture URL and
		// its caption.
		forward(gallery, 0);
		Intent send = AppDriver.nextStarted();
		assertEquals(WeiboSendActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isCollections", false));
		assertEquals(BASE + "img/a/10001_2.jpg", send.getStringExtra("url"));
		assertEquals("渔村三日 2", send.getStringExtra("imgdescription"));
		assertEquals("sina", Globals.k_weibo_type);
	}

	@Test
	public void imageModeOffListPictureLoadsOnTapAndAnUnloadedPictureIsNotSaved() throws Exception {
		MainActivity home = ReadingDriver.home();
		// With TEXTMODE false, the row shows downloadImage in place of the picture until it is
		// tapped.
		SettingPreference.setBooleanPreference(home, SettingPreference.TEXTMODE, false);
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		final View row = ReadingDriver.row(list, "渔村三日");
		final View download = row.findViewById(R.id.downloadImage);
		assertTrue(download.isShown());
		ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		String litpic = ((Item) rows.getAdapter().getItem(1)).getLitpic();
		// The cached name is the MD5 of litpic with ".jpg" replaced by
		// ".c<PICWIDTH>x<PICHEIGHT>.jpg". For instance, a.jpg with 120 and 90 becomes
		// a.c120x90.jpg.
		final File cached = new File(Globals.IMAGEPATH + MD5.toMD5(litpic.replace(".jpg",
				".c" + Globals.PICWIDTH + "x" + Globals.PICHEIGHT + ".jpg")));
		assertFalse(cached.exists());
		AppDriver.tap(download);
		// The download button hides once the picture has loaded.
		AppDriver.waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return !download.isShown();
			}
		});
		assertTrue(cached.length() > 0);
		assertTrue(row.findViewById(R.id.mediaList_adapter_logo).getBackground() != null);

		ImageCollectionActivity gallery = gallery(ReadingDriver.openArticle(list, "渔村三日"), 0);
		// The picture is not loaded, so the placeholder shows and saving is refused.
		assertTrue(gallery.findViewById(R.id.iv_default).isShown());
		AppDriver.tap(gallery.findViewById(R.id.saveBtn));
		assertEquals(gallery.getString(R.string.pic_save_fail), ShadowToast.getTextOfLatestToast());
		// a tap on the placeholder loads the picture
		AppDriver.tap(gallery.findViewById(R.id.iv_default));
		waitPicture(gallery);
		assertFalse(gallery.findViewById(R.id.iv_default).isShown());
	}

	@Test
	public void aPictureNotLoadedPickedInTheGridIsNotSavedAsTheOneBefore() throws Exception {
		MainActivity home = ReadingDriver.home();
		SettingPreference.setBooleanPreference(home, SettingPreference.TEXTMODE, false);
		MediaListActivity list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		ImageCollectionActivity gallery = gallery(ReadingDriver.openArticle(list, "古村的石板路"), 0);
		// the first loaded, then the third, not loaded, picked in the thumbnail grid
		AppDriver.tap(gallery.findViewById(R.id.iv_default));
		// The first picture is loaded, so the gallery holds a saved-ready bitmap when the third is
		// picked.
		waitPicture(gallery);
		AppDriver.tap(gallery.findViewById(R.id.thumbBtn));
		ImageGridActivity grid = AppDriver.follow(ImageGridActivity.class);
		AppDriver.tapRow((GridView) grid.findViewById(R.id.gridView), 2);
		shadowOf(gallery).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(),
				shadowOf(grid).getResultIntent());
		assertEquals("3/3", counter(gallery));
		// The third picture was never loaded, so the save must fail and must not write the first
		// picture under its name.
		AppDriver.tap(gallery.findViewById(R.id.saveBtn));
		assertEquals(gallery.getString(R.string.pic_save_fail), ShadowToast.getTextOfLatestToast());
	}

	/** Home, the list of 一旅风情, the article, then its page's link to the picture at the index. */
	private static ImageCollectionActivity gallery(String title, int index) throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		return gallery(ReadingDriver.openArticle(list, title), index);
	}

	/**
	 * Checks that the page contains the link, with & escaped as &amp; in HTML. It then calls the
	 * WebViewClient as a click on the link would, and true means the app handled it.
	 */
	private static ImageCollectionActivity gallery(ArticleActivity article, int index) throws Exception {
		WebView web = ReadingDriver.currentWebView(article);
		String link = "add://page?exec=gallery&index=" + index;
		assertTrue(ReadingDriver.page(shadowOf(web).getLastLoadedUrl())
				.contains(link.replace("&", "&amp;")));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		return AppDriver.follow(ImageCollectionActivity.class);
	}

	private static String counter(ImageCollectionActivity gallery) {
		return ((TextView) gallery.findViewById(R.id.pageCountTv)).getText().toString();
	}

	private static View picture(ImageCollectionActivity gallery) {
		// The first iv_image found under the flipper.
		return gallery.findViewById(R.id.vf_flipper).findViewById(R.id.iv_image);
	}

	/**
	 * Waits until the flipper's current page shows its iv_image.
	 */
	private static void waitPicture(final ImageCollectionActivity gallery) throws Exception {
		AppDriver.waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				View flipper = gallery.findViewById(R.id.vf_flipper);
				return ((android.widget.ViewFlipper) flipper).getCurrentView()
						.findViewById(R.id.iv_image).isShown();
			}
		});
	}

	/**
	 * Opens the share dialog, clicks the item, then lets the queued work run.
	 */
	private static void forward(ImageCollectionActivity gallery, int item) {
		AppDriver.tap(gallery.findViewById(R.id.shareBtn));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		ReadingDriver.idle();
	}

	/** A finger across the picture from x0 to x1. */
	private static void swipe(ImageCollectionActivity gallery, int x0, int x1) {
		View page = ((android.widget.ViewFlipper) gallery.findViewById(R.id.vf_flipper)).getCurrentView();
		long t = android.os.SystemClock.uptimeMillis();
		// The loop runs four times: DOWN at x0, MOVE at the midpoint, MOVE at x1, then UP clamped
		// to x1. For 20 to 300, that is DOWN 20, MOVE 160, MOVE 300, UP 300, 20 ms apart at y 150.
		int[] xs = { x0, (x0 + x1) / 2, x1 };
		for (int i = 0; i <= xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t + i * 20, action, xs[Math.min(i, xs.length - 1)], 150, 0);
			page.findViewById(R.id.image_layout).dispatchTouchEvent(ev);
			ev.recycle();
		}
		ReadingDriver.idle();
	}

	private static void doubleTap(ImageCollectionActivity gallery) {
		View page = ((android.widget.ViewFlipper) gallery.findViewById(R.id.vf_flipper)).getCurrentView()
				.findViewById(R.id.image_layout);
		long t = android.os.SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Two taps at (150, 150) with event times t, t+50, t+100 and t+150. The second tap's
			// down time t+100 marks it as a new gesture, 50 ms after the first tap ends.
			MotionEvent ev = MotionEvent.obtain(i < 2 ? t : t + 100, t + i * 50, actions[i], 150, 150, 0);
			page.dispatchTouchEvent(ev);
			ev.recycle();
		}
		ReadingDriver.idle();
	}

	/** Two fingers spread apart on the view. */
	private static void pinch(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		// Pointer x per step: one finger at 100, a second down at 200, both spread to 50 and 250,
		// the second lifts, then the first lifts at 50. The span grows from 100 to 200.
		int[][] spans = { { 100 }, { 100, 200 }, { 50, 250 }, { 50, 250 }, { 50 } };
		// 1 << 8 puts pointer index 1 into the action's pointer-index bits, so the second finger
		// is the one going down and up.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << 8), MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			int n = spans[i].length;
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
			for (int p = 0; p < n; p++) {
				props[p] = new MotionEvent.PointerProperties();
				props[p].id = p;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = spans[i][p];
				coords[p].y = 150;
			}
			// n pointers at y 150, with meta and button state 0, precision 1, and device, edge
			// flags, source and flags 0.
			MotionEvent ev = MotionEvent.obtain(t, t + i * 20, actions[i], n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(ev);
			ev.recycle();
		}
		ReadingDriver.idle();
	}
}
