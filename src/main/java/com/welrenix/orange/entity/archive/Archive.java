/*
 * Collects one article's content: body items, images and interested items in lists that start
 * empty, plus channel, sub channel and default metadata. addListbody wraps a type and text pair in
 * an ArchiveBody before appending, so body entries keep the order in which they were added. The
 * getters return the live lists, so callers that change them change the Archive itself.
 */
package com.welrenix.orange.entity.archive;

import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.SubChannel;

import java.util.ArrayList;

/**
 * Orange - Archive
 */
public class Archive{	
	
	private ArrayList<ArchiveBody> listBody = new ArrayList<ArchiveBody>();//正文内容列表%图文内容  
	/**
	 * Public, so code can reach it directly as well as through getListImage and addListImageItem.
	 */
	public ArrayList<ArchiveImage> listImage = new ArrayList<ArchiveImage>();//图片内容
	private ArrayList<ArchiveInterestedItem> listInterestedItem = new ArrayList<ArchiveInterestedItem>();
	/**
	 * These start as empty objects so their getters return non-null until a setter replaces them.
	 */
	private Channel channel = new Channel();
	private SubChannel subChannel = new SubChannel();
	private ArchiveDefault archiveDefault = new ArchiveDefault();
	public String tmpBody;
	
	public ArrayList<ArchiveInterestedItem> getListInterestedItem() {
		return this.listInterestedItem;
	}
	public void addListInterestedItem(ArchiveInterestedItem interestedItem){
		this.listInterestedItem.add(interestedItem);
	}
	public ArrayList<ArchiveBody> getListbody(){
		return this.listBody;
	}
	public ArrayList<ArchiveImage> getListImage(){
		return this.listImage;
	}
	public void addListImageItem(ArchiveImage strItem){
		this.listImage.add(strItem);
	}
	/**
	 * Each call appends a new ArchiveBody holding type and body as given; the type value is not
	 * checked.
	 */
	public void addListbody(String strType, String strBodyItem){
		ArchiveBody bodyType = new ArchiveBody();
		bodyType.type = strType;
		bodyType.body = strBodyItem;
		this.listBody.add(bodyType);
	}
	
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
}
