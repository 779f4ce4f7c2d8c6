/*
 * Shows the page named by the "linkurl" extra in a WebView with JavaScript on and caching off, and
 * keeps later navigation inside the same view. Only http and https URLs are ever loaded, and the
 * back button finishes the activity.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.welrenix.orange.R;

import dalvik.system.VMRuntime;

/**
 * html超连接显示
 */
public class LinkWebViewActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;//返回
	private WebView webView;//html显示控件
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindowParas();
        findViews();
        initDatas();
        loadWebView();
    }
	
    /**
     * 设置屏幕显示
     */
    private void initWindowParas() {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.layout_linkwebview);
    	VMRuntime.getRuntime().setMinimumHeapSize(5 * 1024 * 1024);// 设置最小heap内存为5MB。
    	// These heap hints are set before any page loads: a minimum of 5 * 1024 * 1024 = 5,242,880
    	// bytes and a 0.75 target utilization.
    	VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
	}
    
    /**
     * findViews
     */
    private void findViews() {
    	webView = (WebView) findViewById(R.id.webView);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        
    	backBtn.setOnClickListener(this);
	}
    
    /**
	 * 初始化数据
	 */
	private void initDatas() {
		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network instead of reusing stored responses.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
    /**
     * 加载WebView
     */
    private void loadWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isWebUrl(url)) {
					view.loadUrl(url);
				}
				// Returning true stops the WebView from following the link itself. Web links are
				// reloaded here, and a link with any other scheme, such as mailto: or market:, is
				// simply dropped.
				return true;
			}
		});
		String linkUrl = getIntent().getStringExtra("linkurl");
		if (isWebUrl(linkUrl)) {
			webView.loadUrl(linkUrl);// 载入网页
		}
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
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
    
    /**
     * 按钮事件监听
     */
    @Override
    public void onClick(View view) {
    	if(view == backBtn) {
    		this.finish();
    	}
    }
}
