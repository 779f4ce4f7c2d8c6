/*
 * Shows the progress of an offline download list shared through Globals.downloadEntityList. On
 * creation it does one of three things: it resumes the display of a running download, shows a
 * finished list when opened from a notification, or builds a new list and starts downloading on a
 * background thread. Progress comes in as "android.intent.action.addDownload" broadcasts carrying
 * a "changeposition" index. The receiver, registered only between onStart and onStop, forwards
 * each one to downloadHandler, which refreshes the adapter, the bar and the "done/total" text on
 * the main thread.
 */
package com.welrenix.orange.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.DownLoadAdapter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.DownLoadUtil;
import com.welrenix.orange.util.SettingPreference;

import java.util.List;

public class DownLoadActivity extends BaseActivity implements View.OnClickListener {

	private ProgressBar progress;
	private ImageButton cancelBtn, hideBtn;
	private TextView progressTv;
	private ListView listView;
	private ImageView notice_view;

	private final static int PROGRESS_MESSAGE = 1;
	private final int SHOWTOAST = 3;
	private final int NOTIFYCHANGE = 4;

	private static DownLoadAdapter downloadAdapter = null;
	private List<DownloadEntity> downloadList = null;

	private DownLoadReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViews();
		initDatas();
		onClickEvents();
	}

	public void findViews() {
		setContentView(R.layout.download_layout);

		progress = (ProgressBar) findViewById(R.id.progress);
		cancelBtn = (ImageButton) findViewById(R.id.cancelBtn);
		hideBtn = (ImageButton) findViewById(R.id.hideBtn);
		progressTv = (TextView) findViewById(R.id.progressTv);
		listView = (ListView) findViewById(R.id.listView);

		notice_view = (ImageView) findViewById(R.id.notice_view);
	}

	public void initDatas() {
		cancelBtn.setOnClickListener(this);
		hideBtn.setOnClickListener(this);
		// In a new process no download runs and the shared list is gone, so a visit from the
		// notification is then a fresh one.
		boolean fromNotification = getIntent().getBooleanExtra(
				"fromNotification", false) && null != Globals.downloadEntityList;
		boolean downloading = false;
		int count = 0;
		int size = 0;
		if (null != Globals.downloadEntityList) {
			size = Globals.downloadEntityList.size();
			for (int i = 0; i < size; i++) {
				DownloadEntity entity = Globals.downloadEntityList.get(i);
				// The scan stops at the first cancelled entry, so a cancelled list counts as not
				// downloading.
				if (entity.isCancel) {// 取消下载了
					break;
				}
				// The first unfinished entry marks a running download, and its index is shown as
				// the number already done.
				if (entity.progress != 100 && !entity.isCancel) {
					progressTv.setText(i + "/" + size);
					// Overall percent spreads each entry over 100 points, e.g. entry 1 of 4 at 50%
					// gives (100 + 50) / 4 = 37.
					progress.setProgress((i * 100 + entity.progress) / size);

					downloading = true;
					break;
				}
			}
		}
		if (downloading || fromNotification) {// 下载进行中
			// Opened from the notification with no unfinished entry found: the screen shows the
			// full count and 100%, and stops the download with the flag false.
			if (!downloading) {
				count = Globals.downloadEntityList.size();
				progressTv.setText(count + "/" + count);
				progress.setProgress(100);
				DownLoadUtil.stopOffLineDownload(this,
						Globals.downloadEntityList, false);
			}
		} else {
			// 读取下载文件列表,如果是wifi下不下载，提示切换网络
			// Wi-Fi-only preference without Wi-Fi shows a notice and returns before the list is
			// kept, any adapter is set or download started. Tapping the notice closes the screen.
			if (SettingPreference.getDownByWifiPreference(this)
					&& (!ConnectivityManagerUtil.isWifiWork(this))) {
				notice_view.setBackgroundResource(R.drawable.help1);
				notice_view.setVisibility(View.VISIBLE);
				return;
			}
			// The fresh list is stored in Globals so that later visits and the download code work
			// on the same entries.
			Globals.downloadEntityList = DownLoadUtil.getDownloadList(this);

			// An empty list shows a different notice and returns before any adapter is set or
			// download started.
			if (Globals.downloadEntityList.size() == 0) {
				// 提示wifi网络最流畅
				notice_view.setBackgroundResource(R.drawable.help7);
				notice_view.setVisibility(View.VISIBLE);
				return;
			}
			progressTv.setText(0 + "/" + Globals.downloadEntityList.size());
		}
		// This aliases the global list, so the handler reads the same entry objects the download
		// updates.
		downloadList = Globals.downloadEntityList;
		// The adapter is handed downloadHandler and is held in a static field.
		downloadAdapter = new DownLoadAdapter(DownLoadActivity.this,
				downloadList, downloadHandler);
		listView.setAdapter(downloadAdapter);

		// Only a fresh list starts a download; a resumed or notification visit reuses what is
		// already running.
		if (!downloading && !fromNotification)
			startDownLoad();
	}

	/**
	 * 开启下载
	 */
	private void startDownLoad() {
		// Without a network nothing starts, and the text stays at "0/size".
		if (DownLoadUtil.isNetWork(this)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					DownLoadUtil.startOffLineDownload(DownLoadActivity.this);
				}
			}).start();
		}
	}

	/**
	 * 取消下载
	 */
	private void cancelDownLoad() {
		// This runs off the main thread. It waits 1.5 s unless opened from the notification, then
		// stops with the flag true. The toast is sent through the handler because Toast must be
		// shown on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!getIntent().getBooleanExtra("fromNotification", false)) {
						Thread.sleep(1500);
					}

					// downloadList is still null when initDatas returned early at a notice, so the
					// global list is used instead.
					if (downloadList == null)
						downloadList = Globals.downloadEntityList;
					DownLoadUtil.stopOffLineDownload(DownLoadActivity.this,
							downloadList, true);
					downloadHandler.sendEmptyMessage(SHOWTOAST);
					finish();
					overridePendingTransition(R.anim.animation,
							R.anim.menu_out);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Created while the activity is built on the main thread, so every case here runs on the UI
	 * thread.
	 */
	Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFYCHANGE:
				downloadAdapter.notifyDataSetChanged();
				break;
			case SHOWTOAST:
				Toast.makeText(DownLoadActivity.this,
						getString(R.string.cancel_download), Toast.LENGTH_SHORT).show();
				break;

			case PROGRESS_MESSAGE:

				// Guards against the early-return paths of initDatas and the -1 default index from
				// the receiver.
				if (downloadList == null || downloadAdapter == null)
					break;

				int position = msg.arg1;
				if (position < 0 || position >= downloadList.size())
					break;
				DownloadEntity entity = downloadList.get(position);
				if (entity == null) {
					break;
				}

				downloadAdapter.notifyDataSetChanged();

				int count = downloadList.size();
				// The bar is set only when the points divide evenly by the count. With 4 entries,
				// entry 1 at 20% gives 120, so the bar is set to 30; at 21% it gives 121 and is
				// skipped.
				int positionPro = entity.progress + position * 100;

				if (count > 0 && positionPro % count == 0) {
					progress.setProgress(positionPro / count);
				}

				// A finished entry sets the text to its 1-based position. The last one closes the
				// screen unless it was opened from the notification.
				if (entity.progress == 100) {
					if (position < count) {
						progressTv.setText((position + 1) + "/" + count);
					}

					if (position == count - 1 && !getIntent().getBooleanExtra("fromNotification", false)) {

						finish();
						overridePendingTransition(R.anim.animation,
								R.anim.menu_out);

					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void onClickEvents() {
		notice_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.animation, R.anim.menu_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelBtn:
			cancelDownLoad();
			break;
		case R.id.hideBtn:
			finish();
			overridePendingTransition(R.anim.animation, R.anim.menu_out);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the slide animation but is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.animation, R.anim.menu_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is registered on each start and removed in onStop, so updates arrive only
		// while the screen is visible.
		receiver = new DownLoadReceiver();
		IntentFilter intentFilter = new IntentFilter("android.intent.action.addDownload");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public class DownLoadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.arg1 = intent.getIntExtra("changeposition", -1);
			downloadHandler.sendMessage(msg);
		}
	}
}
