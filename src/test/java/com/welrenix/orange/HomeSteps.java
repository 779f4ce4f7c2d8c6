package com.welrenix.orange;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.database.DbHelper;

import java.util.concurrent.Callable;

/** Steps of issue 7's tests: the launcher to the home grid, its tiles and its channel rows. */
public final class HomeSteps {

	private HomeSteps() {
	}

	/** From the launcher: the cover's pictures, a tap on the flip image, the refreshed home grid. */
	public static MainActivity home() throws Exception {
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		cover.findViewById(R.id.flip_imageView).performClick();
		MainActivity home = AppDriver.follow(MainActivity.class);
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home));
		refreshed(home, "702", "2");
		return home;
	}

	/** Waits until the channel covers have written the row's count and the grid is rebuilt. */
	public static void refreshed(final MainActivity home, final String id, final String count)
			throws Exception {
		final java.lang.reflect.Field isRef = MainActivity.class.getDeclaredField("isRef");
		isRef.setAccessible(true);
		AppDriver.waitFor("the channel covers", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count.equals(column(id, "count")) && !isRef.getBoolean(home)
						&& AppDriver.texts(home).contains("\u4e00\u65c5\u98ce\u60c5");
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

	/** The shown tile with that title (its cell view), or null. */
	public static View tile(Activity home, String title) {
		return find(home.getWindow().getDecorView(), title);
	}

	private static View find(View view, String title) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() == R.id.mainadapter_tv && title.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), title);
				if (found != null) {
					return found instanceof TextView ? cell(group, found) : found;
				}
			}
		}
		return null;
	}

	private static View cell(ViewGroup parent, View found) {
		View v = found;
		while (!(v.getParent() instanceof GridView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Taps the tile with that title as the grid hands a tap on. */
	public static void tapTile(Activity home, String title) {
		View cell = tile(home, title);
		GridView grid = (GridView) cell.getParent();
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
	}
}
