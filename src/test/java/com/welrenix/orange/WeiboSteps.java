package com.welrenix.orange;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.activity.WebViewActivity;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.activity.setting.SettingActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Weibo steps a user takes, shared by the weibo tests: to the home grid, to the account screen, a bind. */
public class WeiboSteps {

	/** From the launcher through the cover to the home grid with its tiles. */
	public static ActivityController<MainActivity> home() throws Exception {
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		cover.findViewById(R.id.flip_imageView).performClick();
		ActivityController<MainActivity> home = follow(MainActivity.class);
		AppDriver.waitFor("the tiles", AppDriver.gridShown(home.get()));
		return home;
	}

	/** As AppDriver.follow, keeping the controller so the test can pause and resume the screen. */
	public static <T extends Activity> ActivityController<T> follow(Class<T> expected) throws Exception {
		final Intent[] intent = new Intent[1];
		AppDriver.waitFor("a started " + expected.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				intent[0] = AppDriver.nextStarted();
				return intent[0] != null;
			}
		});
		assertTrue(intent[0].getComponent().getClassName(),
				expected.getName().equals(intent[0].getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent[0]).setup();
	}

	/** Home's settings icon, then the account row. */
	public static ActivityController<SettingAccountActivity> accountScreen(Activity home) throws Exception {
		home.findViewById(R.id.settingView).performClick();
		Activity settings = follow(SettingActivity.class).get();
		clickRow(settings, R.id.listView, 0);
		return follow(SettingAccountActivity.class);
	}

	/** Taps a row of a list as the user does. */
	public static void clickRow(Activity activity, int listId, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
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
		signIn(follow(WebViewActivity.class).get());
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
}
