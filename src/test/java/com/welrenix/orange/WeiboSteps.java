package com.welrenix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.activity.WebViewActivity;
import com.welrenix.orange.activity.WeiboListActivity;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.util.ShopChildAContent;
import com.welrenix.orange.view.Configure;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Weibo steps a user takes, shared by the weibo tests: to the home grid, to the account screen, a bind. */
public class WeiboSteps {

	/** From the launcher through the cover to the home grid with its tiles. */
	public static ActivityController<MainActivity> home() throws Exception {
		// a class's tests share one JVM: the app's static state as a new process has it
		Configure.countPages = 0;
		Configure.curentPage = 0;
		Configure.isDeleteMode = false;
		Configure.isMove = false;
		Configure.isDrag = false;
		Configure.invisiblePosition = -1;
		Configure.lists.clear();
		Configure.viewList.clear();
		Globals.sid = "";
		Globals.k_weibo_type = "";
		Globals.weibo = false;
		Globals.editList = false;
		Globals.mediaList = false;
		Globals.hasNew = false;
		ShopChildAContent.getInstance().setInited(false);
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		ActivityController<MainActivity> home = AppDriver.followController(MainActivity.class);
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home.get()));
		return home;
	}

	/** Home's settings icon, then the account row. */
	public static ActivityController<SettingAccountActivity> accountScreen(Activity home) throws Exception {
		AppDriver.tap(home.findViewById(R.id.settingView));
		Activity settings = AppDriver.follow(SettingActivity.class);
		clickRow(settings, R.id.listView, 0);
		return AppDriver.followController(SettingAccountActivity.class);
	}

	/** Taps a row of a list as the user does. */
	public static void clickRow(Activity activity, int listId, int position) throws Exception {
		AppDriver.tapRow((AdapterView<?>) activity.findViewById(listId), position);
	}

	/**
	 * The user's browser on the bind page: fetches the page the app's WebView opened and hands the
	 * app's WebViewClient the close URL the page leads to; then waits until the screen closes.
	 */
	public static void signIn(final Activity web) throws Exception {
		WebView webView = (WebView) web.findViewById(R.id.webView);
		String page = fetch(shadowOf(webView).getLastLoadedUrl());
		int at = page.indexOf("url=") + 4;
		String close = page.substring(at, page.indexOf('"', at));
		shadowOf(webView).getWebViewClient().onPageStarted(webView, close, null);
		AppDriver.waitFor("the bind to end", new Callable<Boolean>() {
			public Boolean call() {
				return web.isFinishing();
			}
		});
	}

	/** Binds the account of the row (0 sina, 1 qq) from Settings -> account. */
	public static ActivityController<SettingAccountActivity> bind(Activity home, int row) throws Exception {
		ActivityController<SettingAccountActivity> account = accountScreen(home);
		clickRow(account.get(), R.id.listView, row);
		signIn(AppDriver.follow(WebViewActivity.class));
		return account;
	}

	public static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String pref(String file, String key) {
		return AppDriver.app().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	/** The home tile with that title (waits until the grid shows it). */
	public static View tile(final Activity home, final String title) throws Exception {
		final View[] found = new View[1];
		AppDriver.waitFor("the tile " + title, new Callable<Boolean>() {
			public Boolean call() {
				found[0] = AppDriver.find(home.getWindow().getDecorView(), title);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Taps the home tile with that title, as the grid's item click, once the screen has settled:
	 * a grid that home rebuilds on its return replaces the tile first seen.
	 */
	public static void clickTile(Activity home, String title) throws Exception {
		View text;
		do {
			text = tile(home, title);
		} while (!text.isShown());
		AdapterView<?> grid = grid(text);
		AppDriver.tapItem(grid.getChildAt(grid.getPositionForView(text) - grid.getFirstVisiblePosition()));
	}

	public static AdapterView<?> grid(View tileView) {
		View v = tileView;
		while (!(v instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return (AdapterView<?>) v;
	}

	/** Taps the unbind button of the account screen's first row, then OK. */
	public static void unbindFirst(Activity account) throws Exception {
		final ListView rows = (ListView) account.findViewById(R.id.listView);
		AppDriver.waitFor("the unbind button", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildAt(0) != null && rows.getChildAt(0).findViewById(R.id.unbindBtn).isShown();
			}
		});
		AppDriver.tap(rows.getChildAt(0).findViewById(R.id.unbindBtn));
		ok();
	}

	/** OK on the dialog shown last; waits until it closes. */
	public static void ok() throws Exception {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		AppDriver.waitFor("the dialog to close", new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
	}

	/** Home with Sina bound, then its tile: the timeline. */
	public static Activity timeline() throws Exception {
		ActivityController<MainActivity> home = home();
		bind(home.get(), 0).get().finish();
		home.pause().resume();
		clickTile(home.get(), "新浪微博");
		Activity list = AppDriver.follow(WeiboListActivity.class);
		// the first visit's help notice covers the timeline until the user taps it
		AppDriver.tap(list.findViewById(R.id.notice_view));
		return list;
	}

	/** The rows behind a list's header and footer views. */
	public static ListAdapter rows(Activity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public static Callable<Boolean> rowCount(final Activity activity, final int listId, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
				return adapter != null && rows(activity, listId).getCount() == count;
			}
		};
	}


	/** A finger pulls the list down from its top and lets go. */
	public static void pull(ListView list) {
		list.setSelection(0);
		for (int y : new int[] { 20, 200, 450, 700 }) {
			int action = y == 20 ? MotionEvent.ACTION_DOWN : y == 700 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 200, y, 0));
		}
	}
}
