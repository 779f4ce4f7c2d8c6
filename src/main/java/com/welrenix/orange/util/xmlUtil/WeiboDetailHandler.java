/*
 * Reads a weibo detail XML document into one WeiboArticale with a body and an optional retweet.
 * startDocument creates fresh objects, each start tag clears buf, and end tags store the trimmed
 * text into whichever part is open. is_body and is_retweet decide the target. The same child tag
 * names, such as text, head or pubdate, fill either body or retweet. getWeibo returns the object
 * built by the latest parse.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.weibo.WeiboArticale;
import com.welrenix.orange.entity.weibo.WeiboDetailBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeiboDetailHandler extends DefaultHandler {
	
	WeiboDetailBody body;
	WeiboDetailBody retweet;
	WeiboArticale weibo;
	private boolean is_body = false;
	private boolean is_retweet = false;
	private StringBuffer buf = new StringBuffer();
	
	public WeiboArticale getWeibo() {
		return weibo;
	}
	
	@Override
	public void startDocument() throws SAXException {
		weibo = new WeiboArticale();
		body = new WeiboDetailBody();
		retweet = new WeiboDetailBody();
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("body")) {
			is_body = true;
			body.setWbid(attributes.getValue("wbid"));
			body.setUserid(attributes.getValue("userid"));
		}else if (localName.equals("retweet")) {
			// A retweet element counts only when it has a wbid attribute; without it the article
			// is marked as not a retweet and that element's children are not stored.
			if(attributes.getValue("wbid") != null) {
				is_retweet = true;
				weibo.setIsRetweet(true);
				retweet.setWbid(attributes.getValue("wbid"));
				retweet.setUserid(attributes.getValue("userid"));
			}else {
				weibo.setIsRetweet(false);
			}
		}

		buf.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Body is tested before retweet, so retweet fields are filled only when retweet lies
		// outside body; nested inside body, its children would go to body.
		if(localName.equals("body")) {
			weibo.setBody(body);
			is_body = false;
		}else if(is_body) {
			if(localName.equals("text")) {
				body.setText(buf.toString().trim());
			}else if(localName.equals("litpic")) {
				body.setLitpic(buf.toString().trim());
			}else if(localName.equals("head")) {
				body.setHead(buf.toString().trim());
			}else if(localName.equals("username")) {
				body.setUsername(buf.toString().trim());
			}else if(localName.equals("source")) {
				body.setSource(buf.toString().trim());
			}else if(localName.equals("pubdate")) {
				body.setPubdate(buf.toString().trim());
			}else if(localName.equals("reposts_count")) {
				// reposts_count fills the forward value and comment_count the comment value.
				body.setForward(buf.toString().trim());
			}else if(localName.equals("comment_count")) {
				body.setComment(buf.toString().trim());
			}
			
		}else if(localName.equals("retweet")){
			// The retweet object is attached only when its start tag had a wbid.
			if(weibo.getIsRetweet()){
				weibo.setRetweet(retweet);
			}
			is_retweet = false;
		} else if(is_retweet){
			if(localName.equals("text")) {
				retweet.setText(buf.toString().trim());
			}else if(localName.equals("litpic")) {
				retweet.setLitpic(buf.toString().trim());
			}else if(localName.equals("head")) {
				retweet.setHead(buf.toString().trim());
			}else if(localName.equals("username")) {
				retweet.setUsername(buf.toString().trim());
			}else if(localName.equals("source")) {
				retweet.setSource(buf.toString().trim());
			}else if(localName.equals("pubdate")) {
				retweet.setPubdate(buf.toString().trim());
			}else if(localName.equals("reposts_count")) {
				retweet.setForward(buf.toString().trim());
			}else if(localName.equals("comment_count")) {
				retweet.setComment(buf.toString().trim());
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buf.append(ch, start, length);
	}

}
