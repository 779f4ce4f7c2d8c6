/*
 * Binds a list of download entries to rows that show each title with either a waiting label or a
 * progress percentage.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.holder.DownLoadHolder;

import java.util.List;

/**
 * 离线下载
 *
 */
public class DownLoadAdapter extends BaseAdapter {
	/**组件填充器*/
	private LayoutInflater flater = null;
	/**上下文*/
	private Context currentContext = null;
	/**数据列表*/
	private List<DownloadEntity> downloadList = null;

	/**
	 * 初始化
	 * @param context  上下文
	 */
	public DownLoadAdapter(Context context) {
		currentContext = context;
		flater = LayoutInflater.from(currentContext);
	}
	
	public DownLoadAdapter(Context context,List<DownloadEntity> listParams,Handler handler) {
		currentContext = context;
		flater = LayoutInflater.from(currentContext);
		downloadList = listParams;
	}

	@Override
	public int getCount() {
		return downloadList.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownLoadHolder downLoadHolder;
		DownloadEntity downloadItem = downloadList.get(position); 
		// Stamps the entry with its current row index on every bind, so the entity's position
		// follows the row where it was last drawn.
		downloadItem.position = position;
		// Views are inflated only when there is nothing to reuse; the tag carries the holder for
		// later binds.
		if (convertView == null) {
			convertView = flater.inflate(R.layout.downlaod_adapter, null);
			downLoadHolder = new DownLoadHolder();
			downLoadHolder.titleTv = (TextView) convertView
					.findViewById(R.id.titleTv);
			downLoadHolder.progressTv = (TextView) convertView
					.findViewById(R.id.progressTv);
			convertView.setTag(downLoadHolder);
		} else {
			downLoadHolder = (DownLoadHolder) convertView.getTag();
		}
		downLoadHolder.titleTv.setText(downloadItem.title);
		// Waiting entries show the wait string in grey (153,153,153). Other entries show the
		// progress value with a percent sign in orange (255,168,0): a progress of 42 shows 42%.
		if(downloadItem.isWaitDownload){
			downLoadHolder.progressTv.setText(currentContext.getString(R.string.wait_download));
			downLoadHolder.progressTv.setTextColor(Color.rgb(153, 153, 153));
		}else{
			downLoadHolder.progressTv.setText(downloadItem.progress + "%");
			downLoadHolder.progressTv.setTextColor(Color.rgb(255, 168, 0));
		}
		return convertView;
	}

}
