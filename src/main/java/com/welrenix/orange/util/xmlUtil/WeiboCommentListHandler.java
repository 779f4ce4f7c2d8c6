package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.weibo.WeiboCommentList;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one page of the weibocommentlist reply:
 * <pre>
 * &lt;root&gt;&lt;items&gt;
 *   &lt;item&gt;&lt;username/&gt;&lt;icon/&gt;&lt;msg/&gt;&lt;pubdate/&gt;&lt;pubtime/&gt;&lt;/item&gt;...
 * &lt;/items&gt;&lt;/root&gt;
 * </pre>
 * pubdate is "yyyy-MM-dd HH:mm:ss", pubtime the cursor for the next page (&amp;start=). Values are
 * trimmed. The activity reuses one handler for every reload, so each parse starts a new list.
 */
public class WeiboCommentListHandler extends DefaultHandler {

	private WeiboCommentList commentList = new WeiboCommentList();
	private WeiboCommentListItem item = null;
	private StringBuffer content = new StringBuffer();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		commentList = new WeiboCommentList();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		content.setLength(0);
		if (localName.equals("item")) {
			item = new WeiboCommentListItem();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (item == null) {
			return;
		}
		String value = content.toString().trim();
		if (localName.equals("username")) {
			item.setUsername(value);
		} else if (localName.equals("icon")) {
			item.setIcon(value);
		} else if (localName.equals("msg")) {
			item.setMsg(value);
		} else if (localName.equals("pubdate")) {
			item.setPubdate(value);
		} else if (localName.equals("pubtime")) {
			item.setPubtime(value);
		} else if (localName.equals("item")) {
			commentList.addItems(item);
			item = null;
		}
	}

	public ArrayList<WeiboCommentListItem> getWeiboCommentList() {
		return commentList.getItems();
	}
}
