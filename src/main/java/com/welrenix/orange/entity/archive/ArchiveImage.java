package com.welrenix.orange.entity.archive;

/**
 * Orange - ArchiveImage
 */
public class ArchiveImage {
	public String t100;//缩略图100*100
	public String t200;//缩略图200*200
	public String t300;//缩略图300*300
	public String t400;//缩略图400*400
	/**
	 * thumb is separate from the sized t100 to t400 links.
	 */
	public String thumb; //缩略图
	public String url;//大图	
	public String description;//图片注解
	public String content;
}
