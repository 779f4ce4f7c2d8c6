/*
 * Parses a cover XML feed into three lists and updates shared values in Globals. Each start tag
 * clears strBuffer, so an end tag reads only the text since the latest start tag. Each imgurl
 * opens a new CoverText and CoverTip, which later title, text, source, tipurl and tiptype tags
 * fill. The source and tiptype closes add them to their lists. The sid and androidphone tags write
 * Globals directly.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.CoverText;
import com.welrenix.orange.entity.CoverTip;
import com.welrenix.orange.entity.Tip;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CoverHandler extends DefaultHandler {
	
	private static final String LOGCAT = "CoverHandler";
	
	private boolean in_version = false;
	private boolean in_download = false;
	
	private StringBuffer strBuffer = new StringBuffer();
	
	private Tip tip = null;
	/**
	 * The lists are created once per handler and never cleared, so parsing a second document with
	 * the same instance appends to them.
	 */
	private ArrayList<Tip> tipList = new ArrayList<Tip>();
	
	private ArrayList<CoverText> textList = new ArrayList<CoverText>();
	private CoverText coverText = null;
	private CoverTip coverTip = null;
	
	private ArrayList<CoverTip> coverTipList = new ArrayList<CoverTip>();

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		if(localName.equals("tip")) {
			tip = new Tip();
		}
		// These flags tell the next androidphone close whether its text is the server version or
		// the download url.
		if("version".endsWith(localName)) {
			in_version = true;
		}else if("download".endsWith(localName)) {
			in_download = true;
		}else if(localName.equals("imgurl")) {
			coverText = new CoverText();
			coverTip = new CoverTip();
		}
		strBuffer.setLength(0);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		// tip must already exist from an enclosing tip start tag; the same trimmed text is copied
		// into all three objects.
		if (localName.equals("imgurl")) {		// 三个图片链接地址 相同
			tip.imgurl = strBuffer.toString().trim();
			coverText.imgurl = tip.imgurl;
			coverTip.imageUrl = tip.imgurl;
		}else if(localName.equals("title")) {
			coverText.title = strBuffer.toString().trim();
		}else if(localName.equals("text")) {
			coverText.content = strBuffer.toString().trim();
		}else if (localName.equals("tipurl")) {
			coverTip.tipUrl = strBuffer.toString().trim();
		}else if(localName.equals("tiptype")) {
			coverTip.tipType = strBuffer.toString().trim();
			coverTipList.add(coverTip);
		}else if (localName.equals("source")) {
			coverText.source = strBuffer.toString().trim();
			textList.add(coverText);
		} else if(localName.equals("tip")) {
			tipList.add(tip);
		} else if ("sid".equals(localName)) {
			String getSid = strBuffer.toString().trim();
			// Globals.sid is only overwritten when the new value differs; equals is called on it,
			// so it must be non-null here.
			if(!Globals.sid.equals(getSid)) {
				Globals.sid = strBuffer.toString().trim();
			}
		} else if("androidphone".equals(localName)) {
			// Each flag is cleared after one androidphone is read, so only the first androidphone
			// after a version or download start is taken.
			if (in_version) {
				Globals.server_version = strBuffer.toString().trim();
				in_version = false;
			}else if (in_download) {
				Globals.download_url = strBuffer.toString().trim();
				in_download = false;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		strBuffer.append(ch, start, length);
	}

	public ArrayList<Tip> getTipList() {
		return tipList;
	}
	
	public ArrayList<CoverText> getTextList(){
		return textList;
	}
	
	public ArrayList<CoverTip> getCoverTipList() {
		return coverTipList;
	}

}
