/*
 * Binds a list of archive items to feed rows, each showing a title, publish date, corner badge,
 * favourite button and either a picture or a coloured text-only block. getView reuses row views
 * through MediaListHolder tags and reads read and favourite state from DbHelper. It rewrites each
 * item's picture address to a sized variant, then takes the picture from a local file or from the
 * AsyncImageLoader. Each asynchronous result is checked against the address stored in the logo's
 * tag, so a recycled row never shows another item's picture. The favourite button's touch and
 * click listeners are bound again on every getView call and write the collection through DbHelper.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.holder.MediaListHolder;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.DateParseUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.view.Configure;

import java.util.ArrayList;
import java.util.Random;

public class MediaListAdapter extends BaseAdapter {

	private LayoutInflater flater = null;
	// 数据集合
	private ArrayList<Item> list = null;
	// 从哪儿来的
	private String from = null;
	/**
	 * Number of leading positions that get the new badge when from is "main"; with newCount 3,
	 * position 2 gets it and position 3 does not.
	 */
	private int newCount = 0;
	DbHelper helper = null;
	/**
	 * One loader instance is shared by every row this adapter binds.
	 */
	private AsyncImageLoader loader = new AsyncImageLoader();
	// 上下文
	private Context context = null;
	// 已加载过的位置列表
	private ArrayList<Integer> positionList = new ArrayList<Integer>();
	// 随机颜色
	private int[] colors = { 0xFF3DA0C4, 0xFFA2C544, 0xFFD67DA9, 0xFFF49A24,
			0xFFE4C100 };
	/**
	 * Answers favourite state and adds or removes favourites, while helper answers the read-state
	 * check.
	 */
	private DbHelper db = null;
	/**
	 * Read once in the constructor from the text-mode preference. When false, pictures come only
	 * from the disk cache, with a tap-to-download button otherwise; when true, they are loaded
	 * straight away.
	 */
	private boolean isDispalyImage;

	public MediaListAdapter(Context context, ArrayList<Item> list, String from,
			int newCount) {
		this.flater = LayoutInflater.from(context);
		this.list = list;
		this.from = from;
		this.newCount = newCount;
		helper = new DbHelper(context);
		this.context = context;
		isDispalyImage = SettingPreference.getTextmodePreference(context);
		db = new DbHelper(context);
		if (null != list && list.size() == 0) {
		}
	}

	@Override
	public int getCount() {

		// A null list counts as zero rows, so the list view shows nothing instead of failing.
		return null != list ? list.size() : 0;
	}

	public void setList(ArrayList<Item> list) {
		this.list = list;
	}

	public ArrayList<Item> getList() {
		return list;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("getView", "position = " + position);
		final MediaListHolder holder;
		// View lookups are done only for a fresh row; a recycled row's holder comes back from its
		// tag, so every view state below must be set again for the new position.
		if (convertView == null) {
			convertView = flater.inflate(R.layout.adapter_medialist, null);
			holder = new MediaListHolder();
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.list_adapter_layout);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.mediaList_adapter_logo);
			holder.title = (TextView) convertView
					.findViewById(R.id.medialist_adapter_title);
			holder.time = (TextView) convertView
					.findViewById(R.id.medialist_adapter_time);
			holder.leftTopImage = (ImageView) convertView
					.findViewById(R.id.leftTopImage);
			holder.loadImageBar = (ProgressBar) convertView
					.findViewById(R.id.list_bar);
			holder.collectImage = (ImageView) convertView
					.findViewById(R.id.collectImage);
			holder.shadowImage = (ImageView) convertView
					.findViewById(R.id.list_shadow);
			holder.textBg = (ImageView) convertView.findViewById(R.id.textBg);
			holder.downloadImage = (ImageView) convertView
					.findViewById(R.id.downloadImage);
			holder.imageUrl = list.get(position).getLitpic();
			holder.loadBg = (RelativeLayout) convertView
					.findViewById(R.id.loadBg);

			holder.diverImage = (ImageView) convertView
					.findViewById(R.id.diver_image);
			holder.diverText = (ImageView) convertView
					.findViewById(R.id.diver_text);
			convertView.setTag(holder);
		} else {
			holder = (MediaListHolder) convertView.getTag();
		}

		// collect
		if (db.hasCollected(list.get(position).getId())) {
			holder.collectImage.setBackgroundResource(R.drawable.btn_list_fav);
		} else {
			holder.collectImage
					.setBackgroundResource(R.drawable.btn_list_disfav);
		}
		// Replaces the listeners left by the item this row showed before, so clicks act on the
		// current item.
		collectImageClickEvent(holder.collectImage, list.get(position));
		// lefttop
		if (helper.isRead(list.get(position).getUrl())) {
			// Badge priority is the read tick first, then a hot flag equal to "1", then a new
			// badge on the first newCount positions of the main feed; shop and collect feeds hide
			// it.
			holder.leftTopImage.setVisibility(View.VISIBLE);
			holder.leftTopImage.setBackgroundResource(R.drawable.tick);
		} else if (null != list.get(position).getIsHot()
				&& list.get(position).getIsHot().equals("1")) {
			holder.leftTopImage.setVisibility(View.VISIBLE);
			holder.leftTopImage.setBackgroundResource(R.drawable.hot);
		} else if (from.equals("main")) {
			if (position < newCount) {
				holder.leftTopImage.setVisibility(View.VISIBLE);
				holder.leftTopImage.setBackgroundResource(R.drawable.sign_new);
			} else {
				holder.leftTopImage.setVisibility(View.INVISIBLE);
			}

		} else if (from.equals("shop") || from.equals("collect")) {
			holder.leftTopImage.setVisibility(View.INVISIBLE);
		}
		// Stays empty when the item is null, which sends the row to the text-only branch below.
		String iurl = "";
		if (list != null && list.get(position) != null) {
			String time = DateParseUtil.convertDate(list.get(position)
					.getPubdate());
			if (list.get(position).getTitle() != null) {
				holder.title.setText(list.get(position).getTitle().trim());
			}
			holder.time.setText(time);
			iurl = list.get(position).getLitpic();
		}
		// 图片
		holder.logo.setBackgroundDrawable(null);
		// A recycled row drops the download button and the picture address of the item it showed.
		holder.downloadImage.setVisibility(View.GONE);
		holder.logo.setTag(null);

		final ProgressBar loadBar = holder.loadImageBar;
		final ImageView shadowImage = holder.shadowImage;
		// A non-empty picture address selects the picture layout; an empty one selects the
		// coloured text block.
		if (null != iurl && (!iurl.equals(""))) {
			holder.diverImage.setVisibility(View.VISIBLE);
			holder.diverText.setVisibility(View.GONE);
			holder.textBg.setVisibility(View.GONE);
			holder.shadowImage.setVisibility(View.VISIBLE);
			holder.logo.setVisibility(View.VISIBLE);
			loadBar.setVisibility(View.VISIBLE);
			final ImageView downLoadImage = holder.downloadImage;
			holder.layout
					.setBackgroundResource(R.drawable.list_container);
			holder.loadBg.setVisibility(View.VISIBLE);
			holder.loadBg.setBackgroundColor(Color.argb(255, 82, 82, 82));

			// 重新构建地址

			String end = iurl.substring(iurl.lastIndexOf(".") + 1);
			int width = Globals.PICWIDTH;
			int height = Globals.PICHEIGHT;
			// Inserts a size marker before the extension, so the address must contain a dot. With
			// pic/a.jpg, 300 and 200 the request becomes pic/a.c300x200.jpg, and this string also
			// names the cache file below.
			final String requestUrl = iurl.substring(0, iurl.lastIndexOf("."))
					+ ".c" + width + "x" + height + "." + end;
			// The callbacks below draw only while the row still shows this address.
			holder.logo.setTag(requestUrl);
			// Reserves room for the picture plus the text under it; height 200 at density 2 gives
			// 200 + 60 + 10 = 270 pixels.
			holder.layout
					.setMinimumHeight((int) (height
							+ 30 * Configure.screenDensity + 10));
			holder.logo.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, height));
			holder.shadowImage.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, height));
			if (!isDispalyImage) {
				// The cache file is named by the MD5 of the sized address under Globals.IMAGEPATH,
				// so each size variant has its own file.
				final String path = Globals.IMAGEPATH + MD5.toMD5(requestUrl);

				// A cached file is decoded and drawn synchronously, with no progress bar shown.
				if (FileUtil.isExistFile(path)) {
					shadowImage.setVisibility(View.VISIBLE);
					loadBar.setVisibility(View.GONE);
					Bitmap map = BitmapFactory.decodeFile(path);
					holder.logo
							.setBackgroundDrawable(new BitmapDrawable(
									resizeBitmapX(holder.logo, map)));
					shadowImage.setVisibility(View.VISIBLE);
					loadBar.setVisibility(View.GONE);
				} else {
					// With no cached file, the row shows the download button and starts the load
					// only when that button is tapped.
					final ImageView imageView = holder.logo;
					loadBar.setVisibility(View.GONE);
					holder.downloadImage.setVisibility(View.VISIBLE);
					shadowImage.setVisibility(View.VISIBLE);
					holder.downloadImage
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									loadBar.setVisibility(View.VISIBLE);

									loader.loadBitmap(requestUrl,
											new AsyncImageLoader.ImageCallback() {
												@Override
												public void imageLoaded(
														Bitmap imageBitmap,
														String imageUrl) {
													if (!imageUrl.equals(imageView.getTag())) {
														return;
													}
													if (null != imageBitmap) {
														imageView
																.setBackgroundDrawable(new BitmapDrawable(
																		resizeBitmapX(
																				imageView,
																				imageBitmap)));
														// Records the position of each picture that arrived
														// through the download button.
														positionList
																.add(position);
													}
													// The bar and the button hide whether or not a
													// bitmap arrived.
													loadBar.setVisibility(View.GONE);
													downLoadImage
															.setVisibility(View.GONE);
													
												}
											});
								}
							});
				}
			} else {
				final ImageView imageView = holder.logo;
				// The loader both returns a bitmap and takes a callback. A non-null return is
				// drawn right here, and the callback draws any result that comes later.
				Bitmap map = loader.loadBitmap(requestUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						if (!imageUrl.equals(imageView.getTag())) {
							return;
						}
						if (null != imageBitmap) {
							imageView.setBackgroundDrawable(new BitmapDrawable(
									resizeBitmapX(imageView, imageBitmap)));
							shadowImage.setVisibility(View.VISIBLE);
						}
						loadBar.setVisibility(View.GONE);
					}
				});
				// 图片加载
				if (null != map) {
					holder.logo.setBackgroundDrawable(new BitmapDrawable(
							resizeBitmapX(holder.logo, map)));
					shadowImage.setVisibility(View.VISIBLE);
					loadBar.setVisibility(View.GONE);
				}

			}
		} else {
			// The text-only row's minimum height is 40% of Globals.width; a width of 1080 gives
			// 864 / 2 = 432.
			holder.layout.setMinimumHeight((int) (Globals.width * 0.8) / 2);
			holder.shadowImage.setVisibility(View.GONE);
			holder.logo.setVisibility(View.GONE);
			loadBar.setVisibility(View.GONE);

			holder.layout
					.setBackgroundResource(R.drawable.list_text_container);
			// 设置颜色
			Random random = new Random();
			// A fresh index from 0 to 4 is picked on each bind, so the same item can change colour
			// when its row is redrawn.
			int colorIndex = random.nextInt(5);
			holder.loadBg.setBackgroundColor(colors[colorIndex]);
			holder.textBg.setVisibility(View.VISIBLE);
			holder.diverImage.setVisibility(View.GONE);
			holder.diverText.setVisibility(View.VISIBLE);
			
		}
		return convertView;
	}

	/**
	 * 
	 * collectimage clickevent
	 * 
	 * @param imageView
	 * @param item
	 * 
	 */
	private void collectImageClickEvent(final ImageView imageView,
			final Item item) {
		final String id = item.getId();
		// The touch listener only swaps pressed and released art; returning false lets the click
		// listener below still run.
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On release the button already shows the state the click is about to produce,
				// because the touch listener runs before onClick changes the database.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (db.hasCollected(id)) {
						// 打开的是已收藏 未按下
						imageView.setBackgroundResource(R.drawable.btn_list_disfav);

					} else {
						// 未收藏 未按下
						imageView.setBackgroundResource(R.drawable.btn_list_fav);
					}
				} else {

					if (db.hasCollected(id)) {
						// 打开的是已收藏 按下
						imageView
								.setBackgroundResource(R.drawable.btn_list_fav_on);

					} else {
						// 未收藏 按下
						imageView
								.setBackgroundResource(R.drawable.btn_list_disfav_on);
					}

				}
				return false;
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle follows the database state at click time, and the toast reports
				// whether the remove or add call returned true.
				if (db.hasCollected(id)) {
					// 移除收藏
					boolean isRemove = db.deletedCollection(id);
					if (isRemove) {
						showToast(context.getString(R.string.delfavor));
					} else {
						showToast(context
								.getString(R.string.deleteCollectionFail));
					}
				} else {
					boolean isAdd = db.addCollection(item);
					if (isAdd) {
						showToast(context.getString(R.string.favorsuccess));
					} else {
						showToast(context.getString(R.string.favorfail));
					}
				}
			}
		});
	}

	private void showToast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	// 图片重置大小
	private Bitmap resizeBitmapX(ImageView view, Bitmap resourceBitmap) {
		// newx is the bitmap width that matches the view's shape at the bitmap's height. A 600x200
		// view and a bitmap 400 high give 600*200/400 = 300; since 600 > 300, the top-left 300x200
		// area is cut out.
		int newx;
		Bitmap mBitmap = null;
		if (null != resourceBitmap) {
			int viewx = view.getWidth();
			newx = view.getWidth() * view.getHeight() / resourceBitmap.getHeight();
			// A view not yet laid out has width 0, which makes this test true, so the original
			// bitmap is returned unchanged.
			if (viewx <= newx) {
				return resourceBitmap;
			} else {
				if (newx > 0) {
					mBitmap = Bitmap.createBitmap(resourceBitmap, 0, 0, newx,
							view.getHeight());
				}
			}
		}
		// The result is null when the input is null, or when newx is not positive while the view
		// has width.
		return mBitmap;
	}
}
