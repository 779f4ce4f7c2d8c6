/*
 * Binds the group rows of a shop list through recycled ShopParentHolder views. Position 0 always
 * shows a fixed label with the bundled myadd drawable, so the first list entry's gname and glogo
 * are never displayed. Every other position shows the group's gname and its glogo loaded through
 * AsyncImageLoader, or hides the image when there is no logo.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.holder.ShopParentHolder;
import com.welrenix.orange.util.AsyncImageLoader;

import java.util.ArrayList;

public class ShopParentAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<Shop> shopList = null;
	private AsyncImageLoader loader = null;
	/**
	 * Only the inflater is kept from the context.
	 */
	public ShopParentAdapter(Context context,ArrayList<Shop> shopList,AsyncImageLoader loader,ListView listView){
		this.loader = loader;
		this.shopList  = shopList;
		this.inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return this.shopList.size();
	}

	@Override
	public Object getItem(int groupPosition) {
		return shopList.get(groupPosition);
	}

	@Override
	public long getItemId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getView(final int groupPosition, View convertView, ViewGroup parent) {
		 ShopParentHolder holder;
		 if (convertView == null) {
	            holder = new ShopParentHolder();
	            //加载listgroup布局
	            convertView = this.inflater.inflate(R.layout.adapter_group,null);
	            holder.groupImage=(ImageView)convertView.findViewById(R.id.shopGroup_image);
	            holder.groupTv =(TextView)convertView.findViewById(R.id.shopGroup_tv);
	            convertView.setTag(holder);
	     } else {
	            holder = (ShopParentHolder) convertView.getTag();    
	     }
		 // a recycled row may have had its image hidden
		 holder.groupImage.setVisibility(View.VISIBLE);
		 // getCount still counts entry 0, so the real groups start at position 1.
		 if(groupPosition==0){
			 holder.groupTv.setText("我的ADD+");
			 holder.groupImage.setImageResource(R.drawable.myadd);
		 }else{
			 holder.groupTv.setText(shopList.get(groupPosition).gname);
			 // The bitmap is cleared and the tag set before loading, so the callback can tell
			 // whether this row still wants this logo.
			 holder.groupImage.setImageBitmap(null);
			 final String imageurl = this.shopList.get(groupPosition).glogo;
			 holder.groupImage.setTag(imageurl);
			 // A null or empty glogo sets GONE, which removes the image's space; the reset above
			 // brings it back on the next bind.
			 if(imageurl!=null&&!imageurl.equals("")){
				 final ImageView imageView = holder.groupImage;
				 Bitmap cacheBitmap =loader.loadBitmap(imageurl, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap,	String imageUrl) {
							try{  
						        // a row recycled for another group no longer has this logo's tag
					        if (imageView != null && imageBitmap!=null && imageUrl.equals(imageView.getTag())) {  
						        	imageView.setImageBitmap(imageBitmap);  
						        } 
							}catch(Exception e){
								
							}
					   }
					});
				 // A bitmap returned directly is shown without waiting for the callback.
				 if (cacheBitmap!=null)
					 holder.groupImage.setImageBitmap(cacheBitmap);
			 }else{
				 holder.groupImage.setVisibility(View.GONE);
			 }
		 }
		return convertView;
	}

}
