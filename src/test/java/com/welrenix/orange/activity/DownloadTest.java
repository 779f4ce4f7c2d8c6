/*
 * Drives the offline download end to end under Robolectric. The offline settings screen flags
 * channels in the channel table and stores the Wi-Fi rule in the "setting" preferences. The home
 * grid's Menu key opens DownLoadActivity, and a DownloadService is then built by hand from the
 * start request the screen made. Results are read back from the database, notification id 0 and
 * the cache files named by the MD5 of each URL. The static `started` is shared state:
 * downloadStarted fills it and service() reads it, so service() must run after the screen has
 * asked for the service.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.SettingsDriver;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.activity.setting.SettingOfflineActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.util.DownLoadUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.fileUtil.FileDir;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J31, J32, J33: choosing channels for offline reading, the download and its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void chosenChannelsAndWifiRuleAreKeptWhenTheScreenCloses() throws Exception {
		// offlineSettings taps settings item 4 and waits until the channel rows exist, so row()
		// can find them.
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		ActivityController<SettingOfflineActivity> offline = offlineSettings(settings.get());
		// The row's image button marks the channel for download, the Wi-Fi button sets the
		// Wi-Fi-only rule, and back finishes the screen.
		AppDriver.tap(row(offline.get(), "一旅风情").findViewById(R.id.imgBtn));
		AppDriver.tap(offline.get().findViewById(R.id.wifiBtn));
		AppDriver.tap(offline.get().findViewById(R.id.backBtn));
		assertTrue(offline.get().isFinishing());
		// The lifecycle is driven to destroy by hand, so whatever the screen writes while closing
		// has run before the database is read.
		offline.pause().stop().destroy();
		// The tapped row is channel 374, now flagged iswaitdownload = 1, while 340 stays 0.
		assertEquals(1, waiting("374"));
		assertEquals(0, waiting("340"));
		assertTrue(setting().getBoolean("down_wifi", false));

		// opened again, the screen shows what was kept
		Activity again = offlineSettings(settings.get()).get();
		// Backgrounds are compared by the resource they were created from: a chosen row shows
		// btn_dl_close, an unchosen one btn_dl_open, and the Wi-Fi rule being on shows
		// btn_dl_close_selector.
		assertEquals(R.drawable.btn_dl_close, background(row(again, "一旅风情").findViewById(R.id.imgBtn)));
		assertEquals(R.drawable.btn_dl_open, background(row(again, "A+餐厅").findViewById(R.id.imgBtn)));
		assertEquals(R.drawable.btn_dl_close_selector, background(again.findViewById(R.id.wifiBtn)));
	}

	@Test
	public void downloadFetchesTheChosenChannelIntoTheCacheForReadingWithoutNetwork() throws Exception {
		MainActivity home = SettingsDriver.home();
		chooseForOffline(home, "一旅风情", true);
		// Wi-Fi only: on mobile data the notice, which a tap closes; on Wi-Fi the download starts
		DownLoadActivity refused = openDownload(home).get();
		assertTrue(refused.findViewById(R.id.notice_view).isShown());
		AppDriver.tap(refused.findViewById(R.id.notice_view));
		// Once Robolectric reports a connected Wi-Fi network, the second opening passes the
		// Wi-Fi-only rule and asks for the service.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		final DownLoadActivity screen = openDownload(home).get();
		// Robolectric does not create started services itself, so nothing downloads until
		// service() builds one from the screen's intent.
		service();
		// progress comes to the screen by broadcast, and to the notification
		final ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progress);
		// The screen counts only when the bar is above zero and the same number shows as text, for
		// example bar 37 with "37%".
		AppDriver.waitFor("progress on the screen", () -> bar.getProgress() > 0
				&& AppDriver.texts(screen).contains(bar.getProgress() + "%"));
		Notification notification = notification();
		assertNotNull(notification);
		// some fifty seconds later the download is done
		for (int i = 20; i < 100; i += 20) {
			// Each step of 20, 40, 60 and 80 is its own wait with its own name, so a stalled
			// download reports the last step it reached.
			final int part = i;
			AppDriver.waitFor(part + "% of the download", () -> bar.getProgress() >= part);
		}
		// The screen finishes itself at the end, and the toast counts the one channel that was
		// updated.
		AppDriver.waitFor("the download's end", screen::isFinishing);
		assertEquals("离线下载完成，本次共更新1个频道", ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.download_achieve), shadowOf(notification()).getContentText());
		// the finished download's notification shows the screen with all channels done
		PendingIntent open = notification().contentIntent;
		open.send();
		// Globals.downloadEntityList still holds the finished list, so the screen shows one of one
		// channels done.
		Activity done = AppDriver.follow(DownLoadActivity.class);
		assertTrue(AppDriver.texts(done).contains("1/1"));
		// in a new process it shows the chosen channels again and fetches them afresh
		Globals.downloadEntityList = null;
		open.send();
		Activity restarted = AppDriver.follow(DownLoadActivity.class);
		// With the list null, the screen rebuilds it from the chosen channels, shows 0/1 and asks
		// for the service again.
		assertTrue(AppDriver.texts(restarted).contains("0/1"));
		AppDriver.waitFor("the download started again", DownloadTest::downloadStarted);
		// The first download wrote offline_download_time into channel 374's row.
		assertFalse(channel("offline_download_time").isEmpty());
		// the list, its sub-channels, the articles, their pages and pictures are in the cache
		String api = Globals.url, sid = Globals.sid;
		// Each file name is FILE_PATH_CACHE_XML plus the MD5 of the URL. The URLs are the
		// channel's own list, the sub-channel list of 374, the article list of 3742, two articles
		// and a page. The URL is the assertion message, so a failure names the missing entry.
		for (String url : new String[] { channel("url"), api + "channellist/parentid/374/sid/" + sid,
				api + "archivelist/channelid/3742/sid/" + sid, api + "archive/id/10001/sid/" + sid,
				api + "archive/id/10004/sid/" + sid, Globals.dbImageUrl + "html/10004.html" }) {
			assertTrue(url, new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(url)).exists());
		}
		// Pictures are kept in the JPG cache folder, named the same way.
		assertTrue(new File(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(Globals.dbImageUrl + "img/a/10001_1.t400.jpg")).exists());

		// the network is off and the backend can't be reached: the channel's list shows its pictures
		// and its article opens from the cache, which is not written again
		String[] read = { channel("url"), api + "archive/id/10001/sid/" + sid, Globals.dbImageUrl + "html/10001.html" };
		// The time is cut to whole seconds and then set ten minutes back. For example,
		// 1000123456789 ms becomes 1000123456000 and then 1000122856000. The equality check at the
		// end then doesn't depend on how finely the file system keeps times.
		long stamp = System.currentTimeMillis() / 1000 * 1000 - 600000;
		for (String url : read) {
			new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(url)).setLastModified(stamp);
		}
		ReadingDriver.offline();
		SettingsDriver.tapItem(home, "一旅风情");
		final Activity list = AppDriver.follow(MediaListActivity.class);
		AppDriver.waitFor("the cached list", () -> AppDriver.texts(list).contains("渔村三日"));
		final View picture = ReadingDriver.row(list, "渔村三日").findViewById(R.id.mediaList_adapter_logo);
		// A BitmapDrawable background means the list picture was decoded from the cache while
		// offline.
		AppDriver.waitFor("the list's picture", () -> picture.isShown() && picture.getBackground() instanceof BitmapDrawable);
		SettingsDriver.tapItem(list, "渔村三日");
		final Activity article = AppDriver.follow(ArticleActivity.class);
		final String page = "file://" + Globals.FILE_PATH_CACHE_XML + MD5.toMD5(Globals.dbImageUrl + "html/10001.html");
		AppDriver.waitFor("the cached page", () -> page.equals(loaded(article.getWindow().getDecorView())));
		// Unchanged modification times show that reading offline did not rewrite the cached files.
		for (String url : read) {
			assertEquals(url, stamp, new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(url)).lastModified());
		}
	}

	@Test
	public void downloadIsHiddenReopenedFromItsNotificationAndCancelled() throws Exception {
		MainActivity home = SettingsDriver.home();
		// With the Wi-Fi rule off, the download starts on the network Robolectric reports by
		// default.
		chooseForOffline(home, "一旅风情", false);
		DownLoadActivity screen = openDownload(home).get();
		ServiceController<DownloadService> service = service();
		AppDriver.waitFor("the notification", () -> notification() != null);
		// hidden, the download goes on
		AppDriver.tap(screen.findViewById(R.id.hideBtn));
		assertTrue(screen.isFinishing());
		// The entity is shared with the running service through Globals, so its progress field
		// growing shows the download goes on after the screen has finished.
		final DownloadEntity entity = Globals.downloadEntityList.get(0);
		final int seen = entity.progress;
		AppDriver.waitFor("the download going on", () -> entity.progress > seen);

		// the notification opens the screen again, on the running download
		notification().contentIntent.send();
		final DownLoadActivity reopened = AppDriver.follow(DownLoadActivity.class);
		// 0/1 and a bar above zero show that the reopened screen follows the running download and
		// does not start a new one.
		assertTrue(AppDriver.texts(reopened).contains("0/1"));
		assertTrue(((ProgressBar) reopened.findViewById(R.id.progress)).getProgress() > 0);
		// cancelled there: the service is stopped, the notification goes, nothing counts as done
		AppDriver.tap(reopened.findViewById(R.id.cancelBtn));
		// The cancel toast is waited for, so the stop request has been made before the service is
		// checked.
		AppDriver.waitFor("the cancel", () -> reopened.getString(R.string.cancel_download)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reopened.isFinishing());
		assertTrue(entity.isCancel);
		// Robolectric records stopService calls, and the stopped intent must name DownloadService.
		Intent stopped = shadowOf(AppDriver.app()).getNextStoppedService();
		assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
		// Robolectric does not destroy a stopped service, so the destroy is driven by hand before
		// the test waits for the notification to be removed.
		service.destroy();
		AppDriver.waitFor("the notification gone", () -> notification() == null);
		// A NULL offline_download_time shows that the cancelled download was not recorded as done.
		assertNull(channel("offline_download_time"));
	}

	@Test
	public void nothingChosenOrWifiOnlyOnMobileDataShowsANoticeInsteadOfDownloading() throws Exception {
		MainActivity home = SettingsDriver.home();
		// With no channel chosen, the screen shows the help7 notice, and a tap on it closes the
		// screen.
		DownLoadActivity screen = openDownload(home).get();
		View notice = screen.findViewById(R.id.notice_view);
		assertTrue(notice.isShown());
		assertEquals(R.drawable.help7, background(notice));
		AppDriver.tap(notice);
		assertTrue(screen.isFinishing());

		chooseForOffline(home, "一旅风情", true);
		// Wi-Fi only on the default network gives the help1 notice instead.
		screen = openDownload(home).get();
		notice = screen.findViewById(R.id.notice_view);
		assertTrue(notice.isShown());
		assertEquals(R.drawable.help1, background(notice));
		// downloadStarted finds no start request for DownloadService, so nothing was fetched.
		assertFalse(downloadStarted());
	}

	@Test
	public void channelIsFetchedAgainWhenUncachedUncountedOrTheBackendCountsMore() throws Exception {
		AppDriver.device();
		FileDir.create();
		DownloadEntity channel = new DownloadEntity();
		channel.id = "374";
		channel.url = Globals.url + "archivelist/channelid/374/sid/";
		channel.count = "4";
		// The cache file for the channel's list URL is deleted first, so the first check sees an
		// uncached channel and asks for a fetch.
		File list = new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(channel.url));
		list.delete();
		assertTrue(DownLoadUtil.isOfflineDownload(channel));
		// Any content in the file makes the channel count as cached.
		Files.write(list.toPath(), "<root/>".getBytes());
		// cached, and the backend counts the channel's four articles as stored
		assertFalse(DownLoadUtil.isOfflineDownload(channel));
		// A count below the backend's four asks for a fetch, and the call overwrites the count
		// with the backend's 4.
		channel.count = "3";
		assertTrue(DownLoadUtil.isOfflineDownload(channel));
		assertEquals("4", channel.count);
		// A count of 0 asks for a fetch even though the list is cached and the backend counts
		// four.
		channel.count = "0";
		assertTrue(DownLoadUtil.isOfflineDownload(channel));
	}

	/**
	 * Searches the view tree depth first and returns the first URL loaded into a WebView, or null
	 * when there is none. A WebView with nothing loaded is still searched as a ViewGroup.
	 */
	private static String loaded(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			return shadowOf((WebView) view).getLastLoadedUrl();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String url = loaded(((ViewGroup) view).getChildAt(i));
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}

	/** Chooses the channel on the offline settings screen, then goes back to the home grid. */
	private static void chooseForOffline(MainActivity home, String title, boolean wifiOnly) throws Exception {
		ActivityController<SettingActivity> settings = SettingsDriver.settings(home);
		ActivityController<SettingOfflineActivity> offline = offlineSettings(settings.get());
		AppDriver.tap(row(offline.get(), title).findViewById(R.id.imgBtn));
		if (wifiOnly) {
			AppDriver.tap(offline.get().findViewById(R.id.wifiBtn));
		}
		AppDriver.tap(offline.get().findViewById(R.id.backBtn));
		// The screen is destroyed before going back, so its choices are stored before the download
		// screen reads them.
		offline.pause().stop().destroy();
		AppDriver.tap(settings.get().findViewById(R.id.backBtn));
	}

	/** The home grid's Menu key, then its offline download button. */
	private static ActivityController<DownLoadActivity> openDownload(MainActivity home) throws Exception {
		// as the system hands keys to the window
		View window = home.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The Menu key must open the panel with downsaveLayout before it can be tapped.
		assertTrue(home.findViewById(R.id.downsaveLayout).isShown());
		AppDriver.tap(home.findViewById(R.id.downsaveLayout));
		return AppDriver.followController(DownLoadActivity.class);
	}

	/** Creates the download service the screen asked for, as the system does. */
	private static ServiceController<DownloadService> service() throws Exception {
		// Waiting here fills `started`; the service is then created and given one start command
		// with flags 0 and start id 1.
		AppDriver.waitFor("the download service", DownloadTest::downloadStarted);
		return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
	}

	/**
	 * The last DownloadService start request seen by downloadStarted. service() passes it to the
	 * built service.
	 */
	private static Intent started;

	private static boolean downloadStarted() {
		// Drains Robolectric's queue of started services, so each call uses up the requests it
		// reads. Other services' intents are dropped, and the loop stops at the first
		// DownloadService.
		for (Intent i; (i = shadowOf(AppDriver.app()).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) {
				started = i;
				return true;
			}
		}
		return false;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is the download's; this is null before it is posted and after it is
		// cancelled.
		return shadowOf(manager).getNotification(0);
	}

	/**
	 * Reads one column of channel 374's row as a string, giving null for a NULL value. The column
	 * name is put into the SQL text, and the cursor is closed in every case.
	 */
	private static String channel(String column) {
		Cursor c = new DbHelper(AppDriver.app()).getReadableDatabase().rawQuery(
				"select " + column + " from channel where id = '374'", null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private static ActivityController<SettingOfflineActivity> offlineSettings(Activity settings) throws Exception {
		SettingsDriver.tap(settings, 4);
		ActivityController<SettingOfflineActivity> offline = AppDriver.followController(SettingOfflineActivity.class);
		final ListView list = (ListView) offline.get().findViewById(R.id.listView);
		// The list's rows are added later than the screen's creation, so the test waits for the
		// first child.
		AppDriver.waitFor("the channel rows", () -> list.getChildCount() > 0);
		return offline;
	}

	/**
	 * Only rows laid out as children of the list are searched, and a title not among them fails
	 * the test with its name.
	 */
	private static View row(Activity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.titleTv)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Gives the resource id that Robolectric recorded for the drawable when it was made, so two
	 * views compare by resource.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Reads iswaitdownload for the id, which is passed as a bound argument.
	 */
	private static int waiting(String id) {
		Cursor c = new DbHelper(AppDriver.app()).getReadableDatabase().rawQuery(
				"select iswaitdownload from channel where id = ?", new String[] { id });
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	private static android.content.SharedPreferences setting() {
		return AppDriver.app().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
}
