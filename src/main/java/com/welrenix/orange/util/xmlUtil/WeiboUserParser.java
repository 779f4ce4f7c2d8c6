package com.welrenix.orange.util.xmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the weibouserinfo reply of the bound account:
 * <pre>
 * &lt;root&gt;&lt;uname/&gt;&lt;headicon/&gt;&lt;/root&gt;
 * </pre>
 * Values are trimmed. An empty or missing uname means the bind failed.
 */
public class WeiboUserParser extends DefaultHandler {

	private String uname = null;
	private String headIcon = null;
	private StringBuffer content = new StringBuffer();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		content.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("uname")) {
			uname = content.toString().trim();
		} else if (localName.equals("headicon")) {
			headIcon = content.toString().trim();
		}
	}

	public String getUname() {
		return uname;
	}

	public String getHeadIcon() {
		return headIcon;
	}
}
