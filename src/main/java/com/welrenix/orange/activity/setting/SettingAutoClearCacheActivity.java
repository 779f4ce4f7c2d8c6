/*
 * A radio-style list of auto-clear-cache periods taken from a string array. Tapping a row stores
 * its position under "autoclearcache" through SettingPreference and redraws the list. getView
 * marks the one row whose position equals getAutoClearCachePeriodicityPreference. The stored value
 * is the row index, so changing the order of the array changes what each saved value means.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.holder.SettingHolder;
import com.welrenix.orange.util.SettingPreference;

public class SettingAutoClearCacheActivity extends Activity {

	private ListView listView;
	private ImageButton backBtn;
	private SettingAutoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);
		findViews();
		initDatas();
		clickEvents();
	}

	private void findViews() {
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		listView = (ListView) findViewById(R.id.listView);
	}

	private void initDatas() {
		adapter = new SettingAutoAdapter(SettingAutoClearCacheActivity.this);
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
				// The row index is stored, so tapping the third row stores 2. notifyDataSetChanged
				// then redraws every row, so the dot moves to the tapped row.
				SettingPreference.setIntegerPreference(SettingAutoClearCacheActivity.this, "autoclearcache", position);
				adapter.notifyDataSetChanged();
			}
		});		
	}
	
	/**
	 * One row per entry of setting_clearcachedate_array, with the row layout shared with the
	 * font-size screen.
	 */
	class SettingAutoAdapter extends BaseAdapter {
		private Context context;
		private String[] setting_array;
		private LayoutInflater inflater;

		public SettingAutoAdapter() {
			super();
		}

		public SettingAutoAdapter(Context context) {
			super();
			this.context = context;
			// getCount returns the array length, so the list shows exactly as many rows as the
			// resource array has entries.
			this.setting_array = context.getResources().getStringArray(R.array.setting_clearcachedate_array);
		}

		@Override
		public int getCount() {
			return setting_array.length;
		}

		@Override
		public Object getItem(int position) {
			return setting_array[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingHolder holder;
			// Inflates a row only when none can be recycled, keeping its views in a SettingHolder
			// through setTag.
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				holder = new SettingHolder();
				convertView = inflater.inflate(R.layout.adapter_settingfont, null);
				holder.settingTv = (TextView) convertView.findViewById(R.id.settingTv);
				holder.rdoBtn = (ImageView) convertView.findViewById(R.id.rdoBtn);
				convertView.setTag(holder);
			} else {
				holder = (SettingHolder) convertView.getTag();
			}
			holder.settingTv.setText(setting_array[position]);
			// Each row is checked again against the value read from SettingPreference. The
			// matching row gets btn_selecteddot and every other row gets btn_dot, so a recycled
			// view never keeps a stale dot.
			if (SettingPreference.getAutoClearCachePeriodicityPreference(context) == position) {
				holder.rdoBtn.setBackgroundResource(R.drawable.btn_selecteddot);
			} else {
				holder.rdoBtn.setBackgroundResource(R.drawable.btn_dot);
			}
			return convertView;
		}
	}
	
}
