/*
 * Adapts a list of Translate items for a drop-down of sub-channel names, one text row per item.
 * The list is kept by reference, not copied, so the caller can change it and then call
 * notifyDataSetChanged to refresh the rows. getView inflates a row only when no recycled view is
 * given, and keeps its TextView in a ViewHolder tag for reuse.
 */
package com.welrenix.orange.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.Translate;

/**
 * 子频道下拉列表，每行一个子频道名称；选中标记由MediaListActivity控制
 */
public class MediaTitleListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Translate> list;

	public MediaTitleListAdapter(Context context, List<Translate> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than any server id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder, so only new rows pay for inflation and
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_title_item, parent, false);
			holder = new ViewHolder();
			holder.txtView = (TextView) convertView
					.findViewById(R.id.media_title_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row still shows an old name, so the text is set on every call, not only at
		// inflation.
		holder.txtView.setText(list.get(position).getName());
		return convertView;
	}
}
