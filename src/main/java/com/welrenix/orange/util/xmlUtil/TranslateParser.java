package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.Translate;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the channellist/parentid/&lt;id&gt; reply, one Translate per sub-channel:
 * <pre>
 * &lt;root&gt;&lt;channel&gt;&lt;typename/&gt;&lt;url/&gt;&lt;/channel&gt;...&lt;/root&gt;
 * </pre>
 * typename is the name shown in the drop list, url the sub-channel's archive list. Values are
 * trimmed. The list is never null; each parse starts a new one.
 */
public class TranslateParser extends DefaultHandler {

	private ArrayList<Translate> list = new ArrayList<Translate>();
	private Translate translate = null;
	private StringBuffer content = new StringBuffer();

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		list = new ArrayList<Translate>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		content.setLength(0);
		if (localName.equals("channel")) {
			translate = new Translate();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (translate == null) {
			return;
		}
		if (localName.equals("typename")) {
			translate.setName(content.toString().trim());
		} else if (localName.equals("url")) {
			translate.setUrl(content.toString().trim());
		} else if (localName.equals("channel")) {
			list.add(translate);
			translate = null;
		}
	}

	public ArrayList<Translate> getList() {
		return list;
	}
}
