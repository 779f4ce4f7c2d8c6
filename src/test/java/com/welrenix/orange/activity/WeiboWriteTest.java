/*
 * Drives the screens that read and write weibo posts: a post's detail with its counts, comments
 * and picture, comment pages of twenty, a comment draft kept on Back, a forward, a new post with a
 * topic and an album picture, the friend picker for an @mention, the 140-unit limit, and an
 * article shared into a new post. Tests reach a detail screen through the detail helper from
 * WeiboSteps.timeline(). They check what was sent by reading the backend again with the app's own
 * XML handlers, through commentsOf or WeiboListHandler. Tests in the class share that backend, so
 * counts are taken before an action and compared after it.
 */
package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.BackendStandIn;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.WeiboSteps;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.WeiboFriendService;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.WeiboFriend;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.WeiBoUtil;
import com.welrenix.orange.util.xmlUtil.WeiboCommentListHandler;
import com.welrenix.orange.util.xmlUtil.WeiboListHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J46-J50: a weibo with its comments, commenting, forwarding, a new weibo, an @friend; from the start. */
@RunWith(RobolectricTestRunner.class)
public class WeiboWriteTest {

	/** Taps the timeline's row of that weibo. */
	private static ActivityController<WeiboDetailActivity> detail(final Activity list, String wbid) throws Exception {
		// Waits for the adapter, then taps every row whose item id matches; the list position is
		// one past the adapter index, so tapRow gets i + 1.
		AppDriver.waitFor("the timeline", () -> ((ListView) list.findViewById(R.id.lv_list_weibo)).getAdapter() != null);
		ListAdapter rows = WeiboSteps.rows(list, R.id.lv_list_weibo);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((Item) rows.getItem(i)).getId().equals(wbid)) {
				AppDriver.tapRow((ListView) list.findViewById(R.id.lv_list_weibo), i + 1);
			}
		}
		// The detail screen comes back as a controller so that tests can drive its lifecycle, for
		// example to reread counts.
		return AppDriver.followController(WeiboDetailActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void showComments(Activity detail) throws Exception {
		View button = detail.findViewById(R.id.btn_content_comment);
		// The comment button is waited for until shown, because it appears only once the post's
		// comment count has come in.
		AppDriver.waitFor("the comment button", button::isShown);
		AppDriver.tap(button);
	}

	@Test
	public void aWeiboShowsItsCountsCommentsAndOpensItsPicture() throws Exception {
		Activity list = WeiboSteps.timeline();
		// a comment made meanwhile: the counts are read afresh (the class's tests share the stand-in)
		final int before = commentsOf("350001").size();
		assertTrue(WeiBoUtil.postComment("350001", "sina", "看见灯塔了").contains("success"));
		final Activity detail = detail(list, "350001").get();
		assertEquals("海边的猫", text(detail, R.id.tv_nickname));
		assertEquals("海湾又起雾了。", text(detail, R.id.tv_detail));
		// The reply count must equal before + 1; for example, 3 earlier comments give "4".
		AppDriver.waitFor("the counts", () -> text(detail, R.id.tv_replay).equals(String.valueOf(before + 1)));
		assertEquals("1", text(detail, R.id.tv_share));
		showComments(detail);
		// once the comments are in, the list view counts the rows its adapter has, as its next layout checks
		final ListView comments = (ListView) detail.findViewById(R.id.listView);
		// Up to 600 rounds, each running the main looper 100 ms ahead and sleeping 50 ms, until
		// the adapter holds every comment. Only then is ListView.getCount compared with the
		// adapter's count.
		for (int i = 0; i < 600 && WeiboSteps.rows(detail, R.id.listView).getCount() < before + 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(comments.getAdapter().getCount(), comments.getCount());
		AppDriver.waitFor("the comments", WeiboSteps.rowCount(detail, R.id.listView, before + 1));
		// Comments are listed newest first, so item 0 is the one just posted, under the bound
		// account's name.
		WeiboCommentListItem newest = (WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(0);
		assertEquals("看见灯塔了", newest.getMsg());
		assertEquals("橙子读者", newest.getUsername());

		// Tapping the picture starts ImageCollectionActivity with from "weibo" and the post's t200
		// image URL.
		AppDriver.tap(detail.findViewById(R.id.iv_image));
		Intent gallery = AppDriver.nextStarted();
		assertEquals(ImageCollectionActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("weibo", gallery.getStringExtra("from"));
		assertTrue(gallery.getStringExtra("imageUrl").endsWith("/img/wb/350001.t200.jpg"));
	}

	@Test
	public void commentsComeInPagesOfTwenty() throws Exception {
		final Activity list = WeiboSteps.timeline();
		AppDriver.waitFor("the timeline", () -> list.findViewById(R.id.loadBar).getVisibility() == View.GONE);
		// With 22 comments, the first page shows 20, newest first, so row 19 is "评论 3". The next
		// page holds "评论 2" and "评论 1"; because 2 is under twenty, it is the last page, which
		// brings a no_data toast and removes the footer.
		for (int i = 1; i <= 22; i++) {
			assertTrue(WeiBoUtil.postComment("350002", "sina", "评论 " + i).contains("success"));
		}
		// the timeline's menu refresh brings the post's new comment count, which shows its comments button
		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(list.findViewById(R.id.refreshLayout));
		AppDriver.waitFor("the new count", () -> {
			ListAdapter rows = WeiboSteps.rows(list, R.id.lv_list_weibo);
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				Item item = (Item) rows.getItem(i);
				// The comment count is stored as a string and parsed here; the wait ends once post
				// 350002 reports at least 22.
				if (item.getId().equals("350002") && Integer.parseInt(item.getComment()) >= 22) {
					return true;
				}
			}
			return false;
		});
		final ActivityController<WeiboDetailActivity> controller = detail(list, "350002");
		final Activity detail = controller.get();
		showComments(detail);
		AppDriver.waitFor("the first page", WeiboSteps.rowCount(detail, R.id.listView, 20));
		assertEquals("评论 3", ((WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(19)).getMsg());
		// a full page brings the loading footer; the end of the list fetches the rest; a page under twenty is the last
		final ListView comments = (ListView) detail.findViewById(R.id.listView);
		AppDriver.waitFor("the loading footer", () -> comments.getFooterViewsCount() == 1);
		comments.setSelection(comments.getCount() - 1);
		AppDriver.waitFor("the next page", WeiboSteps.rowCount(detail, R.id.listView, 22));
		assertEquals("评论 1", ((WeiboCommentListItem) WeiboSteps.rows(detail, R.id.listView).getItem(21)).getMsg());
		assertEquals(detail.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertFalse(comments.getFooterViewsCount() > 0);
		// the user scrolls up to the weibo and leaves it; back on it the first page is read again, with its
		// footer, and the end of the list fetches the rest
		comments.setSelection(0);
		AppDriver.waitFor("the weibo", () -> comments.getFirstVisiblePosition() == 0);
		// A full stop and restart of the detail screen reloads the first page, which brings the
		// footer back and resets paging.
		controller.pause().stop().restart().start().resume();
		AppDriver.waitFor("the first page again", WeiboSteps.rowCount(detail, R.id.listView, 20));
		assertEquals(1, comments.getFooterViewsCount());
		comments.setSelection(comments.getCount() - 1);
		AppDriver.waitFor("the next page again", WeiboSteps.rowCount(detail, R.id.listView, 22));
	}

	/** Types the text into the box; the cursor stays at its end. */
	private static void type(Activity activity, int id, String text) {
		EditText box = (EditText) activity.findViewById(id);
		box.setText(text);
		box.setSelection(text.length());
	}

	private static void back(Activity activity) {
		// A Back key down and up pair is dispatched first; onBackPressed runs below only if that
		// did not finish the screen, so Back is never handled twice.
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
		// The URL carries the current Globals.sid, the "sina" type and the post id; the assertion
		// fails if the XML cannot be parsed.
		assertTrue(XmlSAXParser.excuteXmlParser(handler, HttpUtil.doGetRequestStream(Globals.k_url_weiboCommentList
				+ "?sid=" + Globals.sid + "&type=sina&wbid=" + wbid)));
		return handler.getWeiboCommentList();
	}

	@Test
	public void commentOnAWeiboKeepsADraftOnBack() throws Exception {
		Activity list = WeiboSteps.timeline();
		final ActivityController<WeiboDetailActivity> detail = detail(list, "350001");
		final int before = commentsOf("350001").size();
		// Sending an empty box shows write_nothing. Pressing Back with text saves it as the
		// comment_sina draft and closes the screen.
		AppDriver.tap(detail.get().findViewById(R.id.btn_comment));
		Activity comment = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		AppDriver.tap(comment.findViewById(R.id.wb_comment_send));
		assertEquals(comment.getString(R.string.write_nothing), ShadowToast.getTextOfLatestToast());
		type(comment, R.id.wb_add_content, "雾里的灯塔很好看");
		back(comment);
		assertTrue(comment.isFinishing());
		assertEquals("雾里的灯塔很好看", WeiboSteps.pref("content", "comment_sina"));

		// Reopening the comment screen refills the box from the draft; the text is appended to,
		// then sent.
		detail.pause().stop().restart().start().resume();
		AppDriver.tap(detail.get().findViewById(R.id.btn_comment));
		final Activity again = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		assertEquals("雾里的灯塔很好看", text(again, R.id.wb_add_content));
		type(again, R.id.wb_add_content, text(again, R.id.wb_add_content) + "，明天还去");
		AppDriver.tap(again.findViewById(R.id.wb_comment_send));
		AppDriver.waitFor("the send", again::isFinishing);
		assertEquals(again.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		// A successful send clears the draft, and the comment becomes the newest in the backend's
		// list.
		assertEquals("", WeiboSteps.pref("content", "comment_sina"));
		assertEquals("雾里的灯塔很好看，明天还去", commentsOf("350001").get(0).getMsg());
		// back on the weibo, its count is read again
		detail.pause().stop().restart().start().resume();
		AppDriver.waitFor("the new count", () -> text(detail.get(), R.id.tv_replay).equals(String.valueOf(before + 1)));
	}

	@Test
	public void forwardAWeiboWithNoText() throws Exception {
		Activity list = WeiboSteps.timeline();
		// a forward of a forward forwards the original
		final ActivityController<WeiboDetailActivity> detail = detail(list, "350004");
		// tv_share2 reads "1" before the forward and must read "2" after it, once the detail
		// screen reloads.
		assertEquals("1", text(detail.get(), R.id.tv_share2));
		AppDriver.tap(detail.get().findViewById(R.id.btn_retweet));
		final Activity forward = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		// The forward box is prefilled with "@name：text" of the original, not of the forward that
		// was opened.
		assertEquals("@海边的猫：海湾又起雾了。", text(forward, R.id.wb_forword_content));
		AppDriver.tap(forward.findViewById(R.id.wb_comment_send));
		AppDriver.waitFor("the send", forward::isFinishing);
		assertEquals(forward.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		detail.pause().stop().restart().start().resume();
		AppDriver.waitFor("the new count", () -> text(detail.get(), R.id.tv_share2).equals("2"));
		// Reads the timeline straight from the backend: the newest item's description is the
		// forward_blog text, since nothing was typed, and it retweets 350001 rather than 350004.
		WeiboListHandler timeline = new WeiboListHandler();
		assertTrue(XmlSAXParser.excuteXmlParser(timeline, HttpUtil.doGetRequestStream(Globals.k_url_weiboList
				+ "?sid=" + Globals.sid + "&channelid=1")));
		Item newest = timeline.getWeibo().getAlItem().get(0);
		assertEquals(forward.getString(R.string.forward_blog), newest.getDescription());
		assertEquals("350001", newest.getRetwee().getId());
	}

	@Test
	public void writeAWeiboWithATopicAndAnAlbumPictureThenSeeItInTheTimeline() throws Exception {
		final Activity list = WeiboSteps.timeline();
		AppDriver.waitFor("the timeline", () -> ((ListView) list.findViewById(R.id.lv_list_weibo)).getAdapter() != null);
		// The menu key opens the timeline's menu; writeLayout opens WeiboSendActivity.
		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(list.findViewById(R.id.writeLayout));
		final Activity send = AppDriver.follow(WeiboSendActivity.class);
		AppDriver.tap(send.findViewById(R.id.btn_send));
		assertEquals(send.getString(R.string.write_nothing), ShadowToast.getTextOfLatestToast());
		type(send, R.id.weibo_add_content, "对岸的灯塔");
		AppDriver.tap(send.findViewById(R.id.weibo_topicinsert_btn));
		// The cursor sits at the end after type, so the topic placeholder is appended directly
		// after the typed text.
		assertEquals("对岸的灯塔#在这里输入话题#", text(send, R.id.weibo_add_content));

		// a picture from the album: the gallery app hands back a picture's address
		AppDriver.tap(send.findViewById(R.id.weibo_imginsert_btn));
		// Item 1 of the picture dialog starts an ACTION_PICK for a result. The test answers it
		// with a content Uri whose stream, registered on the shadow resolver, is a 64x48 JPEG.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(send.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(((ImageView) send.findViewById(R.id.weibo_add_img)).getDrawable() != null);

		// the first send finds no backend; the user picks a square picture instead and sends again
		ReadingDriver.backendDown();
		// With the backend down the send fails with send_fail and the screen stays open; a 48x48
		// picture then replaces the first.
		AppDriver.tap(send.findViewById(R.id.btn_send));
		AppDriver.waitFor("the failed send", () -> send.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.tap(send.findViewById(R.id.weibo_imginsert_btn));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent again = shadowOf(send).getNextStartedActivityForResult().intent;
		ByteArrayOutputStream square = new ByteArrayOutputStream();
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, square);
		Uri other = Uri.parse("content://media/external/images/media/8");
		shadowOf(send.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(square.toByteArray()));
		shadowOf(send).receiveResult(again, Activity.RESULT_OK, new Intent().setData(other));
		// the stand-in is back; it forgot the bind when it stopped, and its sign-in page gives it back
		BackendStandIn.start();
		WeiboSteps.fetch(send.getString(R.string.sinaUrl) + Globals.sid);

		AppDriver.tap(send.findViewById(R.id.btn_send));
		AppDriver.waitFor("the send", send::isFinishing);
		assertEquals(send.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		// A successful post clears the send_sina draft; pulling the timeline shows the post on top
		// under the bound account's name.
		assertEquals("", WeiboSteps.pref("content", "send_sina"));
		WeiboSteps.pull((ListView) list.findViewById(R.id.lv_list_weibo));
		AppDriver.waitFor("the post in the timeline", () -> ((Item) WeiboSteps.rows(list, R.id.lv_list_weibo).getItem(0))
				.getDescription().equals("对岸的灯塔#在这里输入话题#"));
		Item posted = (Item) WeiboSteps.rows(list, R.id.lv_list_weibo).getItem(0);
		assertEquals("橙子读者", posted.getWriter());
		assertTrue(posted.getImageInfo().t200.endsWith(".t200.jpg"));
		// Removing ".t200" from the thumbnail URL gives the full upload. Equal width and height
		// show that the square second picture was sent, not the 64x48 one.
		URLConnection upload = new URL(posted.getImageInfo().t200.replace(".t200", "")).openConnection();
		try (InputStream in = upload.getInputStream()) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			assertEquals(sent.getWidth(), sent.getHeight());
		}
	}

	@Test
	public void friendsThatCannotBeFetchedEndTheirLoadingAndTheTabsStillWork() throws Exception {
		Activity list = WeiboSteps.timeline();
		AppDriver.tap(detail(list, "350001").get().findViewById(R.id.btn_comment));
		Activity comment = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		AppDriver.tap(comment.findViewById(R.id.weibo_friends_btn));
		// no recent ones yet, and my friends can't be fetched: the loading ends with the timeout shown
		ReadingDriver.backendDown();
		// The friend screen is built from the intent the comment screen started for a result,
		// because Robolectric records started activities but does not launch them.
		final Activity friends = Robolectric.buildActivity(WeiboFriendActivity.class,
				shadowOf(comment).getNextStartedActivityForResult().intent).setup().get();
		// The wait ends when the loading view is hidden; the timeout toast shows that the fetch
		// failed rather than returning nothing.
		AppDriver.waitFor("the loading to end", () -> !friends.findViewById(R.id.loadRel).isShown());
		assertEquals(friends.getString(R.string.net_timeout), ShadowToast.getTextOfLatestToast());
		// my friends, then a search, ask again
		AppDriver.tap(friends.findViewById(R.id.myfrdsBtn));
		AppDriver.waitFor("the loading to end", () -> !friends.findViewById(R.id.loadRel).isShown());
		type(friends, R.id.searchText, "海边");
		AppDriver.tap(friends.findViewById(R.id.searchBtn));
		AppDriver.waitFor("the search to end", () -> !friends.findViewById(R.id.loadRel).isShown());
		// Each of the three requests ends its loading while the screen stays open.
		assertFalse(friends.isFinishing());
	}

	@Test
	public void pickAFriendToMentionBySearchThenFromTheRecentOnes() throws Exception {
		Activity list = WeiboSteps.timeline();
		AppDriver.tap(detail(list, "350001").get().findViewById(R.id.btn_comment));
		Activity comment = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		type(comment, R.id.wb_add_content, "你好");
		AppDriver.tap(comment.findViewById(R.id.weibo_friends_btn));
		Intent asked = shadowOf(comment).getNextStartedActivityForResult().intent;
		final Activity friends = Robolectric.buildActivity(WeiboFriendActivity.class, asked).setup().get();
		// no recent ones yet: my friends come from the stand-in
		AppDriver.waitFor("my friends", WeiboSteps.rowCount(friends, R.id.friendListView, 2));
		type(friends, R.id.searchText, "guanchao");
		AppDriver.tap(friends.findViewById(R.id.searchBtn));
		AppDriver.waitFor("the search", WeiboSteps.rowCount(friends, R.id.friendListView, 1));
		assertEquals("观潮人", ((WeiboFriend) WeiboSteps.rows(friends, R.id.friendListView).getItem(0)).getShowname());
		WeiboSteps.clickRow(friends, R.id.friendListView, 0);
		assertTrue(friends.isFinishing());
		// The friend screen's result is passed back by hand. The comment box gains "@name " after
		// the typed text, and the pick is stored as the one recent "sina" friend.
		shadowOf(comment).receiveResult(asked, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		assertEquals("你好@观潮人 ", text(comment, R.id.wb_add_content));
		assertEquals(1, new WeiboFriendService(comment).getWeiboFriendList("sina").size());

		// the next time the recent list holds the pick; a search by name finds the other friend
		AppDriver.tap(comment.findViewById(R.id.weibo_friends_btn));
		final Activity again = Robolectric.buildActivity(WeiboFriendActivity.class,
				shadowOf(comment).getNextStartedActivityForResult().intent).setup().get();
		// Now the recent list holds only the earlier pick; searching for "海边" then replaces it
		// with the one matching friend.
		AppDriver.waitFor("the recent ones", WeiboSteps.rowCount(again, R.id.friendListView, 1));
		assertEquals("观潮人", ((WeiboFriend) WeiboSteps.rows(again, R.id.friendListView).getItem(0)).getShowname());
		type(again, R.id.searchText, "海边");
		AppDriver.tap(again.findViewById(R.id.searchBtn));
		AppDriver.waitFor("the search", () -> WeiboSteps.rows(again, R.id.friendListView).getCount() == 1
				&& ((WeiboFriend) WeiboSteps.rows(again, R.id.friendListView).getItem(0)).getShowname().equals("海边的猫"));
	}

	/** ControlTextSize: GB2312 bytes halved and rounded up, so a Chinese character is one unit, a letter half. */
	@Test
	public void aCommentOver140UnitsIsRefused() throws Exception {
		Activity list = WeiboSteps.timeline();
		AppDriver.tap(detail(list, "350001").get().findViewById(R.id.btn_comment));
		Activity comment = AppDriver.follow(WeiboCommentOrForwardActivity.class);
		// 140 Chinese characters or 280 letters use the limit exactly, leaving 0. "a" plus 139
		// characters is 279 bytes, halved and rounded up to 140, so also 0. One more character
		// (282 bytes) or letter (281 bytes) gives 141 units, so -1; an empty box leaves 140.
		String han = new String(new char[140]).replace('\0', '雾');
		String letters = new String(new char[280]).replace('\0', 'a');
		String[][] counts = { { han, "0" }, { letters, "0" }, { "a" + han.substring(1), "0" }, { han + "雾", "-1" },
				{ letters + "a", "-1" }, { "", "140" } };
		for (String[] c : counts) {
			type(comment, R.id.wb_add_content, c[0]);
			assertEquals(c[0], c[1], text(comment, R.id.wb_max_size));
		}
		// back within the limit, the count shows in the layout's own colour again
		assertEquals(comment.getResources().getColor(R.color.color3),
				((TextView) comment.findViewById(R.id.wb_max_size)).getCurrentTextColor());
		int before = commentsOf("350001").size();
		// 281 letters are over the limit: the send is refused with write_more140, the screen stays
		// open and no comment reaches the backend.
		type(comment, R.id.wb_add_content, letters + "a");
		AppDriver.tap(comment.findViewById(R.id.wb_comment_send));
		assertEquals(comment.getString(R.string.write_more140), ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		assertEquals(before, commentsOf("350001").size());
	}

	/**
	 * Searches the view tree depth first for the first WebView whose shadow reports a loaded URL;
	 * returns null if there is none.
	 */
	private static WebView loadedWebView(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = loadedWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void quoteAnArticleInANewWeibo() throws Exception {
		// Sharing needs a bound account, so sina is bound before the A+ channel tile is opened.
		ActivityController<MainActivity> home = WeiboSteps.home();
		WeiboSteps.bind(home.get(), 0).get().finish();
		home.pause().resume();
		WeiboSteps.clickTile(home.get(), "A+餐厅");
		final Activity articles = AppDriver.follow(MediaListActivity.class);
		AppDriver.waitFor("the articles", () -> ((ListView) articles.findViewById(R.id.mediaList_listView)).getAdapter() != null
				&& WeiboSteps.rows(articles, R.id.mediaList_listView).getCount() > 0);
		// List position 1 is tapped to open the first article.
		AppDriver.tapRow((ListView) articles.findViewById(R.id.mediaList_listView), 1);
		final Activity article = AppDriver.follow(ArticleActivity.class);
		// the page loads in a WebView, which loads nothing here: the browser's part is to report it loaded
		final WebView[] page = new WebView[1];
		AppDriver.waitFor("the article's page", () -> (page[0] = loadedWebView(article.getWindow().getDecorView())) != null);
		// Reporting progress 100 through the WebChromeClient is what enables the share button and
		// hides the progress layout.
		shadowOf(page[0]).getWebChromeClient().onProgressChanged(page[0], 100);
		AppDriver.waitFor("the article", () -> article.findViewById(R.id.shareBtn).isEnabled()
				&& !article.findViewById(R.id.progress_layout).isShown());
		AppDriver.tap(article.findViewById(R.id.shareBtn));
		// Item 1 of the share dialog opens WeiboSendActivity, prefilled with the title in 【】
		// followed by the add_information text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final Activity send = AppDriver.follow(WeiboSendActivity.class);
		assertTrue(text(send, R.id.weibo_add_content).startsWith("【巷子里的牛肉面】" + send.getString(R.string.add_information)));
		AppDriver.waitFor("the article's picture", () -> ((ImageView) send.findViewById(R.id.weibo_add_img)).getDrawable() != null);
		AppDriver.tap(send.findViewById(R.id.btn_send));
		AppDriver.waitFor("the send", send::isFinishing);
		assertEquals(send.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		WeiboListHandler timeline = new WeiboListHandler();
		assertTrue(XmlSAXParser.excuteXmlParser(timeline, HttpUtil.doGetRequestStream(Globals.k_url_weiboList
				+ "?sid=" + Globals.sid + "&channelid=1")));
		Item newest = timeline.getWeibo().getAlItem().get(0);
		// The backend stores the box's text trimmed, together with a thumbnail of the article's
		// picture.
		assertEquals(text(send, R.id.weibo_add_content).trim(), newest.getDescription());
		assertTrue(newest.getImageInfo().t200.endsWith(".t200.jpg"));
	}
}
