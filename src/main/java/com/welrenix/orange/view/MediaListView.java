package com.welrenix.orange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 子频道的下拉列表
 */
public class MediaListView extends ListView {

	public MediaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
