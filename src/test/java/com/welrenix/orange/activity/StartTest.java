package com.welrenix.orange.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.database.DbHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 and J3: from the launcher, the cover gets a session, then flips to the home grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void coverGetsSidThenHomeShowsChannelsRefreshedFromBackend() throws Exception {
		Activity cover = AppDriver.launch();
		assertTrue(cover instanceof AddActivity);
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		final String sid = cover.getSharedPreferences("sid_info", Context.MODE_PRIVATE)
				.getString("sid", "");
		assertFalse(sid.isEmpty());

		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		assertTrue(cover.isFinishing());
		final Activity home = AppDriver.follow(MainActivity.class);
		// the channel covers rewrite each channel's row with the session's list url
		AppDriver.waitFor("the channel covers", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(home).contains("体坛焦点新闻")
						&& url("702").endsWith("/sid/" + sid);
			}
		});
		List<String> texts = AppDriver.texts(home);
		for (String title : new String[] { "一旅风情", "A+餐厅", "美丽密探", "9又３／４站台", "家有萌宠" }) {
			assertTrue(title, texts.contains(title));
		}
		// eight channels and the favourites and add tiles make two pages of six
		assertTrue(texts.contains("1 / 2"));
	}

	private static String url(String id) {
		SQLiteDatabase db = new DbHelper(AppDriver.app()).getReadableDatabase();
		Cursor c = db.rawQuery("select url from channel where id = ?", new String[] { id });
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}
}
