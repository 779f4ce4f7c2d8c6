package com.welrenix.orange.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 帮助页的横向翻页布局：与首页同样翻页，每页为自身宽度，翻页后告诉监听者当前页
 */
public class MyScrollLayout extends ScrollLayout {

	private OnViewChangeListener onViewChangeListener;
	private String fromActivity; // 打开帮助的页面

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}

	public void setFromActivity(String from) {
		fromActivity = from;
	}

	@Override
	protected int getPageWidth() {
		return getMeasuredWidth();
	}

	// 帮助页不受首页宫格的拖动影响
	@Override
	protected boolean isLocked() {
		return false;
	}

	@Override
	protected void onPageChanged(int page) {
		if (onViewChangeListener != null) {
			onViewChangeListener.OnViewChange(page);
		}
	}
}
