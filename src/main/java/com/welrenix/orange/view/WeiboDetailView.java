package com.welrenix.orange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrenix.orange.R;

/**
 * 微博详情页列表的头部：作者、正文、图片、被转发的原微博和评论/转发数
 */
public class WeiboDetailView extends LinearLayout {

	public Button btn_content_comment; // 展开评论

	private ImageView iv_head;
	private TextView tv_nickname;
	private TextView tv_time;
	private TextView tv_detail;
	private View layout_image;
	private ImageView iv_image;
	private ProgressBar loadbar;
	private TextView tv_replay;
	private TextView tv_share;
	private View share_layout;
	private TextView tv_detail2;
	private View layout_image2;
	private ImageView iv_image2;
	private ProgressBar loadbar2;
	private TextView tv_replay2;
	private TextView tv_share2;
	private View commentlist_layout;
	private TextView tv_count;
	private ProgressBar loadbarCount;

	public WeiboDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_weibo_detail_header, this);
		btn_content_comment = (Button) findViewById(R.id.btn_content_comment);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_detail = (TextView) findViewById(R.id.tv_detail);
		layout_image = findViewById(R.id.layout_image);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		loadbar = (ProgressBar) findViewById(R.id.loadbar);
		tv_replay = (TextView) findViewById(R.id.tv_replay);
		tv_share = (TextView) findViewById(R.id.tv_share);
		share_layout = findViewById(R.id.share_layout);
		tv_detail2 = (TextView) findViewById(R.id.tv_detail2);
		layout_image2 = findViewById(R.id.layout_image2);
		iv_image2 = (ImageView) findViewById(R.id.iv_image2);
		loadbar2 = (ProgressBar) findViewById(R.id.loadbar2);
		tv_replay2 = (TextView) findViewById(R.id.tv_replay2);
		tv_share2 = (TextView) findViewById(R.id.tv_share2);
		commentlist_layout = findViewById(R.id.commentlist_layout);
		tv_count = (TextView) findViewById(R.id.tv_count);
		loadbarCount = (ProgressBar) findViewById(R.id.loadbarCount);
	}

	public void setIv_head(Bitmap bitmap) {
		iv_head.setImageBitmap(bitmap);
	}

	public void setTv_nickname(String text) {
		tv_nickname.setText(text);
	}

	public void setTv_time(String text) {
		tv_time.setText(text);
	}

	public void setTv_detail(String text) {
		tv_detail.setText(text);
	}

	public void setTv_detail2(String text) {
		tv_detail2.setText(text);
	}

	public void setTv_replay(String text) {
		tv_replay.setText(text);
	}

	public void setTv_share(String text) {
		tv_share.setText(text);
	}

	public void setTv_count(String text) {
		tv_count.setText(text);
	}

	public void setTv_replay2(String text) {
		tv_replay2.setText(text);
	}

	public void setTv_share2(String text) {
		tv_share2.setText(text);
	}

	public ImageView getIv_image() {
		return iv_image;
	}

	public ImageView getIv_image2() {
		return iv_image2;
	}

	public ProgressBar getLoadbar() {
		return loadbar;
	}

	public ProgressBar getLoadbar2() {
		return loadbar2;
	}

	public void showLayout_image() {
		layout_image.setVisibility(View.VISIBLE);
	}

	public void hideLayout_image() {
		layout_image.setVisibility(View.GONE);
	}

	public void showLayout_image2() {
		layout_image2.setVisibility(View.VISIBLE);
	}

	public void hideLayout_image2() {
		layout_image2.setVisibility(View.GONE);
	}

	public void hideLoadbar() {
		loadbar.setVisibility(View.GONE);
	}

	public void hideLoadbar2() {
		loadbar2.setVisibility(View.GONE);
	}

	public void hideShare_layout() {
		share_layout.setVisibility(View.GONE);
	}

	public void showCommentlist_layout() {
		commentlist_layout.setVisibility(View.VISIBLE);
	}

	public void hideCommentlist_layout() {
		commentlist_layout.setVisibility(View.GONE);
	}

	public boolean isShowCommentlist_layout() {
		return commentlist_layout.getVisibility() == View.VISIBLE;
	}

	public void showLoadbarCount() {
		loadbarCount.setVisibility(View.VISIBLE);
	}

	public void hideLoadbarCount() {
		loadbarCount.setVisibility(View.GONE);
	}

	public boolean isShowLoadbarCount() {
		return loadbarCount.getVisibility() == View.VISIBLE;
	}
}
