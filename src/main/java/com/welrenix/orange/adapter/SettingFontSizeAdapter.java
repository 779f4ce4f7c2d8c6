/*
 * Lists font-size choices in a settings dialog, one row per string, with the radio button checked
 * on the row whose index equals the stored fontSize. Each row previews its own option at a fixed
 * text size.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welrenix.orange.R;

public class SettingFontSizeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] fontsize_array;
	private int fontSize;
	
	public SettingFontSizeAdapter(Context context,String[] fontsize,int fontSize) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.fontsize_array = fontsize;
		this.fontSize = fontSize;
	}

	@Override
	public int getCount() {
		return fontsize_array.length;
	}

	@Override
	public Object getItem(int position) {
		return fontsize_array[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so nothing from a recycled view needs resetting.
		View view = mInflater.inflate(R.layout.setting_fontsize, null);
		TextView textDescription = (TextView) view.findViewById(R.id.textDescription);
		RadioButton rdo = (RadioButton) view.findViewById(R.id.rdo);
		
		// Index 0 previews at 16, index 2 at 25, and any other index at 20.
		int font_Size = 20;
		if (position == 0) {
			font_Size = 16;
		} else if (position == 2) {
			font_Size = 25;
		}
		// This only ever checks a button; since each view is fresh, the other rows stay unchecked.
		if (position == fontSize) {
			rdo.setChecked(true);
		}
		textDescription.setTextSize(font_Size);
		textDescription.setText(fontsize_array[position]);
		return view;
	}

}
