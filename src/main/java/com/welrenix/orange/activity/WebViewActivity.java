/*
 * Runs an authorization page in a WebView. When a page whose URL contains "close" starts, the
 * channel id is read from after its last slash. parseChannel then fetches that channel on a
 * background thread, and on success the UI-thread handler calls parseWeiboUser. That method
 * fetches the user, stores the channel in the database and the name and icon in the "weibo"
 * preferences, and always ends with FINISH. The fields id, channel and type carry state between
 * these steps, and message codes drive the dialog and the result toasts.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.xmlUtil.MainParser;
import com.welrenix.orange.util.xmlUtil.WeiboUserParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.InputStream;

/**
 * webView 显示网页或处理授权结果
 */
public class WebViewActivity extends Activity {
	private WebView webView = null;// 网页/微博信息显示view
	private String weiboUrl = null;// 微博信息地址
	private ProgressDialog dialog = null;// 等待框
	
	/**
	 * Message codes read from msg.what by the handler; each background step reports back only
	 * through these.
	 */
	public final int SHOW = 0;// 显示等待框
	public final int CANCEL = 1;// 取消等待框
	public final int FINISH = 2;// 结束当前页面
	public final int WEIBOUSER = 3;// 保存新浪或腾讯微博用户信息
	public final int DEFEAT = 4;// 显示授权失败
	public final int SUCCESS = 5;// 显示授权成功
	
