/*
 * Holds one list row, either an article or a weibo, as strings, plus an ImageInfo and an optional
 * retweeted post. It is Serializable so it can travel in an Intent. Java writes the object graph,
 * so the ImageInfo and any Retwee it holds must also be serializable, or writing the Item fails.
 * Getters and setters do no checks or conversion.
 */
package com.welrenix.orange.entity.archive;

import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.weibo.Retwee;

import java.io.Serializable;

/**
 * Orange - Item
 *
 * 列表中的一条文章或一条微博。随 Intent 传递，故可序列化。
 */
public class Item implements Serializable {

	private String id;
	/**
	 * pos, shorttitle, bigpic, source, isfavorite and datas have setters only and cannot be read
	 * back here.
	 */
	private String pos;
	private String url;
	private String title;
	private String shorttitle;
	private String litpic;
	private String bigpic;
	private String source;
	private String writer;
	private String pubdate;
	private String pubtime;
	private String description;
	private String isfavorite;
	private String datas;
	private String icon;
	private String isHot;
	/**
	 * forward and comment are counts kept as text, so callers parse them if they need numbers.
	 */
	private String forward;
	private String comment;
	// .t200 is read without a null check, so an item without <images> still has one
	private ImageInfo imageInfo = new ImageInfo();
	// null: not a retweet
	private Retwee retwee;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShorttitle(String shorttitle) {
		this.shorttitle = shorttitle;
	}

	public String getLitpic() {
		return litpic;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}

	public void setBigpic(String bigpic) {
		this.bigpic = bigpic;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getPubtime() {
		return pubtime;
	}

	public void setPubtime(String pubtime) {
		this.pubtime = pubtime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsfavorite(String isfavorite) {
		this.isfavorite = isfavorite;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIsHot() {
		return isHot;
	}

	public void setIsHot(String isHot) {
		this.isHot = isHot;
	}

	public String getForward() {
		return forward;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	/**
	 * Passing null replaces the default instance and breaks readers that access the image without
	 * checking.
	 */
	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}

	public Retwee getRetwee() {
		return retwee;
	}

	public void setRetwee(Retwee retwee) {
		this.retwee = retwee;
	}

}
