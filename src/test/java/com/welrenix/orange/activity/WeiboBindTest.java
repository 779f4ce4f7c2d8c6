package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.database.DbHelper;

import java.util.concurrent.Callable;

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
		final ActivityController<MainActivity> home = WeiboSteps.home();
		final ActivityController<SettingAccountActivity> account = WeiboSteps.bind(home.get(), 0);
		assertEquals(AppDriver.app().getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
		assertEquals("ok", WeiboSteps.pref("weibo", "sina"));
		assertEquals("橙子读者", WeiboSteps.pref("weibo", "weibousername_sina"));
		assertTrue(WeiboSteps.pref("weibo", "sina_icon").endsWith("/img/avatar/u1001.jpg"));
		assertTrue(new DbHelper(AppDriver.app()).isExists("1"));

		// back on the account screen: the row shows the name and the avatar
		account.pause().resume();
		final ListView list = (ListView) account.get().findViewById(R.id.listView);
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals(AppDriver.app().getString(R.string.setting_accountid) + "橙子读者",
				((TextView) row.findViewById(R.id.descTv)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.unbindBtn).getVisibility());
		AppDriver.waitFor("the avatar", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable;
			}
		});

		// back home: the grid gains the weibo tile
		account.get().finish();
		home.pause().resume();
		AppDriver.waitFor("the weibo tile", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(home.get()).contains("新浪微博");
			}
		});
	}

	@Test
	public void bindQqFromTheStoreRowThenOfflineBindSaysNoNet() throws Exception {
		final ActivityController<MainActivity> home = WeiboSteps.home();
		home.get().findViewById(R.id.button_topadd).performClick();
		final Activity shop = AppDriver.follow(ShopActivity.class);
		// the store's groups after its ad header: mine, two groups of channels, then the weibo group
		AppDriver.waitFor("the store's groups", new Callable<Boolean>() {
			public Boolean call() {
				ListView groups = (ListView) shop.findViewById(R.id.groupList);
				return groups.getAdapter() != null && groups.getAdapter().getCount() >= 5;
			}
		});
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

		// offline, the Sina row cannot be bound
		ActivityController<SettingAccountActivity> account = WeiboSteps.accountScreen(home.get());
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WeiboSteps.clickRow(account.get(), R.id.listView, 0);
		assertEquals(AppDriver.app().getString(R.string.noNet), ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextStarted());
		assertNull(WeiboSteps.pref("weibo", "sina"));
	}
}
