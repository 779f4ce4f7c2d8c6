/*
 * Shows posts from one microblog service, picked by Globals.k_weibo_type, with pull-to-refresh,
 * paging on scroll and a custom pop-up menu. On start and on each refresh, getInputStream asks
 * DataCenter for the first page. Its callback stores the stream and posts to myHandler, which
 * passes it to getData: the stream is parsed on a worker thread and the adapter is then rebuilt on
 * the UI thread. Scrolling to the end runs MoreDataTask, which fetches the page after the last
 * item's pubtime and appends it to itemList. Both paths check the shared isLoading flag before
 * starting a load.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.WeiboListAdapter;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.WeiboList;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.HelpUtil;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.xmlUtil.WeiboListHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.LoadingMore;
import com.welrenix.orange.view.PullToRefreshListView;

import dalvik.system.VMRuntime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own touch and click listener for the menu entries: touch only swaps the pressed
 * look, and click performs the action.
 */
public class WeiboListActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	/**
	 * Message codes for myHandler, which runs the matching UI step on the thread that created it.
	 */
	private final int SETADAPTER = 0;
	private final int CANCELDIALOG = 1;
	private final int HTTP_GET_WEIBO_LIST = 2;
	private final int REFRESHCOMPLETE = 3;
	private final int NOTIFYDATASETCHANGED = 4;
	private ImageButton btn_shop, btnBack;
	private TextView tv_title;
	private LinearLayout menu_layout;
	private ProgressBar loadBar;
	private ArrayList<Item> itemList;
	private WeiboList weibo;
	private RelativeLayout writeLayout, refreshLayout;
	private TextView refreshTv, writeTv;
	private ImageView menubg_layout, refreshImage, writeImage, notice_view;
	/**
	 * True while a refresh or a next-page load is in flight. It is set by refresh and by
	 * MoreDataTask.onPreExecute, and cleared by the HTTP_GET_WEIBO_LIST message and by
	 * onPostExecute.
	 */
	private boolean isLoading = false;
	private WeiboListAdapter adapter = null;
	private WeiboListHandler wbHandler = null;
	/**
	 * Latest first-page stream from DataCenter; HTTP_GET_WEIBO_LIST treats null as a failed
	 * request.
	 */
	private InputStream inputStream = null;
	private LoadingMore loadingMore;
	private PullToRefreshListView mainListView = null;
	private AsyncImageLoader loader = null;
	private int sdkVersion = 0;
	/**
	 * Records whether loadingMore is attached, so it is added only once however often the end of
	 * the list is reached.
	 */
	private boolean isFooterExist = false;
	private String sid = null;
	private String wbType = null;
	/**
	 * Text-mode setting, read once in initDatas and passed to every adapter built.
	 */
	private boolean textMode;
	private CloseWeiboActivity receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_weibo_list);

		// Asks the runtime for at least an 8 MB heap (8 * 1024 * 1024 bytes) and a 0.75 target
		// utilization.
		VMRuntime.getRuntime().setMinimumHeapSize(8 * 1024 * 1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		sdkVersion = Build.VERSION.SDK_INT;

		wbType = Globals.k_weibo_type;
		// Registered before the type check, so the unconditional unregister in onDestroy has a
		// receiver even when the activity finishes at once.
		registerBroadcastReceiver();
		// With an empty type nothing else is set up and the activity closes.
		if (wbType.equals("")) {
			this.finish();
		} else {
			findViews();
			initDatas();
			clickEvents();
		}
	}

	/*
	 * Find the elements
	 */
	private void findViews() {
		btn_shop = (ImageButton) this.findViewById(R.id.btn_shop);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		mainListView = (PullToRefreshListView) this
				.findViewById(R.id.lv_list_weibo);
		loadBar = (ProgressBar) this.findViewById(R.id.loadBar);
		menu_layout = (LinearLayout) this.findViewById(R.id.menu_layout);
		writeLayout = (RelativeLayout) this.findViewById(R.id.writeLayout);
		refreshLayout = (RelativeLayout) this.findViewById(R.id.refreshLayout);
		menubg_layout = (ImageView) this.findViewById(R.id.menubg_layout);
		refreshImage = (ImageView) this.findViewById(R.id.refreshImage);
		writeImage = (ImageView) this.findViewById(R.id.writeImage);
		writeTv = (TextView) this.findViewById(R.id.writeTv);
		refreshTv = (TextView) this.findViewById(R.id.refreshTv);
		notice_view = (ImageView) this.findViewById(R.id.notice_view);

		// Both menu entries get a touch listener for the pressed look as well as the click
		// listener that acts.
		btn_shop.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		writeLayout.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
		notice_view.setOnClickListener(this);
		refreshLayout.setOnTouchListener(this);
		writeLayout.setOnTouchListener(this);
	}

	private void initDatas() {
		MainActivity.isMain = false;
		// While this help notice is visible, the menu key is ignored and Back only hides it.
		if (HelpUtil.showWeiboListHelp(this)) {
			notice_view.setVisibility(View.VISIBLE);
		}

		// When the global is not set yet, the sid saved in the sid_info preferences is used, or an
		// empty string if none was saved; the result is cached back into Globals.
		if (Globals.sid == null) {
			SharedPreferences sp = this.getSharedPreferences("sid_info", MODE_PRIVATE);
			Globals.sid = sp.getString("sid", "");
		}
		sid = Globals.sid;
		textMode = SettingPreference.getTextmodePreference(this);

		// Any type other than qq or sina keeps the layout's default title.
		if (wbType.equals("qq")) {
			tv_title.setText(getString(R.string.option_tencent_blog));
		} else if (wbType.equals("sina")) {
			tv_title.setText(getString(R.string.option_sina_blog));
		}

		wbHandler = new WeiboListHandler();
		itemList = new ArrayList<Item>();
		loader = new AsyncImageLoader(3);// 创建异步加载的类
		loadingMore = new LoadingMore(this);

		// Starts the first-page request; the list stays empty until its callback arrives.
		getInputStream();
	}

	/**
	 * Parses the stream stored by the last getInputStream callback on a new thread. On success it
	 * replaces weibo and itemList with the parsed result and asks myHandler to build a fresh
	 * adapter around that list, so later appends go to the new list. If the load bar is still
	 * visible, the finally block posts CANCELDIALOG whether parsing succeeded, failed or threw.
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean parseR = false;

				try {
					parseR = XmlSAXParser.excuteXmlParser(wbHandler,
							WeiboListActivity.this.inputStream);// 开始解析

					if (parseR) {
						weibo = wbHandler.getWeibo();// 获取解析的结果
						itemList = weibo.getAlItem();
						myHandler.sendEmptyMessage(SETADAPTER);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (loadBar.getVisibility() == View.VISIBLE) {
						myHandler.sendEmptyMessage(CANCELDIALOG);
					}
				}
			}
		}).start();
	}

	private void clickEvents() {
		// Tapping the dimmed background behind the menu closes it.
		menubg_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		// ListView滚动的事件
		mainListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (!isLoading && totalItemCount != 0) {// 当前状态为非加载状态,totalItemCount
														// != 0防止运行出错
					// 当屏幕上显示有item的index的和 = 所有item的总和
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& totalItemCount != 0) {
						// The end is reached when, for example, first 5 plus visible 6 equals
						// total 11; total counts every row of the list view. An empty list removes
						// the footer instead of paging, because there is no last item to page
						// from.
						if (itemList.size() > 0) {
							if (ConnectivityManagerUtil
									.isAccessNetwork(WeiboListActivity.this)) {
								if (!isFooterExist) {
									mainListView.addFooterView(loadingMore);
									isFooterExist = true;
								}
								MoreDataTask task = new MoreDataTask();
								// The next page starts at the last loaded item's pubtime.
								// channelid is 2 for qq and 1 for any other type, the same as in
								// getInputStream.
								String url;
								if (wbType.equals("qq")) {
									url = Globals.k_url_weiboList + "?sid="
											+ sid + "&channelid=" + 2
											+ "&start="
											+ itemList.get(itemList.size() - 1)
													.getPubtime();
								} else {
									url = Globals.k_url_weiboList + "?sid="
											+ sid + "&channelid=" + 1
											+ "&start="
											+ itemList.get(itemList.size() - 1)
													.getPubtime();
								}

								task.execute(url);
							} else {
								// Without a network the footer is removed and its flag reset, so
								// it can be added again on a later scroll.
								mainListView.removeFooterView(loadingMore);
								isFooterExist = false;
								showToast(getString(R.string.noNet));
							}
						} else {
							mainListView.removeFooterView(loadingMore);
							isFooterExist = false;
						}
					}
				}
			}
		});

		// 微博list的事件
		mainListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the list header occupies the first position
						int index = position - 1;
						// The bounds check skips the header (index -1) and the footer row (index
						// equal to itemList.size()); position 1 opens item 0.
						if (index < itemList.size() && index > -1) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("weibodetail",
									itemList.get(index));
							Intent intent = new Intent(WeiboListActivity.this,
									WeiboDetailActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});

		mainListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh();
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any action other than ACTION_UP shows the pressed icon and the darker text; UP restores
		// the normal look.
		if (v.getId() == R.id.refreshLayout) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				refreshImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.menu_refresh));
				refreshTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				refreshImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.menu_refresh_on));
				refreshTv.setTextColor(Color.rgb(111, 92, 64));
			}
		} else if (v.getId() == R.id.writeLayout) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				writeImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.menu_writeweibo));
				writeTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				writeImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.menu_writeweibo_on));
				writeTv.setTextColor(Color.rgb(111, 92, 64));
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still fires and runs
		// the action.
		return false;
	}

	/*
	 * 更新微博列表
	 */
	private void refresh() {
		// If a load is already running, nothing new starts and the running load's REFRESHCOMPLETE
		// closes the pull header. Without a network, REFRESHCOMPLETE is posted here instead.
		if (ConnectivityManagerUtil
				.isAccessNetwork(WeiboListActivity.this)) {
			if (!isLoading) {
				getInputStream();
				// Set after the request is issued and cleared by HTTP_GET_WEIBO_LIST when the
				// callback arrives.
				isLoading = true;
			}
		} else {
			myHandler.sendEmptyMessage(REFRESHCOMPLETE);
			showToast(getString(R.string.noNet));
		}
	}

	/**
	 * All list and view changes run here; other paths only post message codes.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SETADAPTER:
				// A new adapter is built on each successful parse, so it wraps the list that
				// getData has just assigned.
				adapter = new WeiboListAdapter(WeiboListActivity.this,
						itemList, wbType, loader, textMode);
				mainListView.setAdapter(adapter);
				break;
			case CANCELDIALOG:
				loadBar.setVisibility(View.GONE);
				break;
			case HTTP_GET_WEIBO_LIST:
				// The flag is cleared before the stream is checked, so a failed refresh still
				// allows the next one.
				if (isLoading)
					isLoading = false;
				// A failed request checks connectivity again to choose between the timeout and
				// no-network toasts. The load bar is hidden here because getData is not run.
				if (inputStream == null) {
					if (ConnectivityManagerUtil
							.isAccessNetwork(WeiboListActivity.this)) {
						showToast(getString(R.string.net_timeout));
					} else {
						showToast(getString(R.string.noNet));
					}
					myHandler.sendEmptyMessage(CANCELDIALOG);
				} else {
					getData();
				}
				break;
			case REFRESHCOMPLETE:
				mainListView.onRefreshComplete();
				break;
			case NOTIFYDATASETCHANGED:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notice_view:
			notice_view.setVisibility(View.GONE);
			break;
		case R.id.refreshLayout:
			hideMenu();
			// Puts the pull header in its refreshing state and stamps the current time before the
			// load starts, then scrolls to the top.
			mainListView.prepareForRefresh();
			mainListView.setLastUpdated(new SimpleDateFormat(getResources()
					.getString(R.string.pull_to_refresh_formatdate))
					.format(new Date()));// 设置时间
			refresh();
			mainListView.setSelection(0);
			break;
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btn_shop:
			Intent it = new Intent();
			it.setClass(WeiboListActivity.this, ShopActivity.class);
			startActivity(it);
			// The custom transition is applied only on API level ECLAIR or newer.
			if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				overridePendingTransition(R.anim.shop_in, R.anim.noanim);
			}
			break;
		case R.id.writeLayout:
			Intent intent = new Intent();
			intent.putExtra("from", "weibo");
			intent.setClass(WeiboListActivity.this, WeiboSendActivity.class);
			WeiboListActivity.this.startActivity(intent);
			break;
		}
	}

	/*
	 * Get InputStream by Http connection for weibo xml information
	 */
	private void getInputStream() {
		// Requests the first page, with no start parameter, for channel 2 (qq) or 1 (any other
		// type). The callback closes the pull header and then posts HTTP_GET_WEIBO_LIST, which
		// parses the stream or reports the failure; both messages go to the same queue and are
		// handled in that order.
		int channelid;
		if (wbType.equals("qq")) {
			channelid = 2;
		} else {
			channelid = 1;
		}
		String url = Globals.k_url_weiboList + "?sid=" + sid + "&channelid="
				+ channelid;
		DataCenter.execute(url, Globals.TYPE_WEIBO, new CallBack() {
			public void DataCallBack(InputStream in) {
				inputStream = in;
				myHandler.sendEmptyMessage(REFRESHCOMPLETE);
				myHandler.sendEmptyMessage(HTTP_GET_WEIBO_LIST);
			}
		});
	}

	@Override
	protected void onResume() {
		// Closes a menu left open before another screen was shown.
		if (menu_layout.getVisibility() == View.VISIBLE) {
			hideMenu();
		}

		// If the stored flag for the current type is missing or equals cancel, the activity
		// finishes on resume.
		if (wbType.equals("qq")) {
			String flag = getSharedPreferences("weibo", MODE_PRIVATE).getString("qq",
					"cancel");
			if (flag.equals("cancel")) {
				finish();
			}
		} else if (wbType.equals("sina")) {
			String flag = getSharedPreferences("weibo", MODE_PRIVATE).getString("sina",
					"cancel");
			if (flag.equals("cancel")) {
				finish();
			}
		}
		super.onResume();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loader != null) {
			loader.shutDown();
			loader.recycleImageCache();
		}
		// Releases the receiver registered in onCreate.
		unregisterReceiver(receiver);
		System.gc();
	}

	/**
	 * Appends the next page to itemList. It parses with its own handler, so a refresh parsing
	 * meanwhile in getData keeps its own result. A failed request or parse gives null.
	 */
	class MoreDataTask extends AsyncTask<String, Integer, ArrayList<Item>> {
		@Override
		protected ArrayList<Item> doInBackground(String... params) {
			// Runs on a worker thread; params[0] is the full next-page URL built in onScroll.
			Log.d("WeiboListActivity", "moreData:" + params[0]);
			InputStream is = HttpUtil.doGetRequestStream(params[0]);
			WeiboListHandler handler = new WeiboListHandler();
			if (!XmlSAXParser.excuteXmlParser(handler, is)) {
				return null;
			}
			return handler.getWeibo().getAlItem();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the request starts, so onScroll launches no more tasks
			// until onPostExecute clears it.
			isLoading = true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<Item> al) {
			super.onPostExecute(al);
			try {
				if (al != null) {
					int size = al.size();
					// An empty page means there is no more data, so the footer, which stays, switches
					// to the no-more-data image.
					if (size > 0) {
						for (int i = 0; i < size; i++) {
							itemList.add(al.get(i));
						}
						// The items go into the list the adapter already holds, so a notify is
						// enough to show them.
						myHandler.sendEmptyMessage(NOTIFYDATASETCHANGED);
					} else {
						loadingMore.hideProgressBar();
						loadingMore.hideLoadText();
						loadingMore.showNoMoreDataImage();
						showToast(getString(R.string.no_data));
					}
				} else {
					// On failure the loaded rows stay and the view returns to the top.
					showToast(getString(R.string.net_timeout));
					mainListView.setSelection(0);
				}
				// Both outcomes clear isLoading and close any pull header left open by a refresh
				// that was skipped while this task ran.
				isLoading = false;
				myHandler.sendEmptyMessage(REFRESHCOMPLETE);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One item is added so the menu key has a menu to open. onMenuOpened then returns false,
		// which keeps the system menu from showing and toggles the custom menu instead.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key does nothing while the help notice is visible.
		if (notice_view.getVisibility() != View.VISIBLE) {
			if (menu_layout.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the help notice first, then the custom menu, and only then falls through to
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (notice_view.getVisibility() == View.VISIBLE) {
				notice_view.setVisibility(View.GONE);
			} else if (menu_layout.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showMenu() {
		menubg_layout.setVisibility(View.VISIBLE);
		menu_layout.setVisibility(View.VISIBLE);
		menu_layout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.menu_in));
	}

	private void hideMenu() {
		menubg_layout.setVisibility(View.GONE);
		// The panel becomes INVISIBLE and keeps its space, while the background becomes GONE; the
		// menu_out animation then plays.
		menu_layout.setVisibility(View.INVISIBLE);
		menu_layout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.menu_out));
	}

	private void registerBroadcastReceiver() {
		receiver = new CloseWeiboActivity();
		IntentFilter filter = new IntentFilter("CloseWeiboActivity");
		registerReceiver(receiver, filter);
	}

	/**
	 * 自定义收音机
	 */
	public class CloseWeiboActivity extends BroadcastReceiver {
		/**
		 * Finishes this activity when a broadcast with the CloseWeiboActivity action arrives while
		 * the receiver is registered, between onCreate and onDestroy.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("CloseWeiboActivity")) {
				WeiboListActivity.this.finish();
			}
		}
	}
}
