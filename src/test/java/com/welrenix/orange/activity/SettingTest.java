/*
 * Exercises the settings screen reached from the home grid. Each test opens SettingActivity
 * through SettingsDriver, taps a row by its index and follows the activity it starts. It then
 * checks the value stored in the setting preferences and what the settings row shows. Sub-screens
 * are driven while the settings controller is paused, and the row text is polled after it resumes.
 * The cache tests write dummy files into the cache folders and move the stored last-clearing time
 * back with daysAgo, to check when FileDir clears them: at start, on exit or on demand.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.SettingsDriver;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.util.fileUtil.FileDir;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.activity.setting.SettingAutoClearCacheActivity;
import com.welrenix.orange.activity.setting.SettingClearCacheActivity;
import com.welrenix.orange.activity.setting.SettingFlowSaveActivity;
import com.welrenix.orange.activity.setting.SettingFontSizeActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J34, J35, J36, J37, J38, J40, J41, J42: the settings screen's rows, from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void textModeChosenIsStoredAndShownOnItsRow() throws Exception {
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		// Row 1 opens the text mode choices.
		SettingsDriver.tap(settings.get(), 1);
		Activity mode = AppDriver.follow(SettingFlowSaveActivity.class);
		// Pausing the controller mirrors the settings screen going to the background while the
		// choice screen is in front; resume() below brings it back.
		settings.pause();
		SettingsDriver.tap(mode, 1);
		// Choice 1 stores false; the default of true makes the check fail if nothing was written.
		assertFalse(setting().getBoolean("textmode", true));
		AppDriver.tap(mode.findViewById(R.id.backBtn));
		// The back button finishes the choice screen.
		assertTrue(mode.isFinishing());
		settings.resume();
		final Activity shown = settings.get();
		// Polled because the row's text is expected to change only after the settings screen
		// resumes.
		AppDriver.waitFor("the row's new mode", () -> AppDriver.texts(shown).contains(
				shown.getString(R.string.setting_textmode_false)));
	}

	@Test
	public void largerFontIsStoredAndShownOnItsRow() throws Exception {
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		// Row 2 opens the font sizes; choice 1 stores size 2, and the default of 1 shows whether
		// anything was written.
		SettingsDriver.tap(settings.get(), 2);
		Activity font = AppDriver.follow(SettingFontSizeActivity.class);
		settings.pause();
		SettingsDriver.tap(font, 1);
		assertEquals(2, setting().getInt("fontsize", 1));
		AppDriver.tap(font.findViewById(R.id.backBtn));
		settings.resume();
		final Activity shown = settings.get();
		AppDriver.waitFor("the row's new size", () -> AppDriver.texts(shown).contains(
				shown.getString(R.string.setting_fontsize_larger)));
	}

	@Test
	public void shareOffersTheAppThroughTheSystemChooser() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		// Row 5 starts a system chooser that wraps a plain-text SEND intent whose body is the
		// shareBody string.
		SettingsDriver.tap(settings, 5);
		Intent chooser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(settings.getString(R.string.shareBody), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void appStoreRowOpensItsPageInTheBrowser() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		// Row 9 opens the app's store page through a VIEW intent; its host and product id are read
		// from the intent's data.
		SettingsDriver.tap(settings, 9);
		Intent view = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("mstore.wo.com.cn", view.getData().getHost());
		assertEquals("90770185720120611070600", view.getData().getQueryParameter("productid"));
	}

	@Test
	public void aboutShowsTextAndVersion() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		// Row 10 opens ReferenceActivity, where the version label is the addversion text followed
		// by 1.0. The joined texts are passed as the assertion message so that a failure shows
		// what was on screen.
		SettingsDriver.tap(settings, 10);
		Activity about = AppDriver.follow(ReferenceActivity.class);
		String texts = AppDriver.texts(about).toString();
		assertTrue(texts, texts.contains(about.getString(R.string.about_content)));
		assertTrue(texts, texts.contains(about.getString(R.string.addversion) + "1.0"));
	}

	@Test
	public void helpTourPagesThroughFivePagesAndCloses() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		// Row 7 opens HelpActivity's tour of pages, with one dot for each page.
		SettingsDriver.tap(settings, 7);
		Activity help = AppDriver.follow(HelpActivity.class);
		final ViewGroup pages = (ViewGroup) help.findViewById(R.id.scrollLayout);
		// Widths stay 0 until layout, and the swipe positions below depend on the width.
		AppDriver.waitFor("the pages laid out", () -> pages.getWidth() > 0);
		ViewGroup dots = (ViewGroup) help.findViewById(R.id.pageControlLayout);
		assertEquals(5, pages.getChildCount());
		assertEquals(5, dots.getChildCount());
		// Dots are compared by the resource each drawable was created from; the first page's dot
		// starts as current.
		assertEquals(R.drawable.sign_currentdot, dot(dots, 0));
		// a finger drawn from right to left turns to the second page
		int width = pages.getWidth();
		// Four points moving left, from four fifths to one fifth of the width; with a width of 480
		// they are 384, 288, 192 and 96.
		int[] xs = { width * 4 / 5, width * 3 / 5, width * 2 / 5, width / 5 };
		for (int i = 0; i < xs.length; i++) {
			// The first point is DOWN, the last UP and the rest MOVE, 20 ms apart at height 200.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(0, i * 20, action, xs[i], 200, 0);
			pages.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// After the swipe the second dot is current and the first is plain again.
		assertEquals(R.drawable.sign_currentdot, dot(dots, 1));
		assertEquals(R.drawable.sign_dot, dot(dots, 0));
		AppDriver.tap(help.findViewById(R.id.close_btn));
		assertTrue(help.isFinishing());
	}

	@Test
	public void clearCacheNowShowsItsSizeDeletesTheFilesAndBlanksOfflineTimes() throws Exception {
		MainActivity home = SettingsDriver.home();
		// Two 2048-byte files, one in each cache folder, make the shown size a few KB.
		File list = cached(Globals.FILE_PATH_CACHE_XML), picture = cached(Globals.FILE_PATH_CACHE_JPG);
		// A stored offline download time that clearing must blank.
		new DbHelper(home).update_download_time("374", "2012-07-20 08:00:00", false);
		Activity settings = SettingsDriver.settings(home).get();
		// Row 3 opens the cache clearing screen, whose size appears asynchronously.
		SettingsDriver.tap(settings, 3);
		final Activity clear = AppDriver.follow(SettingClearCacheActivity.class);
		AppDriver.waitFor("the cache size", sizeShown(clear, "KB"));
		// Row 0 clears at once; completion is signalled by the already_clear_cache toast.
		SettingsDriver.tap(clear, 0);
		AppDriver.waitFor("the cleared cache", () -> clear.getString(R.string.already_clear_cache)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(list.exists());
		assertFalse(picture.exists());
		// Counts channels whose offline download time is not blank; clearing must leave none.
		Cursor c = new DbHelper(clear).getReadableDatabase().rawQuery(
				"select count(*) from channel where offline_download_time != ''", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		// The shown size is refreshed to 0B afterwards.
		AppDriver.waitFor("the size refreshed", sizeShown(clear, "0B"));
	}

	@Test
	public void cacheIsClearedAtStartAndExitOnceTheChosenPeriodHasRunOut() throws Exception {
		// the default period (a week) ran out since the last clearing: the start clears
		setting().edit().putString("savecachetime", daysAgo(8)).commit();
		// Created before the home screen starts, so the start-up clearing has a file to delete.
		File list = cached(Globals.FILE_PATH_CACHE_XML);
		MainActivity home = SettingsDriver.home();
		assertFalse(list.exists());

		ActivityController<SettingActivity> settings = SettingsDriver.settings(home);
		SettingsDriver.tap(settings.get(), 3);
		ActivityController<SettingClearCacheActivity> clear = AppDriver.followController(SettingClearCacheActivity.class);
		// the rows take taps once the cache size is shown
		AppDriver.waitFor("the cache size", sizeShown(clear.get(), "B"));
		// Row 1 of the clearing screen opens the automatic period choices. Choice 0 stores
		// autoclearcache 0, shown as three days, against the default of 1.
		SettingsDriver.tap(clear.get(), 1);
		Activity period = AppDriver.follow(SettingAutoClearCacheActivity.class);
		// The clearing controller is paused while the period screen is in front and resumed after
		// it, as with the settings rows.
		clear.pause();
		SettingsDriver.tap(period, 0);
		assertEquals(0, setting().getInt("autoclearcache", 1));
		AppDriver.tap(period.findViewById(R.id.backBtn));
		clear.resume();
		final Activity shown = clear.get();
		AppDriver.waitFor("the chosen period", () -> AppDriver.texts(shown).contains("3天"));

		// four days later the three-day period has run out: leaving the app clears
		setting().edit().putString("savecachetime", daysAgo(4)).commit();
		// A fresh file, because the first one was removed at start.
		list = cached(Globals.FILE_PATH_CACHE_XML);
		// the first Back hides the help shown over the grid, the second asks to leave
		assertTrue(home.findViewById(R.id.help_grid).isShown());
		// onKeyDown is called directly twice; the second press brings up the exit dialog confirmed
		// below.
		for (int i = 0; i < 2; i++) {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming finishes the home screen, and leaving clears the cache.
		AppDriver.waitFor("the app closed", home::isFinishing);
		assertFalse(list.exists());
		// Clearing blanks the stored time.
		assertEquals("", setting().getString("savecachetime", null));
	}

	@Test
	public void clearingPeriodRunsOutAfterThreeDaysAWeekOrAMonthOrNever() throws Exception {
		// Sets up the device and creates the app's folders without starting any activity, so
		// FileDir is called directly.
		AppDriver.device();
		FileDir.create();
		File list = cached(Globals.FILE_PATH_CACHE_XML);
		// the first check only notes the time
		FileDir.clearCacheOverSaveTime(AppDriver.app());
		assertFalse(setting().getString("savecachetime", "").isEmpty());
		assertTrue(list.exists());
		// period index, days since the note, cleared
		int[][] cases = { { 0, 2, 0 }, { 0, 3, 1 }, { 1, 6, 0 }, { 1, 7, 1 }, { 2, 27, 0 }, { 2, 32, 1 },
				{ 3, 400, 0 } };
		// Each case makes a fresh file, sets the period index and a stored time that many days
		// back, then runs the check. Both the file being gone and the stored time being blank must
		// hold exactly when the case expects a clearing. Index 0 clears at 3 days but not 2, index
		// 1 at 7 but not 6, index 2 at 32 but not 27, and index 3 not even after 400.
		for (int[] k : cases) {
			list = cached(Globals.FILE_PATH_CACHE_XML);
			setting().edit().putInt("autoclearcache", k[0]).putString("savecachetime", daysAgo(k[1])).commit();
			FileDir.clearCacheOverSaveTime(AppDriver.app());
			String what = "period " + k[0] + " after " + k[1] + " days";
			assertEquals(what, k[2] == 1, !list.exists());
			assertEquals(what, k[2] == 1, setting().getString("savecachetime", "").isEmpty());
		}
	}

	private static Callable<Boolean> sizeShown(final Activity clear, final String unit) {
		// Polls the screen's texts in List.toString form, like [a, b, c], for the cachesize label,
		// a number and the unit followed by a comma, so the size must not be the last text. With
		// unit B only byte sizes such as 0B match, because the K of KB is not in the digit class.
		return () -> AppDriver.texts(clear).toString().matches(".*" + clear.getString(R.string.setting_cachesize)
				+ "[0-9.]*" + unit + ",.*");
	}

	private static String daysAgo(int days) {
		// Formats the local time that many days back; 24L keeps the product a long, since 400 days
		// is 34,560,000,000 ms, beyond the range of int.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()
				- days * 24L * 3600 * 1000));
	}

	private static File cached(String dir) throws Exception {
		// Names the file by System.nanoTime so repeated calls do not reuse a name, creates the
		// folder, then writes 2048 zero bytes.
		File file = new File(dir, "cached" + System.nanoTime());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[2048]);
		return file;
	}

	private static int dot(ViewGroup dots, int i) {
		// The resource id that the dot's drawable was created from, read through its shadow.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	private static android.content.SharedPreferences setting() {
		// The app's setting preferences, which the screens under test read and write.
		return AppDriver.app().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
}