	private SharedPreferences sp = null;// 配置文件
	private String id;
	private Channel channel = null;
	private String type = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.layout_webview);
    	
    	dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.open_site_please_waiting));
		dialog.show();
		sp = getSharedPreferences("weibo", MODE_PRIVATE);
    	
    	webView = (WebView) findViewById(R.id.webView);
    	
    	loadWebHome();
    }
    
    /**
     * 载入微博信息显示界面
     */
	private void loadWebHome() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
		// Form data, cookies, the cache with its disk files and the history are all wiped before
		// loading, so authorization starts with no earlier login session.
		webView.clearFormData();// 清除表单数据
		// 清除cookie信息
		CookieManager cm = CookieManager.getInstance();
		cm.removeExpiredCookie();// 清除过期 Cookie
		cm.removeSessionCookie();
		if (cm.hasCookies()) { // 有cookies
			cm.removeAllCookie();
		}
		webView.clearCache(true);// 清除网页访问留下的缓存 由于内核缓存是全局的因此这个方法不仅仅针对 webview 而是针对整个应用程序.
		webView.clearHistory();// 清除当前webview 访问的历史记录
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// indexOf > 0 skips a "close" at index 0. For example, ".../close/1" matches and
				// gives id "1", since the id is everything after the last slash.
				if (url.indexOf("close") > 0) {
					dialog.setMessage(getString(R.string.authing));
					dialog.show();
					String startUrl = getIntent().getStringExtra("url");
					if (isWebUrl(startUrl)) {
						webView.loadUrl(startUrl);
					}
					weiboUrl = url;
					id = weiboUrl.substring(weiboUrl.lastIndexOf("/") + 1);
					parseChannel();
				}
			}
		});
		String homeUrl = getIntent().getStringExtra("url");
		if (isWebUrl(homeUrl)) {
			webView.loadUrl(homeUrl);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// CANCEL only dismisses the dialog when it is showing, so repeated 100 percent
				// events do nothing extra.
				if (newProgress == 100 && isFirst) {// 当WebView载入完毕则销毁等待对话框
					handler.sendEmptyMessage(CANCEL);
				}
			}
		});
	}
	
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	private boolean isFirst = true;// 是否第一次访问
    /**
     * 处理等待框及授权结果消息
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW:
				Log.d("weiboView", " SHOW ");
				dialog.show();
				break;
			case CANCEL:
				Log.d("weiboView", " CANCEL ");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case FINISH:
				Log.d("weiboView", " FINISH ");
				finish();
				// The activity is finished first, and the dialog is dismissed by the next queued
				// message. A DEFEAT or SUCCESS toast posted before FINISH has already been
				// handled.
				handler.sendEmptyMessage(CANCEL);
				break;
			case WEIBOUSER://保存新浪或腾讯微博用户信息
				Log.d("weiboView", " WEIBOUSER ");
				parseWeiboUser();
				break;
			case DEFEAT:
				Toast.makeText(WebViewActivity.this, getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
				break;
			case SUCCESS:
				Toast.makeText(WebViewActivity.this, getString(R.string.auth_success), Toast.LENGTH_SHORT).show();
				Globals.isWeiboBind= true;
				break;

			default:
				break;
			}
		}
	};
    
    MainParser mainhandler = null;
    InputStream is = null; 
	private void parseChannel() {
    	// Only ids "1" and "2" are handled. Any other id posts DEFEAT then FINISH, which the
    	// handler processes in that order.
    	if (id.equals("1") || id.equals("2")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This runs off the UI thread. The request sends the channel id and
						// session id, and the SAX parser fills mainhandler. A channel without an
						// id counts as failure. An exception posts only FINISH, so no failure
						// toast appears.
						mainhandler = new MainParser();
						is = HttpUtil.doGetRequestStream(Globals.url
									+ "channelcover?channel_id="+id+"&sid="+Globals.sid);
						Log.i("WEBVIEWACTIVITY", Globals.url+ "channelcover?channel_id="+id);
						XmlSAXParser.excuteXmlParser(mainhandler, is);
						channel = mainhandler.getChannel();
						if(channel != null && channel.id != null) {
							handler.sendEmptyMessage(WEIBOUSER);
						} else {
							handler.sendEmptyMessage(DEFEAT);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(FINISH);
					} 
				}
			}).start();
		} else {
			handler.sendEmptyMessage(DEFEAT);
			handler.sendEmptyMessage(FINISH);
		}
	}
	/**
	 *保存新浪或腾讯微博用户信息
	 */
	private void parseWeiboUser() {
		// Maps the channel id to the type sent to the server and used in preference keys: "1"
		// gives "sina" and "2" gives "qq".
		if (id.equals("1")) {
			type = "sina";
		} else if(id.equals("2")){
			type = "qq";
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WeiboUserParser wHandler = new WeiboUserParser();
					Log.i("WEBVIEWACTIVITY", Globals.k_url_weiboUserinfo+"?type="+type);
					InputStream input = HttpUtil
							.doGetRequestStream(Globals.k_url_weiboUserinfo+"?sid="+Globals.sid+"&type="+type);
					XmlSAXParser.excuteXmlParser(wHandler, input);
					String uname = wHandler.getUname();
					String headicon = wHandler.getHeadIcon();
					// A non-empty user name means success and the channel is inserted. For id "2"
					// the keys "qq"="ok", "weibousername_qq" and "qq_icon" are then written, each
					// by its own commit.
					if (uname != null && !uname.equals("")) {
						DbHelper dbHelper = new DbHelper(WebViewActivity.this);
						dbHelper.insert(channel);
						if (id.equals("1")) {
							sp.edit().putString("sina", "ok").commit();
						} else {
							sp.edit().putString("qq", "ok").commit();
						}
						sp.edit().putString("weibousername_" + type, uname).commit();
						sp.edit().putString(type+"_icon", headicon).commit();
						Globals.weibo = true;
						handler.sendEmptyMessage(SUCCESS);
					} else {
						handler.sendEmptyMessage(DEFEAT);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(DEFEAT);
				} finally {
					// FINISH is posted after SUCCESS or DEFEAT in every case, so the result toast
					// is handled before the activity closes.
					handler.sendEmptyMessage(FINISH);
				}
			}
		}).start();
	}
    
    /**
     * Activity即将关闭时
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The dialog is closed if it is still open, then the WebView is destroyed to release its
    	// resources.
    	if (dialog.isShowing()) {
    		dialog.cancel();
    	}
    	webView.destroy();
    }
}
