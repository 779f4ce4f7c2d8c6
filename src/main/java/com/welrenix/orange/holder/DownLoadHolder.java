/*
 * Holds the title and progress text views of one download list row.
 */
package com.welrenix.orange.holder;

import android.widget.TextView;

public class DownLoadHolder {
	public TextView titleTv; // 专辑名
	public TextView progressTv; // 进度
}
