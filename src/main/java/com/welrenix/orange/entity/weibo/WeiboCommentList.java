/*
 * Holds one page of Weibo comments: page info plus items appended one at a time through addItems.
 */
package com.welrenix.orange.entity.weibo;

import java.util.ArrayList;

/**
 * Orange - WeiboCommentList
 *
 * WEIBO评论列表
 */
public class WeiboCommentList {
	
	WeiboCommentListPage page=new WeiboCommentListPage();
	/**
	 * Starts empty with initial capacity 0, so the first addItems call grows the backing array.
	 */
	ArrayList<WeiboCommentListItem> items= new ArrayList<WeiboCommentListItem>(0);

	public WeiboCommentListPage getPage() {
		return page;
	}

	public void setPage(WeiboCommentListPage page) {
		this.page = page;
	}

	public ArrayList<WeiboCommentListItem> getItems() {
		return items;
	}

	public void addItems(WeiboCommentListItem items) {
		this.items.add(items);
	}

}
