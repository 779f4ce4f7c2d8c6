package com.welrenix.orange.entity;

/**
 * Orange - Sub(推荐的频道)
 *
 *  推荐的频道
 */
public class Sub {
	public String litpic;// 封面地址
	public String title;// 消息标题
	public String cid;// 消息cid
	public String curl;// 消息curl
	public String type;// 图片or多图
	/**
	 * height and width are strings; parse them before using as sizes.
	 */
	public String height;
	public String width;
}
