/*
 * Serializable record of one image: the strings t100 to t400, a URL and a description.
 */
package com.welrenix.orange.entity;

import java.io.Serializable;

/**
 * Orange - ImageInfo
 *
 * 多图推荐、多图look的详情
 */
public class ImageInfo implements Serializable{
	public String t100;
	public String t200;
	public String t300;
	public String t400;
	public String url;
	public String description;
}
