package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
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
		ActivityController<SettingActivity> settings = SettingsDriver.settings(SettingsDriver.home());
		ActivityController<SettingOfflineActivity> offline = offlineSettings(settings.get());
		row(offline.get(), "一旅风情").findViewById(R.id.imgBtn).performClick();
		offline.get().findViewById(R.id.wifiBtn).performClick();
		offline.get().findViewById(R.id.backBtn).performClick();
		assertTrue(offline.get().isFinishing());
		offline.pause().stop().destroy();
		assertEquals(1, waiting("374"));
		assertEquals(0, waiting("340"));
		assertTrue(setting().getBoolean("down_wifi", false));

		// opened again, the screen shows what was kept
		Activity again = offlineSettings(settings.get()).get();
		assertEquals(R.drawable.btn_dl_close, background(row(again, "一旅风情").findViewById(R.id.imgBtn)));
		assertEquals(R.drawable.btn_dl_open, background(row(again, "A+餐厅").findViewById(R.id.imgBtn)));
		assertEquals(R.drawable.btn_dl_close_selector, background(again.findViewById(R.id.wifiBtn)));
	}

	private static ActivityController<SettingOfflineActivity> offlineSettings(Activity settings) throws Exception {
		SettingsDriver.tap(settings, 4);
		ActivityController<SettingOfflineActivity> offline = SettingsDriver.follow(SettingOfflineActivity.class);
		final ListView list = (ListView) offline.get().findViewById(R.id.listView);
		AppDriver.waitFor("the channel rows", () -> list.getChildCount() > 0);
		return offline;
	}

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

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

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
