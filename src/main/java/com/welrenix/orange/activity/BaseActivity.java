package com.welrenix.orange.activity;

import android.app.Activity;

/**
 * Base of the app's main screens. Each screen calls the three steps itself from its
 * onCreate, after setContentView.
 */
public class BaseActivity extends Activity {

	/** Looks up the screen's views. */
	public void findViews() {
	}

	/** Fills the screen with its data. */
	public void initDatas() {
	}

	/** Sets the screen's click listeners. */
	public void clickEvents() {
	}
}
