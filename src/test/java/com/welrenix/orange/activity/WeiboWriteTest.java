package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.R;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.WeiBoUtil;
import com.welrenix.orange.util.xmlUtil.WeiboCommentListHandler;
import com.welrenix.orange.util.xmlUtil.WeiboListHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J46-J50: a weibo with its comments, commenting, forwarding, a new weibo, an @friend; from the start. */
@RunWith(RobolectricTestRunner.class)
public class WeiboWriteTest {

	/** Taps the timeline's row of that weibo. */
	private static ActivityController<WeiboDetailActivity> detail(final Activity list, String wbid) throws Exception {
		AppDriver.waitFor("the timeline", () -> ((ListView) list.findViewById(R.id.lv_list_weibo)).getAdapter() != null);
		ListAdapter rows = WeiboSteps.rows(list, R.id.lv_list_weibo);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((Item) rows.getItem(i)).getId().equals(wbid)) {
				((ListView) list.findViewById(R.id.lv_list_weibo)).performItemClick(null, i + 1, i + 1);
			}
		}
		return WeiboSteps.follow(WeiboDetailActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void showComments(Activity detail) {
		detail.findViewById(R.id.btn_content_comment).performClick();
	}

	@Test
	public void aWeiboShowsItsCountsCommentsAndOpensItsPicture() throws Exception {
		Activity list = WeiboSteps.timeline();
		AppDriver.waitFor("the timeline", WeiboSteps.rowCount(list, R.id.lv_list_weibo, 4));
		// a comment made meanwhile: the counts are read afresh
		assertTrue(WeiBoUtil.postComment("350001", "sina", "看见灯塔了").contains("success"));
		final Activity detail = detail(list, "350001").get();
		assertEquals("海边的猫", text(detail, R.id.tv_nickname));
		assertEquals("海湾又起雾了。", text(detail, R.id.tv_detail));
		AppDriver.waitFor("the counts", () -> text(detail, R.id.tv_replay).equals("3"));
		assertEquals("1", text(detail, R.id.tv_share));
		showComments(detail);
		AppDriver.waitFor("the comments", WeiboSteps.rowCount(detail, R.id.listView, 3));
		WeiboCommentListItem newest = (WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(0);
		assertEquals("看见灯塔了", newest.getMsg());
		assertEquals("橙子读者", newest.getUsername());

		detail.findViewById(R.id.iv_image).performClick();
		Intent gallery = AppDriver.nextStarted();
		assertEquals(ImageCollectionActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("weibo", gallery.getStringExtra("from"));
		assertTrue(gallery.getStringExtra("imageUrl").endsWith("/img/wb/350001.t200.jpg"));
	}

	@Test
	public void commentsComeInPagesOfTwenty() throws Exception {
		Activity list = WeiboSteps.timeline();
		for (int i = 1; i <= 22; i++) {
			assertTrue(WeiBoUtil.postComment("350002", "sina", "评论 " + i).contains("success"));
		}
		final Activity detail = detail(list, "350002").get();
		showComments(detail);
		AppDriver.waitFor("the first page", WeiboSteps.rowCount(detail, R.id.listView, 20));
		assertEquals("评论 3", ((WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(19)).getMsg());
		// the end of the list fetches the rest; a page under twenty is the last
		ListView comments = (ListView) detail.findViewById(R.id.listView);
		comments.setSelection(comments.getCount() - 1);
		AppDriver.waitFor("the next page", WeiboSteps.rowCount(detail, R.id.listView, 22));
		assertEquals("评论 1", ((WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(21)).getMsg());
		assertEquals(detail.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertFalse(comments.getFooterViewsCount() > 0);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// on API 33+ the window hands the released Back to its back dispatcher, which closes the screen
		if (!activity.isFinishing()) {
			activity.onBackPressed();
		}
	}

	/** The stand-in's comments on a weibo, through the app's own list call. */
	private static List<WeiboCommentListItem> commentsOf(String wbid) {
		WeiboCommentListHandler handler = new WeiboCommentListHandler();
		assertTrue(XmlSAXParser.excuteXmlParser(handler, HttpUtil.doGetRequestStream(Globals.k_url_weiboCommentList
				+ "?sid=" + Globals.sid + "&type=sina&wbid=" + wbid)));
		return handler.getWeiboCommentList();
	}

	@Test
	public void commentOnAWeiboKeepsADraftOnBack() throws Exception {
		Activity list = WeiboSteps.timeline();
		final ActivityController<WeiboDetailActivity> detail = detail(list, "350001");
		detail.get().findViewById(R.id.btn_comment).performClick();
		Activity comment = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		comment.findViewById(R.id.wb_comment_send).performClick();
		assertEquals(comment.getString(R.string.write_nothing), ShadowToast.getTextOfLatestToast());
		type(comment, R.id.wb_add_content, "雾里的灯塔很好看");
		back(comment);
		assertTrue(comment.isFinishing());
		assertEquals("雾里的灯塔很好看", WeiboSteps.pref("content", "comment_sina"));

		detail.pause().stop().restart().start().resume();
		detail.get().findViewById(R.id.btn_comment).performClick();
		final Activity again = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		assertEquals("雾里的灯塔很好看", text(again, R.id.wb_add_content));
		type(again, R.id.wb_add_content, text(again, R.id.wb_add_content) + "，明天还去");
		again.findViewById(R.id.wb_comment_send).performClick();
		AppDriver.waitFor("the send", again::isFinishing);
		assertEquals(again.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		assertEquals("", WeiboSteps.pref("content", "comment_sina"));
		assertEquals("雾里的灯塔很好看，明天还去", commentsOf("350001").get(0).getMsg());
		// back on the weibo, its count is read again
		detail.pause().stop().restart().start().resume();
		AppDriver.waitFor("the new count", () -> text(detail.get(), R.id.tv_replay).equals("3"));
	}

	@Test
	public void forwardAWeiboWithNoText() throws Exception {
		Activity list = WeiboSteps.timeline();
		// a forward of a forward forwards the original
		final ActivityController<WeiboDetailActivity> detail = detail(list, "350004");
		assertEquals("1", text(detail.get(), R.id.tv_share2));
		detail.get().findViewById(R.id.btn_retweet).performClick();
		final Activity forward = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		assertEquals("@海边的猫：海湾又起雾了。", text(forward, R.id.wb_forword_content));
		forward.findViewById(R.id.wb_comment_send).performClick();
		AppDriver.waitFor("the send", forward::isFinishing);
		assertEquals(forward.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		detail.pause().stop().restart().start().resume();
		AppDriver.waitFor("the new count", () -> text(detail.get(), R.id.tv_share2).equals("2"));
		WeiboListHandler timeline = new WeiboListHandler();
		assertTrue(XmlSAXParser.excuteXmlParser(timeline, HttpUtil.doGetRequestStream(Globals.k_url_weiboList
				+ "?sid=" + Globals.sid + "&channelid=1")));
		Item newest = timeline.getWeibo().getAlItem().get(0);
		assertEquals(forward.getString(R.string.forward_blog), newest.getDescription());
		assertEquals("350001", newest.getRetwee().getId());
	}
}
