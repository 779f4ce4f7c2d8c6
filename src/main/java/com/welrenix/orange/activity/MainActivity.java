/*
 * Runs the home screen: a paged grid of subscribed channels, six tiles per page in two columns,
 * built first from the local database and then refreshed from the server. Database rows become
 * Channel objects in newChannelList. initGridViewsData slices that list into Configure.lists, with
 * one MainGridAdapter per page and a favorites tile and an add tile appended at the end. GridTask
 * fetches each channel's cover data over the network, writes it back through DbHelper and feeds
 * the fresh list into the same rebuild. MyHandler runs on the UI thread and orders view removal,
 * page creation, dialog dismissal and the page label. Dragging tiles swaps channels in the
 * database, in Configure.lists and in newChannelList together, because all three are addressed by
 * page * 6 + position.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.setting.SettingActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.net.SidOperation;
import com.welrenix.orange.service.BackgroundService;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.AsyncImageLoader.ImageCallback;
import com.welrenix.orange.util.HelpUtil;
import com.welrenix.orange.util.ImageZoom;
import com.welrenix.orange.util.WeiboExitService;
import com.welrenix.orange.util.fileUtil.FileDir;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.xmlUtil.MainParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.Configure;
import com.welrenix.orange.view.DragGrid;
import com.welrenix.orange.view.DragGrid.G_ItemChangeListener;
import com.welrenix.orange.view.DragGrid.G_PageListener;
import com.welrenix.orange.view.OnViewChangeListener;
import com.welrenix.orange.view.ScrollLayout;
import com.welrenix.orange.view.ScrollLayout.PageListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @category程序的入口的主要实现类
 */
