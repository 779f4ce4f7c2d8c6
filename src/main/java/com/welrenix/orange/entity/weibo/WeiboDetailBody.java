package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboDetailBody
 *
 * WEIBO详情的主体或被转发的原微博
 */
public class WeiboDetailBody {

	private String wbid;
	private String userid;
	private String text;
	private String litpic;
	private String head;
	private String username;
	private String source;
	private String pubdate;
	// reposts_count
	private String forward;
	// comment_count
	private String comment;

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

	public void setForward(String forward) {
		this.forward = forward;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
