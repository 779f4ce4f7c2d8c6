package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.Channel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the channelcover reply into one Channel:
 * <pre>
 * &lt;root&gt;&lt;channel&gt;
 *   &lt;id/&gt; &lt;typename/&gt; &lt;url/&gt; &lt;isleaf/&gt; &lt;count/&gt; &lt;mediaicon/&gt; &lt;description/&gt;
 * &lt;/channel&gt;&lt;/root&gt;
 * </pre>
 * typename is the title, mediaicon is both imageUrl and mediaicon, description is the content.
 * Values are trimmed. getChannel() is null until a channel element starts.
 */
public class MainParser extends DefaultHandler {

	private Channel channel = null;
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
		if (localName.equals("channel")) {
			channel = new Channel();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (channel == null) {
			return;
		}
		String value = content.toString().trim();
		if (localName.equals("id")) {
			channel.id = value;
		} else if (localName.equals("typename")) {
			channel.title = value;
		} else if (localName.equals("url")) {
			channel.url = value;
		} else if (localName.equals("isleaf")) {
			channel.isLeaf = value;
		} else if (localName.equals("count")) {
			channel.count = value;
		} else if (localName.equals("mediaicon")) {
			// 封面图和订阅图标用同一张图
			channel.imageUrl = value;
			channel.mediaicon = value;
		} else if (localName.equals("description")) {
			channel.content = value;
		}
	}

	public Channel getChannel() {
		return channel;
	}
}
