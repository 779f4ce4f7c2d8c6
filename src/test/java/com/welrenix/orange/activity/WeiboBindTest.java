/*
 * Drives the app's account-binding flows end to end under Robolectric: binding the "sina" type
 * from the settings account screen and the "qq" type from the store's weibo group, a refused bind,
 * an offline bind, and two ways to unbind. Each test starts from WeiboSteps.home() and checks the
 * outcome in three places: the "weibo" and "content" preferences, the DbHelper channel rows ("1"
 * for sina, "2" for qq) and the home grid's tiles. The two private helpers work as a pair:
 * seedDraftAndFriend writes a draft and a friend for a type before an unbind, and assertUnbound
 * checks that the unbind cleared them along with the bind's preferences and channel row.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.database.WeiboFriendService;
import com.welrenix.orange.entity.weibo.WeiboFriend;
import com.welrenix.orange.view.ScrollLayout;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J43 bind and J44 unbind of a Sina or QQ account, from the start. */
@RunWith(RobolectricTestRunner.class)
public class WeiboBindTest {

	@Test
	public void bindSinaFromSettingsShowsTheAccountAndAddsTheTile() throws Exception {
		// WeiboSteps.bind takes the account screen's row index; row 0 binds the "sina" type, as
		// the preference and channel "1" checks below confirm.
		final ActivityController<MainActivity> home = WeiboSteps.home();
		final ActivityController<SettingAccountActivity> account = WeiboSteps.bind(home.get(), 0);
		// A successful bind shows up in four places: the auth_success toast, the "ok" status, the
		// stored user name and avatar URL, and a channel row with id "1".
		assertEquals(AppDriver.app().getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
		assertEquals("ok", WeiboSteps.pref("weibo", "sina"));
		assertEquals("橙子读者", WeiboSteps.pref("weibo", "weibousername_sina"));
		assertTrue(WeiboSteps.pref("weibo", "sina_icon").endsWith("/img/avatar/u1001.jpg"));
		assertTrue(new DbHelper(AppDriver.app()).isExists("1"));

		// back on the account screen: the row shows the name and the avatar
		account.pause().resume();
		final ListView list = (ListView) account.get().findViewById(R.id.listView);
		// getView with a null convertView inflates a fresh row for position 0, independent of what
		// is currently laid out.
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals(AppDriver.app().getString(R.string.setting_accountid) + "橙子读者",
				((TextView) row.findViewById(R.id.descTv)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.unbindBtn).getVisibility());
		// The avatar only counts as shown once the ImageView holds a BitmapDrawable, so the test
		// waits for that instead of asserting at once.
		AppDriver.waitFor("the avatar", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// back home: the grid gains the weibo tile
		account.get().finish();
		// Home is resumed only after the account screen finishes, the point at which the grid is
		// expected to gain the weibo tile.
		home.pause().resume();
		AppDriver.waitFor("the weibo tile", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(home.get()).contains("新浪微博");
			}
		});
	}

	@Test
	public void bindQqFromTheStoreRowThenARefusedOrOfflineSinaBindFails() throws Exception {
		final ActivityController<MainActivity> home = WeiboSteps.home();
		// The top add button opens ShopActivity, the store that lists channel groups and the weibo
		// group.
		AppDriver.tap(home.get().findViewById(R.id.button_topadd));
		final Activity shop = AppDriver.follow(ShopActivity.class);
		// the store's groups after its ad header: mine, two groups of channels, then the weibo group
		AppDriver.waitFor("the store's groups", new Callable<Boolean>() {
			public Boolean call() {
				ListView groups = (ListView) shop.findViewById(R.id.groupList);
				// At least five rows must exist before row 4, the weibo group, can be clicked; a
				// null adapter means the groups have not loaded yet.
				return groups.getAdapter() != null && groups.getAdapter().getCount() >= 5;
			}
		});
		// Row 4 opens the weibo group; its child row 2 is the qq bind, which opens the sign-in
		// WebViewActivity that WeiboSteps.signIn completes.
		WeiboSteps.clickRow(shop, R.id.groupList, 4);
		assertTrue(AppDriver.texts(shop).contains("微博"));
		WeiboSteps.clickRow(shop, R.id.childList, 2);
		WeiboSteps.signIn(AppDriver.follow(WebViewActivity.class));
		assertEquals(AppDriver.app().getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
		assertEquals("ok", WeiboSteps.pref("weibo", "qq"));
		assertEquals("橙子读者Q", WeiboSteps.pref("weibo", "weibousername_qq"));
		assertTrue(new DbHelper(AppDriver.app()).isExists("2"));
		home.pause().resume();
		AppDriver.waitFor("the weibo tile", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(home.get()).contains("腾讯微博");
			}
		});

