/*
 * Feeds the settings screen with one row per entry of the setting_text string array, an arrow icon
 * on the first five rows and a right-hand description on some. Text-mode and font-size
 * descriptions are read from SettingPreference at bind time, so rebinding after a preference
 * change shows the new value.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.holder.SettingHolder;
import com.welrenix.orange.util.SettingPreference;

public class SettingListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private String[] setting_array;

	/**
	 * Leaves context and setting_array null, so getCount and getView work only after the Context
	 * constructor.
	 */
	public SettingListAdapter() {
	}

	public SettingListAdapter(Context context) {
		this.context = context;
		Resources res = context.getResources();
		setting_array = res.getStringArray(R.array.setting_text);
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
		if (convertView == null) {
			inflater = LayoutInflater.from(context);
			holder = new SettingHolder();
			convertView = inflater.inflate(R.layout.adapter_settingchild, null);
			holder.settingTv = (TextView) convertView
					.findViewById(R.id.settingTv);
			holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
			holder.signIv = (ImageView) convertView
					.findViewById(R.id.signImage);
			convertView.setTag(holder);
		} 
		else {
			holder = (SettingHolder) convertView.getTag();
		}
		// The title is set on every bind because position 6 adds an @ prefix, which a recycled row
		// would otherwise keep.
		holder.settingTv.setText(setting_array[position]);
		// 设置前带有右箭头的图标
		if (position < 5)
			holder.signIv.setVisibility(View.VISIBLE);
		else
			holder.signIv.setVisibility(View.GONE);
		if (position == 1) { // 文字模式
			holder.descTv.setVisibility(View.VISIBLE);
			holder.descTv.setText(SettingPreference.getTextmodePreference(context)?context.getString(R.string.setting_textmode_true):context.getString(R.string.setting_textmode_false));
		} 
		else if (position == 2) { // 字号
			holder.descTv.setVisibility(View.VISIBLE);
			// A stored value of 1 reads as normal; any other value reads as larger.
			holder.descTv.setText(SettingPreference.getFontSizePreference(context)==1?context.getString(R.string.setting_fontsize_normal):context.getString(R.string.setting_fontsize_larger));
		} 
		else if (position == 6) {
			holder.settingTv.setText("@" + setting_array[position]);
			holder.descTv.setVisibility(View.VISIBLE);
			holder.descTv.setText(context.getString(R.string.setting_attention_add));
		} 
		else if (position == 8) { // feedback
			holder.descTv.setVisibility(View.VISIBLE);
			holder.descTv.setText(context.getString(R.string.setting_feedback_text));
		}
		else if(position==10){
			holder.descTv.setVisibility(View.VISIBLE);
			holder.descTv.setText(context.getString(R.string.setting_about_add));
		}
		else {
			// Hides any description left over from a recycled row that showed one.
			holder.descTv.setVisibility(View.GONE);
		}
		return convertView;
	}

}
