/*
 * A two-row radio list that sets the integer "fontsize" preference: tapping row 0 stores 1 and
 * tapping row 1 stores 2. A tap writes only when the tapped row is not already selected, then
 * rebinds the list. getView re-reads the preference on each bind and marks row 0 when it equals 1
 * and row 1 for any other value.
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

public class SettingFontSizeActivity extends Activity {
	private ImageButton backBtn; // 返回按钮
	private ListView listView; // 列表
	private SettingFontSizeAdapter adapter;
	private TextView titleTv;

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
		titleTv=(TextView) findViewById(R.id.titleTv);
	}

	private void initDatas() {
		titleTv.setText(getString(R.string.setting_fontsize));
		adapter = new SettingFontSizeAdapter(SettingFontSizeActivity.this);
		listView.setAdapter(adapter);
	}

	private void clickEvents() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Any stored value other than 1 counts as the larger size. For example, a stored 0
				// marks row 1, a tap on row 1 writes nothing, and a tap on row 0 writes 1.
				if (SettingPreference.getFontSizePreference(SettingFontSizeActivity.this) == 1) {
					if (position == 1) {
						SettingPreference.setIntegerPreference(SettingFontSizeActivity.this, "fontsize", 2);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (position == 0) {
						SettingPreference.setIntegerPreference(SettingFontSizeActivity.this, "fontsize", 1);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	class SettingFontSizeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private String[] setting_array;

		public SettingFontSizeAdapter() {
		}

		public SettingFontSizeAdapter(Context context) {
			this.context = context;
			// Position 0 matches the stored value 1 and position 1 the stored value 2.
			setting_array = new String[] { context.getString(R.string.setting_fontsize_normal), context.getString(R.string.setting_fontsize_larger) };
		}

		public int getCount() {
			return setting_array.length;
		}

		public Object getItem(int position) {
			return setting_array[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			// Uses the shared holder class from the holder package; only its settingTv and rdoBtn
			// fields are filled for this layout.
			SettingHolder holder;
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
			// Mirrors the click rule: the value 1 puts the selected dot on row 0, and every other
			// value puts it on row 1.
			if (SettingPreference.getFontSizePreference(context) == 1) {
				if (position == 0) {
					holder.rdoBtn.setBackgroundResource(R.drawable.btn_selecteddot);
				} else {
					holder.rdoBtn.setBackgroundResource(R.drawable.btn_dot);
				}
			} else {
				if (position == 1) {
					holder.rdoBtn.setBackgroundResource(R.drawable.btn_selecteddot);
				} else {
					holder.rdoBtn.setBackgroundResource(R.drawable.btn_dot);
				}
			}
			return convertView;
		}
	}
}
