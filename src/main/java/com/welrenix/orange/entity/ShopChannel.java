/*
 * Holds one shop channel as plain strings. parentid links it under another channel, and the
 * remaining fields are descriptive text, image links and status strings.
 */
package com.welrenix.orange.entity;

/**
 * Orange - Shop Channel
 *
 * 百货公司数据实体类
 */
public class ShopChannel {

	public String id;
	public String type;
	public String typename;
	public String description;
	public String logo;
	public String url;
	public String parentid;
	public String isleaf;
	public String indeximage;
	public String weekupdate;
	public String subscribe;
	public String mediaicon;  //图标

}
