/*
 * Shows the offline-download settings: a Wi-Fi toggle and one row per stored offline entry, each
 * row with its own toggle. onCreate binds the views, reads the Wi-Fi preference and the entry list
 * from DbHelper, then wires the click listeners. Taps change only the in-memory list and the
 * isWifiOpen flag. onDestroy writes the list back through DbHelper and updates the preference. The
 * inner adapter reads and changes the same offlineList as the activity.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.OfflineManage;
import com.welrenix.orange.util.SettingPreference;

import java.util.List;

/**
 * 离线下载设置
 * 
 */
public class SettingOfflineActivity extends Activity implements View.OnClickListener {
	/** 返回键 */
	private ImageButton backBtn;
	/** wifi下载设置 */
	private ImageButton wifiBtn;
	/** 设置全部打开 */
	private ImageButton openallBtn;
	/** 设置全部关闭 */
	private ImageButton closeallBtn;
	/** listView */
	private ListView listView;
	/** 离线管理的数据库 */
	private DbHelper dbHelper;
	/** 离线管理的列表 */
	private List<OfflineManage> offlineList;
	/** 离线管理的适配器 */
	private SettingOfflineAdapter adapter;
	/** 使用Wifi下载 */
	private boolean isWifiOpen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting_offline);
		// findViews must run first, because initDatas and clickEvents use the buttons and the list
		// it binds.
		findViews();
		initDatas();
		clickEvents();
	}

	/**
	 * 加载控件
	 */
	private void findViews() {
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		wifiBtn = (ImageButton) findViewById(R.id.wifiBtn);
		openallBtn = (ImageButton) findViewById(R.id.openallBtn);
		closeallBtn = (ImageButton) findViewById(R.id.closeallBtn);
		listView = (ListView) findViewById(R.id.listView);
	}

	/**
	 * 加载数据
	 */
	private void initDatas() {
		if (SettingPreference.getDownByWifiPreference(this)) {
			wifiBtn.setBackgroundResource(R.drawable.btn_dl_close_selector);
			isWifiOpen = false;
		}
		dbHelper = new DbHelper(this);
		offlineList = dbHelper.getOfflineManageList();
		// With no list, the adapter is never set: the ListView stays empty, and allBtnClick and
		// onDestroy skip their work.
		if (offlineList != null) {
			adapter = new SettingOfflineAdapter(this);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 控件事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.wifiBtn:
			// Only the button image and the flag change here; the preference is written in
			// onDestroy.
			if (isWifiOpen) {
				wifiBtn.setBackgroundResource(R.drawable.btn_dl_close_selector);
				isWifiOpen = false;
			} else {
				wifiBtn.setBackgroundResource(R.drawable.btn_dl_open_selector);
				isWifiOpen = true;
			}
			break;
		case R.id.openallBtn:
			allBtnClick(1);
			break;
		case R.id.closeallBtn:
			allBtnClick(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 打开关闭全部item
	 * 
	 * @param value 1 代表全打开 0 代表全关闭
	 */
	private void allBtnClick(int value) {
		if (offlineList != null) {
			int size = offlineList.size();
			for (int i = 0; i < size; i++) {
				OfflineManage offlineManage = offlineList.get(i);
				// Only rows whose value differs are touched. isChangeStatus is flipped, not set,
				// so an entry changed twice returns to its first flag. Example: a row at 0 set to
				// 1 by open-all and back to 0 by close-all ends with isChangeStatus unchanged.
				if (offlineManage.isWaitDownLoad != value) {
					offlineManage.isWaitDownLoad = value;
					offlineManage.isChangeStatus = !offlineManage.isChangeStatus;
				}
			}
			// Redraws the rows so that each toggle image matches the new isWaitDownLoad.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置点击事件
	 */
	private void clickEvents() {
		backBtn.setOnClickListener(this);
		wifiBtn.setOnClickListener(this);
		openallBtn.setOnClickListener(this);
		closeallBtn.setOnClickListener(this);
	}

	/**
	 * 当页面销毁的时候更改已改变的设置
	 */
	@Override
	protected void onDestroy() {
		if (offlineList != null) {
			// Writes back the whole list, including entries edited through the row toggles and the
			// open-all and close-all buttons.
			dbHelper.updatOfflineManageList(offlineList);
		}
		// Writes only when the stored value disagrees with the flag under the inverse mapping.
		// Example: preference false gives isWifiOpen true; one tap makes it false; false equals
		// false, so true is written under down_wifi.
		if (SettingPreference.getDownByWifiPreference(this) == isWifiOpen) {
			SettingPreference.setBooleanPreference(this,
					"down_wifi", !isWifiOpen);
		}
		super.onDestroy();
	}

	/**
	 * 离线管理的holder
	 * 
	 */
	class OfflineHolder {
		TextView titleTv;
		ImageView imgBtn;
	}

	/**
	 * 离线管理的适配器
	 * 
	 */
	class SettingOfflineAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public SettingOfflineAdapter() {
		}

		public SettingOfflineAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return offlineList.size();
		}

		@Override
		public Object getItem(int position) {
			return offlineList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OfflineHolder holder;
			// Row views are reused: a new one is inflated, with its holder stored as the tag, only
			// when convertView is null.
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				holder = new OfflineHolder();
				convertView = inflater.inflate(
						R.layout.adapter_settingoffline, null);
				holder.titleTv = (TextView) convertView
						.findViewById(R.id.titleTv);
				holder.imgBtn = (ImageView) convertView
						.findViewById(R.id.imgBtn);
				convertView.setTag(holder);
			} else {
				holder = (OfflineHolder) convertView.getTag();
			}
			final ImageView imageBtn = holder.imgBtn;
			final OfflineManage offline = offlineList.get(position);
			holder.titleTv.setText(offline.title);
			// An isWaitDownLoad of 0 shows the open image and any other value shows the close
			// image; the touch and click listeners below use the same mapping.
			imageBtn
					.setBackgroundResource(offline.isWaitDownLoad == 0 ? R.drawable.btn_dl_open
							: R.drawable.btn_dl_close);
			imageBtn.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (offline.isWaitDownLoad == 0) {
						// Every action other than ACTION_UP shows the pressed "_on" variant.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							imageBtn.setBackgroundResource(R.drawable.btn_dl_open);
						} else {
							imageBtn.setBackgroundResource(R.drawable.btn_dl_open_on);
						}
					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							imageBtn.setBackgroundResource(R.drawable.btn_dl_close);
						} else {
							imageBtn.setBackgroundResource(R.drawable.btn_dl_close_on);
						}
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires after ACTION_UP.
					return false;
				}
			});
			imageBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips between 0 and 1, and any non-zero value becomes 0. isChangeStatus is
					// toggled as well, so two taps leave it as it was.
					int isWait = offline.isWaitDownLoad == 0 ? 1 : 0;
					offline.isWaitDownLoad = isWait;
					offline.isChangeStatus = !offline.isChangeStatus ? true : false;
					imageBtn.setBackgroundResource(isWait == 0 ? R.drawable.btn_dl_open
							: R.drawable.btn_dl_close);
				}
			});
			return convertView;
		}
	}
}
