/*
 * Holds the nickname, time and body text views and the head image of one comment row.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class WeiboCommentItemView {

	public TextView tv_nickname;
	public TextView tv_time;
	public TextView tv_body;
	public ImageView iv_head;

}
