/*
 * Holds the main fields of one weibo list entry as strings. It has setters only, so nothing here
 * reads the values back. WeiboDetailBody extends it, but these fields are private, so the subclass
 * can only set them through these methods.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboBody
 *
 * WEIBO列表的主体
 */
public class WeiboBody {

	private String wbid;
	private String userid;
	private String text;
	private String litpic;
	private String head;
	private String username;
	private String source;
	private String pubdate;

	public void setWbid(String wbid) {
		this.wbid = wbid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

}
