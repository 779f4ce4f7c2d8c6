package com.welrenix.orange.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrenix.orange.BackendStandIn;
import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.entity.weibo.WeiboFriend;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.xmlUtil.CoverHandler;
import com.welrenix.orange.util.xmlUtil.MainParser;
import com.welrenix.orange.util.xmlUtil.WeiboCommentListHandler;
import com.welrenix.orange.util.xmlUtil.WeiboCountHandler;
import com.welrenix.orange.util.xmlUtil.WeiboFriendHandler;
import com.welrenix.orange.util.xmlUtil.WeiboListHandler;
import com.welrenix.orange.util.xmlUtil.WeiboUserParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/** Weibo after a bind, through the app's own posts and parsers, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeiBoUtilTest {

	private Context context;
	/**
	 * Bound user's name, compared with the writer of new posts and comments.
	 */
	private String uname;

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendStandIn.start();
	}

	private static void get(String url, DefaultHandler handler) {
		// The URL is the failure message, so a failed fetch or parse names its endpoint.
		assertTrue(url, XmlSAXParser.excuteXmlParser(handler, HttpUtil.doGetRequestStream(url)));
	}

	/** A new session bound to sina as WebViewActivity binds it: bind page, close URL, channel, user. */
	@Before
	public void bindSina() {
		context = RuntimeEnvironment.getApplication();
		// Clearing the sid makes the cover request hand out a new session for each test.
		Globals.sid = "";
		get(Globals.k_url_cover + "?sid=", new CoverHandler());
		String page = HttpUtil.convertStreamToString(
				HttpUtil.doGetRequestStream(context.getString(R.string.sinaUrl) + Globals.sid));
		// Takes the text from just after the first "url=" up to the next double quote; a page
		// holding url=".../close/1" gives .../close/1.
		String close = page.substring(page.indexOf("url=") + 4, page.indexOf('"', page.indexOf("url=")));
		assertTrue(close.indexOf("close") > 0);
		// The channel id is the last path segment of the close URL; here the bind must land on
		// channel 1.
		String id = close.substring(close.lastIndexOf("/") + 1);
		assertEquals("1", id);
		MainParser channel = new MainParser();
		get(Globals.url + "channelcover?channel_id=" + id + "&sid=" + Globals.sid, channel);
		assertEquals("1", channel.getChannel().id);
		WeiboUserParser user = new WeiboUserParser();
		get(Globals.k_url_weiboUserinfo + "?sid=" + Globals.sid + "&type=sina", user);
		uname = user.getUname();
		assertFalse(uname.equals(""));
	}

	private List<Item> timeline() {
		WeiboListHandler handler = new WeiboListHandler();
		get(Globals.k_url_weiboList + "?sid=" + Globals.sid + "&channelid=1", handler);
		// The tests take index 0 of this list as the latest post.
		return handler.getWeibo().getAlItem();
	}

	@Test
	public void postWithPictureThenForwardShowInTheTimeline() {
		// nanoTime makes the text unique, so the match below finds this run's post and not one
		// left by an earlier run.
		String text = "雾 " + System.nanoTime();
		String reply = WeiBoUtil.post("sina", text, null,
				new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}), "weibo", null, null, null);
		assertTrue(reply, reply.contains(context.getString(R.string.success)));
		Item posted = timeline().get(0);
		assertEquals(text, posted.getDescription());
		assertEquals(uname, posted.getWriter());
		assertTrue(posted.getImageInfo().t200.endsWith(".jpg"));

		// Forwarding the just-posted id must make the new top item carry that post as its retweet,
		// with forward count "1".
		reply = WeiBoUtil.postRw(posted.getId(), "sina", "转发");
		assertTrue(reply.contains(context.getString(R.string.success)));
		Item forward = timeline().get(0);
		assertEquals(posted.getId(), forward.getRetwee().getId());
		assertEquals(text, forward.getRetwee().getText());
		assertEquals("1", forward.getRetwee().getForward());
	}

	@Test
	public void commentRaisesTheCountAndShowsInTheList() {
		String wbid = timeline().get(0).getId();
		WeiboCountHandler before = new WeiboCountHandler();
		get(Globals.k_url_weiboCounts + "?sid=" + Globals.sid + "&wbid=" + wbid + "&type=sina", before);
		// Unique text again, so the first comment in the list can be matched to this run.
		String text = "评论 " + System.nanoTime();
		assertTrue(WeiBoUtil.postComment(wbid, "sina", text).contains(context.getString(R.string.success)));
		WeiboCountHandler after = new WeiboCountHandler();
		get(Globals.k_url_weiboCounts + "?sid=" + Globals.sid + "&wbid=" + wbid + "&type=sina", after);
		// Counts are parsed as integers and must rise by exactly one.
		assertEquals(Integer.parseInt(before.getWeibo().getComments()) + 1,
				Integer.parseInt(after.getWeibo().getComments()));
		WeiboCommentListHandler comments = new WeiboCommentListHandler();
		get(Globals.k_url_weiboCommentList + "?sid=" + Globals.sid + "&type=sina&wbid=" + wbid, comments);
		// The newest comment is expected first in the list.
		WeiboCommentListItem first = comments.getWeiboCommentList().get(0);
		assertEquals(text, first.getMsg());
		assertEquals(uname, first.getUsername());
	}

	@Test
	public void followAddsTheOfficialAccountToTheFriends() {
		WeiboFriendHandler before = new WeiboFriendHandler();
		get(Globals.K_URL_WEIBOFOLLOW + "?sid=" + Globals.sid + "&type=sina", before);
		assertTrue(WeiBoUtil.postFollowAdd("sina", null, "sina").contains("1"));
		WeiboFriendHandler after = new WeiboFriendHandler();
		get(Globals.K_URL_WEIBOFOLLOW + "?sid=" + Globals.sid + "&type=sina", after);
		List<WeiboFriend> friends = after.getWeiboFriendList();
		// Exactly one friend more, and the added one is taken to be last in the list.
		assertEquals(before.getWeiboFriendList().size() + 1, friends.size());
		assertFalse(friends.get(friends.size() - 1).getShowname().equals(""));
	}
}
