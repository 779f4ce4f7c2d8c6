package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.weibo.WeiboCount;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the weibodetailcounts reply of one weibo:
 * <pre>
 * &lt;root&gt;&lt;comment_count/&gt;&lt;reposts_count/&gt;&lt;/root&gt;
 * </pre>
 * comment_count goes to comments, reposts_count to retweet. Values are trimmed. getWeibo() is
 * null until a document starts.
 */
public class WeiboCountHandler extends DefaultHandler {

	private WeiboCount weibo = null;
	private StringBuffer content = new StringBuffer();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		weibo = new WeiboCount();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		content.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("comment_count")) {
			weibo.setComments(content.toString().trim());
		} else if (localName.equals("reposts_count")) {
			weibo.setRetweet(content.toString().trim());
		}
	}

	public WeiboCount getWeibo() {
		return weibo;
	}
}
