/*
 * Flattens an HTML-like body into an ordered list of typed ArchiveBody entries as SAX events
 * arrive. characters gathers text. startElement saves any pending text as a "p" entry and records
 * img tags by their src. endElement adds an entry when p, strong or h1 to h6 closes. The list
 * order follows the order of these events in the document.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.archive.ArchiveBody;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX文档事件接口DefaultHandler,重写其中的startElement、characters、endElement
 */
public class BodyHandler extends DefaultHandler
{
	/**
	 * Holds only the text since the last start tag; text read before a start tag is kept as a "p"
	 * entry first. For <p>a<strong>b</strong>c</p> this gives a "p" entry "a", a "strong" entry
	 * "b" and a "p" entry "c".
	 */
	private StringBuffer content = new StringBuffer();
	
	private ArrayList<ArchiveBody> listbody = new ArrayList<ArchiveBody>();
	
	public ArrayList<ArchiveBody> getListbody() {
		return listbody;
	}

	/**
	 * Adds one entry; a null, empty or "0" body is stored as "". For example, setListbody("img",
	 * null) for an img without src gives an img entry with body "".
	 */
	public void setListbody(String type, String body) {
		ArchiveBody bodyType = new ArchiveBody();
		bodyType.type = type;
		if(!(body == null) && !body.equals("") && !body.equals("0")){
			bodyType.body = body;
		}else{
			bodyType.body = "";
		}
		this.listbody.add(bodyType);
	}

	//元素开始时调用
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Text left over from tags that endElement ignores, such as a closing span, is saved here
		// as a "p" entry before the new element starts.
		if (content.toString().trim().length() > 0) {
			setListbody("p", content.toString().trim());
		}
		content.setLength(0);
		// The img entry follows any saved text, so <p>a<img src="x"/>b</p> gives p "a", img "x",
		// then p "b".
		if(localName.equals("img")) {
			String src = atts.getValue("src");
			setListbody("img", src);
		} 
	}
	
	//元素结束时调用
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Unlike the check in startElement, these branches add an entry even when the trimmed text
		// is empty, so <p></p> yields a p entry with body "".
		if (localName.equals("p")) {
			setListbody("p", content.toString().trim());
			System.out.println("ppppppppp " +content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("strong")) {
			setListbody("strong", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h1")) {
			setListbody("h1", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h2")) {
			setListbody("h2", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h3")) {
			setListbody("h3", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h4")) {
			setListbody("h4", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h5")) {
			setListbody("h5", content.toString().trim());
			content.setLength(0);
		} else if (localName.equals("h6")) {
			setListbody("h6", content.toString().trim());
			content.setLength(0);
		}
	}
	
	//获取节点内容时调用
	@Override
	public void characters(char[] ch, int start, int length){
		// Text after the last start tag that no handled end tag follows stays here and is never
		// added to the list.
		content.append(ch, start, length);	
	}
	
}
