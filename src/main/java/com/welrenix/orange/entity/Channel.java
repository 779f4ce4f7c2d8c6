package com.welrenix.orange.entity;

/**
 * Orange - Channel
 */
public class Channel {
	/**
	 * Plain data holder. count starts as "0", so an unfilled channel reads as having no look.
	 */
	public String id;// 频道ID
	public String title;// 频道名称
	public String content;// 频道描述
	public String isLeaf;// "0" => 有子频道 | "1" => 无子频道
	public String count = "0";// 如果是基本类型，则天为以下三种情况：0 => 无look | 1 => 有look | 999
								// => 有已被订阅的look
	public String imageUrl;// 封面左上角角标图片链接
	public String mediaicon;// 媒体图标，如果该频道已被订阅，请使用此图片
	public String url;// 频道链接
	public int sort;
}
