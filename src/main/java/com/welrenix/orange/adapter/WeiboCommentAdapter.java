/*
 * Binds comment rows, each showing an avatar loaded through AsyncImageLoader, the user name, the
 * message and a relative time. Rows are recycled through a WeiboCommentItemView kept in the view
 * tag. The time comes from getTimeMill, which turns the pubdate string into milliseconds for
 * DateParseUtil.getTimeText.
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
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.holder.WeiboCommentItemView;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.DateParseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class WeiboCommentAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private List<WeiboCommentListItem> weiboCommentList;
	private AsyncImageLoader loader;
	private Context context;
	public WeiboCommentAdapter(Context c,List<WeiboCommentListItem> weiboCommentList,AsyncImageLoader loader){
		context = c;
		mInflater = LayoutInflater.from(c);
		this.weiboCommentList = weiboCommentList;
		this.loader = loader;
	}
	
	@Override
	public int getCount() {
		return weiboCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return weiboCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeiboCommentItemView holder;
        if (convertView == null) {
        	holder = new WeiboCommentItemView();
        	convertView = mInflater.inflate(R.layout.list_weibo_comment, null);
         	holder.iv_head = (ImageView)convertView.findViewById(R.id.img_head);
         	holder.tv_nickname = (TextView)convertView.findViewById(R.id.nickname);
         	holder.tv_body = (TextView)convertView.findViewById(R.id.body);
         	holder.tv_time = (TextView)convertView.findViewById(R.id.time);
         	convertView.setTag(holder);
        }else {
        	holder = (WeiboCommentItemView)convertView.getTag();
        }
        final WeiboCommentListItem item = weiboCommentList.get(position);
        final ImageView headView = holder.iv_head;
        // The default icon is set first, so a recycled row never keeps another comment's avatar.
        // It stays when the icon url is null or empty. The tag names the avatar the row waits for.
        holder.iv_head.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_weibo_icon));
		holder.iv_head.setTag(item.getIcon());
		if(item.getIcon() != null && !item.getIcon().equals("")){
			// A non-null return is shown at once; otherwise the callback compares its url with the
			// tag before setting the avatar.
			Bitmap cacheBitmap = loader.loadBitmap(item.getIcon(), new AsyncImageLoader.ImageCallback() {
	
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					if (imageBitmap!=null && imageUrl.equals(headView.getTag()))
						headView.setImageBitmap(imageBitmap);
				}
			});
			if (cacheBitmap!=null)
				holder.iv_head.setImageBitmap(cacheBitmap);		        
		}
		holder.tv_nickname.setText(item.getUsername());
		holder.tv_body.setText(item.getMsg());
		// tv_time is updated only when getTimeMill parses a date.
		Long result = getTimeMill(item.getPubdate());
		if(result != null)
			holder.tv_time.setText(DateParseUtil.getTimeText(result));
		return convertView;
	}
	/**
	 * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string, read in the device's default
	 * time zone. It returns null for null, empty or unparseable input. A new SimpleDateFormat is
	 * made on each call because that class is not thread-safe. parse(String) may stop before the
	 * end of the text, so trailing characters are ignored.
	 */
	public Long getTimeMill(String pubdate){
		Long result = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(pubdate != null && !pubdate.equals("")){
				result = sdf.parse(pubdate).getTime();
			}
		}catch(ParseException e){
		}
		return result;
	}

}
