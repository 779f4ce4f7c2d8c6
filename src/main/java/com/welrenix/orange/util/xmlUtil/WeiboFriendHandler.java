/*
 * A SAX handler that builds a list of WeiboFriend from the follows reply. Text is collected in
 * characters and read back in endElement. A friend element opens a new object, its child elements
 * fill it, and its end tag adds it to the list.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.weibo.WeiboFriend;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the weibofollows reply, the accounts the user follows:
 * <pre>
 * &lt;root&gt;&lt;friends&gt;
 *   &lt;friend&gt;&lt;userid/&gt;&lt;showname/&gt;&lt;headicon/&gt;&lt;/friend&gt;...
 * &lt;/friends&gt;&lt;/root&gt;
 * </pre>
 * Values are trimmed. Each parse starts a new list, which callers may clear.
 */
public class WeiboFriendHandler extends DefaultHandler {

	private List<WeiboFriend> friendList = new ArrayList<WeiboFriend>();
	private WeiboFriend friend = null;
	private StringBuffer content = new StringBuffer();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may split one text node across several calls, so text is appended, not
		// assigned.
		content.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A list returned from an earlier parse is left alone, because this replaces the reference
		// instead of clearing it.
		friendList = new ArrayList<WeiboFriend>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing on every start tag leaves only the text of the element now ending.
		content.setLength(0);
		if (localName.equals("friend")) {
			friend = new WeiboFriend();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Closing tags outside a friend element, such as friends and root, are ignored.
		if (friend == null) {
			return;
		}
		// id is never set here, so it stays 0 on parsed friends.
		if (localName.equals("userid")) {
			friend.setUserid(content.toString().trim());
		} else if (localName.equals("showname")) {
			friend.setShowname(content.toString().trim());
		} else if (localName.equals("headicon")) {
			friend.setHeadicon(content.toString().trim());
		} else if (localName.equals("friend")) {
			friendList.add(friend);
			friend = null;
		}
	}

	public List<WeiboFriend> getWeiboFriendList() {
		return friendList;
	}
}
