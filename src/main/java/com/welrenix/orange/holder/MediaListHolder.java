/*
 * Caches the views of one media list row so a reused row can be filled again without looking its
 * views up; every field starts null until the row's views are assigned to it.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaListHolder{
	public RelativeLayout layout = null;
	public TextView title = null;
	public ImageView logo = null;
	public TextView time = null;
	
	public ImageView leftTopImage = null;
	public ImageView shadowImage = null;
	public ProgressBar loadImageBar = null;
	public RelativeLayout loadBg = null;
	public ImageView collectImage =null;
	public ImageView textBg =null;
	public ImageView downloadImage = null;
	/**
	 * A plain string, not a view, stored with the row's image views.
	 */
	public String imageUrl=null;
	public ImageView diverImage = null;
	public ImageView diverText = null;
	
}
