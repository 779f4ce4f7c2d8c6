/*
 * Holds a retweeted original post as strings, including the repost count and comment count. It is
 * Serializable because Item, which holds it, travels in Intents. Only id, text, username, forward
 * and comment have getters. The other fields are write-only through this class.
 */
package com.welrenix.orange.entity.weibo;

import java.io.Serializable;

/**
 * Orange - Retwee
 *
 * 被转发的原微博
 */
public class Retwee implements Serializable {

	private String id;
	private String source;
	private String text;
	private String pic;
	private String pubdate;
	private String type;
	private String domain;
	private String username;
	private String userid;
	/**
	 * head, pic and domain are stored as received, with no checks.
	 */
	private String head;
	// reposts_count
	private String forward;
	// comment_count
	private String comment;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setHead(String head) {
		this.head = head;
	}

	/**
	 * Counts come back as strings, so callers parse them if they need numbers.
	 */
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

}
