package com.welrenix.orange.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welrenix.orange.R;

/**
 * 列表底部的“正在加载”，没有更多数据时显示提示图片
 */
public class LoadingMore extends LinearLayout {

	private View loadProgressBar;
	private View loadTextView;
	private View noMoreDataImage;

	public LoadingMore(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_loading_more, this);
		loadProgressBar = findViewById(R.id.loadProgressBar);
		loadTextView = findViewById(R.id.loadTextView);
		noMoreDataImage = findViewById(R.id.noMoreDataImage);
	}

	public void hideProgressBar() {
		loadProgressBar.setVisibility(View.GONE);
	}

	public void hideLoadText() {
		loadTextView.setVisibility(View.GONE);
	}

	public void showNoMoreDataImage() {
		noMoreDataImage.setVisibility(View.VISIBLE);
	}
}
