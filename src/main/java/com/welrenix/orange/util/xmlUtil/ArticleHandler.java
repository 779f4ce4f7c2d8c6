/*
 * Builds one ArticleInfo from an article XML stream through SAX callbacks. Each start tag clears
 * buff and characters appends to it, so endElement reads the text of the element just closed.
 * Flags set at the start of channel, subchannel, default and html pick the section an end tag
 * belongs to. That is how the same tag name, such as id, url or description, lands in a different
 * field. Images are collected into imageList and attached to the article when html closes.
 */
package com.welrenix.orange.util.xmlUtil;

import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.archive.ArticleInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArticleHandler extends DefaultHandler {
	/**
	 * startDocument replaces this with a new instance, so a value passed to setArticleInfo before
	 * parsing is discarded.
	 */
	private ArticleInfo articleInfo;
	// image
	private ImageInfo imageInfo;
	private List<ImageInfo> imageList;				// 图片列表

	private boolean isChannel = false;
	private boolean isHtmlTag = false;
	private boolean isImageTag = false;
	private boolean isDefault = false;
	private boolean isSubChannel = false;
	private StringBuffer buff = new StringBuffer();

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		articleInfo = new ArticleInfo();
		imageList = new ArrayList<ImageInfo>();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		super.characters(ch, start, length);
		buff.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		// Sections are tested in this order, so while isChannel is set its end tags never reach
		// the subchannel, default or html branches; an id inside channel is ignored.
		if (isChannel)
		{
			if (localName.equals("channel"))               // </channel> 标签
			{
				isChannel = false;
			} else if (localName.equals("typename"))      // <typename> 标签
			{
				articleInfo.setTypeName(buff.toString().trim());
			}
		}else if(isSubChannel){
			// Inside subchannel an id fills the article's cid, while inside default it fills the
			// article id.
			if(localName.equals("id")){
				articleInfo.setCid(buff.toString().trim());
			}else if(localName.equals("subchannel")){
				isSubChannel = false;
			}
		} else if (isDefault) 								// 简单标签
		{
			if(localName.equals("default")){
				isDefault = false;
			}else if (localName.equals("id")) {
				articleInfo.setId(buff.toString().trim());
			} else if (localName.equals("title")) {
				articleInfo.setTitle(buff.toString().trim());
			} else if (localName.equals("source")) {
				articleInfo.setSource(buff.toString().trim());
			} else if (localName.equals("rssid")) {
				articleInfo.setRssid(buff.toString().trim());
			} else if (localName.equals("description")) {
				articleInfo.setDescription(buff.toString().trim());
			} else if (localName.equals("isfavorite")) {
				articleInfo.setIsfavorite(buff.toString().trim());
			} else if (localName.equals("pubdate")) {
				articleInfo.setPubdate(buff.toString().trim());
			}
		} else {
			if(localName.equals("html")){
				isHtmlTag = false;
				// Each parse starts an empty list, so an article without <htmlimages> gets no
				// images, not those of an earlier parse with this handler.
				articleInfo.setImageInfoList(imageList);
			}else if(isHtmlTag){			
				// Outside htmlimages a url is the article link; inside it the same tag name fills
				// the current image instead.
				if(!isImageTag){
					if(localName.equals("url")){
						articleInfo.setArticleUrl(buff.toString().trim());
					}
				}else{
					if(localName.equals("htmlimages")){
						isImageTag = false;
					}else if(localName.equals("htmlimage")){
						// The image is added by reference when htmlimage closes; its fields were
						// already set by the child end tags that came before.
						imageList.add(imageInfo);
					}else if(localName.equals("url")){
						imageInfo.url = buff.toString().trim();
					}else if(localName.equals("description")){
						imageInfo.description = buff.toString().trim();
					}else if(localName.equals("t400")){
						imageInfo.t400 = buff.toString().trim();
					}else if(localName.equals("t300")){
						imageInfo.t300 = buff.toString().trim();
					}else if(localName.equals("t200")){
						imageInfo.t200 = buff.toString().trim();
					}else if(localName.equals("t100")){
						imageInfo.t100 = buff.toString().trim();
					}
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// Flags are only set here and cleared in endElement; htmlimages counts only inside html,
		// and htmlimage only inside htmlimages.
		if (localName.equals("channel"))                // <channel> 标签
		{
			isChannel = true;
		}else if(localName.equals("subchannel")){
			isSubChannel = true;
		}else if (localName.equals("default"))
		{
			isDefault = true;
		}else if (localName.equals("html")){
			isHtmlTag = true;
		}else if(isHtmlTag && localName.equals("htmlimages")){
			imageList = new ArrayList<ImageInfo>();
			isImageTag = true;
		}else if(isImageTag && localName.equals("htmlimage")){
			imageInfo = new ImageInfo();
		}
		// Because buff is cleared after every start tag, an end tag sees only the text since the
		// most recent start tag; for a parent with children that is just the text after its last
		// child.
		buff.setLength(0);
	}

	public ArticleInfo getArticleInfo() {
		return articleInfo;
	}

	public void setArticleInfo(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
	}

}