		// the user refuses on Sina's sign-in page: the close URL finds no user
		ActivityController<SettingAccountActivity> account = WeiboSteps.accountScreen(home.get());
		WeiboSteps.clickRow(account.get(), R.id.listView, 0);
		Activity web = AppDriver.follow(WebViewActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webView);
		// The page the WebView last loaded is fetched directly, and the regex pulls out the first
		// href whose path contains "/cancel?".
		String page = WeiboSteps.fetch(shadowOf(view).getLastLoadedUrl());
		Matcher cancel = Pattern.compile("href=\"([^\"]*/cancel\\?[^\"]*)\"").matcher(page);
		assertTrue(cancel.find());
		page = WeiboSteps.fetch(cancel.group(1));
		// The cancel page carries its redirect after "url="; adding 4 skips those four characters,
		// and the substring runs to the next double quote. For example, from url=x/close" it takes
		// x/close.
		int at = page.indexOf("url=") + 4;
		// Calling the WebViewClient's onPageStarted with that URL acts as if the WebView began
		// loading it; for a URL that names no user, the test expects the auth_fail toast.
		shadowOf(view).getWebViewClient().onPageStarted(view, page.substring(at, page.indexOf('"', at)), null);
		AppDriver.waitFor("the refused bind's toast", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.app().getString(R.string.auth_fail).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		web.finish();
		// A refused bind leaves the "sina" status unset (null), not "cancel", and adds no channel
		// "1".
		assertNull(WeiboSteps.pref("weibo", "sina"));
		assertFalse(new DbHelper(AppDriver.app()).isExists("1"));

		// offline, the Sina row cannot be bound
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the row tap show the noNet toast; no activity is
		// started and the status stays unset.
		shadowOf(cm).setActiveNetworkInfo(null);
		WeiboSteps.clickRow(account.get(), R.id.listView, 0);
		assertEquals(AppDriver.app().getString(R.string.noNet), ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextStarted());
		assertNull(WeiboSteps.pref("weibo", "sina"));
	}

