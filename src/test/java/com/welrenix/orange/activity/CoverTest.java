/*
 * Robolectric tests of the cover screen and of what the home screen does as it opens and closes.
 * The cover screen is reached through HomeSteps. The cover tests check the caching of its
 * pictures, the fades between its tips and their promotion buttons, the offline fallback, and a
 * fling to home. The home tests check the first-run prompt, the back-to-exit dialog that clears
 * drafts, the apk update, and the push service's notification. The helpers next, dialog, back and
 * worker wait for a fade, find a shown dialog by its message, press back, and find the service's
 * thread. The cover picture folder is shared by the tests, so the offline test deletes what it
 * leaves there.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.HomeSteps;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.service.BackgroundService;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.view.CoverView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The cover and what the home screen does as it opens and closes (J1-J3, J9-J11, J53). */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	@Test
	public void coverKeepsOnePicturePerTipAndFadesToTheNext() throws Exception {
		Activity cover = HomeSteps.cover();
		File[] pictures = new File(Globals.FILE_PATH_CLIENTCOVER_IMAGES).listFiles();
		// Four files: one per tip.
		assertEquals(4, pictures.length);
		// A picture's file name is the MD5 of its URL, which is derived from Globals.url by
		// putting "img/cover/1.jpg" in place of "api/".
		assertTrue(new File(Globals.FILE_PATH_CLIENTCOVER_IMAGES
				+ MD5.toMD5(Globals.url.replace("api/", "img/cover/1.jpg"))).length() > 0);
		CoverView first = (CoverView) cover.findViewById(R.id.firstCover_imageView);
		// a fade lasts 4 s; at its end the other view takes the next picture
		next(first);
	}

	@Test
	public void promotionsOpenTheirListArticleAndBrowser() throws Exception {
		Activity cover = HomeSteps.cover();
		CoverView first = (CoverView) cover.findViewById(R.id.firstCover_imageView);
		CoverView second = (CoverView) cover.findViewById(R.id.secondCover_imageView);
		// tip 1: archivelist
		AppDriver.tap(second.detailImage);
		Intent list = AppDriver.nextStarted();
		assertEquals(MediaListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("ad", list.getStringExtra("from"));
		// The list URL ends with the promoted channel 374 and the current sid.
		assertTrue(list.getStringExtra("url").endsWith("archivelist/channelid/374/sid/" + Globals.sid));
		// tip 2: archive, on the other view after the fade
		next(first);
		assertEquals(View.VISIBLE, first.detailImage.getVisibility());
		AppDriver.tap(first.detailImage);
		Intent article = AppDriver.nextStarted();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra("urlIntentID").contains("archive/id/10101"));
		// tip 3: minisite, in the browser
		next(second);
		AppDriver.tap(second.detailImage);
		Intent browser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/mini/summer.html"));
		// tip 4 has no target: no button
		next(first);
		// INVISIBLE, not GONE: the button is hidden but keeps its space.
		assertEquals(View.INVISIBLE, first.detailImage.getVisibility());
	}

	@Test
	public void offlineWithOnlyAnEarlierCoversPicturesShowsTheDefault() throws Exception {
		Activity cover = HomeSteps.cover();
		// the folder holds as many pictures as there are tips, but of an earlier cover
		for (File picture : new File(Globals.FILE_PATH_CLIENTCOVER_IMAGES).listFiles()) {
			// A prefix keeps the file count while no name matches the current cover's URLs.
			assertTrue(picture.renameTo(new File(picture.getParent(), "earlier" + picture.getName())));
		}
		cover.finish();
		ConnectivityManager cm = (ConnectivityManager) cover.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the relaunch offline, so the pictures cannot be fetched
		// again.
		shadowOf(cm).setActiveNetworkInfo(null);
		final Activity again = AppDriver.launch();
		AppDriver.waitFor("the flip image", () -> again.findViewById(R.id.flip_imageView).isShown());
		// The default flip image is shown, and the logo is not.
		assertFalse(again.findViewById(R.id.logo_imageview).isShown());
		// the next test of the class finds the same folder: the earlier cover goes
		for (File picture : new File(Globals.FILE_PATH_CLIENTCOVER_IMAGES).listFiles()) {
			assertTrue(picture.delete());
		}
	}

	/** Waits for the fade that gives the view its next picture. */
	private static void next(final CoverView view) throws Exception {
		// A new background is found by reference, so any new Drawable object counts as the next
		// picture.
		final Drawable before = view.getBackground();
		AppDriver.waitFor("the next picture", new Callable<Boolean>() {
			public Boolean call() {
				return view.getBackground() != before;
			}
		});
	}

	@Test
	public void aLeftFlingFlipsTheCoverToHome() throws Exception {
		Activity cover = HomeSteps.cover();
		long t = SystemClock.uptimeMillis();
		// DOWN at x 400, MOVE to 300 and UP at 100 within 40 ms make a 300-pixel fling to the
		// left.
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(cover.isFinishing());
		// The global flag records that home was reached by flipping the cover.
		assertTrue(Globals.isCoverFlip);
		MainActivity home = AppDriver.follow(MainActivity.class);
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home));
	}

	@Test
	public void firstRunOnMobileDataOffersTextMode() throws Exception {
		MainActivity home = HomeSteps.home();
		// The default is true, so reading false proves the first run wrote the flag.
		assertFalse(home.getSharedPreferences("sid_info", Context.MODE_PRIVATE).getBoolean("isFirst", true));
		AlertDialog prompt = dialog(home.getString(R.string.isenterTextMOde));
		// Accepting text mode leads to the settings screen.
		AppDriver.tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		AppDriver.follow(SettingActivity.class);
	}

	@Test
	public void backAsksThenExitsAndClearsTheDrafts() throws Exception {
		MainActivity home = HomeSteps.home();
		SharedPreferences drafts = home.getSharedPreferences("content", Context.MODE_PRIVATE);
		// commit writes the drafts at once, before the exit reads them.
		drafts.edit().putString("send_sina", "半句话").putString("comment_qq", "好看").commit();
		back(home); // first hides the help overlay
		back(home);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.dialog_exit_message), shadowOf(exit).getMessage().toString());
		// The negative button keeps the app open.
		AppDriver.tap(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
		AppDriver.waitFor("the dialog closed", () -> !exit.isShowing());
		assertFalse(home.isFinishing());

		back(home);
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		AppDriver.waitFor("the home screen closed", () -> home.isFinishing());
		// The drafts are set to "" rather than removed; a removed key would read as the null
		// default.
		assertEquals("", drafts.getString("send_sina", null));
		assertEquals("", drafts.getString("comment_qq", null));
	}

	@Test
	public void newerServerVersionDownloadsTheApkAndOpensTheInstaller() throws Exception {
		MainActivity home = HomeSteps.home();
		AlertDialog offer = dialog("发现新版本，确定升级吗？");
		AppDriver.tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
		// A one-element array lets the anonymous Callable hand the found intent out, since
		// captured locals must be final.
		final Intent[] installer = new Intent[1];
		AppDriver.waitFor("the installer", new Callable<Boolean>() {
			public Boolean call() {
				installer[0] = AppDriver.nextStarted();
				return installer[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals(Globals.APK_PATH, installer[0].getData().getPath());
		// The saved apk is byte for byte the stub backend's file.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/Add.apk")),
				Files.readAllBytes(Paths.get(Globals.APK_PATH)));
	}

	@Test
	public void updateWhoseDownloadFailsOpensNoInstaller() throws Exception {
		HomeSteps.home();
		AlertDialog offer = dialog("发现新版本，确定升级吗？");
		// The backend goes down after the offer is shown, so the download itself fails.
		ReadingDriver.backendDown();
		AppDriver.tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
		// The latest dialog is the download's progress dialog, which closes when the download
		// ends.
		final Dialog progress = ShadowDialog.getLatestDialog();
		AppDriver.waitFor("the download's end", () -> !progress.isShowing());
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void homeStartsThePushServiceWhoseTextBecomesANotificationToTheCover() throws Exception {
		HomeSteps.home();
		Intent start = shadowOf(AppDriver.app()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
		// The service is built with the same intent the home screen sent.
		BackgroundService service = Robolectric.buildService(BackgroundService.class, start).create().get();
		// its worker first sleeps a day
		Thread worker = worker();
		assertNotNull(worker);
		// TIMED_WAITING means the worker sits in a sleep with a timeout.
		AppDriver.waitFor("the worker asleep", () -> worker.getState() == Thread.State.TIMED_WAITING);

		// what it then asks the push host for, and shows
		String text = HttpUtil.convertStreamToString(HttpUtil.doGetRequestStream("http://push-server.example/api/getpushdata"));
		// The text is fetched here directly and handed to the service, instead of waiting out the
		// worker's sleep.
		service.displayNotificationMessage(text);
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("推送消息", shadowOf(n).getContentTitle().toString());
		assertEquals("今日推荐：海边小镇的三天两夜", shadowOf(n).getContentText().toString().trim());
		// Tapping the notification opens AddActivity.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AddActivity.class.getName(), open.getComponent().getClassName());
	}

	/**
	 * Scans all live threads for the one named "BackgroundService", and returns null if there is
	 * none.
	 */
	private static Thread worker() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("BackgroundService")) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the showing AlertDialog whose message equals the text, and fails the test if there
	 * is none. A null message compares as "null".
	 */
	private static AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog " + message);
	}

	/**
	 * Sends a full press of back, down then up, then idles the main looper so the work the press
	 * posts has run.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
