/*
 * Lets the user pick one microblog friend and returns that friend's display name to the calling
 * screen. On start it shows stored recent contacts if there are any; otherwise it asks the server
 * for the full friend list. The network callback keeps the stream and posts HTTP_GET_WEIBO_FRIENDS
 * to myHandler, which starts a worker thread that parses the XML into friendList and posts
 * GONELAYOUT and ADAPTER back. Three lists share one ListView: isSearch picks searchList first,
 * then latestfredSelectorStatus picks latestList or friendList, and the item click uses the same
 * rule so positions line up.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.WeiboFriendAdapter;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.WeiboFriendService;
import com.welrenix.orange.entity.weibo.WeiboFriend;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.Pinyin4j;
import com.welrenix.orange.util.xmlUtil.WeiboFriendHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 微博选择好友
 */

public class WeiboFriendActivity extends Activity {

	private EditText searchText;
	private ImageButton searchBtn,latestfrdsBtn,myfrdsBtn,btnBack;
	private ListView friendListView;
	private WeiboFriendAdapter adapter;
	private WeiboFriendService service;
	private RelativeLayout loadRel,threeRel;
	private LinearLayout sencodRel;

	private List<WeiboFriend> friendList;//我的微友
	private List<WeiboFriend> latestList;//最近联系人
	private List<WeiboFriend> searchList;//搜索列表
	
	/**
	 * True while the recent-contacts tab is active. Only changeBackgroundSelector flips it.
	 */
	private boolean latestfredSelectorStatus = true;
	/**
	 * When set, searchList is shown and clicked, whatever tab is active.
	 */
	private boolean isSearch = false;
	
	private WeiboFriendHandler fHandler;
	/**
	 * Written by the network callback and read by the parse thread started from the
	 * HTTP_GET_WEIBO_FRIENDS message.
	 */
	private InputStream inputStream;
	private InputMethodManager inputMethodManager;
	private AsyncImageLoader imageTask;

	/**
	 * Message codes handled by myHandler on the main thread.
	 */
	final private int HTTP_GET_WEIBO_FRIENDS = 0x00;
	final private int ADAPTER = 0x01;
	final private int ADAPTERNOTIFY = 0x02;
	final private int GONELAYOUT = 0x03;
	/** The result code returned to the caller with the chosen friend; not Activity.RESULT_OK (-1). */
	final private int RESULT_FRIEND_CHOSEN = 200;
	
	final private String KEY = "WeiboFriendActivity";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is caught only while search mode hides the tab bar (the search button sets
		// sencodRel to GONE). Otherwise it keeps its default behaviour, which normally closes the
		// screen.
		if ((KeyEvent.KEYCODE_BACK == keyCode) && (sencodRel.getVisibility() == View.GONE)) {
			searchText.setText("");
			sencodRel.setVisibility(View.VISIBLE);
			searchList.clear();
			// Recent contacts are reloaded only if that tab is the one ADAPTER will bind.
			// friendList stays in memory.
			if(latestfredSelectorStatus){
				latestList = service.getWeiboFriendList(Globals.k_weibo_type);
			}
			myHandler.sendEmptyMessage(ADAPTER);
			isSearch = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViews must come first: it sets up the window before setContentView, and initDatas
		// and clickEvents use its views.
		findViews();
		initDatas();
		clickEvents();
	}

	private void findViews() {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_weibo_friend);
		searchText = (EditText) findViewById(R.id.searchText);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		latestfrdsBtn = (ImageButton) findViewById(R.id.latestfrdsBtn);
		myfrdsBtn = (ImageButton) findViewById(R.id.myfrdsBtn);
		loadRel = (RelativeLayout) findViewById(R.id.loadRel);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		friendListView = (ListView) findViewById(R.id.friendListView);
		sencodRel = (LinearLayout) findViewById(R.id.sencodRel);
		threeRel = (RelativeLayout) findViewById(R.id.threeRel);
	}
	
