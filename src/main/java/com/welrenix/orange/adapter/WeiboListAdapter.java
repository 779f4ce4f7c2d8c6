/*
 * Binds a list of Item entries to list rows, each showing an author icon, a nickname, a publish
 * time and text, plus either a picture slot or a colored text card. getView inflates a row,
 * resolves its views into a WeiboListItemView holder, then fills it from the item at that
 * position. Icons and pictures go through the shared AsyncImageLoader: a bitmap it returns at once
 * is shown directly, otherwise its callback fills the view later. When textMode is true, pictures
 * load as soon as the row is built; when false, the row shows a download button and loads only on
 * click.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.holder.WeiboListItemView;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.DateParseUtil;
import com.welrenix.orange.view.Configure;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

public class WeiboListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Item> itemList;
	private boolean textMode;
	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	/**
	 * Holds resource ids, not color values; they go to setBackgroundResource, and
	 * random.nextInt(5) indexes all five entries.
	 */
	private int[] colors;
	private Random random;
	/**
	 * Decoded once here; getView decodes it again if it is ever null before use.
	 */
	private Bitmap defaultBitmap;

	public WeiboListAdapter(Context context, ArrayList<Item> itemList, String wbType,
			AsyncImageLoader loader, boolean textMode) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.itemList = itemList;
		this.loader = loader;
		this.textMode = textMode;
		this.random = new Random();
		colors = new int[] { R.color.blue, R.color.green, R.color.pink, R.color.orange,
				R.color.yellow };
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_weibo_icon);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id changes when items are inserted or removed before that
		// row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("weibo GetView", "getView  position=" + position);
			// A new row is inflated on every call, so all the state set below starts from the
			// layout defaults each time.
			final WeiboListItemView holder = new WeiboListItemView();
			convertView = mInflater.inflate(R.layout.adapter_weibolist, null);
			holder.layout_container = (RelativeLayout) convertView
					.findViewById(R.id.layout_container);
			holder.layout_colorBg = (RelativeLayout) convertView.findViewById(R.id.layout_colorBg);
			holder.textBg = (ImageView) convertView.findViewById(R.id.textBg);
			holder.image_load = (ImageView) convertView.findViewById(R.id.image_load);
			holder.image_shadow = (ImageView) convertView.findViewById(R.id.image_shadow);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.downloadImage = (ImageView) convertView.findViewById(R.id.downloadImage);
			holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.loading_bar = (ProgressBar) convertView.findViewById(R.id.loading_bar);
			holder.diverImage = (ImageView) convertView.findViewById(R.id.diver_image);
			holder.diverText = (ImageView) convertView.findViewById(R.id.diver_text);
			convertView.setTag(holder);
			// The row starts with the download button hidden and the progress bar shown; the
			// picture and text branches below adjust both.
			holder.downloadImage.setVisibility(View.GONE);
			holder.loading_bar.setVisibility(View.VISIBLE);
		Item item = itemList.get(position);
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_weibo_icon);
		}
		// The default icon is set first so the row shows it until a real icon arrives; the
		// callback captures this final holder, so a late bitmap lands in this row's view.
		holder.icon.setImageBitmap(defaultBitmap);
		if (item.getIcon() != null && !item.getIcon().equals("")) {
			// Icons are requested with isScale false, unlike pictures, which downLoadImage
			// requests scaled.
			Bitmap map = loader.loadBitmap_weibolist(item.getIcon(), false,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							if (imageBitmap != null) {
								holder.icon.setImageBitmap(imageBitmap);
							}
						}
					});
			if (map != null) {
				holder.icon.setImageBitmap(map);
			}
		}
		holder.nickName.setText(item.getWriter());
		try {
			// pubtime is treated as seconds and multiplied by 1000, so "1300000000" becomes
			// 1300000000000 ms. A null or non-numeric value throws and is ignored, leaving the
			// layout's time text.
			holder.time.setText(DateParseUtil.getTimeText(Long.parseLong(item.getPubtime()) * 1000));
		} catch (Exception e) {
		}

		String content;
		boolean isContentExist = false;
		// Retweeted text takes priority over the item's own description; an empty result leaves
		// the content view untouched and isContentExist false.
		if (item.getRetwee() != null) {
			content = item.getRetwee().getText();
		} else {
			content = item.getDescription();
		}
		if (content != null && !content.equals("")) {
			isContentExist = true;
			holder.content.setText(content);
		}
		// getImageInfo() is dereferenced without a check, so every item must carry image info;
		// only whether t200 is non-empty chooses between the picture and text layouts.
		final String imageUrl = item.getImageInfo().t200;
		if (imageUrl != null && !imageUrl.equals("")) {
			// Minimum height is PICHEIGHT plus 20 density-scaled pixels, truncated after the sum:
			// PICHEIGHT 300 at density 1.5 gives 330.
			holder.layout_container.setMinimumHeight((int) (Globals.PICHEIGHT + 20
					* Configure.screenDensity));
			holder.layout_container.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.list_container));
			holder.layout_colorBg.setBackgroundResource(R.color.color52x3);
			holder.diverImage.setVisibility(View.VISIBLE);
			holder.diverText.setVisibility(View.GONE);
			holder.textBg.setVisibility(View.GONE);
			holder.image_shadow.setVisibility(View.VISIBLE);
			// With a picture, the text shrinks to a two-line, 20sp caption pinned to the bottom.
			if (isContentExist) {
				holder.content.setMaxLines(2);
				holder.content.setTextSize(20);
				holder.content.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.content.setGravity(Gravity.BOTTOM);
			}
			// With textMode true the scaled picture is fetched now; with false the fetch waits for
			// a click on the download button, and the progress bar stays hidden until then.
			if (textMode) {
				downLoadImage(holder.image_load, holder.loading_bar, imageUrl,
						holder.downloadImage, true);
			} else {
				holder.loading_bar.setVisibility(View.GONE);
				holder.downloadImage.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.download_image_selector));
				holder.downloadImage.setVisibility(View.VISIBLE);
				holder.downloadImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						downLoadImage(holder.image_load, holder.loading_bar, imageUrl, holder.downloadImage, true);
					}
				});
			}
		} else {
			// Text-only rows hide the picture slot and give the text card up to ten lines with no
			// ellipsis.
			holder.content.setGravity(Gravity.CENTER_VERTICAL);
			holder.image_load.setVisibility(View.GONE);
			if (isContentExist) {
				holder.content.setMaxLines(10);
				holder.content.setEllipsize(null);
				// Text size follows display length: over 90 gives 13sp, 41 to 90 gives 16sp, and
				// anything else 20sp. For example, 50 Chinese characters count as 50 and get 16sp.
				int fontLength = getCountLength(content);
				if (fontLength > 90) {
					holder.content.setTextSize(13);
				} else if (fontLength > 40) {
					holder.content.setTextSize(16);
				} else {
					holder.content.setTextSize(20);
				}
			}
			holder.layout_container.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.list_text_container));
			// nextInt(5) yields 0 to 4, matching the five entries of colors; because rows are
			// rebuilt, a row's color can change each time it is redrawn.
			int colorIndex = random.nextInt(5);
			holder.layout_colorBg.setBackgroundResource(colors[colorIndex]);
			holder.textBg.setVisibility(View.VISIBLE);
			holder.diverText.setVisibility(View.GONE);
			holder.image_shadow.setVisibility(View.GONE);
			holder.diverImage.setVisibility(View.VISIBLE);
			holder.loading_bar.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * On success the picture replaces the download button. The callback hides the progress bar
	 * even when its bitmap is null, while the immediate path below hides it only for a returned
	 * bitmap.
	 */
	private void downLoadImage(final ImageView imageView, final ProgressBar bar,
			final String imageUrl, final ImageView downLoadImage,boolean isScale) {
		Bitmap map = loader.loadBitmap_weibolist(imageUrl, isScale, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if (imageBitmap != null) {
					imageView.setImageBitmap(imageBitmap);
					imageView.setVisibility(View.VISIBLE);
					downLoadImage.setVisibility(View.GONE);
				}
				if(bar!=null){
					bar.setVisibility(View.GONE);
				}
			}
		});
		// A non-null return means the bitmap came back synchronously, so the view is filled
		// without waiting for the callback.
		if (map != null) {
			imageView.setImageBitmap(map);
			imageView.setVisibility(View.VISIBLE);
			downLoadImage.setVisibility(View.GONE);
			if(bar!=null){
				bar.setVisibility(View.GONE);
			}
		}
	}

	/** Approximate display length in characters, counting GB2312 double-byte characters as one. */
	private int getCountLength(String str) {
		int length = 0;
		try {
			// Chinese characters take two bytes in GB2312 and ASCII one, so the byte count is
			// halved, rounding up: "ab中" is 4 bytes and gives 2, "a中" is 3 bytes and gives 2.
			length = str.getBytes("GB2312").length;
			if (length % 2 != 0) {
				length = (length + 1) / 2;
			} else {
				length = length / 2;
			}
		} catch (UnsupportedEncodingException e) {
			// If the charset is unsupported, the length stays 0, which selects the largest text
			// size.
			e.printStackTrace();
		}
		return length;
	}

}