public class MainActivity extends BaseActivity implements
		OnViewChangeListener, OnTouchListener {
	/**
	 * Most recently built page grid; addGridView overwrites it for every page, and each page is
	 * also kept in gridviews.
	 */
	private DragGrid gridView;

	public static final int SETLISTADAPTER = 1;
	/**
	 * Static so other screens can reach it; this is the custom bottom menu that showMenu and
	 * hideMenu toggle, and while it is visible the setting and refresh buttons do nothing.
	 */
	public static LinearLayout menuLayout = null;
	/**
	 * Set true when a refresh starts or a tile image is requested, and set false whenever another
	 * screen is opened from here.
	 */
	public static boolean isMain = false;
	/**
	 * Static handle to the running instance, assigned in onCreate.
	 */
	public static Activity activity = null;

	private ImageButton topaddButton = null;// 添加按钮
	/**
	 * One channel-cover request URL per database row, built by initData in idList order and handed
	 * to GridTask when STARTTASK is handled.
	 */
	private String[] urls = null;// 频道请求地址数组
	AsyncImageLoader loader = null;// 多线程和缓存管理对象
	private DbHelper helper = null;
	private Channel channel = null;
	private ArrayList<Channel> channelList = null;
	/**
	 * Channel ids parallel to urls; index i in both matches row i of idList.
	 */
	private String[] ides = null;
	/**
	 * Rows from the database as of the last initDataFromDb; GridTask copies sort from here by
	 * index, so it must stay in step with urls.
	 */
	ArrayList<HashMap<String, Object>> idList = null;
	/**
	 * One adapter per page, indexed like Configure.lists; rebuilt by initGridViewsData and read by
	 * addGridView and the drag listener.
	 */
	public static MainGridAdapter[] adapters = null;// 数据适配器数组
	ArrayList<DragGrid> gridviews = new ArrayList<DragGrid>();// 每页数据显示实例

	private TextView pageTv = null;// 显示页面位置的文本框
	private RelativeLayout collectLayout = null;// 收藏模块布局
	private RelativeLayout downsaveLayout = null;// 离线下载模块布局
	private ImageView collectImage = null;
	private ImageView downsaveImage = null;
	private RelativeLayout mainLayout = null;
	private ScrollLayout mScrollLayout;// 滚动布局
	/**
	 * Sized to the page count by initGridViewsData; onResume reattaches click listeners to any
	 * entry that is not null.
	 */
	GridView[] gridViews = null;// 显示数据的滚动列表数组

	private ProgressDialog refreshDialog = null;// 刷新对话框
	/**
	 * Message codes for MyHandler; each one is handled on the UI thread in the switch below.
	 */
	public final int SHOWREFRESHDIALOG = 1;// 显示刷新对话框
	public final int CANCELREFRESHDIALOG = 2;// 取消刷新对话框
	public final int ADDVIEWS = 3;// 添加布局
	public final int CANCELDIALOG = 4;// 取消刷新对话框
	public final int STARTTASK = 5;// 开始异步线程
	public final int REMOVEVIEWS = 6;// 清空布局
	public final int ADDPAGEPOINT = 7;// 显示布局位置
	public final int CANCELLOAD = 8;// 取消加载对话框
	public final int CANCELDELETEDIALOG = 9;// 取消删除对话框

	private SharedPreferences setting = null;// 存放sid信息
	private TextView collectTv;
	private TextView downloadTv;
	private ImageView refreshImage;
	private ImageView settingImage;
	/**
	 * Menu entry codes, a separate set from the handler codes above even where the numbers
	 * coincide, e.g. COLLECT and SHOWREFRESHDIALOG are both 1.
	 */
	public final int REFRESH = 0;// 刷新按钮
	public final int COLLECT = 1;// 收藏按钮
	public final int OFFLINEDOWNLOAD = 2;// 离线下载
	public final int SET = 3;// 设置
	public final int SUBSCRIBECENTER = 4;// 订阅中心
	public final int EXIT = 5;// 退出
	private int sdkVersion = 0;// 手机系统版本
	private RelativeLayout relLayout = null;// 布局
	private ImageView helpImage = null;// 显示帮助画面
	/**
	 * True while the help overlay is up; the back key clears it before anything else.
	 */
	private boolean isHelpShow = false;
	private ArrayList<Channel> newChannelList = null;// 数据的实例
	/**
	 * Database rows read before the latest network counts arrive; the count at each global index
	 * is the baseline for the new-item badge and for newCount on click.
	 */
	private ArrayList<HashMap<String, Object>> forwardList = null;// 数据的实例
	/**
	 * Tile image size in pixels, set in onCreate and also encoded into resized image URLs and used
	 * for cropping; a 480 by 800 screen gives 200 wide and 165 high.
	 */
	private int picHeight = 0;
	private int picWidth = 0;
	/**
	 * Tiles per page. The index arithmetic elsewhere writes this as the literal 6, so the two must
	 * agree.
	 */
	private static final float PAGE_SIZE = 6.0f;
	/**
	 * Shown in onCreate and cancelled through CANCELLOAD once the first grid build finishes.
	 */
	private ProgressDialog loadDialog = null;
	private ProgressDialog deleteDialog = null;// 删除时显示的对话框
	// 该Handler主要用于接收后台返回数据的消息及更新UI数据
	Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOWREFRESHDIALOG:
				if (refreshDialog != null && !refreshDialog.isShowing())
					refreshDialog.show();
				break;
			case CANCELREFRESHDIALOG:
				if (refreshDialog.isShowing())
					refreshDialog.cancel();
				break;
			// Builds one DragGrid per page from adapters, so initGridViewsData must have filled
			// adapters before it sends this.
			case ADDVIEWS:
				for (int i = 0; i < Configure.countPages; i++) {
					mScrollLayout.addView(addGridView(i));
				}
				break;
			case CANCELDIALOG:
				refreshDialog.cancel();
				break;
			// A new task per request, since an AsyncTask can run only once; it reads urls as they
			// stand when the message is handled.
			case STARTTASK:
				GridTask gridTask = new GridTask();
				gridTask.execute(urls);
				break;
			case REMOVEVIEWS:
				mScrollLayout.removeAllViews();
				break;
			case ADDPAGEPOINT:
				addPagePoint();
				break;
			case CANCELLOAD:
				loadDialog.cancel();
				break;
			// Guarded because initGridViewsData sends this on every rebuild, not only after a
			// delete.
			case CANCELDELETEDIALOG:
				if (deleteDialog != null && deleteDialog.isShowing()) {
					deleteDialog.cancel();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main);

		// The loading dialog goes up before any data work and stays until initGridViewsData queues
		// CANCELLOAD.
		loadDialog = new ProgressDialog(this);
		loadDialog.setMessage("正在加载数据...");
		loadDialog.show();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Configure.init(this);
		// Tile image size from the screen: a quarter of the height and half the width, each less a
		// fixed margin; 480 by 800 gives 800 / 4 - 35 = 165 high and 480 / 2 - 40 = 200 wide.
		picHeight = dm.heightPixels / 4 - 35;
		picWidth = dm.widthPixels / 2 - 40;

		activity = this;
		sdkVersion = Build.VERSION.SDK_INT;
		deleteDialog = new ProgressDialog(this);
		deleteDialog.setMessage("正在删除中...");
		// findViews must run first, because initDatas and clickEvents use the views it looks up,
		// and init inside initDatas posts the first grid build.
		findViews();
		initDatas();
		clickEvents();
		// Keeps the page label in step with swipes on the scroll layout.
		mScrollLayout.setPageListener(new PageListener() {
			public void page(int page) {
				setCurPoint(page);
			}
		});

	}

	@Override
	public void findViews() {
		super.findViews();
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mScrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		topaddButton = (ImageButton) findViewById(R.id.button_topadd);
		pageTv = (TextView) findViewById(R.id.pageIndex);
		relLayout = (RelativeLayout) findViewById(R.id.rel);
		// Measured with unspecified specs so the top bar reports its natural height before the
		// first layout pass; Configure keeps that height as topHeight.
		relLayout.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		Configure.topHeight = relLayout.getMeasuredHeight();

		helper = new DbHelper(MainActivity.this);
		menuLayout = (LinearLayout) findViewById(R.id.mainMenuLayout);
		collectLayout = (RelativeLayout) findViewById(R.id.collectLayout);
		downsaveLayout = (RelativeLayout) findViewById(R.id.downsaveLayout);
		collectImage = (ImageView) findViewById(R.id.collectImage);
		downsaveImage = (ImageView) findViewById(R.id.downsaveImage);
		settingImage = (ImageView) findViewById(R.id.settingView);
		refreshImage = (ImageView) findViewById(R.id.refreshImage);
		collectTv = (TextView) findViewById(R.id.collectTv);
		downloadTv = (TextView) findViewById(R.id.downsaveTv);
		helpImage = (ImageView) findViewById(R.id.help_grid);
		// The overlay is shown only when HelpUtil says so; isHelpShow lets the back key close it.
		if (HelpUtil.showMainHelp(this)) {
			helpImage.setVisibility(View.VISIBLE);
			helpImage.setBackgroundResource(R.drawable.help_grid);
			isHelpShow = true;
		} else {
			helpImage.setVisibility(View.GONE);
			isHelpShow = false;
		}
	}

	@Override
	public void initDatas() {
		super.initDatas();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globals.width = dm.widthPixels;
		Globals.height = dm.heightPixels;
		Globals.DENSITY = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5/1.875/2.0）
		// Full-width picture less 20 dp of margin, with the height at 85% of the width; at 480 px
		// and density 1.5 that is 450 by 382.
		Globals.PICWIDTH = (int) (Globals.width - 20 * Globals.DENSITY);
		Globals.PICHEIGHT = (int) (Globals.PICWIDTH * 0.85);

		// At 800 px high and density 1.5 this gives 800 - 90 - 89 = 621 px for the grid area, and
		// signalHeight becomes 52.
		Configure.gridHeight = (int) (dm.heightPixels - 60 * dm.density - 89);
		Configure.signalHeight = (int) (35 * dm.density);
		Configure.init(this);

		// Private preferences holding the session id and the first-run flag; they are read here
		// before init needs Globals.sid.
		setting = getSharedPreferences("sid_info", Context.MODE_PRIVATE);
		textModeDialog();
		checkForUpdate();
		// An empty string stands for no session; initData fetches one through SidOperation in that
		// case.
		Globals.sid = setting.getString("sid", "");
		loader = new AsyncImageLoader();
		init();
		// Started on every create; repeated startService calls reach the same running service.
		startService(new Intent(MainActivity.this, BackgroundService.class));
	}

	private void textModeDialog() {
		// 判断是否是第一次进入系统
		if (setting.getBoolean("isFirst", true)) {
			if (ConnectivityManagerUtil.isAccessNetwork(MainActivity.this)) {
				if (!ConnectivityManagerUtil.isWifiWork(MainActivity.this)) {
					// The flag is cleared before the dialog shows, so the prompt appears once
					// whichever button is pressed.
					setting.edit().putBoolean("isFirst", false).commit();
					// 提示选择文字模式
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							MainActivity.this);
					dialog.setTitle(getString(R.string.prompt));
					dialog.setMessage(getString(R.string.isenterTextMOde));
					dialog.setPositiveButton(getString(R.string.dialog_exit_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting opens SettingActivity; declining only closes the
									// dialog.
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											SettingActivity.class);
									startActivity(intent);
								}
							});
					dialog.setNegativeButton(
							getString(R.string.dialog_exit_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					dialog.show();
				}
			}
		}
	}

	/**
	 * @category 当前版本号和服务器最新版本号进行比较 （提示是否版本升级）
	 */
	private void checkForUpdate() {
		if (ConnectivityManagerUtil.isAccessNetwork(MainActivity.this)) {
			// Prompts only when a server version is known and differs from the client's; an empty
			// server version skips the prompt.
			if (!Globals.server_version.equals("")
					&& !Globals.server_version.equals(Globals.client_version)) {
				// String.compareTo orders the two versions character by character, so the dialog
				// appears only when the server string sorts after the client string; "2.0" against
				// "1.9" gives a positive result.
				if (Globals.server_version.compareTo(
						Globals.client_version) > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							MainActivity.this);
					dialog.setTitle("版本升级");
					dialog.setMessage("发现新版本，确定升级吗？");
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The download runs off the UI thread; the task shows its own
									// progress dialog and launches the installer when it is done.
									DownloadAPKTask downloadTask = new DownloadAPKTask();
									downloadTask
											.execute(new String[] { Globals.download_url });
								}
							});
					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					dialog.show();
				}
			}
		}
	}

	/**
	 * Downloads the package at params[0] to Globals.APK_PATH, reporting percent progress, then
	 * hands the file to the system package installer.
	 */
	class DownloadAPKTask extends AsyncTask<String, Integer, String> {
		ProgressDialog updateDialog = null;

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.connect();

				// Total size from the response header, used as the divisor for progress below.
				int lenghtOfFile = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// Overwrites any earlier package at the same path.
				OutputStream output = new FileOutputStream(Globals.APK_PATH);

				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent done; 256000 of 512000 bytes gives 25600000 / 512000 = 50. total is
					// a long, so total * 100 stays in range even for large files.
					publishProgress((int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// Only a package written to its end opens the installer.
				return Globals.APK_PATH;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an exception; onPostExecute then closes the dialog without
			// opening the installer.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed on both outcomes, before the null check.
			updateDialog.cancel();
			if (result == null)
				return;
			// ACTION_VIEW with the package-archive MIME type opens the system installer on the
			// file just written.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Globals.APK_PATH)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Horizontal style shows the percent from onProgressUpdate; the dialog cannot be
			// cancelled, so the user waits until the download ends or fails.
			updateDialog = new ProgressDialog(MainActivity.this);
			updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			updateDialog.setTitle("提示更新");
			updateDialog.setMessage("正在更新新版本...");
			updateDialog.setCancelable(false);
			updateDialog.setProgress(100);
			updateDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			updateDialog.setProgress(values[0]);
		}
	}

	@Override
	public void clickEvents() {
		super.clickEvents();
		// The activity's onTouch handles the main layout and both menu entries: press feedback,
		// closing the menu and leaving delete mode.
		mainLayout.setOnTouchListener(this);
		setOnClickEvent();
		collectLayout.setOnTouchListener(this);
		downsaveLayout.setOnTouchListener(this);
		menuEvent();
	}

	private void menuEvent() {
		// 离线收藏按钮监听事件
		collectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isMain = false;
				Intent intent = new Intent(MainActivity.this,
						CollectActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.menu_in,
						R.anim.animation_out);
				// The menu is hidden after the next screen starts, so it is closed on return.
				hideMenu();
			}
		});

		// 离线下载监听事件
		downsaveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline download needs a connection; without one a toast shows and the menu
				// stays open.
				if (!ConnectivityManagerUtil
						.isAccessNetwork(MainActivity.this)) {
					Toast.makeText(MainActivity.this,
							getString(R.string.noNet), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent intent = new Intent(MainActivity.this,
						DownLoadActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.menu_in,
						R.anim.animation_out);
				hideMenu();
				isMain = false;
			}
		});
	}

	/**
	 * @category 页码转换
	 */
	private void addPagePoint() {
		// The label is 1-based: page index 0 of 3 reads "1 / 3".
		pageTv.setText((Configure.curentPage + 1) + " / "
				+ Configure.countPages);
	}

	/**
	 * @category 初始化程序
	 */
	private void init() {
		// The store list is fetched only with a network, a non-null session id, isMainFlip false
		// and isCoverFlip true.
		if (ConnectivityManagerUtil.isAccessNetwork(MainActivity.this)) {
			if (Globals.sid != null && !Globals.isMainFlip) {
				if (Globals.sid != null && Globals.isCoverFlip) {
					ShopTask shopTask = new ShopTask();
					shopTask.execute(new String[] { Globals.url + "store?sid="
							+ Globals.sid });
				}
			}
		}
		// Created before the posted runnable runs, because initGridViewsData and GridTask read
		// refreshDialog.
		helper = new DbHelper(this);
		refreshDialog = new ProgressDialog(this);
		refreshDialog.setMessage(getString(R.string.refresh));
		// Posted rather than run inline, so the first build happens on the UI thread after the
		// current work returns. The database grid comes first, and the network refresh follows
		// only when online with isCoverFlip set.
		MyHandler.post(new Runnable() {
			@Override
			public void run() {
				initDataFromDb();
				if (ConnectivityManagerUtil.isAccessNetwork(MainActivity.this)) {
					if (Globals.isCoverFlip) {
						// Cached bitmaps are released before covers are requested again.
						loader.recycleImageCache();
						initData();
					}
				}
			}

		});
	}
	
	// 从本地数据库中获取并初始化数据
	// Runs on the UI thread (through MyHandler), as the grid's adapters read the lists it rebuilds.
	private void initDataFromDb() {
		// viewList gathers channel tile views as getView binds them; it starts empty again for
		// each rebuild.
		Configure.viewList.clear();
		helper = new DbHelper(MainActivity.this);
		// Two reads of the same table: forwardList keeps the counts stored so far as the badge
		// baseline, while idList drives the channel list and the later network requests.
		forwardList = helper.getList();
		idList = helper.getList();
		newChannelList = new ArrayList<Channel>();
		for (int i = 0; i < idList.size(); i++) {
			// Rows with no id are skipped, so newChannelList can be shorter than idList. The other
			// fields are read with toString and sort is cast to Integer, so each kept row must
			// carry them.
			if (idList.get(i) != null && idList.get(i).get("id") != null) {
				channel = new Channel();
				channel.title = idList.get(i).get("title").toString();
				channel.imageUrl = idList.get(i).get("imageUrl").toString();
				channel.isLeaf = idList.get(i).get("isLeaf").toString();
				channel.id = idList.get(i).get("id").toString();
				channel.url = idList.get(i).get("url").toString();
				channel.sort = (Integer) idList.get(i).get("sort");
				channel.count = idList.get(i).get("count").toString();
				newChannelList.add(channel);	
			}
		}
		// The fixed tiles go after all channels, so the favorites and add tiles are always the
		// last two entries.
		addCollectAndAdd();
		initGridViewsData();
	}

	/**
	 * 加入收藏和添加按钮
	 */
	private void addCollectAndAdd() {
		// Marker channels: only id is set, and getView and the click listener tell them apart by
		// that id alone.
		Channel collectTag = new Channel();
		collectTag.id = "收藏";
		newChannelList.add(collectTag);
		Channel addTag = new Channel();
		addTag.id = "添加";
		newChannelList.add(addTag);
	}

	
	private void initData() {
		// Needs idList from an earlier initDataFromDb; one URL is built per row, in the same
		// order.
		Configure.viewList.clear();
		channelList = new ArrayList<Channel>();
		ides = new String[idList.size()];
		urls = new String[ides.length];
		// A session id is fetched when none is stored, because every URL below carries it.
		if (Globals.sid == null || Globals.sid.equals("")
				) {
			Globals.sid = SidOperation.getSid(this);
		}
		// Each URL is Globals.url followed by channelcover?channel_id=<id>&sid=<sid>; id 7 with
		// sid abc ends in channel_id=7&sid=abc.
		for (int i = 0; i < ides.length; i++) {
			ides[i] = idList.get(i).get("id").toString();
			urls[i] = Globals.url + "channelcover?channel_id=" + ides[i]
						+ "&sid=" + Globals.sid;
		}
		// Started through the handler, so AsyncTask.execute runs on the UI thread.
		MyHandler.sendEmptyMessage(STARTTASK);
	}
	  
	private void initGridViewsData() {
		// Float division before ceil: 7 channels plus 2 fixed tiles make 9 entries, 9 / 6.0 = 1.5,
		// giving 2 pages.
		Configure.countPages = (int) Math
				.ceil(newChannelList.size() / PAGE_SIZE);
		gridViews = new GridView[Configure.countPages];
		adapters = new MainGridAdapter[Configure.countPages];
		MyHandler.sendEmptyMessage(REMOVEVIEWS);// 在UI线程中去掉所有的布局
		// The page lists are shared through Configure, so they are cleared and refilled in place.
		if (Configure.lists != null) {
			Configure.lists.clear();
		}
		for (int i = 0; i < Configure.countPages; i++) {
			Configure.lists.add(new ArrayList<Channel>());
			// Page i takes entries i * 6 up to (i + 1) * 6, clipped to the list size; with 9
			// entries page 0 gets 0 to 5 and page 1 gets 6 to 8.
			for (int j = (int) (i * PAGE_SIZE); j < ((int) ((i + 1) * PAGE_SIZE) > newChannelList
					.size() ? newChannelList.size() : (int) ((i + 1) * PAGE_SIZE)); j++) {
				Configure.lists.get(i).add(newChannelList.get(j));
			}
		}
		// The last page is padded with null to a full 6, so every adapter reports 6 items; in that
		// example page 1 gets 3 nulls, which getView draws as hidden cells.
		if (Configure.lists.get(Configure.countPages - 1).size() < PAGE_SIZE) {
			for (int i = Configure.lists.get(Configure.countPages - 1).size(); i < PAGE_SIZE; i++) {
				Configure.lists.get(Configure.countPages - 1).add(null);
			}
		}
		// Adapters wrap the page lists themselves, so later swaps in Configure.lists show after
		// notifyDataSetChanged.
		for (int i = 0; i < adapters.length; i++) {
			adapters[i] = new MainGridAdapter(MainActivity.this,
					Configure.lists.get(i), i);
		}
		// Queued after REMOVEVIEWS, so the handler drops the old pages before adding the new ones.
		MyHandler.sendEmptyMessage(ADDVIEWS);
		// The dialogs are dismissed through the handler; the checks here only decide whether to
		// queue each message.
		if (refreshDialog != null && refreshDialog.isShowing()) {
			MyHandler.sendEmptyMessage(CANCELDIALOG);// 取消刷新提示对话框
		}
		if (loadDialog != null && loadDialog.isShowing()) {
			MyHandler.sendEmptyMessage(CANCELLOAD);// 取消加载数据提示对话框
		}
		MyHandler.sendEmptyMessage(CANCELDELETEDIALOG);// 取消删除对话框
		// The label comes last, once the pages exist.
		MyHandler.sendEmptyMessage(ADDPAGEPOINT);// 添加页码提示文本
		System.gc();
	}

	/**
	 * @descript 每页中各个显示频道的布局
	 * @param i
	 * @return 每页的布局view
	 */
	public GridView addGridView(int i) {
		// One DragGrid per page index i, also kept in gridviews.
		gridView = new DragGrid(this);
		gridView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridviews.add(gridView);
		gridView.setAdapter(adapters[i]);
		gridView.setNumColumns(2);// 每页按两列来布局
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		// 整个区域失去焦点效果设置
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The listener is bound to page i, which it uses to index Configure.lists.
		gridView.setOnItemClickListener(new GridViewItemClickListener(i));
		gridView.setPageListener(new G_PageListener() {
			// Action 0 asks for a page change: snap to that page, update the label, and clear
			// Configure.isChangingPage after 800 ms.
			public void page(int action, int page) {
				switch (action) {
				case 0:
					mScrollLayout.snapToScreen(page);
					setCurPoint(page);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Configure.isChangingPage = false;
						}
					}, 800);
					break;
				}
			}
		});
		gridView.setOnItemChangeListener(new G_ItemChangeListener() {
			@Override
			public void change(int start, int end, int currentPage) {
				// Both page indexes must lie inside Configure.lists and start inside the source
				// page before anything changes.
				if ((Configure.curentPage - currentPage) < Configure.lists
						.size()
						&& Configure.curentPage < Configure.lists.size()) {
					if (start < Configure.lists.get(
							Configure.curentPage - currentPage).size()) {
						Channel channel1 = Configure.lists
								.get(Configure.curentPage - currentPage).get(
										start);
						Channel channel2 = Configure.lists.get(
								Configure.curentPage).get(end);
						// The database swap comes first, then forwardList is reloaded so the badge
						// baselines follow the new order.
						helper.exchange(channel1,
								channel2);
						helper = new DbHelper(MainActivity.this);
						forwardList = helper.getList();
						// The in-memory sort values are swapped to match.
						int tempSort = channel1.sort;
						channel1.sort = channel2.sort;
						channel2.sort = tempSort;
						// Each swap adds at an index and removes the element pushed one place
						// right, which replaces the entry without shifting the rest.
						Configure.lists.get(Configure.curentPage - currentPage)
								.add(start, channel2);
						Configure.lists.get(Configure.curentPage - currentPage)
								.remove(start + 1);
						Configure.lists.get(Configure.curentPage).add(end,
								channel1);
						Configure.lists.get(Configure.curentPage)
								.remove(end + 1);
						// newChannelList gets the same swap at the global indexes page * 6 +
						// position, keeping it aligned with Configure.lists and forwardList.
						newChannelList
								.add((Configure.curentPage - currentPage) * 6
										+ start, channel2);
						newChannelList.remove((Configure.curentPage - currentPage)
								* 6 + start + 1);
						newChannelList.add(Configure.curentPage * 6 + end,
								channel1);
						newChannelList.remove(Configure.curentPage * 6 + end
								+ 1);
						// isDrag makes getView inflate fresh views until setCurPoint clears it;
						// invisiblePosition hides the tile at the drop target's global index until
						// onRestart resets it to -1.
						Configure.isDrag = true;
						Configure.invisiblePosition = Configure.curentPage * 6
								+ end;

						adapters[Configure.curentPage - currentPage]
								.notifyDataSetChanged();
						adapters[Configure.curentPage].notifyDataSetChanged();
					}
				}
			}
		});
		return gridView;
	}

	private void setOnClickEvent() {
		// 添加按钮跳转实现
		topaddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ShopActivity.class);
				// CLEAR_TOP finishes any activities above an existing ShopActivity rather than
				// stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Custom transitions only from SDK level Eclair, where overridePendingTransition
				// is available.
				if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.shop_in, R.anim.noanim);
				}
				isMain = false;
			}
		});

		// 设置按钮
		settingImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the custom menu is open, this button does nothing.
				if (menuLayout.getVisibility() != View.VISIBLE) {
					Intent menuIntent = new Intent(MainActivity.this,
							SettingActivity.class);
					startActivity(menuIntent);
					if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(R.anim.menu_in,
								R.anim.animation_out);
					}
				}
			}
		});

		// 刷新按钮
		refreshImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (menuLayout.getVisibility() != View.VISIBLE) {
					if (ConnectivityManagerUtil
							.isAccessNetwork(MainActivity.this)) {
						// isRef is true while a GridTask runs, so a second refresh is refused with
						// a toast.
						if (isRef) {
							Toast.makeText(MainActivity.this, "已经在刷新", Toast.LENGTH_SHORT)
									.show();
						} else {
							isMain = true;
							refreshDialog.show();
							// Baseline counts are read again before the network refresh, so badges
							// compare against what is stored now; initData reuses idList from the
							// last database load.
							DbHelper dh = new DbHelper(MainActivity.this);
							forwardList = dh.getList();
							initData();
						}
					} else {
						Toast.makeText(MainActivity.this,
								getString(R.string.noNet), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		// 帮助
		helpImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				helpImage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is handled in a fixed order: close the help overlay, then the menu, then delete
		// mode, and only then ask to exit; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isHelpShow) {
				helpImage.setVisibility(View.GONE);
				isHelpShow = false;
			} else if (menuLayout.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else if (Configure.isDeleteMode) {
				Configure.isDeleteMode = false;
				// Leaving delete mode hides the delete button on every tile view collected in
				// viewList.
				for (int i = 0; i < Configure.viewList.size(); i++) {
					Configure.viewList.get(i)
							.findViewById(R.id.mainadapter_deleteImage)
							.setVisibility(View.INVISIBLE);
				}
			} else {
				exit();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showMenu() {
		// Visibility changes first and the animation is attached after; hideMenu follows the same
		// pattern.
		menuLayout.setVisibility(View.VISIBLE);
		menuLayout.setAnimation(AnimationUtils.loadAnimation(MainActivity.this,
				R.anim.menu_in));
	}

	private void hideMenu() {
		menuLayout.setVisibility(View.GONE);
		menuLayout
				.setAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_out));
	}

	private void exit() {
		// Asks before leaving. Accepting clears cached files past their keep time, blanks the six
		// saved draft strings for "qq" and "sina" in the content preferences, marks the next start
		// as a first entry and finishes the activity.
		new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.dialog_exit_title)
				.setMessage(R.string.dialog_exit_message)
				.setPositiveButton(R.string.dialog_exit_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								FileDir.clearCacheOverSaveTime(MainActivity.this);
								// 清空本地缓存中保存的草稿信息
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("send_qq", "")
										.commit();
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("comment_qq", "")
										.commit();
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("forward_qq", "")
										.commit();
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("send_sina", "")
										.commit();
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("comment_sina", "")
										.commit();
								getSharedPreferences("content", Context.MODE_PRIVATE)
										.edit().putString("forward_sina", "")
										.commit();
								Globals.isFirstEntry = true;
								finish();
							}
						})
				.setNegativeButton(R.string.dialog_exit_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Binds one page's tiles. list is that page's own list inside Configure.lists, six entries
	 * after padding, and page turns a position into the global index page * 6 + position used with
	 * forwardList and invisiblePosition.
	 */
	public class MainGridAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<Channel> list;
		public boolean showImage;

		/**
		 * Child views of one tile, stored as the view's tag.
		 */
		class ViewHolder {
			public RelativeLayout mainLayout;
			public ImageView logo;
			public TextView title;
			public TextView count;
			public ImageView deleteImage;
			public ImageView shadowImage;
			public ProgressBar loadBar;
			public RelativeLayout loadBg;
		}

		public boolean isChange;
		private Context context;
		/**
		 * Used by deleteChannel to sign out of a weibo account when its channel is removed.
		 */
		private WeiboExitService weiboService;
		/**
		 * The adapter's own DbHelper, separate from the activity's helper field.
		 */
		private DbHelper helper;
		private int page;

		public MainGridAdapter(Context context, ArrayList<Channel> list,
				int page) {
			this.list = list;
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.weiboService = new WeiboExitService(context);
			this.helper = new DbHelper(context);
			this.page = page;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Same-page swap: the two channels trade places in the database, their sort values, the
		 * current page list and newChannelList, and forwardList is reloaded. On page 2, positions
		 * 0 and 4 touch newChannelList entries 12 and 16. The adapter is not notified here.
		 */
		public void exchange(int startPosition, int endPosition) {
			Object endObject = getItem(endPosition);
			Object startObject = getItem(startPosition);
			Channel startChannel = (Channel) startObject;
			Channel endChannel = (Channel) endObject;
			helper.exchange(startChannel, endChannel);
			forwardList = helper.getList();
			int tempSort = startChannel.sort;
			startChannel.sort = endChannel.sort;
			endChannel.sort = tempSort;
			Configure.lists.get(Configure.curentPage).add(startPosition,
					endChannel);
			Configure.lists.get(Configure.curentPage).remove(startPosition + 1);
			Configure.lists.get(Configure.curentPage).add(endPosition,
					startChannel);
			Configure.lists.get(Configure.curentPage).remove(endPosition + 1);
			newChannelList.add(Configure.curentPage * 6 + startPosition,
					endChannel);
			newChannelList
					.remove(Configure.curentPage * 6 + startPosition + 1);
			newChannelList.add(Configure.curentPage * 6 + endPosition,
					startChannel);
			newChannelList.remove(Configure.curentPage * 6 + endPosition + 1);
		}

		/**
		 * Draws one tile. Null padding cells are hidden, the two marker ids show fixed icons, and
		 * channels get a title, a new-item badge, an optional delete button and an asynchronously
		 * loaded cover.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.d("getView", "position" + position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adapter_main, null);
				holder.mainLayout = (RelativeLayout) convertView
						.findViewById(R.id.mainadapterLayout);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.mainadapter_image);
				holder.title = (TextView) convertView
						.findViewById(R.id.mainadapter_tv);
				holder.count = (TextView) convertView
						.findViewById(R.id.mainadapter_count);
				holder.deleteImage = (ImageView) convertView
						.findViewById(R.id.mainadapter_deleteImage);
				holder.shadowImage = (ImageView) convertView
						.findViewById(R.id.grid_shadow);
				holder.loadBar = (ProgressBar) convertView
						.findViewById(R.id.mainadapter_bar);
				holder.loadBg = (RelativeLayout) convertView
						.findViewById(R.id.loadBg);
				convertView.setTag(holder);
			} else {
				// While Configure.isDrag is set, a recycled view is discarded and a fresh one
				// inflated, the same as when convertView is null.
				if (Configure.isDrag) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.adapter_main, null);
					holder.mainLayout = (RelativeLayout) convertView
							.findViewById(R.id.mainadapterLayout);
					holder.logo = (ImageView) convertView
							.findViewById(R.id.mainadapter_image);
					holder.title = (TextView) convertView
							.findViewById(R.id.mainadapter_tv);
					holder.count = (TextView) convertView
							.findViewById(R.id.mainadapter_count);
					holder.deleteImage = (ImageView) convertView
							.findViewById(R.id.mainadapter_deleteImage);
					holder.shadowImage = (ImageView) convertView
							.findViewById(R.id.grid_shadow);
					holder.loadBar = (ProgressBar) convertView
							.findViewById(R.id.mainadapter_bar);
					holder.loadBg = (RelativeLayout) convertView
							.findViewById(R.id.loadBg);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			}
			// Padding cells from the last page have no channel; every child is hidden but the cell
			// keeps its grid slot.
			if (list.get(position) == null) {
				holder.mainLayout.setVisibility(View.INVISIBLE);
				holder.loadBg.setVisibility(View.INVISIBLE);
				holder.logo.setVisibility(View.INVISIBLE);
				holder.title.setVisibility(View.INVISIBLE);
				holder.count.setVisibility(View.INVISIBLE);
				holder.deleteImage.setVisibility(View.INVISIBLE);
				holder.shadowImage.setVisibility(View.INVISIBLE);
				holder.loadBar.setVisibility(View.INVISIBLE);
			} else {
				// The tile at the last drag's drop index is hidden; its data is still bound below.
				if (Configure.invisiblePosition == page * 6 + position) {
					holder.mainLayout.setVisibility(View.INVISIBLE);
					holder.loadBg.setVisibility(View.INVISIBLE);
					holder.logo.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.INVISIBLE);
					holder.count.setVisibility(View.INVISIBLE);
					holder.deleteImage.setVisibility(View.INVISIBLE);
					holder.shadowImage.setVisibility(View.INVISIBLE);
					holder.loadBar.setVisibility(View.INVISIBLE);
				}
				// The cell is at least picHeight plus 20 dp tall, while the logo and shadow are
				// picHeight tall; 165 at density 1.5 gives at least 195.
				holder.mainLayout.setMinimumHeight((int) (picHeight + 20
						* Configure.screenDensity));
				holder.logo.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, picHeight));
				holder.shadowImage.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, picHeight));
				// Marker ids from addCollectAndAdd: both show a centered icon on white, with text,
				// badge, shadow and spinner hidden.
				if (list.get(position).id.equals("添加")) {
					holder.loadBg.setBackgroundColor(Color.WHITE);
					holder.logo.setScaleType(ScaleType.CENTER);
					holder.logo.setImageResource(R.drawable.icon_add);
					holder.title.setVisibility(View.INVISIBLE);
					holder.count.setVisibility(View.INVISIBLE);
					holder.shadowImage.setVisibility(View.INVISIBLE);
					holder.loadBar.setVisibility(View.GONE);
				} else if (list.get(position).id.equals("收藏")) {
					holder.loadBg.setBackgroundColor(Color.WHITE);
					holder.logo.setScaleType(ScaleType.CENTER);
					holder.logo.setImageResource(R.drawable.icon_fav);
					holder.title.setVisibility(View.INVISIBLE);
					holder.count.setVisibility(View.INVISIBLE);
					holder.shadowImage.setVisibility(View.INVISIBLE);
					holder.loadBar.setVisibility(View.GONE);
				} else {
					holder.loadBar.setVisibility(View.VISIBLE);
					// Channel tile views are collected for delete mode; the list grows on each
					// bind and is emptied only by the rebuilds.
					Configure.viewList.add(convertView);
					holder.title.setText(list.get(position).title);
					// forwardList holds one row per database channel in the order of
					// newChannelList, so an index past its end gets no baseline and no badge.
					int index = page * 6 + position;
					String forwardCount = null;
					String nowCount = null;
					if (index < forwardList.size()) {
						forwardCount = forwardList.get(index).get("count")
								.toString();
						nowCount = list.get(position).count;
					}

					// The badge shows items added since the baseline: "10" stored and "25" now
					// shows 15; "10" and "150" gives 140, shown as 99; a baseline of 0 or no
					// increase hides it.
					if (nowCount != null && !nowCount.equals("")
							&& forwardCount != null
							&& !forwardCount.equals("")) {
						final int fc = Integer.parseInt(forwardCount);
						int nc = Integer.parseInt(nowCount);
						Integer newCount = nc - fc;
						if (fc == 0) {
							holder.count.setVisibility(View.INVISIBLE);
						} else if (newCount > 0) {
							if (newCount > 99) {
								holder.count.setVisibility(View.VISIBLE);
								holder.count.setText("99");
							} else {
								holder.count.setVisibility(View.VISIBLE);
								holder.count.setText(String.valueOf(newCount));
							}
						} else {
							holder.count.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.count.setVisibility(View.INVISIBLE);
					}
					// In delete mode the badge gives way to the delete button, which asks for
					// confirmation before deleteChannel removes the channel at this position.
					if (Configure.isDeleteMode) {
						holder.count.setVisibility(View.INVISIBLE);
						holder.deleteImage.setVisibility(View.VISIBLE);
						holder.deleteImage
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(
												context);
										alertDialog.setTitle(R.string.sure);
										alertDialog.setMessage(R.string.sureToCancel);
										alertDialog
												.setPositiveButton(
														context.getResources()
																.getString(
																		R.string.dialog_exit_ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																String id = list
																		.get(position).id;
																deleteChannel(
																		id,
																		position);
															}
														});
										alertDialog.setNegativeButton(context
												.getResources()
												.getString(
														R.string.dialog_exit_cancel),
												null);
										alertDialog.show();
									}
								});

					}

					// A blank image URL leaves the spinner showing and makes no request.
					if (list.get(position).imageUrl != null
							&& !list.get(position).imageUrl.trim().equals("")) {
						isMain = true;
						final String id = list.get(position).id;
						String imageUrl = list.get(position).imageUrl;
						final String end = imageUrl.substring(imageUrl
								.lastIndexOf(".") + 1);
						String requestUrl = null;
						try {
							// Ids 1 and 2, the weibo channels, use the URL as stored. Others ask
							// for a resized copy by inserting ".c<width>x<height>" before the
							// extension, so img/cover.jpg at 200 by 165 becomes
							// img/cover.c200x165.jpg.
							if (id.equals("1") || id.equals("2")) {
								requestUrl = imageUrl;
							} else {
								requestUrl = imageUrl.substring(0,
										imageUrl.lastIndexOf("."))
										+ ".c"
										+ picWidth
										+ "x"
										+ picHeight + "." + end;
							}
							final ImageView logo = holder.logo;
							final ProgressBar loadBar = holder.loadBar;
							// A bitmap returned directly and one delivered to the callback get the
							// same treatment: weibo covers are cropped to the tile size and
							// centre-cropped, and the others are stretched to fit.
							Bitmap bitmap = loader.loadBitmap(requestUrl,
									new ImageCallback() {
										@Override
										public void imageLoaded(
												Bitmap imageBitmap,
												String imageUrl) {
											try {
												if (imageBitmap != null
														&& !imageBitmap.isRecycled()) {
													if (id.equals("1")
															|| id.equals("2")) {
														logo.setScaleType(ScaleType.CENTER_CROP);

														logo.setImageDrawable(new BitmapDrawable(
																ImageCrop(imageBitmap)));
													} else {
														logo.setScaleType(ScaleType.FIT_XY);
														logo.setImageDrawable(new BitmapDrawable(
																imageBitmap));
													}
													logo.setImageBitmap(imageBitmap);
													loadBar.setVisibility(View.GONE);
												} else {
													// A null or recycled bitmap keeps the spinner
													// visible.
													loadBar.setVisibility(View.VISIBLE);
												}
											} catch (Exception e) {
											}
										}
									});
							if (bitmap != null && !bitmap.isRecycled()) {
								if (id.equals("1") || id.equals("2")) {
									holder.logo
											.setScaleType(ScaleType.CENTER_CROP);

									holder.logo
											.setImageDrawable(new BitmapDrawable(
													ImageCrop(bitmap)));
								} else {
									holder.logo.setScaleType(ScaleType.FIT_XY);
									holder.logo
											.setImageDrawable(new BitmapDrawable(
													bitmap));
								}
								holder.logo.setImageBitmap(bitmap);
								holder.loadBar.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							// Any failure here leaves the spinner on; an image URL with no dot,
							// for one, makes substring(0, -1) throw.
							holder.loadBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			return convertView;
		}

		public Bitmap ImageCrop(Bitmap bitmap) {
			return ImageZoom.extractThumbnail(bitmap, picWidth, picHeight);
		}

		/**
		 * @Description: 删除订阅源
		 * @param id
		 * @param position
		 */
		private void deleteChannel(final String id, final int position) {
			// The delete dialog stays up until the rebuild in initDataFromDb queues
			// CANCELDELETEDIALOG.
			deleteDialog.show();
			System.gc();
			loader.recycleImageCache();
			// The database delete and the rebuild run later on the UI thread through MyHandler;
			// the weibo sign-out below runs first, straight away.
			MyHandler.post(new Runnable() {
				public void run() {
					helper.delete(id);
					forwardList = helper.getList();
					initDataFromDb();
				}
			});

			// Ids 1 and 2 are the "sina" and "qq" weibo channels, so deleting one also signs out
			// of that account.
			if (id.equals("1")) {
				weiboService.exitWeibo("sina");
			} else if (id.equals("2")) {
				weiboService.exitWeibo("qq");
			}
			System.gc();
		}

		private void recycleImage() {
			System.gc();
		}
	}

	/**
	 * @category 异步请求频道数据
	 * 
	 */
	class GridTask extends AsyncTask<String, Integer, ArrayList<Channel>> {
		/**
		 * Runs off the UI thread: each URL is fetched and parsed in turn. A parse failure marks
		 * the whole refresh as failed, but later channels are still fetched.
		 */
		@Override
		protected ArrayList<Channel> doInBackground(String... params) {
			// Set here and cleared in onPostExecute, so the refresh button can see that a refresh
			// is in progress.
			isRef = true;
			InputStream is = null;
			try {
				for (int i = 0; i < params.length; i++) {
					MainParser handler = new MainParser();
					is = HttpUtil.doGetRequestStream(params[i]);
					if (!XmlSAXParser.excuteXmlParser(handler, is)) {
						gridIsNull = true;
					} else {
						channel = handler.getChannel();
						// sort comes from the database row at the same index as the URL, and the
						// channel is then written back so counts and covers are stored.
						channel.sort = (Integer) idList.get(i).get("sort");
						helper.update(channel);
						channelList.add(channel);
					}
				}
			} catch (Exception e) {
				// The list misses the channels from here on, so it must not replace the grid.
				gridIsNull = true;
				e.printStackTrace();
			}
			// The list is returned even after a failure; onPostExecute checks gridIsNull instead.
			return channelList;
		}

		@Override
		protected void onPostExecute(ArrayList<Channel> result) {
			super.onPostExecute(result);
			isRef = false;
			// On failure the grid stays as it was, the dialog closes with a timeout toast, and the
			// flag resets for the next try.
			if (gridIsNull) {
				refreshDialog.dismiss();
				Toast.makeText(MainActivity.this,
						getString(R.string.net_timeout), Toast.LENGTH_SHORT)
						.show();
				gridIsNull = false;
			} else {
				// On success the network list replaces the channel list, gets the two fixed tiles
				// and is paged again.
				newChannelList.clear();
				newChannelList = result;
				addCollectAndAdd();
				initGridViewsData();
			}
		}
	}

	/**
	 * Shared between GridTask and the UI: gridIsNull marks a failed refresh and isRef a running
	 * one.
	 */
	boolean gridIsNull = false;
	boolean isRef = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back always closes the custom menu.
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		}
		for (int i = 0; i < Configure.countPages; i++) {
			if (gridViews[i] != null) {
				gridViews[i].setOnItemClickListener(new GridViewItemClickListener(
						i));
			}
		}
		// Flags set by other screens ask for a reload, from the database first and then from the
		// network; each branch clears its flags before refreshing.
		if (Globals.mediaList) {
			MyHandler.post(new Runnable() {
				@Override
				public void run() {
					initDataFromDb();
					Globals.mediaList = false;
					initData();
				}
			});
		} else if (Globals.editList || Globals.weibo) {
			MyHandler.post(new Runnable() {
				@Override
				public void run() {
					initDataFromDb();
					Globals.mediaList = false;
					Globals.editList = false;
					Globals.weibo = false;
					initData();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Globals.isFirstOffLineDownload) {
			Globals.isFirstOffLineDownload = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// -1 matches no global index, so no tile stays hidden after returning.
		Configure.invisiblePosition = -1;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is shut down before its cache is released.
		if (loader != null) {
			loader.shutDown();
			loader.recycleImageCache();
		}
		System.gc();
	}

	/**
	 * Reads the stream to its end one byte at a time and returns the bytes; null input gives null.
	 * available() only sizes the first buffer, and the stream is left open for the caller.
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

	/**
	 * Any page change ends drag mode for getView and updates the 1-based label.
	 */
	private void setCurPoint(int index) {
		Configure.isDrag = false;
		pageTv.setText((index + 1) + " / " + Configure.countPages);
	}

	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);
	}

	/**
	 * Click handler for one page; currentPage is fixed when the grid is built.
	 */
	class GridViewItemClickListener implements OnItemClickListener {
		int currentPage;

		public GridViewItemClickListener(int i) {
			currentPage = i;
		}

		public void onItemClick(AdapterView<?> gridview, View label, int positionInPage,
				long id) {
			// In delete mode a tap only leaves the mode.
			if (Configure.isDeleteMode) {
				Configure.isDeleteMode = false;
				for (int i = 0; i < Configure.viewList.size(); i++) {
					Configure.viewList.get(i)
							.findViewById(R.id.mainadapter_deleteImage)
							.setVisibility(View.INVISIBLE);
				}
			} else {
			
				// Padding cells are null and ignore taps.
				if (Configure.lists.get(currentPage).get(positionInPage) != null) {
					if (Configure.lists.get(currentPage).get(positionInPage).id
							.equals("添加")) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, ShopActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							overridePendingTransition(R.anim.shop_in,
									R.anim.noanim);
						}
					} else if (Configure.lists.get(currentPage).get(positionInPage).id
							.equals("收藏")) {
						Intent intent = new Intent(MainActivity.this,
								CollectActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.menu_in,
								R.anim.animation_out);
					} else {
						int newCount = 0;
						// Global index shared by forwardList and newChannelList; page 1, position
						// 2 is entry 8.
						int position = currentPage * 6 + positionInPage;
						String forwardCount = forwardList.get(position)
								.get("count").toString();
						String nowCount = newChannelList.get(position).count;
						// newCount is the same difference the badge shows, without the 99 cap, and
						// a baseline of 0 gives 0. Globals.hasNew records whether it is positive;
						// a count that is not a number leaves newCount at 0 and hasNew unchanged.
						if (nowCount != null) {
							try {
								int fc = Integer.parseInt(forwardCount);
								int nc = Integer.parseInt(nowCount);
								newCount = nc - fc;
								if (fc == 0) {
									newCount = 0;
								}
								if (newCount > 0) {
									Globals.hasNew = true;
								} else {
									Globals.hasNew = false;
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						// Weibo channels set Globals.k_weibo_type for WeiboListActivity; the
						// others open MediaListActivity with the channel's id, url, isLeaf, title,
						// imageUrl, newCount and from set to "main".
						if (newChannelList.get(position).id.equals("1")) {
							Globals.k_weibo_type = "sina";
							Intent intent = new Intent(MainActivity.this,
									WeiboListActivity.class);
							startActivity(intent);
						} else if (newChannelList.get(position).id.equals("2")) {
							Globals.k_weibo_type = "qq";
							Intent intent = new Intent(MainActivity.this,
									WeiboListActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									MediaListActivity.class);
							intent.putExtra("id", newChannelList.get(position).id);
							intent.putExtra("url",
									newChannelList.get(position).url);
							intent.putExtra("isLeaf",
									newChannelList.get(position).isLeaf);
							intent.putExtra("newCount", newCount);
							intent.putExtra("title",
									newChannelList.get(position).title);
							intent.putExtra("from", "main");
							intent.putExtra("imageUrl",
									newChannelList.get(position).imageUrl);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							System.out.println("uuuuu " + newChannelList.get(position).url);
						}
					}
					MainActivity.isMain = false;

				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressed look for the two menu entries: any action other than ACTION_UP shows the focused
		// image and darker text.
		if (v.getId() == R.id.collectLayout) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				collectImage.setBackgroundResource(R.drawable.fav_unfocused);
				collectTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				collectImage.setBackgroundResource(R.drawable.fav_focused);
				collectTv.setTextColor(Color.rgb(111, 92, 64));
			}
		}
		if (v.getId() == R.id.downsaveLayout) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				downsaveImage.setBackgroundResource(R.drawable.downsave_unfocused);
				downloadTv.setTextColor(Color.rgb(169, 157, 127));
			} else {
				downsaveImage.setBackgroundResource(R.drawable.downsave_focused);
				downloadTv.setTextColor(Color.rgb(111, 92, 64));
			}
		}

		// A touch down above the visible menu closes it; Y is compared with Globals.height less
		// the menu height, so with 800 and 120 a touch at 500 closes it.
		if (v.getId() == R.id.mainLayout) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& menuLayout.getVisibility() == View.VISIBLE) {
				if (event.getY() < Globals.height - menuLayout.getHeight()) {
					hideMenu();
					return false;
				}
			}
		}
		// Any touch that reaches here ends delete mode.
		if (Configure.isDeleteMode) {
			Configure.isDeleteMode = false;
			for (int i = 0; i < Configure.viewList.size(); i++) {
				Configure.viewList.get(i)
						.findViewById(R.id.mainadapter_deleteImage)
						.setVisibility(View.INVISIBLE);
			}
		}
		// Returning false leaves the event unconsumed, so click listeners on the same views still
		// fire.
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key toggles the custom layout; returning false keeps the system options menu
		// from showing.
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		// 必须返回true，onMenuOpened才会被调用
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Fetches the store list for this session and saves the bytes as shop.xml in the cover folder;
	 * it returns nothing and has no post step.
	 */
	class ShopTask extends AsyncTask<String, Integer, ArrayList<Shop>> {
		@Override
		protected ArrayList<Shop> doInBackground(String... params) {
			String path = Globals.FILE_PATH_COVER + "shop.xml";
			InputStream inputStream = HttpUtil
					.doGetRequestStream(params[0]);
			if (inputStream != null) {
				try {
					FileUtil.writeToFile(path, InputStreamToByte(inputStream));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}
	}
}
