/*
 * Help pager that puts five images into a MyScrollLayout, with a row of dots marking the current
 * page. The layout reports page changes through OnViewChange, which moves the highlighted dot. The
 * "from" extra decides how the screen closes. From "settingActivity", back and close finish it
 * with an animation. From "addActivity", close opens MainActivity with Globals.isCoverFlip set.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.view.MyScrollLayout;
import com.welrenix.orange.view.OnViewChangeListener;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity implements OnViewChangeListener,
		View.OnClickListener {

	/**
	 * A static handle to the latest instance, set in initDatas and used for the transition call.
	 */
	public static Activity activity = null;
	private MyScrollLayout scrollLayout;
	private LinearLayout pageControlLayout;
	private ImageButton closeBtn;
	private List<ImageView> pointList;

	/**
	 * Starts at 0, so the first dot is highlighted when the dots are built.
	 */
	private int currentPageNum = 0;
	private final int[] imageViewIds = { R.drawable.help2, R.drawable.help3,
			R.drawable.help4, R.drawable.help5, R.drawable.help6 };
	private ImageView imageView;
	private int sdkVersion = 0;

	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		sdkVersion = Build.VERSION.SDK_INT;

		findViews();
		initDatas();
		addPagePoint();
		initViewPage();
	}

	private void findViews() {
		scrollLayout = (MyScrollLayout) findViewById(R.id.scrollLayout);
		closeBtn = (ImageButton) findViewById(R.id.close_btn);
		from = getIntent().getStringExtra("from");
		scrollLayout.SetOnViewChangeListener(this);
		scrollLayout.setFromActivity(from);
		pageControlLayout = (LinearLayout) findViewById(R.id.pageControlLayout);
		closeBtn.setOnClickListener(this);
	}

	private void initDatas() {
		activity = this;
		pointList = new ArrayList<ImageView>();
	}

	private void initViewPage() {
		// 将要分页显示的图片加入滚动布局
		for (int i = 0; i < imageViewIds.length; i++) {
			imageView = new ImageView(this);
			imageView.setBackgroundResource(imageViewIds[i]);
			scrollLayout.addView(imageView);
		}
	}

	/**
	 * 设置当前页的标识
	 * 
	 * @param newPageNum
	 */
	private void setCurPoint(int newPageNum) {
		// Indices outside the image range are ignored, as is the current page (with five images,
		// only 0 to 4 count). This also keeps pointList from being read when it is empty.
		int pageNum = imageViewIds.length;
		if (newPageNum < 0 || newPageNum > pageNum - 1
				|| currentPageNum == newPageNum) {
			return;
		}

		// Exactly one dot gets the current icon, and all the others are reset.
		for (int i = 0; i < pageNum; i++) {
			if (newPageNum == i) {
				pointList.get(i).setImageResource(R.drawable.sign_currentdot);
			} else {
				pointList.get(i).setImageResource(R.drawable.sign_dot);
			}
		}

		currentPageNum = newPageNum;
	}

	/**
	 * 添加页面指示点
	 */
	private void addPagePoint() {
		pointList.clear();
		pageControlLayout.removeAllViews();

		for (int i = 0; i < imageViewIds.length; i++) {
			// A single image gets no dots, so pointList stays empty.
			if (imageViewIds.length == 1) {
				break;
			}

			ImageView imageView = new ImageView(this);
			imageView.setPadding(5, 0, 5, 0);
			if (i == currentPageNum) {
				imageView.setImageResource(R.drawable.sign_currentdot);
			} else {
				imageView.setImageResource(R.drawable.sign_dot);
			}
			pointList.add(imageView);

			pageControlLayout.addView(imageView);
		}
	}

	@Override
	public void OnViewChange(int viewPosition) {
		setCurPoint(viewPosition);
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Back is acted on only when opened from settings. The method never calls super.onKeyDown
		// and always returns false.
		if (keyCoder == KeyEvent.KEYCODE_BACK && from.equals("settingActivity")) {
			finish();
			// overridePendingTransition needs API level 5 (Eclair), hence the version check.
			if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				activity.overridePendingTransition(R.anim.animation,
						R.anim.help_out);
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.close_btn) {
			if (from.equals("settingActivity")) {
				finish();
				if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
					activity.overridePendingTransition(R.anim.animation,
							R.anim.help_out);
				}
			} else if (from.equals("addActivity")) {
				Intent intent = new Intent(this, MainActivity.class);
				// Set before MainActivity starts, so that MainActivity can read it.
				Globals.isCoverFlip = true;
				startActivity(intent);
				finish();
			}
		}
		
	}
}
