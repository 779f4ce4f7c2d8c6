/*
 * Shows one channel's archive items in a pull-to-refresh list, loading pages over the network and
 * parsing them off the main thread. A fetch callback stores the stream in the field is, initData
 * parses it on a worker thread into Globals.itemList, and messages to MyHandler then set the
 * adapter and end the refresh on the UI thread. Scrolling to the bottom runs MoreDataTask for
 * nextPageUrl and appends its items. When the channel has sub-channels (isLeaf "0"), tapping the
 * title fetches and parses a drop list, and choosing a row swaps currentUrl and reloads. The
 * isLoading and isRequest flags keep refreshes and page loads from overlapping, and a custom top
 * menu either saves the channel to the database or refreshes.
 */
package com.welrenix.orange.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.MediaListAdapter;
import com.welrenix.orange.adapter.MediaTitleListAdapter;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.Translate;
import com.welrenix.orange.entity.archive.ArchiveList;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.AsyncImageLoader.ImageCallback;
import com.welrenix.orange.util.HelpUtil;
import com.welrenix.orange.util.xmlUtil.MediaHandler;
import com.welrenix.orange.util.xmlUtil.TranslateParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.LoadingMore;
import com.welrenix.orange.view.MediaListView;
import com.welrenix.orange.view.PullToRefreshListView;
import com.welrenix.orange.view.PullToRefreshListView.OnRefreshListener;

