/*
 * Holds a weibo's comment count and retweet count as strings, unparsed.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboCount
 *
 * WEIBO的评论数和转发数
 */
public class WeiboCount {

	private String comments;
	private String retweet;

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getRetweet() {
		return retweet;
	}

	public void setRetweet(String retweet) {
		this.retweet = retweet;
	}

}
