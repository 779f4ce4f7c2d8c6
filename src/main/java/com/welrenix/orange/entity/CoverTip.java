/*
 * Holds the image URL, link URL and type string of one cover tip.
 */
package com.welrenix.orange.entity;

/**
 * Orange - CoverTip 封面右上角的小图标
 */
public class CoverTip {
	public String imageUrl;
	public String tipUrl;
	public String tipType;
}
