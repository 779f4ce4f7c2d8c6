/*
 * Binds friend rows, each with a head icon loaded through AsyncImageLoader and a display name.
 * Rows are recycled through a WeiboFriendItemHolder kept in the view tag. The placeholder, the tag
 * and the image are reset on every bind, so a reused row never shows another friend's icon.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.weibo.WeiboFriend;
import com.welrenix.orange.holder.WeiboFriendItemHolder;
import com.welrenix.orange.util.AsyncImageLoader;

import java.util.List;

public class WeiboFriendAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private Context context;
	private List<WeiboFriend> freindList;
	private AsyncImageLoader imageTask;
	
	/**
	 * Leaves every field null.
	 */
	public WeiboFriendAdapter(){
		
	}

	public WeiboFriendAdapter(Context c,ListView listView,List<WeiboFriend> fl,AsyncImageLoader loader){
		context = c;
		freindList = fl;
		imageTask = loader;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return freindList.size();
	}

	@Override
	public Object getItem(int position) {
		return freindList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeiboFriendItemHolder holder;
		if(convertView == null){
			holder=new WeiboFriendItemHolder();
			convertView = mInflater.inflate(R.layout.adapter_weibo_friend, null);
			holder.showIcon=(ImageView)convertView.findViewById(R.id.showIcon);
			holder.showName=(TextView)convertView.findViewById(R.id.showName);
			
		 	convertView.setTag(holder);
		}else {
			holder = (WeiboFriendItemHolder)convertView.getTag();
		}
		WeiboFriend item = freindList.get(position);
        //load icon image
		String iconUrl = item.getHeadicon();
		// The placeholder is set before loading, so recycled rows never show another friend's
		// icon. Empty urls keep the placeholder. The tag names the icon the row waits for.
		holder.showIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_weibo_icon));
		holder.showIcon.setTag(iconUrl);
		if (iconUrl != null && !iconUrl.equals("")) {
			final ImageView imageView = holder.showIcon;
			// A bitmap returned directly is shown at once; otherwise the callback sets it later.
			Bitmap bmap = imageTask.loadBitmap(iconUrl,new AsyncImageLoader.ImageCallback() {
			
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					// The tag check skips rows that were recycled for a different icon url before
					// the load finished.
					if (imageBitmap != null && imageView != null && imageUrl.equals(imageView.getTag())) {
						imageView.setImageBitmap(imageBitmap);
					} 
				}
			});
			if(bmap!=null)
				holder.showIcon.setImageBitmap(bmap); 
		}
		holder.showName.setText(item.getShowname());
		return convertView;
	}
}
