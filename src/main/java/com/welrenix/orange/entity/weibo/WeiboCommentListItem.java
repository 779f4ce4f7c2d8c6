/*
 * Holds one comment on a weibo as strings. pubdate is the display time. pubtime is the value
 * passed back as the start cursor to fetch the next page, so the last item's pubtime drives
 * paging.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboCommentListItem
 *
 * WEIBO的一条评论
 */
public class WeiboCommentListItem {

	private String username;
	private String icon;
	private String msg;
	// yyyy-MM-dd HH:mm:ss
	private String pubdate;
	// paging cursor (start=)
	private String pubtime;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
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

}
