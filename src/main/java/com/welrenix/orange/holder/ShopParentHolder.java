/*
 * Holds the image and title text of one group row in the shop list.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ShopParentHolder {
	public ImageView groupImage;
	public TextView groupTv;
}
