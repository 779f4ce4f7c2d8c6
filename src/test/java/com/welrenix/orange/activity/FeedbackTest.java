/*
 * Checks two settings items against the backend: feedback (item 8) and following the official
 * weibo (item 6), which needs Sina bound through the account screen (item 0). After each action,
 * the test reads the backend's stored records through WeiboSteps.fetch and compares them. The
 * toasts show each check that refuses input, in order.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.SettingsDriver;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.activity.setting.SettingAccountActivity;
import com.welrenix.orange.data.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J51 feedback and J39 following the official weibo: what the settings send to the backend. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackNeedsEmailAndTextThenBackendKeepsItAndItsReplyShows() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		SettingsDriver.tap(settings, 8);
		final Activity feedback = AppDriver.follow(FeedbackActivity.class);
		EditText email = (EditText) feedback.findViewById(R.id.emailEt);
		EditText text = (EditText) feedback.findViewById(R.id.edit);
		text.setText("列表刷新太慢");
		// The empty e-mail is checked first, before the text.
		AppDriver.tap(feedback.findViewById(R.id.sendImage));
		assertEquals("请填写E-mail", ShadowToast.getTextOfLatestToast());
		email.setText("reader@example.com");
		// Text made only of spaces counts as empty.
		text.setText("   ");
		AppDriver.tap(feedback.findViewById(R.id.sendImage));
		assertEquals(feedback.getString(R.string.cannot_input_none), ShadowToast.getTextOfLatestToast());

		text.setText("列表刷新太慢");
		AppDriver.tap(feedback.findViewById(R.id.sendImage));
		// The screen finishes only after the backend has answered.
		AppDriver.waitFor("the backend's reply", feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The backend's feedback list for this sid shows the e-mail and the text joined by one
		// space.
		assertEquals("reader@example.com 列表刷新太慢", get("feedbacks?sid=" + Globals.sid));
	}

	@Test
	public void followingTheOfficialWeiboNeedsABoundAccountThenBackendRecordsIt() throws Exception {
		Activity settings = SettingsDriver.settings(SettingsDriver.home()).get();
		// Without a bound account, the item only answers with a toast.
		SettingsDriver.tap(settings, 6);
		AppDriver.waitFor("the answer", () -> "您还没有绑定微博".equals(ShadowToast.getTextOfLatestToast()));

		// bind Sina: the account screen opens the sign-in page, which leads to the close address
		SettingsDriver.tap(settings, 0);
		Activity account = AppDriver.follow(SettingAccountActivity.class);
		SettingsDriver.tap(account, 0);
		final Activity web = AppDriver.follow(WebViewActivity.class);
		WeiboSteps.signIn(web);
		// A finished sign-in stores "ok" under "sina" in the "weibo" preferences.
		assertEquals("ok", web.getSharedPreferences("weibo", Context.MODE_PRIVATE).getString("sina", ""));

		// The latest toast is kept, so the next check can show that the tap itself posted nothing.
		String shown = ShadowToast.getTextOfLatestToast();
		SettingsDriver.tap(settings, 6);
		// the follow goes to the backend off the screen's thread: the tap comes back before its answer
		assertEquals(shown, ShadowToast.getTextOfLatestToast());
		AppDriver.waitFor("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The backend record of the follow carries the official account's showname.
		assertTrue(get("weibofollows?type=sina&sid=" + Globals.sid).contains("<showname>橙子新闻</showname>"));
	}

	/**
	 * Prefixes Globals.url, so callers pass only the path and query.
	 */
	private static String get(String call) throws Exception {
		return WeiboSteps.fetch(Globals.url + call);
	}

}
