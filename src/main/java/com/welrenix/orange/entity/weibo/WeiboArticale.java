/*
 * Holds a Weibo post's body and, for a retweet, the retweeted body, with a Boolean flag telling
 * the two cases apart. Both bodies start as empty WeiboDetailBody objects, and the flag starts
 * false.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboArticale
 *
 * 新闻面WEIBO主体
 */
public class WeiboArticale {

	
	private Boolean isRetweet= false;
	
	WeiboDetailBody body= new WeiboDetailBody();
	
	WeiboDetailBody retweet= new WeiboDetailBody();
	
	
	public WeiboDetailBody getBody() {
		return body;
	}
	public void setBody(WeiboDetailBody body) {
		this.body = body;
	}
	public WeiboDetailBody getRetweet() {
		return retweet;
	}
	public void setRetweet(WeiboDetailBody retweet) {
		this.retweet = retweet;
	}
	public Boolean getIsRetweet() {
		return isRetweet;
	}
	public void setIsRetweet(Boolean isRetweet) {
		this.isRetweet = isRetweet;
	}
 
}
