package com.welrenix.orange.view;

/**
 * 翻页后通知当前显示的页
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
