/*
 * Plain holder for one article's metadata strings, its image URL and image description lists, and
 * its body, image and interested item lists. Unlike Archive, every list here starts null.
 */
package com.welrenix.orange.entity.archive;

import java.util.ArrayList;

/**
 * Orange - Archive详情文章的实体类
 *
 * model层objectArchiveData
 */
public class ArchiveData {
	
	public String articleSource;
	public String articleWriter;//作者	
	public String articleDescription;		
	public String articleColumn;
	public String articleTitle;
	public String weiboShareImgUrl;
	public String articleShortTitle;
	public String articleDate;
	public String articlePictureUrl;
	/**
	 * imgUrls and imgDes are separate lists, and nothing here keeps their lengths equal.
	 */
	public ArrayList<String> imgUrls;
	public ArrayList<String> imgDes;
	public ArrayList<ArchiveBody> listBody;//正文内容列表%图文内容  
	public ArrayList<ArchiveImage> listImage;//图片内容
	public ArrayList<ArchiveInterestedItem> listInterestedItem;
	
	public String articleId;
	public String articleRssId;
	public String articleUrl; 
	public String isfavourite;
}
