/*
 * Adds the forward count and comment count, as strings, to the fields inherited from WeiboBody.
 */
package com.welrenix.orange.entity.weibo;

/**
 * Orange - WeiboDetailBody
 *
 * WEIBO详情的主体或被转发的原微博：列表主体加上转发数和评论数
 */
public class WeiboDetailBody extends WeiboBody {

	// reposts_count
	private String forward;
	// comment_count
	private String comment;

	public void setForward(String forward) {
		this.forward = forward;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
