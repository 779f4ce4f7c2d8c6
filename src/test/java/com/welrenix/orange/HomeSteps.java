package com.welrenix.orange;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.view.Configure;

import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;

/** Steps of issue 7's tests: the launcher to the home grid, its tiles and its channel rows. */
public final class HomeSteps {

	private static ActivityController<MainActivity> controller;

	private HomeSteps() {
	}

	/** From the launcher: the cover's pictures, a tap on the flip image, the refreshed home grid. */
	public static MainActivity home() throws Exception {
		return home(cover());
	}

	/** The launcher's cover with its pictures shown. */
	public static Activity cover() throws Exception {
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		return cover;
	}

	/** A tap on the cover's flip image, then the refreshed home grid. */
	public static MainActivity home(Activity cover) throws Exception {
		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		controller = AppDriver.followController(MainActivity.class);
		MainActivity home = controller.get();
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home));
		refreshed(home, "702", "2");
		return home;
	}

	/** The home screen comes back to the front after a screen the app started on it closed. */
	public static void backToHome() {
		controller.pause().stop().restart().resume();
	}

	/** Waits until the channel covers have written the row's count and the grid is rebuilt. */
	public static void refreshed(final MainActivity home, final String id, final String count)
			throws Exception {
		final java.lang.reflect.Field isRef = MainActivity.class.getDeclaredField("isRef");
		isRef.setAccessible(true);
		AppDriver.waitFor("the channel covers", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				View pages = home.findViewById(R.id.scrollLayout);
				return count.equals(column(id, "count")) && !isRef.getBoolean(home)
						&& AppDriver.texts(home).contains("\u4e00\u65c5\u98ce\u60c5")
						&& !pages.isLayoutRequested() && grid(home, 0).getChildCount() > 0;
			}
		});
	}

	/** A column of a channel row, or null when the row is gone. */
	public static String column(String id, String column) {
		SQLiteDatabase db = new DbHelper(AppDriver.app()).getReadableDatabase();
		Cursor c = db.rawQuery("select " + column + " from channel where id = ?", new String[] { id });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static void setColumn(String id, String column, String value) {
		SQLiteDatabase db = new DbHelper(AppDriver.app()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.update("channel", values, "id = ?", new String[] { id });
	}

	/** The grid of a page of the home screen. */
	public static GridView grid(Activity home, int page) {
		return (GridView) ((ViewGroup) home.findViewById(R.id.scrollLayout)).getChildAt(page);
	}

	/** The page and place of the tile of a channel id (or "收藏", "添加"), or null. */
	public static int[] place(String id) {
		for (int page = 0; page < Configure.lists.size(); page++) {
			for (int i = 0; i < Configure.lists.get(page).size(); i++) {
				Channel c = Configure.lists.get(page).get(i);
				if (c != null && id.equals(c.id)) {
					return new int[] { page, i };
				}
			}
		}
		return null;
	}

	/** The cell view of the tile of a channel id. */
	public static View tile(Activity home, String id) {
		int[] p = place(id);
		return grid(home, p[0]).getChildAt(p[1]);
	}

	/** Taps the tile of a channel id as the grid hands a tap on. */
	public static void tap(Activity home, String id) {
		AppDriver.tapItem(tile(home, id));
	}
}