import dalvik.system.VMRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MediaListActivity extends BaseActivity implements OnTouchListener {

	/**
	 * Last page parsed by initData, replaced on each reload; the add-channel menu reads its
	 * channel.
	 */
	ArchiveList aList = new ArchiveList();
	/**
	 * Parser shared by every initData run; MoreDataTask builds its own.
	 */
	MediaHandler handler = new MediaHandler();
	private String translateURL = null;
	private ImageButton shopButton = null;
	private TextView mediaTitle = null;
	private ImageView tripImage = null;
	private ImageView titleImage = null;
	private PullToRefreshListView listView = null;
	private ImageView backImage = null;
	private LinearLayout menuLayout = null;
	/**
	 * Message codes for MyHandler; a switch needs each case to be a distinct constant, which these
	 * literal-initialised final ints are.
	 */
	public final int SETADAPTER = 0;
	public final int CANCELDIALOG = 1;
	public final int SHOWPROGRESSDIALOG = 2;
	public final int SHOWTOAST = 3;
	public final int TIMEOUT = 4;
	public final int NONET = 5;
	public final int SETTITLE = 6;
	public final int ADDFOOTERVIEW = 7;
	private MediaListAdapter adapter = null;
	private RelativeLayout addLayout;
	private RelativeLayout refreshLayout;
	private RelativeLayout secondLayout = null;
	private RelativeLayout showBack_Layout = null;
	private ArrayList<String> channelTypeList = null;
	/**
	 * Stream handed from a fetch callback to the worker thread started by initData.
	 */
	private InputStream is = null;
	ArchiveList newList;
	private int newCount = 0;
	/**
	 * True while a refresh or page load runs; refresh and onScroll do nothing while it is set.
	 * REFRESHCOMPLETE or MoreDataTask.onPostExecute clears it.
	 */
	private boolean isLoading = false;
	private String currentUrl = null;
	private String from = null;
	private String isLeaf = null;
	private String title = null;
	private AsyncImageLoader loader;
	private InputStream translateStream = null;
	/**
	 * Index of the chosen drop-list row, from the intent's "position" extra (default 0), or -1 for
	 * none.
	 */
	private int currentPosition = 0;
	/**
	 * Set when a refresh starts and again after a page is parsed; REFRESHCOMPLETE clears it, and
	 * refresh does nothing while it is true.
	 */
	private boolean isRequest = false;
	private final int START_MEDIA_TITLE_LIST_ADAPTER = 21;
	private final int START_MEDIA_TITLE_LIST = 22;
	private final int START_MEDIA_TITLE_SELECT = 23;
	public final int REFRESHCOMPLETE = 24;
	public final int REMOVELOADMORELIMIT = 233;
	public final int NOTIFICTIONCHANGEDATA = 234;
	private ProgressBar loadBar = null;
	public final int MENUTOSHOP = 30;
	public final int MENUADD = 31;
	private final int INITDROPVIEW = 500;
	private LoadingMore loadingMore;
	private DbHelper helper = null;
	private String mainTitle = null;
	/**
	 * Only the first parsed page copies isLeaf into sendIsLeaf and posts INITDROPVIEW and
	 * SETTITLE.
	 */
	private boolean isFirstTime = true;
	private String sendIsLeaf = null;
	private int sdkVersion = 0;
	/**
	 * Address of the next page; onScroll starts MoreDataTask only while it is non-null.
	 */
	private String nextPageUrl = null;
	private CloseMediaListActivity receiver = null;
	/**
	 * Index just past the last visible row; bakLasterstNumber keeps the value at which loading was
	 * last tried, so repeated scroll callbacks at the same bottom start no second task.
	 */
	private int lastestTotalnumber = 0;
	private int bakLasterstNumber = 0;
	private MediaTitleListAdapter mediaTileListAdapter;
	private MediaListView media_title_list;
	private RelativeLayout show_media_title_Layout;
	private ArrayList<Translate> translateList = null;
	private TextView addTv;
	private ImageView addImage;
	private TextView refreshTv;
	private ImageView refreshImage;
	private ImageView helpImage;
	private boolean isHelpShow;
	/**
	 * Set once a drop-list choice is loaded, so SETTITLE leaves the header unchanged.
	 */
	private boolean isTitle;
	/**
	 * True from a drop-list choice until SETADAPTER; list item clicks open nothing meanwhile.
	 */
	private boolean isGettingData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// findViews must run before initDatas, because getIntentDatas and initDropView write into
		// those views; clickEvents comes last because its listeners need them too.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_medialist);
		// Asks the Dalvik runtime for a minimum heap of 16 * 1024 * 1024 bytes and a 0.75 target
		// heap utilisation.
		VMRuntime.getRuntime().setMinimumHeapSize(16 * 1024 * 1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		sdkVersion = Build.VERSION.SDK_INT;
		loadingMore = new LoadingMore(this);
		registerBroadcastReceiver();
		findViews();
		initDatas();
		clickEvents();
	}

	@Override
	public void findViews() {
		tripImage = (ImageView) findViewById(R.id.tripImage);
		titleImage = (ImageView) findViewById(R.id.mediaIcon);
		media_title_list = (MediaListView) findViewById(R.id.media_title_list);
		show_media_title_Layout = (RelativeLayout) findViewById(R.id.show_media_title_Layout);
		shopButton = (ImageButton) findViewById(R.id.mediaList_shopButton);
		mediaTitle = (TextView) findViewById(R.id.mediaList_titleTv);
		listView = (PullToRefreshListView) findViewById(R.id.mediaList_listView);
		loadBar = (ProgressBar) findViewById(R.id.loadBar);
		backImage = (ImageView) findViewById(R.id.backImage);
		menuLayout = (LinearLayout) findViewById(R.id.mediaMenuLayout);
		addLayout = (RelativeLayout) findViewById(R.id.addLayout);
		addImage = (ImageView) findViewById(R.id.addImage);
		addTv = (TextView) findViewById(R.id.addTv);
		refreshLayout = (RelativeLayout) findViewById(R.id.refreshLayout);
		refreshImage = (ImageView) findViewById(R.id.refreshImage);
		refreshTv = (TextView) findViewById(R.id.refreshTv);
		showBack_Layout = (RelativeLayout) findViewById(R.id.showBack_Layout);
		secondLayout = (RelativeLayout) findViewById(R.id.listsecondLayout);
		helpImage = (ImageView) findViewById(R.id.medialist_help);

		// isHelpShow lets the back key close the help overlay before anything else.
		if (HelpUtil.showMediaListHelp(MediaListActivity.this)) {
			helpImage.setVisibility(View.VISIBLE);
			helpImage.setBackgroundResource(R.drawable.help_list);
			isHelpShow = true;
		} else {
			helpImage.setVisibility(View.GONE);
			isHelpShow = false;
		}

	}

	@Override
	public void initDatas() {
		super.initDatas();
		// Screen metrics go into Globals for the adapters. For example, width 480 and density 1.5
		// give PICWIDTH 480 - 30 = 450 and PICHEIGHT (int) 382.5 = 382.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globals.width = dm.widthPixels;
		Globals.height = dm.heightPixels;
		Globals.DENSITY = dm.density;
		Globals.PICWIDTH = (int) (Globals.width - 20 * Globals.DENSITY);
		Globals.PICHEIGHT = (int) (Globals.PICWIDTH * 0.85);
		Globals.recycleImage = true;
		helper = new DbHelper(MediaListActivity.this);
		Globals.mediaList = false;
		Globals.mediaListPosition = 0;
		// The session id is read from shared preferences only when it is not already held.
		if (Globals.sid == null) {
			Globals.sid = getSharedPreferences("sid_info", MODE_PRIVATE)
					.getString("sid", "");
		}

		// getIntentDatas must come first, since getInitData tests the Globals.itemList it sets.
		getIntentDatas();
		getInitData();
	}

	private void getIntentDatas() {

		sendIsLeaf = getIntent().getStringExtra("isLeaf");
		currentPosition = getIntent().getIntExtra("position", 0);
		newCount = getIntent().getIntExtra("newCount", 0);
		from = getIntent().getStringExtra("from");
		mainTitle = getIntent().getStringExtra("title");
		// A non-empty list passed in here is shown without any fetch.
		Globals.itemList = (ArrayList<Item>) getIntent().getSerializableExtra(
				"itemlist");

		// A channel marked "0" has sub-channels, so the drop-list arrow is shown.
		if (mainTitle != null && sendIsLeaf != null) {
			mediaTitle.setText(mainTitle);
			if (sendIsLeaf.equals("0")) {
				tripImage.setVisibility(View.VISIBLE);
			}
		}

		// Requires the "from" extra; if it is missing, equals throws.
		if (from.equals("shop") && (mainTitle != null)) {
			mediaTitle.setText(mainTitle);
		}
	}

	@Override
	public void clickEvents() {
		super.clickEvents();
		addClickEvent();
		dragToRefresh();
		onscrollListener();
		// These touch listeners only change the pressed look. onTouch returns false, so clicks
		// still reach the click listeners.
		addLayout.setOnTouchListener(this);
		refreshLayout.setOnTouchListener(this);

		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showBack_Layout.setOnTouchListener(this);
		// onTouch has no branch for the list's id, so scrolling and item clicks go on as usual.
		listView.setOnTouchListener(this);
		menuClickEvent();
	}

	/**
	 * send the request
	 */
	private void getInitData() {
		// With a list from the intent, the adapter is set from the "currentUrl" extra's context.
		// Otherwise the "url" extra is fetched, falling back to "currentUrl" when "url" is absent.
		loader = new AsyncImageLoader();
		initDropView();

		if (!(Globals.itemList == null) && Globals.itemList.size() != 0) {
			currentUrl = getIntent().getStringExtra("currentUrl");
			MyHandler.sendEmptyMessage(SETADAPTER);
		} else {

			currentUrl = getIntent().getStringExtra("url");
			if (currentUrl == null) {
				currentUrl = getIntent().getStringExtra("currentUrl");
			}

			getInputStream();

		}
	}

	private void getInputStream() {
		// A null stream is reported as a timeout when the network is reachable and as no network
		// otherwise. Either way REFRESHCOMPLETE follows.
		DataCenter.execute(currentUrl, Globals.TYPE_NORMAL, new CallBack() {

			@Override
			public void DataCallBack(InputStream is) {
				if (is == null) {
					if (ConnectivityManagerUtil
							.isAccessNetwork(MediaListActivity.this)) {
						MyHandler.sendEmptyMessage(TIMEOUT);
					} else {
						MyHandler.sendEmptyMessage(NONET);
					}
					// Nothing to parse: the pull header is reset and a later refresh may run.
					MyHandler.sendEmptyMessage(REFRESHCOMPLETE);
				}
				MediaListActivity.this.is = is;
				if (is != null) {
					initData();
				}
				// Globals.isRefresh is cleared whether or not a stream arrived.
				Globals.isRefresh = false;
			}
		});

	}

	/**
	 * Parses the sub-channel list on a new thread, then posts START_MEDIA_TITLE_LIST_ADAPTER. If
	 * parsing throws, the trace is printed and the drop list is not opened.
	 */
	private void parserTranslateData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					TranslateParser handler = new TranslateParser();
					XmlSAXParser.excuteXmlParser(handler, translateStream);
					translateList = handler.getList();
					MyHandler.sendEmptyMessage(START_MEDIA_TITLE_LIST_ADAPTER);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * init datas from xmlParser
	 */
	private void initData() {
		// Runs on a worker thread and writes aList, title, isLeaf and nextPageUrl, which the UI
		// thread reads only after the messages posted here.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A page that fails to parse is reported as a timeout and still ends the
					// refresh, as in the catch below.
					if (!XmlSAXParser.excuteXmlParser(handler, is)) {
						MyHandler.sendEmptyMessage(TIMEOUT);
						MyHandler.sendEmptyMessage(REFRESHCOMPLETE);
						return;
					}
					aList = handler.getArchiveList();
					title = aList.getChannel().title;
					isLeaf = aList.getChannel().isLeaf;
					nextPageUrl = aList.getNextPageUrl();

					if (isFirstTime) {
						sendIsLeaf = isLeaf;
						isFirstTime = false;
						MyHandler.sendEmptyMessage(INITDROPVIEW);
						MyHandler.sendEmptyMessage(SETTITLE);
					}

					// Replaces the list rather than appending to it, so a refresh or a drop-list
					// choice shows only the first page. channelTypeList gets one entry per item,
					// all holding the same sub-channel type.
					Globals.itemList = null;
					Globals.itemList = new ArrayList<Item>();
					channelTypeList = new ArrayList<String>();
					int i, size = aList.getAlItem().size();
					for (i = 0; i < size; i++) {
						Globals.itemList.add(aList.getAlItem().get(i));
						channelTypeList.add(aList.getSubChannel()
								.getChannelType());
					}
					// SETADAPTER is queued before REFRESHCOMPLETE, so the adapter is set before
					// the pull header is reset.
					isRequest = true;
					MyHandler.sendEmptyMessage(SETADAPTER);
					MyHandler.sendEmptyMessage(REFRESHCOMPLETE);
				} catch (Exception e) {
					// A page without a channel is reported as a timeout and still ends the
					// refresh.
					MyHandler.sendEmptyMessage(TIMEOUT);
					MyHandler.sendEmptyMessage(REFRESHCOMPLETE);
				}
			}
		}).start();
	}

	/**
	 * Copies the stream one byte at a time until read returns -1. Any exception makes it return
	 * null, and the input stream is left open for the caller.
	 */
	public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = iStrm.read()) != -1) {
				bytestream.write(ch);
			}
			byte imgdata[] = bytestream.toByteArray();
			bytestream.close();
			return imgdata;
		} catch (Exception e) {
		}
		return null;
	}

	private void addClickEvent() {
		// Opens the shop with CLEAR_TOP. The custom transition is applied only on API level 5
		// (ECLAIR) and later, where overridePendingTransition exists.
		shopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MediaListActivity.this, ShopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.shop_in, R.anim.noanim);
				}

			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Saved even when the click is ignored; onResume scrolls back to it.
				Globals.mediaListPosition = position;
				if (!isGettingData) {
					Intent intent = new Intent();
					intent.setClass(MediaListActivity.this,
							ArticleActivity.class);
					Bundle bundle = new Bundle();
					// Subtracts one row, the same offset that onResume adds back with position +
					// 1.
					bundle.putInt("position", position - 1);
					bundle.putString("from", "article");
					// "pubtime" carries the list address with "/start/" appended.
					bundle.putString("pubtime", currentUrl + "/start/");
					bundle.putString("title", mainTitle);
					bundle.putSerializable("itemList", Globals.itemList);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		media_title_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a sub-channel sets isGettingData so item clicks wait, and removes the
				// load-more footer while the list reloads.
				tripImage.setBackgroundResource(R.drawable.trip_down);
				isGettingData = true;
				listView.removeFooterView(loadingMore);
				listView.setLastUpdated(new SimpleDateFormat(getResources()
						.getString(R.string.pull_to_refresh_formatdate))
						.format(new Date()));
				// Clears the marker on the row chosen before; -1 means no row was chosen.
				// getChildAt counts only rows that are attached, from the first one shown.
				if (currentPosition != -1) {
					View previousRow = media_title_list.getChildAt(currentPosition
							- media_title_list.getFirstVisiblePosition());
					if (previousRow != null) {
						previousRow.findViewById(R.id.media_title_item_select)
								.setVisibility(View.INVISIBLE);
					}
				}

				// currentUrl changes at once, so a MoreDataTask for the old channel sees a
				// different address and drops its page.
				currentUrl = translateList.get(position).getUrl();
				if (!(Globals.itemList == null)) {
					// Emptying the list and notifying the adapter blanks the screen while the new
					// channel loads.
					Globals.itemList.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					view.findViewById(R.id.media_title_item_select)
							.setVisibility(View.VISIBLE);
				}

				secondLayout.setVisibility(View.INVISIBLE);
				showBack_Layout.setVisibility(View.INVISIBLE);
				currentPosition = position;

				loadBar.setVisibility(View.VISIBLE);
				// On failure the load bar is hidden and a toast is shown; on success isTitle is
				// set before parsing, so SETTITLE keeps the current header.
				DataCenter.execute(currentUrl, Globals.TYPE_NORMAL, new CallBack() {

					@Override
					public void DataCallBack(InputStream is) {
						if (is == null) {
							MyHandler.sendEmptyMessage(CANCELDIALOG);
							if (ConnectivityManagerUtil
									.isAccessNetwork(MediaListActivity.this)) {
								MyHandler.sendEmptyMessage(TIMEOUT);
							} else {
								MyHandler.sendEmptyMessage(NONET);
							}
						} else {
							MediaListActivity.this.is = is;
							isTitle = true;
							initData();
						}
					}
				});
			}
		});

		helpImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				helpImage.setVisibility(View.GONE);
			}
		});

	}

	// add translateList list to listView
	private void initDropView() {
		// Runs twice: from getInitData with the intent's isLeaf, then again through INITDROPVIEW
		// once the first page supplies the server's isLeaf.
		secondLayout.setVisibility(View.INVISIBLE);
		showBack_Layout.setVisibility(View.INVISIBLE);
		// The title opens the drop list only for "0" channels. The first tap fetches the list when
		// the intent carried none, and later taps reuse it.
		if (sendIsLeaf != null && sendIsLeaf.equals("0")) {
			translateList = (ArrayList<Translate>) getIntent()
					.getSerializableExtra("translateList");
			show_media_title_Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (translateList == null) {
						httpData();
					} else {
						MyHandler.sendEmptyMessage(START_MEDIA_TITLE_LIST_ADAPTER);
					}
				}
			});

		}

		// Tapping the dimmed backdrop closes the drop list and points the arrow down.
		showBack_Layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				secondLayout.setVisibility(View.INVISIBLE);
				showBack_Layout.setVisibility(View.INVISIBLE);
				if (tripImage.getVisibility() == View.VISIBLE) {
					tripImage.setBackgroundResource(R.drawable.trip_down);
				}

			}
		});

	}

	private void httpData() {

		// Built from the list base URL, the intent's "id" extra and the session id; id 12 and sid
		// abc give the base followed by "/12/sid/abc".
		translateURL = Globals.k_url_getChannelList
				+ "/"
				+ getIntent().getStringExtra("id")
				+ "/sid/"
				+ Globals.sid;
		DataCenter.execute(translateURL, Globals.TYPE_NORMAL, new CallBack() {

			@Override
			public void DataCallBack(InputStream is) {
				if (is == null) {
					MyHandler.sendEmptyMessage(CANCELDIALOG);

					if (ConnectivityManagerUtil
							.isAccessNetwork(MediaListActivity.this)) {
						MyHandler.sendEmptyMessage(TIMEOUT);
					} else {
						MyHandler.sendEmptyMessage(NONET);
					}
				} else {
					translateStream = is;
					parserTranslateData();
				}
			}
		});
	}

	/**
	 * initialize listview drop refresh.
	 */
	private void dragToRefresh() {
		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});

	}

	/**
	 * update datas
	 */
	private void refresh() {
		// A refresh starts only when neither isRequest nor isLoading is set. Without network,
		// REFRESHCOMPLETE is posted at once so the pull header resets.
		Globals.isRefresh = true;
		if (ConnectivityManagerUtil.isAccessNetwork(MediaListActivity.this)) {
			if (!isRequest) {
				if (!isLoading) {
					getInputStream();
					isRequest = true;
					isLoading = true;
				}
			}
		} else {
			MyHandler.sendEmptyMessage(REFRESHCOMPLETE);
		}
	}

	// Hide help, drop list or top menu when back key is down
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each back press closes one layer: the help overlay, then the drop list, then the menu.
		// Returning without calling super keeps the activity open.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isHelpShow) {
				helpImage.setVisibility(View.GONE);
				isHelpShow = false;
				return result;
			}

			if (secondLayout != null
					&& secondLayout.getVisibility() == View.VISIBLE) {

				secondLayout.setVisibility(View.INVISIBLE);
				showBack_Layout.setVisibility(View.INVISIBLE);
				tripImage.setBackgroundResource(R.drawable.trip_down);
				return result;
			}

			if (menuLayout.getVisibility() == View.VISIBLE) {
				hideMenu();
				return result;
			}

		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void menuClickEvent() {
		addLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ConnectivityManagerUtil
						.isAccessNetwork(MediaListActivity.this)) {
					// Refuses only when the count is greater than CHANNELCOUNT, so a count equal
					// to it still inserts one more.
					if (helper.getCount() > Globals.CHANNELCOUNT) {
						Toast.makeText(MediaListActivity.this,
								getString(R.string.cannot_add_again),
								Toast.LENGTH_SHORT).show();
					} else {
						// Without a channel id nothing is saved, and this return skips hideMenu.
						if (aList.getChannel() == null
								|| aList.getChannel().id == null
								|| aList.getChannel().id.equals("")) {
							return;
						}

						Channel channel = aList.getChannel();
						// The saved channel takes the intent's "url" extra and a count of "0".
						channel.url = getIntent().getStringExtra("url");
						channel.count = "0";
						helper.insert(channel);
						Toast.makeText(MediaListActivity.this,
								getString(R.string.add_channel_success),
								Toast.LENGTH_SHORT).show();

						Globals.mediaList = true;

						// The button is shown as added and disabled, so the channel cannot be
						// inserted a second time from this screen.
						addImage.setBackgroundResource(R.drawable.hasadded);
						addTv.setText("已添加");
						addLayout.setEnabled(false);
					}
				} else {
					Toast.makeText(MediaListActivity.this,
							getString(R.string.noNet), Toast.LENGTH_SHORT)
							.show();
				}
				hideMenu();
			}
		});

		refreshLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the refresh header and stamps the time before refresh runs, then scrolls
				// to the top.
				hideMenu();
				listView.prepareForRefresh();
				listView.setLastUpdated(new SimpleDateFormat(getResources()
						.getString(R.string.pull_to_refresh_formatdate))
						.format(new Date()));
				refresh();
				listView.setSelection(0);
			}
		});
	}

	/**
	 * change view show
	 */
	Handler MyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SETADAPTER:
				// Both branches build a fresh adapter on the current Globals.itemList, which also
				// returns the list to its top.
				if (adapter == null) {
					adapter = new MediaListAdapter(MediaListActivity.this,
							Globals.itemList, from, newCount);
					listView.setAdapter(adapter);
				} else {
					adapter = new MediaListAdapter(MediaListActivity.this,
							Globals.itemList, from, newCount);
					listView.setAdapter(adapter);
				}

				loadBar.setVisibility(View.GONE);
				isGettingData = false;

				break;
			case CANCELDIALOG:
				loadBar.setVisibility(View.GONE);
				break;
			case SHOWPROGRESSDIALOG:
				loadBar.setVisibility(View.VISIBLE);
				break;
			case SHOWTOAST:
				Toast.makeText(MediaListActivity.this,
						getString(R.string.no_data), Toast.LENGTH_SHORT).show();
				break;
			case TIMEOUT:
				// CANCELDIALOG is posted as a separate message, so the load bar is hidden just
				// after the toast.
				MyHandler.sendEmptyMessage(CANCELDIALOG);
				Toast.makeText(MediaListActivity.this,
						getString(R.string.net_timeout), Toast.LENGTH_SHORT)
						.show();
				break;
			case NONET:
				MyHandler.sendEmptyMessage(CANCELDIALOG);
				Toast.makeText(MediaListActivity.this,
						getString(R.string.noNet), Toast.LENGTH_SHORT).show();
				break;
			case SETTITLE:
				// Skipped after a drop-list choice, so the header keeps the parent channel's
				// title.
				if (!isTitle) {
					mediaTitle.setText(title);
					mainTitle = title;

					if (aList.getChannel() != null
							&& aList.getChannel().imageUrl != null) {
						// The channel icon loads asynchronously; a null bitmap leaves the old
						// background.
						loader.loadBitmap(aList.getChannel().imageUrl,
								new ImageCallback() {
									@Override
									public void imageLoaded(Bitmap imageBitmap,
											String imageUrl) {

										if (imageBitmap != null) {
											titleImage
													.setBackgroundDrawable(new BitmapDrawable(
															imageBitmap));
										}

									}
								});
					}
					// "1" hides the arrow and clears the title background; "0" shows the arrow
					// with a pressable title background.
					if (isLeaf != null) {
						if (isLeaf.equals("1")) {
							mediaTitle.setBackgroundResource(0);
							tripImage.setVisibility(View.GONE);
						} else if (isLeaf.equals("0")) {
							tripImage.setVisibility(View.VISIBLE);
							show_media_title_Layout
									.setBackgroundResource(R.drawable.title_bg_selector);
						}
					}
				}

				break;
			case START_MEDIA_TITLE_LIST_ADAPTER:
				// Starts a chain: building the adapter flips the arrow, START_MEDIA_TITLE_SELECT
				// marks the chosen row, and START_MEDIA_TITLE_LIST toggles the drop list.
				mediaTileListAdapter = new MediaTitleListAdapter(
						MediaListActivity.this, translateList);
				media_title_list.setAdapter(mediaTileListAdapter);
				if (secondLayout.getVisibility() == View.INVISIBLE) {
					if (tripImage.getVisibility() == View.VISIBLE) {
						tripImage
								.setBackgroundResource(R.drawable.trip_up);
					}

				} else {
					if (tripImage.getVisibility() == View.VISIBLE) {
						tripImage.setBackgroundResource(R.drawable.trip_down);
					}

				}
				MyHandler.sendEmptyMessage(START_MEDIA_TITLE_SELECT);
				break;
			case START_MEDIA_TITLE_LIST:
				if (secondLayout.getVisibility() == View.VISIBLE) {
					secondLayout.setVisibility(View.INVISIBLE);
					showBack_Layout.setVisibility(View.INVISIBLE);
				} else {
					secondLayout.setVisibility(View.VISIBLE);
					showBack_Layout.setVisibility(View.VISIBLE);
				}

				break;
			case START_MEDIA_TITLE_SELECT:
				// Uses currentPosition directly as a child index. When no row is attached there,
				// the drop list is not toggled.
				View chosenRow = media_title_list.getChildAt(currentPosition);

				if (chosenRow != null) {
					chosenRow.findViewById(R.id.media_title_item_select)
							.setVisibility(View.VISIBLE);
					MyHandler.sendEmptyMessage(START_MEDIA_TITLE_LIST);
				}
				break;

			case REFRESHCOMPLETE:
				// Clears both flags so the next pull or menu refresh can run, then resets the pull
				// header.
				if (isRequest) {
					isRequest = false;
				}
				if (isLoading) {
					isLoading = false;
				}
				listView.onRefreshComplete();
				break;

			case REMOVELOADMORELIMIT:
				// Clearing the remembered bottom lets the next scroll to the end try loading
				// again.
				bakLasterstNumber = 0;
				break;

			case NOTIFICTIONCHANGEDATA:
				// Expects an adapter to be set already; only MoreDataTask posts this, after items
				// exist.
				adapter.notifyDataSetChanged();
				break;

			case INITDROPVIEW:
				initDropView();
				break;
			}
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		loadBar.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (showBack_Layout != null) {
			// Closes the top menu on return; the guard tests showBack_Layout, not menuLayout.
			menuLayout.setVisibility(View.GONE);
		}
		Globals.isRefresh = false;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (secondLayout != null
				&& secondLayout.getVisibility() == View.VISIBLE) {
			secondLayout.setVisibility(View.INVISIBLE);
			showBack_Layout.setVisibility(View.INVISIBLE);
		}

		// Scrolls back to the row opened before, adding one row to the saved position, then resets
		// it to 0 so this happens once. A saved 0 causes no scroll.
		if (Globals.mediaListPosition != 0 && listView != null) {
			listView.setSelection(Globals.mediaListPosition + 1);
			Globals.mediaListPosition = 0;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The image loader is shut down before its cache is recycled. The receiver registered in
		// onCreate is unregistered here.
		if (loader != null) {
			loader.shutDown();
			loader.recycleImageCache();
		}
		unregisterReceiver(receiver);

		System.gc();
	}

	/**
	 * listView滑动事件，加载更过的数据
	 */
	private boolean isFooterExist;

	private void onscrollListener() {
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Ignores scroll events while a load runs.
				if (isLoading) {
					return;
				}

				if (totalItemCount != 0) {
					// Example: first 5, visible 6 and total 11 reach the bottom. If
					// bakLasterstNumber is already 11, the limit is only cleared after 3000 ms;
					// otherwise 11 is remembered and the next page is requested.
					lastestTotalnumber = firstVisibleItem + visibleItemCount;
					if ((firstVisibleItem + visibleItemCount == totalItemCount)
							&& totalItemCount != 0) {
						if (bakLasterstNumber == lastestTotalnumber) {

							MyHandler.sendEmptyMessageDelayed(
									REMOVELOADMORELIMIT, 3000);
						} else {
							bakLasterstNumber = lastestTotalnumber;
							// A list handed over in the intent has no next page address.
							if (Globals.itemList.size() > 0 && nextPageUrl != null) {
								if (ConnectivityManagerUtil
										.isAccessNetwork(MediaListActivity.this)) {
									if (!isFooterExist) {
										listView.addFooterView(loadingMore);
										isFooterExist = true;
									}
									// Set before the task starts, so the scroll callbacks that
									// follow return early.
									isLoading = true;
									MoreDataTask task = new MoreDataTask();
									Log.d("nextpage", "nextPageUrl ="
											+ nextPageUrl);
									task.execute(nextPageUrl);
								} else {
									listView.removeFooterView(loadingMore);
									isFooterExist = false;
									Toast.makeText(MediaListActivity.this,
											getString(R.string.noNet),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								listView.removeFooterView(loadingMore);
								isFooterExist = false;
							}
						}

					}
				}

			}
		});
	}

	/**
	 * Fetches and parses the next page in doInBackground, then appends it on the UI thread in
	 * onPostExecute. newList, nextPageUrl and channelTypeList are written from the background
	 * thread.
	 */
	class MoreDataTask extends AsyncTask<String, Integer, ArrayList<Item>> {

		private boolean downLoadIsOk = true;
		// The list's address when the page was asked for; a drop-list choice meanwhile changes it.
		private final String listUrl = currentUrl;

		@Override
		protected ArrayList<Item> doInBackground(String... params) {
			// Returns a list, empty on failure, or null when a drop-list choice came meanwhile.
			// downLoadIsOk tells a missing stream apart from a page without items.
			ArrayList<Item> mList = new ArrayList<Item>();
			// Its own parser: a drop-list choice parses its page on another thread meanwhile.
			MediaHandler handler = new MediaHandler();
			try {
				// Fetches through HttpUtil directly rather than DataCenter.
				InputStream stream = HttpUtil.doGetRequestStream(params[0]);
				if (stream != null) {
					downLoadIsOk = true;

					XmlSAXParser.excuteXmlParser(handler, stream);
					// Checked right after parsing; a channel switch during the download stops the
					// items from being merged.
					if (!TextUtils.equals(listUrl, currentUrl)) {
						return null;
					}
					newList = handler.getArchiveList();
					int i, size = newList.getAlItem().size();
					for (i = 0; i < size; i++) {
						mList.add(newList.getAlItem().get(i));
						channelTypeList.add(newList.getSubChannel()
								.getChannelType());
					}
					// A page without a next address leaves this null, which stops further loading.
					nextPageUrl = newList.getNextPageUrl();
					return mList;
				} else {
					downLoadIsOk = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null stream or an exception still returns an empty, non-null list, so
			// onPostExecute shows the end-of-list image or a timeout toast.
			return mList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<Item> result) {
			super.onPostExecute(result);
			// The page of a channel left meanwhile is dropped.
			if (result == null || !TextUtils.equals(listUrl, currentUrl)) {
				isLoading = false;
				return;
			}
			// No parsed page or an empty page ends loading. downLoadIsOk chooses between the
			// no-more-data image and a timeout toast.
			if (newList == null
					|| (newList != null && newList.getAlItem().size() == 0)) {
				loadBar.setVisibility(View.GONE);
				loadingMore.hideProgressBar();
				loadingMore.hideLoadText();
				if (downLoadIsOk) {
					loadingMore.showNoMoreDataImage();
				} else {
					Toast.makeText(MediaListActivity.this,
							getString(R.string.net_timeout), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Items are appended to the shared list, and the adapter is notified through a
				// message.
				for (int i = 0; i < result.size(); i++) {
					Globals.itemList.add(result.get(i));
				}
				MyHandler.sendEmptyMessage(NOTIFICTIONCHANGEDATA);
				if (isRequest) {
					isRequest = false;
				}
			}
			// Cleared last, so onScroll can start the next page.
			isLoading = false;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_UP restores the normal look; any other action, including move and cancel, shows
		// the pressed look, rgb(111, 92, 64) against the normal rgb(169, 157, 127).
		if (v.getId() == R.id.addLayout) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				addImage.setBackgroundResource(R.drawable.add_normal);
				addTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				addImage.setBackgroundResource(R.drawable.add_on);
				addTv.setTextColor(Color.rgb(111, 92, 64));
			}
		}

		if (v.getId() == R.id.refreshLayout) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				refreshImage.setBackgroundResource(R.drawable.refresh_normal);
				refreshTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				refreshImage.setBackgroundResource(R.drawable.refresh_on);
				refreshTv.setTextColor(Color.rgb(111, 92, 64));
			}
		}
		if (v.getId() == R.id.showBack_Layout) {
			// A touch that goes down on the backdrop closes the top menu.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (menuLayout.getVisibility() == View.VISIBLE) {
					hideMenu();
				}
			}
		}
		// Returning false lets click and list handling proceed.
		return false;
	}

	/**
	 * 显示或隐藏顶部菜单
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Toggles the custom top menu. Returning false stops the system menu from opening.
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			if (secondLayout.getVisibility() == View.VISIBLE) {
				secondLayout.setVisibility(View.INVISIBLE);
				showBack_Layout.setVisibility(View.INVISIBLE);
			}
			tripImage.setBackgroundResource(R.drawable.trip_down);
			showMenu();

			// A channel already in the database shows the add button as added and disabled.
			if (helper.isExists(getIntent().getStringExtra("id"))) {
				addImage.setBackgroundResource(R.drawable.hasadded);
				addTv.setText("已添加");
				addLayout.setEnabled(false);
			}

			// The backdrop is shown so a touch outside the menu closes it.
			showBack_Layout.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Gives the options menu one item, so the menu key reaches onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 隐藏顶部出来的菜单
	 */
	private void hideMenu() {
		// The visibility change is made first, and the exit animation is attached to the layout.
		menuLayout.setVisibility(View.GONE);
		menuLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.menu_out));
	}

	/**
	 * 显示顶部出来的菜单
	 */
	private void showMenu() {
		menuLayout.setVisibility(View.VISIBLE);
		menuLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.menu_in));
	}

	/**
	 * 注册广播
	 */
	private void registerBroadcastReceiver() {
		// The action string must match the one sent by other screens.
		receiver = new CloseMediaListActivity();
		IntentFilter filter = new IntentFilter("CloseMediaListActivity");
		registerReceiver(receiver, filter);
	}

	/**
	 * 关闭activity广播
	 */
	public class CloseMediaListActivity extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action closes the screen, whichever screen sent it.
			if (intent.getAction().equals("CloseMediaListActivity")) {
				finish();
			}
		}
	}

}
