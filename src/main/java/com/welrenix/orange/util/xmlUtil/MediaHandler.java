/*
 * Turns a media listing XML into one ArchiveList holding a Channel, a list of Item objects and the
 * next page url. content is cleared at every start tag. endElement routes its untrimmed text by
 * tag name, with channel fields in one if chain and item fields in a second. Item, Channel and
 * nextPage are created at their start tags and stored into archiveList when item, channel and
 * pages close.
 */
package com.welrenix.orange.util.xmlUtil;

import android.util.Log;

import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.archive.ArchiveList;
import com.welrenix.orange.entity.archive.Item;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MediaHandler extends DefaultHandler
{
	private ArchiveList archiveList;
	private Item item;
	private StringBuffer content = new StringBuffer();
	boolean isImage;
	private boolean isImageUrl = false;	
	private Channel channel = null;

	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		content.append(ch, start, length);
	}
	
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		if (localName.equals("id"))
		{
			// These assume a channel start tag came first, since channel stays null until then.
			channel.id = content.toString();
		} else if (localName.equals("typename"))      // <typename> 标签
		{
			channel.title = content.toString();
		} else if (localName.equals("isleaf")) {
			channel.isLeaf = content.toString();
		} else if (localName.equals("mediaicon")) {
			// The same text fills both imageUrl and mediaicon.
			channel.imageUrl = channel.mediaicon = content.toString();
		}
		/**item*/
		if(localName.equals("url")){
			// Outside <images> a url is the item link. Inside, only the first url becomes the
			// litpic, and later ones are ignored until the images block closes.
			if(!isImageUrl){
				item.setUrl(content.toString());
			}else{
				if(isFirstImageUrl){
					item.setLitpic(content.toString());
				}
				isFirstImageUrl = false;
			}
		}else if(localName.equals("channel")) {
			archiveList.setChannel(channel);
		}else if(localName.equals("title")){
			item.setTitle(content.toString());
		}else if(localName.equals("shorttitle")){
			item.setShorttitle(content.toString());
		} else if(localName.equals("litpic")){
			/*litpic 标签的内容返回为小图标签的内容*/
		}else if(localName.equals("bigpic")){
			item.setBigpic(content.toString());
		}else if(localName.equals("source")){
			item.setSource(content.toString());
		}else if(localName.equals("writer")){
			item.setWriter(content.toString());
		}else if(localName.equals("pubdate")){
			item.setPubdate(content.toString());
		}else if(localName.equals("pubtime")){
			item.setPubtime(content.toString());
		}else if(localName.equals("description")){
			/*此标签为该文档内容*/
			item.setDescription(content.toString().replace("&amp;"," "));
		}else if(localName.equals("isfavorite")){
			item.setIsfavorite(content.toString());
		}else if(localName.equals("datas")){
			item.setDatas(content.toString());
		}else if(localName.equals("icon")){
			item.setIcon(content.toString());
		}else if(localName.equals("ishot")){
			item.setIsHot(content.toString());
		}else if(localName.equals("images")){
			isImageUrl = false;
		}else if(localName.equals("item")){
			// Resetting both image flags lets the next item's first url inside images become its
			// litpic.
			archiveList.getAlItem().add(item);
			isImageUrl = false;
			isFirstImageUrl = true;
		}else if(localName.equals("nextpage")){
			// nextPage is held until pages closes and then handed to archiveList; a pages element
			// without nextpage passes the empty string created at its start tag.
			nextPage = content.toString();
			Log.d("http Url", "httpUrl = " + content.toString());
		}else if(localName.equals("pages")){
			archiveList.setNextPageUrl(nextPage);
			Log.d("pages", "flow setNextPageUrl nextPage" + nextPage);
		}
	}
	
	boolean isFirstImageUrl = true;
	private String nextPage = null;
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// getArchiveList returns null until a parse has started.
		archiveList = new ArchiveList();
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		content.setLength(0);
		if(localName.equals("item")){
			item = new Item();
			// The item id comes from its id attribute, not from an id child tag, which the first
			// chain sends to channel.
			item.setId(attributes.getValue("id"));
		}else if(localName.equals("images")){
			isImageUrl = true;
		}else if (localName.equals("channel"))                // <channel> 标签
		{
			channel = new Channel();
		}else if(localName.equals("pages")) {
			nextPage = new String();	// 初始化下一页的地址
			Log.d("pages", "flow new nextpage");
		}

	}
	
	public ArchiveList getArchiveList()
	{
		return archiveList;
	}
}
