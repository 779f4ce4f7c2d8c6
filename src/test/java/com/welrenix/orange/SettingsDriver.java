package com.welrenix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.activity.setting.SettingActivity;

import java.lang.reflect.Field;

import org.robolectric.android.controller.ActivityController;

/** The way to the settings and download screens: from the launcher, by the home grid's icons. */
public class SettingsDriver {

	/** From the launcher through the cover to the home grid with its tiles. */
	public static MainActivity home() throws Exception {
		// as in a new process: the tests of a class share one JVM and the app's static fields
		Globals.downloadEntityList = null;
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		final MainActivity home = AppDriver.follow(MainActivity.class);
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home));
		// the grid's refresh from the backend writes the last channel's row, then rebuilds the grid
		// (isRef false again); waiting for it keeps the refresh from running on into the next test
		final Field refreshing = MainActivity.class.getDeclaredField("isRef");
		refreshing.setAccessible(true);
		AppDriver.waitFor("the channel covers", () -> {
			Cursor c = new DbHelper(home).getReadableDatabase().rawQuery(
					"select url from channel where id = '702'", null);
			try {
				return c.moveToFirst() && c.getString(0).endsWith("/sid/" + Globals.sid)
						&& !refreshing.getBoolean(home);
			} finally {
				c.close();
			}
		});
		return home;
	}

	/** The home grid's settings icon. */
	public static ActivityController<SettingActivity> settings(MainActivity home) throws Exception {
		AppDriver.tap(home.findViewById(R.id.settingView));
		return AppDriver.followController(SettingActivity.class);
	}

	/** Taps the row of the screen's list at the position. */
	public static void tap(Activity activity, int position) throws Exception {
		AppDriver.tapRow((ListView) activity.findViewById(R.id.listView), position);
	}

	/** Taps the grid tile (or list row) that shows the text. */
	public static void tapItem(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		View view = AppDriver.find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " shown");
		}
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AppDriver.tapItem(view);
	}
}
