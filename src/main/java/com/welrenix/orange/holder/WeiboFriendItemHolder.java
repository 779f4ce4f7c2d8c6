/*
 * Holds one friend row's name text and icon image, both starting null.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class WeiboFriendItemHolder{
	public TextView showName = null;
	public ImageView showIcon = null;
}
