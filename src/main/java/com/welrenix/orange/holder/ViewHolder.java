/*
 * Package-private holder for a row's logo, title, count, shadow and delete images, layout and load
 * bar, so only classes in this package can use it.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
	public ImageView logo = null;
	public TextView title = null;
	public TextView count = null;
	public ImageView shadowImage = null;
	public ImageView deleteImage =null;
	public RelativeLayout mainLayout = null;
	public ProgressBar loadBar =null;
}
