/*
 * Shows a list of shop groups with a rotating ad banner above it, and switches to a channel list
 * when a group is picked or a search runs. Group data lives in shops_bak. When that data is not
 * yet inited, it is parsed from the local shop XML on a worker thread or downloaded by ShopTask,
 * and both paths put a null entry at index 0 of shops and shopl, so that group 0 stands for the
 * channels saved in DbHelper. The ad flipper is the group list's header and is advanced by the
 * run() loop through mhandler, while the child list's header holds the chosen group's recommended
 * images. Taps on groups, channels, ads and recommendations build Intents for list, article, web
 * or external screens, then finish this activity.
 */
package com.welrenix.orange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.ShopChildAdapter;
import com.welrenix.orange.adapter.ShopParentAdapter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.entity.ShopChannel;
import com.welrenix.orange.entity.ShopRoot;
import com.welrenix.orange.entity.Sub;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.AsyncImageLoader.ImageCallback;
import com.welrenix.orange.util.ShopChildAContent;
import com.welrenix.orange.util.ShopContentBak;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;
import com.welrenix.orange.util.xmlUtil.ShopParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.CustomeFlipper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** 
 * @description 主界面在新页的跳转
 */

public class ShopActivity extends BaseActivity implements OnGestureListener,
		OnTouchListener, Runnable {
	/**
	 * Shows the groups. Its header at position 0 is the ad flipper added in initFlipper, so each
	 * list position is one more than the group index.
	 */
	private ListView groupListView = null;

	/**
	 * Shows the chosen group's channels, the saved channels or the search results. Its header is
	 * childHeaderView, so each item position is one more than its list index, and a tap on the
	 * header gives index -1.
	 */
	private ListView childListView = null;

	private ShopChildAdapter shopChildAdapter = null;
	// 搜索框

	private EditText searchEt = null;

	/**
	 * Channels whose name matched the last search, with at most one entry per channel id. It is
	 * rebuilt by initSearchData and read by searchMedia.
	 */
	private ArrayList<ShopChannel> searchResultList = null;

	private ImageButton searchButton = null;

	/**
	 * Holds the parsed groups and the selected group index. Its inited flag decides in initDatas
	 * whether data is loaded again or the adapter is set from what it already holds.
	 */
	private ShopContentBak shops_bak;

	/**
	 * True while the child list is shown. onKeyDown uses it to decide whether Back returns to the
	 * groups or closes the screen.
	 */
	private boolean isChildVisible = false;

	/**
	 * True when the child list holds search results, so item taps go to searchMedia instead of
	 * media or weiboMedia.
	 */
	private boolean isSearch = false;

	private ShopTask shopTask = null;

	/**
	 * Set by a fling, a close, an ad tap or a group opening. run() then waits one extra 5-second
	 * period before the next automatic flip and clears it.
	 */
	private boolean isThreadInterrupt;

	private DbHelper helper = null;

	private SharedPreferences sp = null;

	private String sina;

	private String tecent;

	private AsyncImageLoader loader = null;

	ShopParentAdapter groupAdapter = null;

	FileUtils utils = null;

	boolean isExist = false;

	/**
	 * Scratch flag for initSearchData: true when a channel with the same id is already in
	 * searchResultList.
	 */
	private boolean isAddToSearchList;

	private CustomeFlipper flipper = null;

	private GestureDetector ges = null;

	/**
	 * True only when there is more than one ad entry; otherwise onFling ignores gestures.
	 */
	private boolean canFlip;

	/**
	 * One indicator per ad entry that has at least one Sub; num indexes the focused one.
	 */
	ArrayList<ImageView> pageControlViews = null;

	public final int SETADAPTER = 0;

	public final int SHOWNEXTAD = 1;

	/**
	 * Ad entries from the last parse. Because the field is static, it outlives this activity
	 * instance, and initFlipper reuses it when the data is already inited.
	 */
	private static ShopRoot root = null;

	private ImageView titleImage = null;

	private TextView titleTv = null;

	private ImageView closeImage = null;

	private ImageView backImage = null;

	private InputMethodManager imm = null;

	private Thread thread = null;

	private int sdkVersion = 0;

	/**
	 * Header of the child list. addChildListHeader refills it with the chosen group's recommended
	 * images, and it is emptied for group 0.
	 */
	private LinearLayout childHeaderView = null;

	/**
	 * Keeps the ad loop in run() going. It is cleared when a child list opens or the activity is
	 * destroyed, and the loop then exits after its current sleep; setting it true again does not
	 * restart a loop that has ended.
	 */
	private boolean isAdRun = true;

	private LinearLayout childFootView = null;

	/*
	 * 处理设置分组列表适配器和广告轮播切换的消息
	 */
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The Handler is built on the main thread, so these UI updates run there even when the
			// message comes from initData's worker thread or from the ad loop.
			switch (msg.what) {
			case SETADAPTER:
				// The flipper header is added before setAdapter, because ListView on older
				// platforms rejects header views added after an adapter is set.
				initFlipper();
				// shopl already starts with the null entry for group 0 at index 0.
				if (shops_bak.shopl != null) {
					groupAdapter = new ShopParentAdapter(ShopActivity.this,
							shops_bak.shopl, loader, groupListView);
					groupListView.setAdapter(groupAdapter);
				}
				break;

			case SHOWNEXTAD:
				showNextView();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_shop);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sdkVersion = Build.VERSION.SDK_INT;

		shops_bak = ShopChildAContent.getInstance();

		// The order matters: initDatas uses the views that findViews looks up, and clickEvents
		// attaches listeners to them.
		findViews();
		initDatas();
		clickEvents();

	}

	/*
	 * 找到对应的id
	 */

	@Override
	public void findViews() {
		super.findViews();

		groupListView = (ListView) findViewById(R.id.groupList);
		childListView = (ListView) findViewById(R.id.childList);
		searchEt = (EditText) findViewById(R.id.editText_search);
		searchButton = (ImageButton) findViewById(R.id.button_search);
		titleImage = (ImageView) findViewById(R.id.shopTitleImage);
		titleTv = (TextView) findViewById(R.id.shopTitle);
		closeImage = (ImageView) findViewById(R.id.closeImage);
		backImage = (ImageView) findViewById(R.id.backImage);
		childHeaderView = new LinearLayout(this);
		// Added before any adapter is set on childListView. The same view is reused later, and
		// only its children change.
		childListView.addHeaderView(childHeaderView);
		// Created here, but attached as a footer only by setListViewFootView.
		childFootView = new LinearLayout(this);

	}

	/*
	 * 已初始化则直接显示，否则读取本地XML或从网络下载
	 */

	@Override
	public void initDatas() {
		super.initDatas();
		Globals.recycleImage = false;
		helper = new DbHelper(this);
		sp = getSharedPreferences("weibo", Context.MODE_PRIVATE);
		loader = new AsyncImageLoader();
		utils = new FileUtils();

		// There are three paths. If not inited and the local XML exists, it is parsed on a thread.
		// If not inited and the file is missing, ShopTask downloads the data when a network is
		// available; otherwise a toast shows and the list stays empty. If already inited, only the
		// adapter is set, through the handler.
		if (!shops_bak.getInited()) {
			if (utils.isFileExist(this.getString(R.string.shopXmlPath))) {
				initData();

			}

			else {

				if (ConnectivityManagerUtil.isAccessNetwork(this)) {
					shopTask = new ShopTask();
					// ShopTask parses the response stream directly; it does not write the file
					// that initData reads.
					shopTask.execute(Globals.url + "store?sid="
							+ Globals.sid);
					// Marked inited once the download has filled the lists, in onPostExecute.

				} else {
					Toast.makeText(this, this.getString(R.string.noNet),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {

			mhandler.sendEmptyMessage(SETADAPTER);

		}
	}

	/**
	 * Inflates the ad header and builds one indicator and one page per ad entry that has a Sub. It
	 * starts the rotation thread when there are two or more entries, then adds the header to the
	 * group list. With no ads the header is still added, so group positions stay offset by one.
	 */
	private void initFlipper() {
		View v = LayoutInflater.from(this).inflate(R.layout.flipper, null);
		flipper = (CustomeFlipper) v.findViewById(R.id.shop_flipper);
		// The detector receives the touches that onTouch forwards from the flipper and from each
		// ad image.
		ges = new GestureDetector(this);
		flipper.setLongClickable(true);
		flipper.setOnTouchListener(this);
		pageControlViews = new ArrayList<ImageView>();
		if (root != null && root.groupCommendList != null) {

			int size = root.groupCommendList.size();
			TableRow table = (TableRow) v.findViewById(R.id.shopad_table);

			// With one entry or none, no indicators are made and onFling does nothing.
			if (size > 1) {
				canFlip = true;
				// Example: with 3 entries where the second has no Sub, 2 indicators and 2 pages
				// are made, so num runs from 0 to 1.
				for (int i = 0; i < size; i++) {
					// One indicator per page; an entry with no Sub gets no page.
					if (root.groupCommendList.get(i).subList.size() == 0)
						continue;

					ImageView imageView = new ImageView(ShopActivity.this);
					imageView.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT));
					imageView.setImageResource(R.drawable.adindicator_unfocused);

					imageView.setVisibility(View.VISIBLE);

					table.addView(imageView);
					pageControlViews.add(imageView);

				}

				// Focuses the indicator at num, which starts at 0.
				setPageControlViewsImage();

			} else {
				canFlip = false;
			}

			// Pages follow the same skip rule as the indicators, so page i of the flipper matches
			// indicator i.
			for (int i = 0; i < size; i++) {
				View itemView = LayoutInflater.from(ShopActivity.this).inflate(
						R.layout.shop_ad, null);
				final ImageView adImage = (ImageView) itemView
						.findViewById(R.id.shop_ad_imageView);
				adImage.setBackgroundResource(R.drawable.shopad_default_big);

				if (root.groupCommendList.size() > 0
						&& root.groupCommendList.get(i).subList.size() > 0) {
					// Only the first Sub of an entry is shown. The default background stays unless
					// the callback receives a bitmap for its litpic.
					final Sub sub = root.groupCommendList.get(i).subList.get(0);
					loader.loadBitmap(sub.litpic,
							new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {

									if (imageBitmap != null) {

										adImage.setBackgroundDrawable(new BitmapDrawable(
												imageBitmap));

									}

								}
							});

					// Touches on the image go to the gesture detector, so flings and taps on the
					// image reach onFling and onSingleTapUp.
					adImage.setOnTouchListener(this);

					// The page keeps its Sub, which a tap on it opens.
					itemView.setTag(sub);
					flipper.addView(itemView);
				}

			}

			// A rotation thread is started only when flipping is possible.
			if (size > 1) {
				thread = new Thread(this);
				thread.start();
			}
			groupListView.addHeaderView(v);

		} else
			groupListView.addHeaderView(v);

	}

	/**
	 * Rebuilds the child-list header from the commendList of the group at index in shopl. An entry
	 * with two or more Subs becomes a row of its first two images side by side, an entry with one
	 * Sub becomes a full-width image, and an entry with none adds an empty padded row.
	 */
	private void addChildListHeader(int index) {
		childHeaderView.removeAllViews();
		childHeaderView.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < shops_bak.shopl.get(index).commendList.size(); i++) {
			LinearLayout rowLayout = new LinearLayout(this);
			rowLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			rowLayout.setPadding(10, 10, 10, 10);
			rowLayout.setGravity(Gravity.CENTER);
			if (shops_bak.shopl.get(index).commendList.get(i).subList.size() > 1) {
				// Each half image is half the picture width after a 20-dp gap. For example,
				// PICWIDTH 480 and DENSITY 1.5 give (480 - 30) / 2 = 225 px wide and 225 / 2 = 112
				// px high.
				int layoutWith = (int) ((Globals.PICWIDTH - 20 * Globals.DENSITY) / 2);
				LinearLayout subLayout = new LinearLayout(this);
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				subLayout.setGravity(Gravity.CENTER);

				Sub firstSub = shops_bak.shopl.get(index).commendList
						.get(i).subList.get(0);

				final ImageView firstImage = new ImageView(this);
				firstImage.setLayoutParams(new ViewGroup.LayoutParams(
						layoutWith, layoutWith / 2));
				firstImage.setBackgroundResource(R.drawable.shopad_half_bg);
				getImage(firstImage, firstSub);

				final ImageView secondImage = new ImageView(this);
				Sub secondSub = shops_bak.shopl.get(index).commendList
						.get(i).subList.get(1);
				secondImage.setLayoutParams(new ViewGroup.LayoutParams(
						layoutWith, layoutWith / 2));
				secondImage.setBackgroundResource(R.drawable.shopad_half_bg);
				getImage(secondImage, secondSub);

				TextView tv = new TextView(this);
				// A 20 by 10 px spacer between the two half images. The color 0xffffff has zero
				// alpha, so the spacer is transparent.
				tv.setLayoutParams(new ViewGroup.LayoutParams(20, 10));
				tv.setBackgroundColor(0xffffff);

				subLayout.addView(firstImage);
				subLayout.addView(tv);
				subLayout.addView(secondImage);

				rowLayout.addView(subLayout);

			} else if (shops_bak.shopl.get(index).commendList.get(i).subList
					.size() == 1) {
				final Sub sub = shops_bak.shopl.get(index).commendList
						.get(i).subList.get(0);

				final ImageView imageView = new ImageView(this);
				// The full-width image is 3/8 of the picture width high; for example, 480 * 3 / 8
				// = 180 px.
				int layoutHeight = Globals.PICWIDTH * 3 / 8;
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, layoutHeight));
				imageView.setPadding(10, 10, 10, 10);
				imageView.setBackgroundResource(R.drawable.shopad_full_bg);
				getImage(imageView, sub);
				rowLayout.addView(imageView);
			}
			childHeaderView.addView(rowLayout);
		}

	}

	/**
	 * Shows sub.litpic on the view and makes a click open the Sub through advertise. A bitmap that
	 * loadBitmap returns at once is applied here; otherwise the callback applies one if it
	 * receives a bitmap.
	 */
	private void getImage(final ImageView imageView, final Sub sub) {
		Bitmap map = loader.loadBitmap(sub.litpic, new ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {

				if (imageBitmap != null) {
					imageView.setBackgroundDrawable(new BitmapDrawable(
							imageBitmap));
				}

			}
		});
		if (map != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(map));

		}
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				advertise(sub);
			}
		});
	}

	/*
	 * 点击事件
	 */

	@Override
	public void clickEvents() {
		super.clickEvents();
		shopClickEvent();
		touchEvent();

		closeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before finishing, so run() pauses one extra period instead of posting
				// another flip right away.
				isThreadInterrupt = true;
				finish();
				overridePendingTransition(R.anim.noanim, R.anim.shopleftout);
			}
		});

		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back arrow returns from any child view, search results included, to the
				// group list.
				childListView.setVisibility(View.INVISIBLE);
				childListView.setAnimation(AnimationUtils.loadAnimation(
						ShopActivity.this, R.anim.shop_out));
				groupListView.setVisibility(View.VISIBLE);
				groupListView.setAnimation(AnimationUtils.loadAnimation(
						ShopActivity.this, R.anim.shop_in));
				isChildVisible = false;
				isSearch = false;
				titleImage.setVisibility(View.GONE);
				titleTv.setText("媒体中心");
				backImage.setVisibility(View.GONE);
				isAdRun = true;
				// Marks that no group is open, so onResume will not reopen one.
				shops_bak.setIsFirst(true);
			}
		});

		searchEt.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter runs the search. Returning false lets the EditText still handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					initSearchData();

				}

				return false;
			}
		});

	}

	/**
	 * Parses the saved shop XML on a worker thread and fills shops_bak. shopl and shopChannelList
	 * get one entry per group. Then null goes in at index 0 of shopl and shops, so group 0 stands
	 * for the saved channels. shopChannelList gets no such entry and is read with the group index
	 * minus one. A failure is only printed, which leaves the group list without an adapter.
	 */
	private void initData() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					ShopParser handler = new ShopParser();
					InputStream is = new FileInputStream(Globals.FILE_PATH_COVER
							+ "shop.xml");
					XmlSAXParser.excuteXmlParser(handler, is);
					shops_bak.shops = handler.getShop();
					root = handler.getShopRoot();
					for (int i = 0; i < shops_bak.shops.size(); i++) {
						shops_bak.shopl.add(shops_bak.shops.get(i));
						shops_bak.shopChannelList
								.add(shops_bak.shops.get(i).shopChannel);
					}
					shops_bak.shopl.add(0, null);
					shops_bak.shops.add(0, null);
					// Posts to the main thread because the adapter must not be set from this
					// worker thread. inited is set only after the lists are filled.
					mhandler.sendEmptyMessage(SETADAPTER);
					shops_bak.setInited(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/*
	 * group和child的点击事件
	 */

	private void shopClickEvent() {
		groupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterview,
							View view, int position, long l) {

						// Position 0 is the ad flipper header, which opens no group, so subtract one
						// to get the group index.
						if (position == 0)
							return;
						// List position 1 is group 0, the saved channels. The chosen index is kept
						// in shops_bak so onResume can reopen it.
						shops_bak.setGroupPosition(position - 1);
						// isFirst false marks that a group is open, which onResume checks.
						shops_bak.setIsFirst(false);

						resetGroupList();

					}
				});

		childListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterview,
							View view, int _position, long l) {

						// Both preference values are read on each tap and default to "cancel".
						// Only the value "ok" routes a channel with id "1" or "2" to
						// WeiboListActivity.
						sina = sp.getString("sina", "cancel");
						tecent = sp.getString("qq", "cancel");
						// Subtracts one for childHeaderView. A tap on the header gives -1, which
						// media treats as the group's first recommendation.
						final int position = _position - 1;
						// These two broadcasts go out on every child tap, even when the tap ends
						// up opening nothing.
						Intent mIntent = new Intent("CloseWeiboActivity");

						ShopActivity.this.sendBroadcast(mIntent);

						Intent mIntent2 = new Intent("CloseMediaListActivity");

						ShopActivity.this.sendBroadcast(mIntent2);

						// Routing: group 0 goes to media, which reads dbList. A search goes to
						// searchMedia. A group whose gtype is "webview" goes to weiboMedia, for
						// real items only. Any other group goes to media, where -1 opens the
						// header's recommendation.
						if (shops_bak.getGroupPosition() == 0 && !isSearch) {

							media(position);

						} else { // 搜索的结果
							if (isSearch) {

								searchMedia(position);

							} else if (shops_bak.shops
									.get(shops_bak.getGroupPosition()).gtype
									.equals("webview")) {

								if (position >= 0) {
									weiboMedia(position);
								}

							} else {
								media(position);
							}
						}

					}

				});

		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initSearchData();
			}
		});

	}

	/*
	 * 触屏事件
	 */

	private void touchEvent() {

		// Any touch on either list hides the soft keyboard. Returning false lets the list still
		// scroll and handle clicks.
		groupListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
				return false;
			}
		});

		childListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
				return false;
			}
		});

	}

	/**
	 * Builds an Intent by sub.type. "archivelist" opens MediaListActivity; "appstore" and
	 * "minisite" view curl with ACTION_VIEW; "archive" opens ArticleActivity with a one-element
	 * urls array. It then starts the Intent with FLAG_ACTIVITY_CLEAR_TOP and finishes.
	 * onSingleTapUp and the header branch of media build nearly the same Intents.
	 */
	private void advertise(Sub sub) {
		Intent intent = new Intent();
		if (sub.type.equals("archivelist")) {
			intent.setClass(this, MediaListActivity.class);
			intent.putExtra("id", sub.cid);
			intent.putExtra("url", sub.curl);
			intent.putExtra("from", "shop");

		} else if (sub.type.equals("appstore") || sub.type.equals("minisite")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sub.curl));
		} else if (sub.type.equals("archive")) {
			intent.setClass(this, ArticleActivity.class);
			intent.putExtra("urlIntentID", sub.curl);
			intent.putExtra("id", sub.cid);
			intent.putExtra("from", "ad");
			String[] urls = new String[1];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = sub.curl;
			}
			intent.putExtra("urls", urls);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		isThreadInterrupt = true;
		finish();
	}

	/*
	 * 微博类型跳转去微博列表
	 */

	private void weiboMedia(int position) {
		// Handles a tap in a "webview" group by channel id. For id "1" (field sina) or id "2"
		// (field tecent), a stored value other than "ok" opens the channel url in WebViewActivity,
		// or shows a toast when helper.getCount() exceeds Globals.CHANNELCOUNT. The value "ok"
		// sets Globals.k_weibo_type and opens WeiboListActivity. Other ids do nothing.
		if (shops_bak.shops.get(shops_bak.getGroupPosition()) != null
				&& shops_bak.shops.get(shops_bak.getGroupPosition()).shopChannel
						.get(position) != null
				&& shops_bak.shops.get(shops_bak.getGroupPosition()).shopChannel
						.get(position).id.equals("1")) {

			if (!sina.equals("ok")) {

				// The check is strict: a count equal to CHANNELCOUNT still opens the web view.
				if (helper.getCount() > Globals.CHANNELCOUNT) {
					Toast.makeText(this, this.getString(R.string.cannot_add_again),
							Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("url", shops_bak.shops.get(
							shops_bak.getGroupPosition()).shopChannel.get(
							position).url);

					startActivity(intent);
					finish();
				}
			} else {

				Globals.k_weibo_type = "sina";
				Intent intent = new Intent(this, WeiboListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		} else if (shops_bak.shops.get(shops_bak.getGroupPosition()).shopChannel
				.get(position).id.equals("2")) {

			if (!tecent.equals("ok")) {
				if (helper.getCount() > Globals.CHANNELCOUNT) {
					Toast.makeText(this,
							this.getString(R.string.cannot_add_again),
							Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("url", shops_bak.shops.get(
							shops_bak.getGroupPosition()).shopChannel.get(
							position).url);

					startActivity(intent);
					finish();
				}
			} else {

				Globals.k_weibo_type = "qq";
				Intent intent = new Intent(this, WeiboListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		}

	}

	/**
	 * 跳转去媒体列表，position < 0 时为列表头部的推荐位
	 * 
	 * @param position
	 */
	private void media(int position) {
		Intent intent = new Intent();
		// A header tap that reaches the list opens the first Sub of the group's first commendList
		// entry, with the same type rules as advertise, plus a title for list types.
		if (position < 0) {
			Sub sub = shops_bak.shopl.get(shops_bak.getGroupPosition()).commendList
					.get(0).subList.get(0);
			if (sub.type.equals("archivelist")) {
				intent.setClass(this, MediaListActivity.class);
				intent.putExtra("id", sub.cid);
				intent.putExtra("url", sub.curl);
				intent.putExtra("title", sub.title);
				intent.putExtra("from", "shop");
			} else if (sub.type.equals("appstore")
					|| sub.type.equals("minisite")) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(sub.curl));
			} else if (sub.type.equals("archive")) {
				intent.setClass(this, ArticleActivity.class);
				intent.putExtra("urlIntentID", sub.curl);
				intent.putExtra("id", sub.cid);
				intent.putExtra("from", "ad");
				String[] urls = new String[1];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = sub.curl;
				}
				intent.putExtra("urls", urls);
			}
		} else {
			intent.setClass(this, MediaListActivity.class);

			// Group 0 reads dbList, which resetGroupList built from the database. Ids "1" and "2"
			// switch the target to WeiboListActivity instead.
			if (shops_bak.getGroupPosition() == 0) {
				if (dbList.get(position).id.equals("1")) {

					Globals.k_weibo_type = "sina";
					intent.setClass(this, WeiboListActivity.class);
				} else if (dbList.get(position).id.equals("2")) {

					Globals.k_weibo_type = "qq";
					intent.setClass(this, WeiboListActivity.class);

				} else {
					intent.putExtra("id", dbList.get(position).id);
					intent.putExtra("url", dbList.get(position).url);
				}

			} else {
				// shopChannelList has no null entry, so group g uses index g - 1; for example,
				// group 3 reads shopChannelList.get(2).
				intent.putExtra(
						"id",
						shops_bak.shopChannelList
								.get(shops_bak.getGroupPosition() - 1)
								.get(position).id);

				intent.putExtra(
						"url",
						shops_bak.shopChannelList
								.get(shops_bak.getGroupPosition() - 1)
								.get(position).url);
			}

			// A title is added only when the group index is not 0 or a search is active, because
			// dbList has no matching entry in shopChannelList.
			if (shops_bak.getGroupPosition() != 0 || isSearch) {

				intent.putExtra(
						"title",
						shops_bak.shopChannelList
								.get(shops_bak.getGroupPosition() - 1)
								.get(position).typename);
			}

			intent.putExtra("from", "shop");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	/**
	 * 搜索后的媒体列表（分类跳转）
	 * 
	 * @param position
	 */
	private void searchMedia(int position) {

		// Applies the same id rules as weiboMedia to searchResultList. Any other matched channel
		// opens MediaListActivity with its id and url. Positions at or beyond the result count
		// open nothing.
		if (position < searchResultList.size()
				&& searchResultList.get(position).id.equals("1")) {

			if (!sina.equals("ok")) {
				if (helper.getCount() > Globals.CHANNELCOUNT) {
					Toast.makeText(this,
							this.getString(R.string.cannot_add_again),
							Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("url", searchResultList.get(position).url);
					startActivity(intent);
					finish();
				}
			} else {

				Globals.k_weibo_type = "sina";
				Intent intent = new Intent(this, WeiboListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		} else if (position < searchResultList.size()
				&& searchResultList.get(position).id.equals("2")) {

			if (!tecent.equals("ok")) {
				if (helper.getCount() > Globals.CHANNELCOUNT) {
					Toast.makeText(this,
							this.getString(R.string.cannot_add_again),
							Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("url", searchResultList.get(position).url);
					startActivity(intent);
					finish();
				}
			} else {

				Globals.k_weibo_type = "qq";
				Intent intent = new Intent(this, WeiboListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		} else if (position < searchResultList.size()) {
			Intent intent = new Intent();
			intent.setClass(this, MediaListActivity.class);
			intent.putExtra("id", searchResultList.get(position).id);
			intent.putExtra("url", searchResultList.get(position).url);
			intent.putExtra("from", "shop");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * 初始化搜索数据 遍历所有的频道名称来对比搜索（未用服务器数据）
	 */
	private void initSearchData() {
		// While the box is hidden, a call only reveals it; later calls run the search.
		if (searchEt.getVisibility() == View.VISIBLE) {
			imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
			isSearch = true;
			searchResultList = new ArrayList<ShopChannel>();
			ArrayList<ShopChannel> alls = new ArrayList<ShopChannel>();
			String input = searchEt.getText().toString().trim();

			// Starts at 1 to skip the null entry at index 0.
			for (int i = 1; i < shops_bak.shops.size(); i++) {
				for (int j = 0; j < shops_bak.shops.get(i).shopChannel.size(); j++) {
					alls.add(shops_bak.shops.get(i).shopChannel.get(j));
				}

			}

			// Input that is blank after trim shows a toast and stops here.
			if (input.equals("")) {
				Toast.makeText(this,
						this.getString(R.string.cannot_input_none),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Matches typename as a case-insensitive substring and keeps each id once. For
			// example, input "ne" matching "News" in two groups with the same id gives one result.
			for (int k = 0; k < alls.size(); k++) {
				if (alls.get(k).typename.toLowerCase().contains(
						input.toLowerCase())) {

					isAddToSearchList = false;
					for (int num = 0; num < searchResultList.size(); num++) {
						if (searchResultList.get(num).id
								.equals(alls.get(k).id)) {
							isAddToSearchList = true;
							break;
						} else {
							isAddToSearchList = false;
						}
					}

					if (!isAddToSearchList) {
						searchResultList.add(alls.get(k));
					}

				}
			}
			if (searchResultList.size() == 0) {
				Toast.makeText(this,
						this.getString(R.string.noSearchChannel),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Stops the ad loop while the results are shown.
			isAdRun = false;

			shopChildAdapter = new ShopChildAdapter(ShopActivity.this,
					searchResultList, loader, childListView);
			childListView.setAdapter(shopChildAdapter);
			groupListView.setVisibility(View.INVISIBLE);
			childListView.setVisibility(View.VISIBLE);
			isChildVisible = true;
			// The title shows the text as typed, before trim.
			titleTv.setText(searchEt.getText().toString());

		} else {
			searchEt.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Copies a stream into a byte array one byte at a time until read returns -1. The buffer
	 * starts at available() bytes and grows as needed. A null stream gives null. The stream is not
	 * closed here.
	 */
	public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
		if (iStrm != null) {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream(
					iStrm.available());
			int ch;
			while ((ch = iStrm.read()) != -1) {
				bytestream.write(ch);
			}
			byte imgdata[] = bytestream.toByteArray();
			bytestream.flush();
			bytestream.close();
			return imgdata;
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the child adapter. If data is loaded and isFirst is false, it reopens the
		// group chosen before, for example after returning from a screen opened from that group.
		if (shopChildAdapter != null) {
			shopChildAdapter.notifyDataSetChanged();
		}
		if (shops_bak.getInited() && !shops_bak.getIsFirst()) {

			resetGroupList();

		}

	}

	/*
	 * 捕获back键用于选择退出 还是返回到频道list
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here and returns false. From a child view it returns to the groups and
		// leaves isFirst unchanged; otherwise it clears the search text and finishes. Other keys
		// go to the superclass.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isChildVisible) {
				childListView.setVisibility(View.INVISIBLE);
				childListView.setAnimation(AnimationUtils.loadAnimation(
						ShopActivity.this, R.anim.shop_out));
				groupListView.setVisibility(View.VISIBLE);
				groupListView.setAnimation(AnimationUtils.loadAnimation(
						ShopActivity.this, R.anim.shop_in));
				isChildVisible = false;
				isSearch = false;
				backImage.setVisibility(View.GONE);
				titleImage.setVisibility(View.GONE);
				titleTv.setText("媒体中心");
				isAdRun = true;
			} else {
				searchEt.setText("");
				finish();
				// overridePendingTransition exists only from ECLAIR on, so older platforms skip
				// it.
				if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.noanim,
							R.anim.shopleftout);
				}

			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ad loop after its current sleep, cancels a running download, stops the image
		// loader and frees its cache, then releases the flipper.
		isAdRun = false;
		// A download left running would fill the lists a later visit fills again.
		if (shopTask != null)
			shopTask.cancel(true);
		if (loader != null) {
			loader.shutDown();
			loader.recycleImageCache();
		}
		searchResultList = null;
		if (flipper != null) {
			flipper.onDestroyFlipper();
		}
		System.gc();
	}

	private void showPreviousView() {
		// Skipped while flipper.isFlipping() is true. num wraps from 0 to the last index; for
		// example, with 3 indicators, 0 becomes 3 and then 2.
		if (flipper != null && !flipper.isFlipping()) {
			flipper.setInAnimation(ShopActivity.this,
					R.anim.in_righttoleft);
			flipper.setOutAnimation(ShopActivity.this,
					R.anim.out_righttoleft);
			flipper.showPrevious();
			if (num == 0) {
				num = pageControlViews.size();
			}
			num--;
			setPageControlViewsImage();
		}

	}

	private void showNextView() {
		// With 3 indicators and num at 2, num becomes -1 and then 0, so the focus wraps to the
		// first indicator.
		if (flipper != null && !flipper.isFlipping()) {
			flipper.setInAnimation(ShopActivity.this,
					R.anim.in_lefttoright);
			flipper.setOutAnimation(ShopActivity.this,
					R.anim.out_lefttoright);
			flipper.showNext();
			if (num == pageControlViews.size() - 1) {
				num = -1;
			}
			num++;
			setPageControlViewsImage();
		}
	}

	private void setPageControlViewsImage() {
		// Focuses indicator num and unfocuses every other indicator.
		for (int i = 0; i < pageControlViews.size(); i++) {
			if (i == num) {
				pageControlViews.get(num).setImageResource(
						R.drawable.adindicator_focused);
			} else {
				pageControlViews.get(i).setImageResource(
						R.drawable.adindicator_unfocused);
			}
		}
	}

	/**
	 * Index of the focused page indicator, updated by both flip methods. Those methods run on the
	 * main thread, whether called from onFling or from SHOWNEXTAD messages.
	 */
	int num = 0;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Start x minus end x decides the direction. More than 60 px to the left shows the next
		// ad, and more than 60 px to the right shows the previous one; for example, 300 to 200
		// gives 100, so the next ad shows. The fling also makes the ad loop wait an extra period.
		if (canFlip) {
			isThreadInterrupt = true;
			int startX = (int) e1.getX();

			int endX = (int) e2.getX();
			int result = startX - endX;

			if (result > 60) {
				showNextView();
			} else if (result < -60) {
				showPreviousView();

			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		// The displayed page carries the Sub it shows; with no ads there is no page to open.
		if (flipper.getCurrentView() == null)
			return false;
		// The tag is the Sub that initFlipper stored on the page; the Intent is built as in
		// advertise.
		Sub sub = (Sub) flipper.getCurrentView().getTag();
		Intent intent = new Intent();
		if (sub.type.equals("archivelist")) {
			intent.setClass(this, MediaListActivity.class);
			intent.putExtra("id", sub.cid);
			intent.putExtra("url", sub.curl);
			intent.putExtra("from", "shop");

		} else if (sub.type.equals("appstore") || sub.type.equals("minisite")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sub.curl));
		} else if (sub.type.equals("archive")) {
			intent.setClass(this, ArticleActivity.class);
			intent.putExtra("urlIntentID", sub.curl);
			intent.putExtra("id", sub.cid);
			intent.putExtra("from", "ad");
			String[] urls = new String[1];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = sub.curl;
			}
			intent.putExtra("urls", urls);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		finish();

		return false;
	}

	@Override
	public void run() {
		// Ad rotation loop on its own thread. It sleeps 5 s, or 10 s after a user action set
		// isThreadInterrupt, then posts SHOWNEXTAD if still running, so the flip itself happens on
		// the main thread. An interrupt is ignored and the loop continues.
		while (isAdRun) {

			try {
				Thread.sleep(5000);
				if (isThreadInterrupt) {
					Thread.sleep(5000);
					isThreadInterrupt = false;
				}
				if (isAdRun) {
					mhandler.sendEmptyMessage(SHOWNEXTAD);
				}

			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Forwards flipper and ad-image touches to ges, whose result decides whether the touch is
		// consumed.
		return ges.onTouchEvent(event);
	}

	/**
	 * 为子列表添加空白的底部view
	 */
	private void setListViewFootView() {
		// Adds childFootView as a footer and fills it with one blank row 60 px high.
		childListView.addFooterView(childFootView);

		childFootView.removeAllViews();
		childFootView.setOrientation(LinearLayout.VERTICAL);

		LinearLayout rowLayout = new LinearLayout(this);
		rowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				60));
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(Gravity.TOP);

		TextView textView = new TextView(this);

		textView.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, 60));
		textView.setBackgroundColor(0xffffff);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(14);
		textView.setText(" ");
		childFootView.addView(rowLayout);
	}

	/**
	 * Saved channels for group 0, built from DbHelper in resetGroupList and read by position in
	 * media.
	 */
	ArrayList<ShopChannel> dbList = null;

	private void resetGroupList() {
		// Opens the child list for the group index held in shops_bak and stops the ad loop. Group
		// 0 shows the saved channels from helper.getList(), copying each map into a ShopChannel by
		// the keys id, title, url, mediaicon and isLeaf, with no header. Other groups show the
		// group's name and logo in the title bar, the recommendation header, and channels from
		// shopChannelList at the index minus one.
		isThreadInterrupt = true;
		isAdRun = false;
		if (shops_bak.getGroupPosition() == 0) {
			titleImage.setVisibility(View.VISIBLE);
			backImage.setVisibility(View.VISIBLE);
			titleTv.setText("我的ADD+");
			titleImage.setImageResource(R.drawable.myadd);
			childHeaderView.removeAllViews();
			dbList = new ArrayList<ShopChannel>();
			ArrayList<HashMap<String, Object>> helperList = helper.getList();
			for (int i = 0; i < helperList.size(); i++) {
				ShopChannel shopChannel = new ShopChannel();
				shopChannel.id = helperList.get(i).get("id").toString();
				shopChannel.typename = helperList.get(i).get("title")
						.toString();
				shopChannel.url = helperList.get(i).get("url").toString();
				shopChannel.mediaicon = helperList.get(i).get("mediaicon")
						.toString();
				shopChannel.isleaf = helperList.get(i).get("isLeaf").toString();
				dbList.add(shopChannel);
			}
			shopChildAdapter = new ShopChildAdapter(ShopActivity.this,
					dbList, loader, childListView);

		} else {
			titleImage.setVisibility(View.VISIBLE);
			backImage.setVisibility(View.VISIBLE);
			String title_show = shops_bak.shops.get(
					shops_bak.getGroupPosition()).gname;
			titleTv.setText(title_show);

			// A bitmap that loadBitmap returns at once is set here; otherwise the callback sets
			// the logo when it receives one.
			Bitmap map = loader.loadBitmap(
					shops_bak.shops.get(shops_bak.getGroupPosition()).glogo,
					new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {

							if (imageBitmap != null) {

								titleImage.setImageBitmap(imageBitmap);

							}

						}
					});
			if (map != null) {
				titleImage.setImageBitmap(map);
			}

			addChildListHeader(shops_bak.getGroupPosition());
			this.shopChildAdapter = new ShopChildAdapter(this,
					shops_bak.shopChannelList.get(shops_bak.getGroupPosition() - 1),
					loader, childListView);
		}
		childListView.setAdapter(this.shopChildAdapter);
		this.groupListView.setVisibility(View.INVISIBLE);
		this.childListView.setVisibility(View.VISIBLE);
		isChildVisible = true;
	}

	/**
	 * Downloads and parses the shop XML off the main thread, then fills shops_bak as initData does
	 * and sets up the flipper header and group adapter. On a parse error, doInBackground returns
	 * whatever shops_bak.shops held. Any exception in onPostExecute, including one from a null
	 * result, is caught and ignored, which leaves the list without groups.
	 */
	class ShopTask extends AsyncTask<String, Integer, ArrayList<Shop>> {

		@Override
		protected ArrayList<Shop> doInBackground(String... url) {

			try {
				ShopParser handler = new ShopParser();
				InputStream in = HttpUtil.doGetRequestStream(url[0]);
				XmlSAXParser.excuteXmlParser(handler, in);
				shops_bak.shops = handler.getShop();
				root = handler.getShopRoot();
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}

			return shops_bak.shops;
		}

		@Override
		protected void onPostExecute(ArrayList<Shop> result) {
			super.onPostExecute(result);

			try {
				for (int i = 0; i < result.size(); i++) {
					shops_bak.shopl.add(result.get(i));
					shops_bak.shopChannelList
							.add(result.get(i).shopChannel);
				}
				// A null at index 0 of shopl and shops makes room for group 0, as in initData.
				shops_bak.shopl.add(0, null);
				shops_bak.shops.add(0, null);
				// inited is set before the views are built, so a later visit goes straight to
				// SETADAPTER.
				shops_bak.setInited(true);

				initFlipper();
				if (shops_bak.shopl != null) {
					groupAdapter = new ShopParentAdapter(ShopActivity.this,
							shops_bak.shopl, loader, groupListView);
					groupListView.setAdapter(groupAdapter);
					groupAdapter.notifyDataSetChanged();
				}
				
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Downloads the shop XML and writes it to Globals.FILE_PATH_COVER + "shop.xml", the path
	 * initData reads. It always returns null. The input stream is closed in finally, and an
	 * IOException is only printed.
	 */
	class ShopDownloadTask extends AsyncTask<String,Integer,ArrayList<Shop>>{

		@Override
		protected ArrayList<Shop> doInBackground(String... url) {
			String fileName="shop.xml";
			String filePath=Globals.FILE_PATH_COVER+fileName;
			byte[] b = null;

			InputStream inputStream=HttpUtil.doGetRequestStream(url[0]);
			if(inputStream!=null)
				try {
					b=InputStreamToByte(inputStream);
					FileUtil.writeToFile(filePath, b);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
					
			
			return null;
		}

	}

}
