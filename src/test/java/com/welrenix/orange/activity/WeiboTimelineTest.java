/*
 * Exercises the weibo timeline screen: a first page of four rows, a forward that shows its
 * original's text, pictures loaded automatically or by a tap, pull-to-refresh, paging at the
 * list's end, the no_data and net_timeout toasts, and a tile leading to an unbound account. Posts
 * are added through WeiBoUtil.post so that the backend holds more than one page. Rows are read
 * both as adapter items and as views built by the ListView's own getView.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.WeiBoUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J45 the weibo timeline, from the start. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTimelineTest {

	/**
	 * Returns the text of the TextView with that id inside a row view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void timelineShowsPostsRetweetsPicturesPullsToRefreshAndPages() throws Exception {
		final Activity list = WeiboSteps.timeline();
		AppDriver.waitFor("the first page", WeiboSteps.rowCount(list, R.id.lv_list_weibo, 4));
		// 12:30 a forward shows its original's text; the 10:15 post has a picture
		ListAdapter rows = WeiboSteps.rows(list, R.id.lv_list_weibo);
		ListView view = (ListView) list.findViewById(R.id.lv_list_weibo);
		// Row 0 is a forward: its nickname is the forwarder, but its content is the original
		// post's text.
		View forward = rows.getView(0, null, view);
		assertEquals("观潮人", text(forward, R.id.nickName));
		assertEquals("海湾又起雾了。", text(forward, R.id.content));
		final View pictured = rows.getView(3, null, view);
		assertEquals("海边的猫", text(pictured, R.id.nickName));
		AppDriver.waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) pictured.findViewById(R.id.image_load)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// eleven new posts: a pull shows the newest page of ten, the end of the list the rest
		for (int i = 1; i <= 11; i++) {
			assertTrue(WeiBoUtil.post("sina", "新帖 " + i, null, null, "weibo", null, null, null)
					.contains(list.getString(R.string.success)));
		}
		WeiboSteps.pull(view);
		AppDriver.waitFor("the refreshed page", WeiboSteps.rowCount(list, R.id.lv_list_weibo, 10));
		assertEquals("新帖 11", ((Item) WeiboSteps.rows(list, R.id.lv_list_weibo).getItem(0)).getDescription());
		view.setSelection(view.getCount() - 1);
		AppDriver.waitFor("the next page", WeiboSteps.rowCount(list, R.id.lv_list_weibo, 15));
		assertEquals("海湾又起雾了。", ((Item) WeiboSteps.rows(list, R.id.lv_list_weibo).getItem(14)).getDescription());
		// past the last page no more come, each time the user scrolls back to the end; one footer stays
		for (int visit = 0; visit < 2; visit++) {
			final int toasts = ShadowToast.shownToastCount();
			view.setSelection(0);
			AppDriver.waitFor("the top", () -> view.getFirstVisiblePosition() == 0);
			view.setSelection(view.getCount() - 1);
			AppDriver.waitFor("the empty page", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals(list.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		}
		// After two empty pages the list still has exactly one footer; the visits do not add
		// another.
		assertEquals(1, view.getFooterViewsCount());

		// the backend can't be reached: the end of the list says so and adds no rows
		ReadingDriver.backendDown();
		view.setSelection(0);
		AppDriver.waitFor("the top", () -> view.getFirstVisiblePosition() == 0);
		view.setSelection(view.getCount() - 1);
		AppDriver.waitFor("the timeout", () -> list.getString(R.string.net_timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(15, WeiboSteps.rows(list, R.id.lv_list_weibo).getCount());
	}

	@Test
	public void withoutAutomaticPicturesAPostsPictureComesWithATapOnItsButton() throws Exception {
		// TEXTMODE is turned off before the timeline opens; under that setting the test expects a
		// picture to wait for a tap on its button.
		SettingPreference.setBooleanPreference(AppDriver.app(), SettingPreference.TEXTMODE, false);
		final Activity list = WeiboSteps.timeline();
		final ListView view = (ListView) list.findViewById(R.id.lv_list_weibo);
		// the user scrolls down, page by page, to the post with a picture
		AppDriver.waitFor("the post with a picture", () -> {
			if (AppDriver.find(view, "海边的猫") != null) {
				return true;
			}
			ListAdapter rows = WeiboSteps.rows(list, R.id.lv_list_weibo);
			int at = view.getCount() - 1;
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				if ("海边的猫".equals(((Item) rows.getItem(i)).getWriter())) {
					at = view.getHeaderViewsCount() + i;
				}
			}
			view.setSelection(at);
			return false;
		});
		View row = AppDriver.find(view, "海边的猫");
		// The found view may sit deep inside a row, so this climbs until its parent is the
		// ListView itself.
		while (row.getParent() != view) {
			row = (View) row.getParent();
		}
		final ImageView picture = (ImageView) row.findViewById(R.id.image_load);
		AppDriver.tap(row.findViewById(R.id.downloadImage));
		AppDriver.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void theTimelineOfAnUnboundAccountCloses() throws Exception {
		// Binds sina and confirms the tile exists before the account screen unbinds it with home
		// left underneath.
		ActivityController<MainActivity> home = WeiboSteps.home();
		WeiboSteps.bind(home.get(), 0).get().finish();
		home.pause().resume();
		WeiboSteps.tile(home.get(), "新浪微博");
		// unbound from the account screen, the home grid still shows the tile until it reloads
		ActivityController<SettingAccountActivity> account = WeiboSteps.accountScreen(home.get());
		WeiboSteps.unbindFirst(account.get());
		account.get().finish();
		home.pause().resume();
		WeiboSteps.clickTile(home.get(), "新浪微博");
		// Even though the stale tile is still on the grid, opening it starts a WeiboListActivity
		// that finishes itself at once.
		assertTrue(AppDriver.follow(WeiboListActivity.class).isFinishing());
	}
}
