/*
 * Holds the title, source, image URL and content text of one cover text.
 */
package com.welrenix.orange.entity;

/**
 * Orange - CoverText 封面点文字
 */
public class CoverText {
	public String title;
	public String source;
	public String imgurl;
	public String content;
}