	@Test
	public void unbindSinaFromTheAccountScreen() throws Exception {
		final ActivityController<MainActivity> home = WeiboSteps.home();
		ActivityController<SettingAccountActivity> account = WeiboSteps.bind(home.get(), 0);
		home.pause().resume();
		// the timeline caches its list; a draft and a picked friend are kept
		WeiboSteps.clickTile(home.get(), "新浪微博");
		final Activity list = AppDriver.follow(WeiboListActivity.class);
		final File cache = new File(Globals.FILE_PATH_CACHE_WEIBO);
		AppDriver.waitFor("the timeline", new Callable<Boolean>() {
			public Boolean call() {
				return cache.list().length == 1 && list.findViewById(R.id.loadBar).getVisibility() == View.GONE;
			}
		});
		list.finish();
		// The draft and the friend are seeded after the timeline closes, so the unbind is what
		// must clear them.
		seedDraftAndFriend("sina");

		// Resuming the account screen first lets the row show its unbind button before unbindFirst
		// taps it.
		account.pause().resume();
		WeiboSteps.unbindFirst(account.get());
		ListView rows = (ListView) account.get().findViewById(R.id.listView);
		assertEquals(AppDriver.app().getString(R.string.weibo_authorized_has_removed),
				ShadowToast.getTextOfLatestToast());
		// An unbind sets the status to "cancel" and blanks the user name, unlike a refused bind,
		// which leaves both unset.
		assertUnbound("sina", "1");
		assertEquals("", WeiboSteps.pref("weibo", "weibousername_sina"));
		assertEquals(0, cache.list().length);
		// After the unbind, a freshly inflated first row hides its unbind button.
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.unbindBtn).getVisibility());
	}

	@Test
	public void unbindQqByDeletingItsTile() throws Exception {
		final ActivityController<MainActivity> home = WeiboSteps.home();
		// bind with index 1 binds the "qq" row, and the returned account screen is finished at
		// once.
		WeiboSteps.bind(home.get(), 1).get().finish();
		home.pause().resume();
		// the grid's refresh after the bind rebuilds the tiles: the long press comes after it. Home
		// starts it on its return; its task marks it begun off the UI thread, and only the UI
		// thread marks it ended
		shadowOf(Looper.getMainLooper()).idle();
		// The first wait allows up to 1000 sleeps of 10 ms, about ten seconds, for isRef to turn
		// true, which shows the refresh has begun. The second then waits for both isRef and
		// Globals.weibo to be false. Without the first wait, the second could pass before the
		// refresh even starts.
		for (int i = 0; i < 1000 && !home.get().isRef; i++) {
			Thread.sleep(10);
		}
		AppDriver.waitFor("the grid's refresh", () -> !Globals.weibo && !home.get().isRef);
		seedDraftAndFriend("qq");
		// a long press puts the grid in delete mode; the tile's delete mark asks, OK deletes
		View tile = WeiboSteps.tile(home.get(), "腾讯微博");
		final AdapterView<?> grid = WeiboSteps.grid(tile);
		// the user turns to the tile's page
		View page = grid;
		// Climbs from the grid to the ScrollLayout child that holds it, which is its page, then
		// snaps to that page so the tile is on screen.
		while (!(page.getParent() instanceof ScrollLayout)) {
			page = (View) page.getParent();
		}
		ScrollLayout pages = (ScrollLayout) page.getParent();
		pages.snapToScreen(pages.indexOfChild(page));
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible position.
		int position = grid.getPositionForView(tile);
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// A down event 5 px inside the cell, a direct call to the long-click listener, and an up
		// event at the same point together act out a long press, with the touches framing the call
		// the way a real gesture would.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5, 0));
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell.getLeft() + 5, cell.getTop() + 5, 0));
		final int at = position - grid.getFirstVisiblePosition();
		// The delete mark must be both visible and clickable before the tap, because delete mode
		// wires up its click listener.
		AppDriver.waitFor("the delete marks", new Callable<Boolean>() {
			public Boolean call() {
				View mark = grid.getChildAt(at).findViewById(R.id.mainadapter_deleteImage);
				return mark.getVisibility() == View.VISIBLE && mark.hasOnClickListeners();
			}
		});
		AppDriver.tap(grid.getChildAt(at).findViewById(R.id.mainadapter_deleteImage));
		// WeiboSteps.ok confirms the delete dialog, and the tile is then expected to leave the
		// grid.
		WeiboSteps.ok();
		AppDriver.waitFor("the tile to go", new Callable<Boolean>() {
			public Boolean call() {
				return !AppDriver.texts(home.get()).contains("腾讯微博");
			}
		});
		assertUnbound("qq", "2");
	}

	/**
	 * Writes "draft" under comment_<type> and send_<type> in the "content" preferences and stores
	 * one friend for the type, so assertUnbound can prove the unbind cleared them.
	 */
	private static void seedDraftAndFriend(String type) {
		AppDriver.app().getSharedPreferences("content", Context.MODE_PRIVATE).edit()
				.putString("comment_" + type, "draft").putString("send_" + type, "draft").commit();
		WeiboFriend friend = new WeiboFriend();
		friend.setUserid("9");
		friend.setShowname("friend");
		friend.setHeadicon("");
		new WeiboFriendService(AppDriver.app()).addWeiboFriend(friend, type);
	}

	/**
	 * Checks that the type's status is "cancel", its icon and both drafts are empty, it has no
	 * friends, and channel id has no row. The user name is checked separately, only where the
	 * account screen did the unbind.
	 */
	private static void assertUnbound(String type, String id) {
		assertEquals("cancel", WeiboSteps.pref("weibo", type));
		assertEquals("", WeiboSteps.pref("weibo", type + "_icon"));
		assertEquals("", WeiboSteps.pref("content", "comment_" + type));
		assertEquals("", WeiboSteps.pref("content", "send_" + type));
		assertEquals(0, new WeiboFriendService(AppDriver.app()).getWeiboFriendList(type).size());
		assertFalse(new DbHelper(AppDriver.app()).isExists(id));
	}
}
