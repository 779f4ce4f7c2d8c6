/*
 * Main settings screen, in which a tapped row's position picks the action. Positions 0 to 4 open
 * sub-settings screens, 5 shares text, 6 sends a follow request, 7 opens help, 8 feedback, 9 a
 * store page and 10 references. The follow path runs on a new thread: it reads the "weibo"
 * preferences, calls WeiBoUtil.postFollowAdd for each type marked "ok" and reports through
 * showToast, which hands the toast to the UI thread.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.FeedbackActivity;
import com.welrenix.orange.activity.HelpActivity;
import com.welrenix.orange.activity.ReferenceActivity;
import com.welrenix.orange.adapter.SettingListAdapter;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.WeiBoUtil;

public class SettingActivity extends Activity {
	private ListView listView;
	private ImageButton backBtn;
	private TextView titleTv;
	private SettingListAdapter adapter;
	private SharedPreferences sharedPreferences;
	/**
	 * Read in onCreate and checked by onKeyDown before it applies the exit transition.
	 */
	private int sdkVersion = 0;
	/**
	 * Set after a successful follow. After that, recommendSoftware skips further follows in this
	 * activity instance while any type is bound.
	 */
	private boolean recommendAlready = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		findViews();
		initDatas();
		clickEvents();
	}

	private void findViews() {
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		listView = (ListView) findViewById(R.id.listView);
	}

	private void initDatas() {
		titleTv.setText(getString(R.string.setting_system));
		adapter = new SettingListAdapter(SettingActivity.this);
		listView.setAdapter(adapter);
	}

	private void clickEvents() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Positions are fixed indices, so reordering the list rows would send taps to the
				// wrong action.
				switch (position) {
				case 0:
					startIntent(SettingAccountActivity.class);
					break;
				case 1:
					startIntent(SettingFlowSaveActivity.class);
					break;
				case 2:
					startIntent(SettingFontSizeActivity.class);
					break;
				case 3:
					startIntent(SettingClearCacheActivity.class);
					break;
				case 4:
					startIntent(SettingOfflineActivity.class);
					break;
				case 5:
					shareSoft();
					break;
				case 6:
					// The follow requests go over the network, so they run off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							recommendSoftware();
						}
					}).start();
					break;
				case 7:
					help();
					break;
				case 8:
					startIntent(FeedbackActivity.class);
					break;
				case 9:// app store page
					// The page is opened with ACTION_VIEW, and any exception, such as no app
					// handling the URI, is swallowed, so the tap then does nothing.
					try {
						Uri uri = Uri.parse("http://mstore.wo.com.cn/appDetail.action?productid=90770185720120611070600");
						Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(mIntent);
					} catch (Exception e) {
					}
					break;
				case 10:
					startIntent(ReferenceActivity.class);
					break;
				default:
					break;
				}
			}
		});
	}

	private void shareSoft() {
		// A plain-text ACTION_SEND shown through a chooser, so the user picks the app to share
		// with.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.option_menu_share));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareBody));
		startActivity(Intent.createChooser(intent, getString(R.string.shareADD)));

	}

	private void help() {
		Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
		// The "from" extra tells HelpActivity which screen opened it.
		intent.putExtra("from", "settingActivity");
		startActivity(intent);
	}

	private void recommendSoftware() {
		if (ConnectivityManagerUtil.isAccessNetwork(SettingActivity.this)) {
			// Preferences are loaded on first use here, on the worker thread, because onCreate
			// never loads them.
			if (sharedPreferences == null) {
				sharedPreferences = getSharedPreferences("weibo", Activity.MODE_PRIVATE);
			}
			String resultsina = "";
			String resultqq = "";
			// The follow runs when no type is "ok" or when no follow has succeeded yet. With a
			// bound type and recommendAlready true, it returns with no toast.
			if (!(sharedPreferences.getString("sina", "").equals("ok") || sharedPreferences.getString("qq", "").equals("ok"))
					|| !recommendAlready) {
				if (sharedPreferences.getString("sina", "").equals("ok")) {
					resultsina = WeiBoUtil.postFollowAdd("sina", null, "sina");
				}
				if (sharedPreferences.getString("qq", "").equals("ok")) {
					resultqq = WeiBoUtil.postFollowAdd("qq", null, "qq");
				}
				// A null result from postFollowAdd is reported as a network timeout. A type that
				// is not bound keeps "", so both results empty means no account was called.
				if (resultsina != null && resultqq != null) {
					if (resultsina.equals("") && resultqq.equals("")) {// no account bound
						showToast("\u60a8\u8fd8\u6ca1\u6709\u7ed1\u5b9a\u5fae\u535a");
					} else {
						// Success needs a "1" anywhere in either result. For example, resultsina
						// "1" and resultqq "" counts as success and sets recommendAlready.
						if ((resultsina.indexOf("1") != -1) || (resultqq.indexOf("1") != -1)) {
							recommendAlready = true;
							showToast("\u5173\u6ce8\u6210\u529f");
						} else {
							// Any other non-empty result falls through to this message, and
							// recommendAlready stays false, so a later tap tries again.
							showToast("\u672a\u77e5\u7528\u6237");
						}
					}

				} else {
					showToast(getString(R.string.net_timeout));
				}
			}

		} else {
			showToast(getString(R.string.noNet));
		}
	}

	private void startIntent(Class<?> cls) {
		Intent intent = new Intent(SettingActivity.this, cls);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen and, on API level ECLAIR or later, plays the custom
		// exit animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				overridePendingTransition(R.anim.animation, R.anim.menu_out);
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toasts must be shown from the UI thread, and recommendSoftware runs on its own thread, so
	 * every message goes through runOnUiThread.
	 */
	private void showToast(final String value) {
		// Called from the follow's thread, so the toast is shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingActivity.this, value, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