	private void initDatas() {
		inputMethodManager = (InputMethodManager) searchText.getContext().getSystemService(INPUT_METHOD_SERVICE);
		service = new WeiboFriendService(this);
		latestList = service.getWeiboFriendList(Globals.k_weibo_type);
		searchList = new ArrayList<WeiboFriend>();
		fHandler = new WeiboFriendHandler();
		imageTask = new AsyncImageLoader();
		// The flag is set to the opposite of the wanted tab because changeBackgroundSelector
		// toggles it. With stored contacts: false flips to true, the recent tab is highlighted and
		// ADAPTER binds latestList. With none: true flips to false, the friends tab shows and the
		// list is fetched.
		if (latestList != null && latestList.size() > 0) {
			latestfredSelectorStatus = false;
			changeBackgroundSelector();
			myHandler.sendEmptyMessage(ADAPTER);
		} else {
			latestfredSelectorStatus = true;
			changeBackgroundSelector();
			loadRel.setVisibility(View.VISIBLE);
			getInputStream();
		}
	}
	
	private void clickEvents() {
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		searchText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the search box shows the threeRel overlay. Returning false lets the
				// EditText still take focus and open the keyboard.
				threeRel.setVisibility(View.VISIBLE);
				return false;
			}
		});
		threeRel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				threeRel.setVisibility(View.GONE);
			}
		});
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				inputMethodManager.hideSoftInputFromWindow(
									searchText.getApplicationWindowToken(), 0);
				sencodRel.setVisibility(View.GONE);
				threeRel.setVisibility(View.GONE);
				isSearch = true;
				// Searching needs the full friendList. If it is missing or empty, the list is
				// fetched first; isSearch is already true, so getData's thread runs searchResult
				// itself.
				if ((friendList == null) || (friendList.size() == 0)) {
					// Clearing latestList and notifying blanks the view when the adapter is bound
					// to that list.
					latestList.clear();
					myHandler.sendEmptyMessage(ADAPTERNOTIFY);
					loadRel.setVisibility(View.VISIBLE);
					getInputStream();
				} else {
					searchResult();
					myHandler.sendEmptyMessage(ADAPTER);
				}
			}
		});
		latestfrdsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle only when not already on the recent tab; an unconditional call would
				// switch away from it.
				if(!latestfredSelectorStatus){
					changeBackgroundSelector();
				}
				latestList = service.getWeiboFriendList(Globals.k_weibo_type);
				myHandler.sendEmptyMessage(ADAPTER);
			}
		});
		myfrdsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Fetches only when friendList was never loaded. An empty loaded list is just
				// rebound.
				if(friendList == null ) {
					latestList.clear();
					myHandler.sendEmptyMessage(ADAPTERNOTIFY);
					loadRel.setVisibility(View.VISIBLE);
					getInputStream();
				}else{
					myHandler.sendEmptyMessage(ADAPTER);
				}
				// Switch the highlight to the friends tab only if the recent tab was active.
				if(latestfredSelectorStatus){
					changeBackgroundSelector();
				}
			}
		});
		friendListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
										int position, long arg3) {
				WeiboFriend friend = null; 
				// Same choice as the ADAPTER case, so position indexes the list that is on screen.
				if(isSearch){
					friend = searchList.get(position);
				} else {
					if(latestfredSelectorStatus){
						friend = latestList.get(position);
					}else{
						friend = friendList.get(position);
					}
				}
				if(friend != null) {
					// A friend picked from the full list is stored through service, unless already
					// present. This is the store latestList is read from.
					if ((!latestfredSelectorStatus) && (!service.isExistFriendById(friend.getUserid(), Globals.k_weibo_type))) {
						service.addWeiboFriend(friend, Globals.k_weibo_type);
					}
					Intent intent = new Intent();
					// The caller's extra picks the target class. The result always carries the
					// chosen name under "nickname".
					if(getIntent().getBooleanExtra("isFromWeiboSend", false)){
						intent.setClass(WeiboFriendActivity.this, WeiboSendActivity.class);
					}else{
						intent.setClass(WeiboFriendActivity.this, WeiboCommentOrForwardActivity.class);
					}
					Bundle bundle = new Bundle();
					bundle.putString("nickname", friend.getShowname());
					intent.putExtras(bundle);
					setResult(RESULT_FRIEND_CHOSEN, intent);
					finish();
				}
			}
		});
	}

	//获得输入流
	private void getInputStream() {
		// 调用微博加关注接口
		String requestStr = Globals.K_URL_WEIBOFOLLOW + "?sid=" + Globals.sid + "&type=" + Globals.k_weibo_type;
		// The callback only stores the stream and posts a message, so parsing is started from
		// myHandler.
		DataCenter.execute(requestStr, Globals.TYPE_WEIBO,
				new CallBack() {
					@Override
					public void DataCallBack(InputStream stream) {
						inputStream = stream;
						myHandler.sendEmptyMessage(HTTP_GET_WEIBO_FRIENDS);
					}
				});
	}

	//解析请求结果
	private void getData() {
		// The XML is parsed off the main thread. Results reach the UI only through myHandler
		// messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean result = XmlSAXParser.excuteXmlParser(fHandler,inputStream);
					if(result){
						friendList = fHandler.getWeiboFriendList();
						// Filters only when a search started the fetch; otherwise it does nothing.
						searchResult();
						myHandler.sendEmptyMessage(GONELAYOUT);
						myHandler.sendEmptyMessage(ADAPTER);
					} else {
						// A failed parse only hides the loading view; the list keeps whatever it
						// showed before.
						myHandler.sendEmptyMessage(GONELAYOUT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so messages
	 * are handled there and may touch views.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HTTP_GET_WEIBO_FRIENDS:
					// A null stream shows a timeout or a no-network message, depending on
					// connectivity. getData still runs after the toast.
					if (inputStream == null) {
						if (ConnectivityManagerUtil.isAccessNetwork(WeiboFriendActivity.this)) {
							showToast(getString(R.string.net_timeout));
						} else {
							showToast(getString(R.string.noNet));
						}
					}
					getData();
					break;
				case ADAPTER:
					if(isSearch){
						adapter = new WeiboFriendAdapter(WeiboFriendActivity.this,friendListView,searchList,imageTask);
					} else {
						if(latestfredSelectorStatus){
							adapter = new WeiboFriendAdapter(WeiboFriendActivity.this,friendListView,latestList,imageTask);
						}else{
							adapter = new WeiboFriendAdapter(WeiboFriendActivity.this,friendListView,friendList,imageTask);
						}
					}
					// A new adapter is built for each switch of list, instead of swapping data in
					// the old one.
					friendListView.setAdapter(adapter);
					break;
				case ADAPTERNOTIFY:
					// Only redraws the current adapter after its list was changed in place.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case GONELAYOUT:
					loadRel.setVisibility(View.GONE);
					break;
			}
		}
	};

	//搜索
	private void searchResult(){
		// Has no effect unless in search mode. searchList is rebuilt from scratch each time.
		if(isSearch){
			int count = friendList.size();
			// Matching ignores case and surrounding spaces. An empty query matches every friend,
			// since indexOf("") returns 0.
			String searchStr = searchText.getText().toString().trim().toLowerCase();
			searchList.clear();
			for (int i=0; i<count; i++) {
				String nickNameStr = friendList.get(i).getShowname().toLowerCase();
				// Example: query "b" matches nickname "Ab" here at index 1, so the pinyin check is
				// skipped.
				if(nickNameStr.indexOf(searchStr) != -1){
					searchList.add(friendList.get(i));
				} else {
					// Tried only when the nickname itself does not contain the query. It is built
					// by the Pinyin4j helpers from the lowercased nickname.
					String pinyin = Pinyin4j.makeStringByStringSet(Pinyin4j.getPinyin(nickNameStr));
					if(pinyin.indexOf(searchStr) != -1){
						searchList.add(friendList.get(i));
					}
				}
			}
		}
	}
	
	//切换上方切换背景
	private void changeBackgroundSelector(){
		// Toggles the flag and swaps both tab backgrounds so that exactly one tab looks selected.
		if(latestfredSelectorStatus){
			latestfredSelectorStatus = false;
			latestfrdsBtn.setBackgroundResource(R.drawable.weibo_latestfrds_selector);
			myfrdsBtn.setBackgroundResource(R.drawable.weibo_myfrds_selected_selector);
		}else{
			latestfredSelectorStatus = true;
			latestfrdsBtn.setBackgroundResource(R.drawable.weibo_latestfrds_selected_selector);
			myfrdsBtn.setBackgroundResource(R.drawable.weibo_myfrds_selector);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCache();
	}
	
	//取消异步线程,释放内存
	private void releaseCache(){
		// Stops the image loader and frees its cache. The lists are then cleared and dropped so
		// the destroyed activity no longer holds their entries.
		if(imageTask != null){
			imageTask.shutDown();
			imageTask.recycleImageCache();
		}
		if(friendList != null){
			friendList.clear();
			friendList = null;
		}
		if(latestList != null){
			latestList.clear();
			latestList = null;
		}
		if(searchList != null){
			searchList.clear();
			searchList = null;
		}
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
