package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.SettingsDriver;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.activity.setting.SettingFlowSaveActivity;
import com.welrenix.orange.activity.setting.SettingFontSizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J34, J35, J36, J37, J38, J40, J41, J42: the settings screen's rows, from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void textModeChosenIsStoredAndShownOnItsRow() throws Exception {
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		SettingsDriver.tap(settings.get(), 1);
		Activity mode = SettingsDriver.follow(SettingFlowSaveActivity.class).get();
		settings.pause();
		SettingsDriver.tap(mode, 1);
		assertFalse(setting().getBoolean("textmode", true));
		mode.findViewById(R.id.backBtn).performClick();
		assertTrue(mode.isFinishing());
		settings.resume();
		final Activity shown = settings.get();
		AppDriver.waitFor("the row's new mode", () -> AppDriver.texts(shown).contains(
				shown.getString(R.string.setting_textmode_false)));
	}

	@Test
	public void largerFontIsStoredAndShownOnItsRow() throws Exception {
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		SettingsDriver.tap(settings.get(), 2);
		Activity font = SettingsDriver.follow(SettingFontSizeActivity.class).get();
		settings.pause();
		SettingsDriver.tap(font, 1);
		assertEquals(2, setting().getInt("fontsize", 1));
		font.findViewById(R.id.backBtn).performClick();
		settings.resume();
		final Activity shown = settings.get();
		AppDriver.waitFor("the row's new size", () -> AppDriver.texts(shown).contains(
				shown.getString(R.string.setting_fontsize_larger)));
	}

	@Test
	public void shareOffersTheAppThroughTheSystemChooser() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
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
		SettingsDriver.tap(settings, 9);
		Intent view = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("mstore.wo.com.cn", view.getData().getHost());
		assertEquals("90770185720120611070600", view.getData().getQueryParameter("productid"));
	}

	@Test
	public void aboutShowsTextAndVersion() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		SettingsDriver.tap(settings, 10);
		Activity about = AppDriver.follow(ReferenceActivity.class);
		String texts = AppDriver.texts(about).toString();
		assertTrue(texts, texts.contains(about.getString(R.string.about_content)));
		assertTrue(texts, texts.contains(about.getString(R.string.addversion) + "1.0"));
	}

	@Test
	public void helpTourPagesThroughFivePagesAndCloses() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		SettingsDriver.tap(settings, 7);
		Activity help = AppDriver.follow(HelpActivity.class);
		final ViewGroup pages = (ViewGroup) help.findViewById(R.id.scrollLayout);
		AppDriver.waitFor("the pages laid out", () -> pages.getWidth() > 0);
		ViewGroup dots = (ViewGroup) help.findViewById(R.id.pageControlLayout);
		assertEquals(5, pages.getChildCount());
		assertEquals(5, dots.getChildCount());
		assertEquals(R.drawable.sign_currentdot, dot(dots, 0));
		// a finger drawn from right to left turns to the second page
		int width = pages.getWidth();
		int[] xs = { width * 4 / 5, width * 3 / 5, width * 2 / 5, width / 5 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(0, i * 20, action, xs[i], 200, 0);
			pages.dispatchTouchEvent(ev);
			ev.recycle();
		}
		assertEquals(R.drawable.sign_currentdot, dot(dots, 1));
		assertEquals(R.drawable.sign_dot, dot(dots, 0));
		help.findViewById(R.id.close_btn).performClick();
		assertTrue(help.isFinishing());
	}

	private static int dot(ViewGroup dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	private static android.content.SharedPreferences setting() {
		return AppDriver.app().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
}
