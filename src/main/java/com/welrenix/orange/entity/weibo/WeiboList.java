/*
 * Holds the data for a Weibo list or guide: channel, sub channel, default article metadata, a
 * Weibo body and a list of Item entries, like ArchiveList but without a next page URL. Every field
 * starts as a new empty object, so each getter returns non-null until a setter stores something
 * else. The setters keep the passed object itself, not a copy.
 */
package com.welrenix.orange.entity.weibo;

import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.SubChannel;
import com.welrenix.orange.entity.archive.ArchiveDefault;
import com.welrenix.orange.entity.archive.Item;

import java.util.ArrayList;

/**
 * Orange - WeiboList
 *
 * weibo列表或导读
 */
public class WeiboList {
	
	private Channel channel = new Channel();
	
	private SubChannel subChannel = new SubChannel();
	
	private ArchiveDefault archiveDefault = new ArchiveDefault();
	
	/**
	 * The weiboBody is separate from the Item list; setting one leaves the other as it was.
	 */
	private WeiboBody weiboBody=new WeiboBody();
	
	private ArrayList<Item>listItem=new ArrayList<Item>();
	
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
	
	
	public ArchiveDefault getArchiveDefault() {
		return archiveDefault;
	}
	public void setArchiveDefault(ArchiveDefault archiveDefault) {
		this.archiveDefault = archiveDefault;
	}
	
	
	public WeiboBody getWeiboBody() {
		return weiboBody;
	}
	public void setWeiboBody(WeiboBody weiboBody) {
		this.weiboBody = weiboBody;
	}
	/**
	 * Replaces the item list by reference, so later changes to the passed list show through
	 * getAlItem.
	 */
	public void setAlItem(ArrayList<Item>alItem) {
		this.listItem = alItem;
	}

	public ArrayList<Item>getAlItem() {
		return this.listItem;
	}
	
	
}
