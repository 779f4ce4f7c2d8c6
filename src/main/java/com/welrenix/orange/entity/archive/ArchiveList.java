/*
 * Holds one page of an article list: its channel, sub channel, items and the URL of the next page.
 * Every field starts as an empty object, or an empty string for the URL, so the getters return
 * non-null until a setter stores null.
 */
package com.welrenix.orange.entity.archive;

import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.SubChannel;

import java.util.ArrayList;

/**
 * Orange - Archive文章列表
 */
public class ArchiveList{	
	private Channel channel = new Channel();
	private SubChannel subChannel = new SubChannel();
	private ArrayList<Item>listItem=new ArrayList<Item>();
	private String nextPageUrl = new String();	
	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setSubChannel(SubChannel subChannel) {
		this.subChannel = subChannel;
	}
	public SubChannel getSubChannel() {
		return subChannel;
	}

	/**
	 * Stores the passed list itself rather than a copy, so later changes to it show through
	 * getAlItem.
	 */
	public void setAlItem(ArrayList<Item>alItem) {
		this.listItem = alItem;
	}

	public ArrayList<Item>getAlItem() {
		return this.listItem;
	}
	public void setNextPageUrl(String strURL) {
		this.nextPageUrl=strURL;
	}
	public String getNextPageUrl()
	{
		return this.nextPageUrl;
	}
}
