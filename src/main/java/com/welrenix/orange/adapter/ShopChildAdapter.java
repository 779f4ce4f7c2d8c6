/*
 * Binds shop channel rows for a child ListView. Each row shows a channel's typename, optional
 * subscriber and weekly-update counts, an icon loaded through AsyncImageLoader, and an add button
 * that is shown only while DbHelper has no channel with the row's id. Tapping the button checks
 * the database and the network again. It then either opens WebViewActivity with the channel url or
 * inserts a Channel built from the row and sets Globals.editList. The isExist field is shared by
 * getView and both click handlers, so it only holds the result of the most recent lookup.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.WebViewActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.ShopChannel;
import com.welrenix.orange.holder.ShopChildHolder;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.AsyncImageLoader;

import java.util.ArrayList;

public class ShopChildAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<ShopChannel> list = null;
	private DbHelper helper = null;
	/**
	 * Overwritten on every bind and every tap, so it carries no state for any one row.
	 */
	private boolean isExist =false;
	private Context context = null;
	private AsyncImageLoader loader = null;
	/**
	 * Searched by tag in the icon callback to find the row that still shows a given icon url.
	 */
	private ListView childListView = null;
	/**
	 * The list is stored by reference, so getCount and getView always read its current contents.
	 */
	public ShopChildAdapter(Context context, ArrayList<ShopChannel> list,AsyncImageLoader loader,ListView childListView){
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.list = list;
		this.helper = new DbHelper(this.context);
		this.loader = loader;
		this.childListView  = childListView;
	}
	@Override
	public int getCount() {
		return this.list.size();
	}
	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes if the list is reordered.
		return position;
	}
	@Override
	public View getView(final int  position, View convertView, ViewGroup parent) {
		ShopChildHolder holder;
		
		// Inflate and look up child views only for new rows; the holder is kept in the tag so
		// recycled rows skip findViewById.
		if(convertView==null){
			convertView = this.inflater.inflate(R.layout.adapter_child, null);
			holder= new ShopChildHolder();
			holder.childImage=(ImageView)convertView.findViewById(R.id.shopChildImage);
			holder.childTv =(TextView)convertView.findViewById(R.id.shopChildTv);
			holder.addImageView=(ImageView)convertView.findViewById(R.id.shopImage_add);
			holder.subText=(TextView)convertView.findViewById(R.id.subnumtv);
			holder.updateText=(TextView)convertView.findViewById(R.id.updatenumtv);
			convertView.setTag(holder);
		}else{
			holder = (ShopChildHolder)convertView.getTag();
		}
		holder.childTv.setText(this.list.get(position).typename);
		// Visibility is set on both branches because a recycled row may have hidden this view for
		// an earlier item.
		if(this.list.get(position).subscribe==null||this.list.get(position).subscribe.equals("")){
			holder.subText.setVisibility(View.GONE);
		}else{
			holder.subText.setVisibility(View.VISIBLE);
			holder.subText.setText(this.list.get(position).subscribe+"人已添加");
		}
		if(this.list.get(position).weekupdate==null||this.list.get(position).weekupdate.equals("")){
			holder.updateText.setVisibility(View.GONE);
		}else{
			holder.updateText.setVisibility(View.VISIBLE);
			holder.updateText.setText("更新"+this.list.get(position).weekupdate+"篇/周");
		}
		
		// Final copies captured by the listeners; a new listener is attached on every bind, so a
		// tap always acts on the row's current position.
		final int index = position;
		final ImageView shopadd = holder.addImageView;
		isExist = helper.isExists(list.get(index).id);
		// INVISIBLE keeps the button's layout space, so rows line up whether or not the channel is
		// already stored.
		if (!isExist) {
			holder.addImageView.setVisibility(View.VISIBLE);
			holder.addImageView.setImageResource(R.drawable.shopnormal_selector);
		} else {
			holder.addImageView.setVisibility(View.INVISIBLE);
		}
		// Rows of type "social" hide both counts that were just set, and their button opens the
		// url instead of storing the channel.
		if(this.list.get(index).type!=null&&this.list.get(index).type.equals("social")){
			holder.subText.setVisibility(View.GONE);
			holder.updateText.setVisibility(View.GONE);
			//自媒体的列表，启动webView加载专栏
			holder.addImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again at tap time because the channel may have been stored after the
					// row was bound.
					isExist = helper.isExists(list.get(index).id);
					if(!isExist){
						if (ConnectivityManagerUtil.isAccessNetwork(context)) {
							// The test is strictly greater-than: with a limit of N and exactly N
							// stored channels, the tap still goes ahead.
							if(helper.getCount()>Globals.CHANNELCOUNT){
								Toast.makeText(context, context.getString(	R.string.cannot_add_again), Toast.LENGTH_SHORT).show();
							}else{
								Intent intent = new Intent(context,WebViewActivity.class);
								intent.putExtra("url", list.get(index).url);
								context.startActivity(intent);
							}
						} else {
							Toast.makeText(context, context.getString(R.string.noNet), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}else{
			//官方的列表，加入我的ADD
			holder.addImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isExist = helper.isExists(list.get(index).id);
					if(!isExist){
						if (ConnectivityManagerUtil.isAccessNetwork(context)) {
							// Ids "1" and "2" always open the url in a WebView, never insert, and
							// skip the count limit.
							if(list.get(index).id.equals("1")){
								Intent intent = new Intent(context,WebViewActivity.class);
								intent.putExtra("url", list.get(index).url);
								context.startActivity(intent);
							}else if(list.get(index).id.equals("2")){
								Intent intent = new Intent(context,WebViewActivity.class);
								intent.putExtra("url", list.get(index).url);
								context.startActivity(intent);
							}else{
								if(helper.getCount()>Globals.CHANNELCOUNT){
									Toast.makeText(context, context.getString(	R.string.cannot_add_again), Toast.LENGTH_SHORT).show();
								}else{
									// mediaicon fills both imageUrl and mediaicon, and count
									// starts at "0".
									Channel channel = new Channel();
									channel.id = list.get(index).id;
									channel.url = list.get(index).url;
									channel.imageUrl = channel.mediaicon = list.get(index).mediaicon;
									channel.title = list.get(index).typename;
									channel.isLeaf = list.get(index).isleaf;
									channel.count= "0";
									helper.insert(channel);
									// After the insert the button is hidden with an animation, and
									// Globals.editList is set so code that reads the flag sees
									// that a channel was added.
									shopadd.setImageResource(R.drawable.shop_added);
									shopadd.setVisibility(View.INVISIBLE);
									shopadd.setAnimation(AnimationUtils.loadAnimation(context,R.anim.shopaddanimation));
									Globals.editList = true;
								}
							}	
						}else {  
							Toast.makeText(context, context.getString(R.string.noNet), Toast.LENGTH_SHORT).show();
							// Only official rows reset the button image when offline; social rows
							// just show the toast.
							shopadd.setImageResource(R.drawable.shopnormal_unfocused);
						}
					}
				}
			});
		}
		// The url tag and the cleared bitmap stop a recycled row from showing the previous item's
		// icon while the new one loads.
		final String url = this.list.get(position).mediaicon;
		holder.childImage.setTag(url);
		holder.childImage.setImageBitmap(null);
		// A non-null return is shown at once; otherwise the callback sets the image later.
		Bitmap cacheBitmap =loader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap,	String imageUrl) {
					try{
						// The lookup by tag skips rows that were rebound to another icon; any
						// exception in the callback is swallowed.
						ImageView imageViewByTag = (ImageView) childListView.findViewWithTag(url);  
						if (imageViewByTag != null && imageBitmap!=null) {  
							imageViewByTag.setImageBitmap(imageBitmap);  
				        } 
					}catch(Exception e){
						
					}
			   }
			});
		if (cacheBitmap!=null)
			holder.childImage.setImageBitmap(cacheBitmap);
		return convertView;
	}
}
