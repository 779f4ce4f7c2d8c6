/*
 * Holds the image, the three text views and the add image of one child row in the shop list.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ShopChildHolder {
	public ImageView childImage;
	public TextView childTv;
	public TextView subText;
	public ImageView addImageView;
	public TextView updateText;
}
