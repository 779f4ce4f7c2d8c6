package com.welrenix.orange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可上下拉切换文章的WebView
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return refreshableView.getScrollY() == 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected boolean isReadyForPullUp() {
		// 内容高度按当前缩放换算
		int contentHeight = (int) Math.floor(refreshableView.getContentHeight()
				* refreshableView.getScale());
		return refreshableView.getScrollY() >= contentHeight
				- refreshableView.getHeight();
	}
}
