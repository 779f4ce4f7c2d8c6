/*
 * Caches the views of one post row for reuse. These are the container and colored background
 * layouts, the author icon, name, time and content text, and the post image with its shadow and
 * progress bar. The row also keeps a text background, a download image and two divider images.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WeiboListItemView {
	
	//單條微博容器
	public RelativeLayout layout_container;
	
	//辦色背景（有不同顏色）
	public RelativeLayout layout_colorBg;
	
	//背景不同顏色代表的意義-------------
	//橘色：原始帖子
	//綠色：轉發公告
	//粉色：轉播
	//---------------------------------
	
	public ImageView icon;//個人icon
	public TextView nickName;//微博用戶名
	public TextView time;//微博發佈時間
	public TextView content;//微博內容
	public ImageView image_load;//微博圖片
	public ImageView image_shadow;
	public ProgressBar loading_bar;
	
	public ImageView textBg;//文字背景，淺黃色
	public ImageView downloadImage;//下載圖片
	public ImageView diverImage;
	public ImageView diverText;

}
