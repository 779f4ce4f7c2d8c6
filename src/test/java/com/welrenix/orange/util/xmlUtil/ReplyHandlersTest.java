/*
 * Feeds fixed XML replies through XmlSAXParser into the app's reply handlers and checks the fields
 * each exposes. The parse helper encodes the text as UTF-8 and asserts the parse succeeded, so a
 * malformed document fails at the call rather than at a later field check. Two tests also pin
 * handler state across uses: the comment handler is reparsed and must drop earlier items, and the
 * friend list must accept clear().
 */
package com.welrenix.orange.util.xmlUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.Translate;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.entity.weibo.WeiboFriend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

/** The six reply handlers, each read through XmlSAXParser as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class ReplyHandlersTest {

	private static void parse(DefaultHandler handler, String xml) {
		assertTrue(XmlSAXParser.excuteXmlParser(handler,
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void channelcoverGivesTheChannel() {
		MainParser handler = new MainParser();
		parse(handler, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><channel>\n"
				+ " <id>374</id><typename>旅行</typename><url>http://h/api/archivelist/channelid/374/sid/</url>\n"
				+ " <isleaf>0</isleaf><count> 12 </count><mediaicon>http://h/img/c/374.png</mediaicon>\n"
				+ " <description>Notes</description></channel></root>");
		Channel c = handler.getChannel();
		assertEquals("374", c.id);
		assertEquals("旅行", c.title);
		assertEquals("http://h/api/archivelist/channelid/374/sid/", c.url);
		assertEquals("0", c.isLeaf);
		assertEquals(12, Integer.parseInt(c.count));
		assertEquals("http://h/img/c/374.png", c.imageUrl);
		// The reply has no separate image element: imageUrl must equal mediaicon.
		assertEquals(c.imageUrl, c.mediaicon);
	}

	@Test
	public void channellistGivesNamedSubChannels() {
		TranslateParser handler = new TranslateParser();
		// Each channel's id is an attribute, not a child element.
		parse(handler, "<root><channel id=\"3741\"><typename>Coast</typename><isleaf>1</isleaf>"
				+ "<url>http://h/api/archivelist/channelid/3741/sid/</url></channel>"
				+ "<channel id=\"3742\"><typename>Hills</typename><isleaf>1</isleaf>"
				+ "<url>http://h/api/archivelist/channelid/3742/sid/</url></channel></root>");
		ArrayList<Translate> list = handler.getList();
		assertEquals(2, list.size());
		// The second entry checks that channels are kept in document order.
		assertEquals("Hills", list.get(1).getName());
		assertEquals("http://h/api/archivelist/channelid/3742/sid/", list.get(1).getUrl());
	}

	@Test
	public void commentListHoldsOnlyTheLastReply() {
		WeiboCommentListHandler handler = new WeiboCommentListHandler();
		String item = "<item id=\"c1\"><userid>1</userid><username>tide</username><icon>http://h/a.jpg</icon>"
				+ "<msg>Fog</msg><pubdate>2012-07-20 10:30:00</pubdate><pubtime>1342751400</pubtime></item>";
		// The same item twice gives two entries: duplicates are not merged.
		parse(handler, "<root><items>" + item + item + "</items></root>");
		assertEquals(2, handler.getWeiboCommentList().size());
		// the activity reuses its handler on reload
		parse(handler, "<root><items>" + item + "</items></root>");
		ArrayList<WeiboCommentListItem> list = handler.getWeiboCommentList();
		assertEquals(1, list.size());
		WeiboCommentListItem c = list.get(0);
		assertEquals("tide", c.getUsername());
		assertEquals("http://h/a.jpg", c.getIcon());
		assertEquals("Fog", c.getMsg());
		assertEquals("2012-07-20 10:30:00", c.getPubdate());
		assertEquals("1342751400", c.getPubtime());
	}

	@Test
	public void countsGiveCommentsAndRetweets() {
		WeiboCountHandler handler = new WeiboCountHandler();
		// The counts come from comment_count and reposts_count; wbid is present but not checked.
		parse(handler, "<root><wbid>5</wbid><comment_count>3</comment_count><reposts_count>1</reposts_count></root>");
		assertEquals("3", handler.getWeibo().getComments());
		assertEquals("1", handler.getWeibo().getRetweet());
	}

	@Test
	public void followsGiveAMutableFriendList() {
		WeiboFriendHandler handler = new WeiboFriendHandler();
		parse(handler, "<root><friends><friend><userid>1001</userid><showname>Cat</showname>"
				+ "<headicon>http://h/u.jpg</headicon></friend></friends></root>");
		List<WeiboFriend> list = handler.getWeiboFriendList();
		assertEquals(1, list.size());
		assertEquals("1001", list.get(0).getUserid());
		// Compared in lower case, so this test does not fix the case of showname.
		assertEquals("cat", list.get(0).getShowname().toLowerCase());
		assertEquals("http://h/u.jpg", list.get(0).getHeadicon());
		// clear() must not throw, so the list handed out has to be mutable.
		list.clear();
	}

	@Test
	public void userinfoGivesNameAndIcon() {
		WeiboUserParser handler = new WeiboUserParser();
		parse(handler, "<root><type>sina</type><uid>7</uid><uname>reader</uname>"
				+ "<headicon>http://h/u7.jpg</headicon></root>");
		// type and uid are in the reply but only the name and icon are checked.
		assertEquals("reader", handler.getUname());
		assertEquals("http://h/u7.jpg", handler.getHeadIcon());
	}
}
