/*
 * Works with cookies for the cover URL, which is built from Globals. getCookie opens a connection
 * and joins the name=value part of every Set-Cookie header into one string. saveCookie clears the
 * session cookies and copies each Set-Cookie header into the WebView CookieManager. getUrlCookie
 * reads the client_name cookie and sets it when it is missing. Both network methods build the same
 * query from Globals.pdsn, sid and client_version, so these must be set before either is called.
 * I/O errors are printed and swallowed, so the caller gets null or nothing saved, never an
 * exception.
 */
package com.welrenix.orange.net;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.welrenix.orange.data.Globals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class Cookie {

	// 遍历所有的cookie
	public static String getCookie() {

		String cookieVal = null;
		// The query carries pdsn, a fixed pdname of androidphone, sid and ver, in that order.
		String url = Globals.k_url_cover + "?pdsn="
				+ Globals.pdsn + "&pdname=" + "androidphone" + "&sid="
				+ Globals.sid + "&ver=" + Globals.client_version;
		Log.i("TEST", "cookie url:" + url);
		URL httpUrl;
		try {
			httpUrl = new URL(url);
			HttpURLConnection httpUrlConn = (HttpURLConnection) httpUrl
					.openConnection();
			// getHeaderFields connects first if needed, so the request is made by this call.
			Map<String, List<String>> map = httpUrlConn.getHeaderFields();
			List<String> mapStr = map.get("Set-Cookie");
			Log.i("TEST", "------------>map Set-Cookie:" + mapStr);
			
			if (mapStr != null) {
			 Log.i("TEST", "------------>cookie size:"+mapStr.size());
			 
			 for (int i = 0; i < mapStr.size(); i++) {
			 String key = mapStr.get(i); 
			 // Only the text before the first semicolon is kept, which drops attributes. A header
			 // without a semicolon is kept whole, so "id=7; Path=/" gives "id=7" and "id=7" stays
			 // "id=7".
			 int end = key.indexOf(";");
			 String sub = end < 0 ? key : key.substring(0, end);
			 // The pairs are joined as a Cookie header value, e.g. "a=1; b=2".
			 cookieVal = cookieVal == null ? sub : cookieVal + "; " + sub;
			 Log.i("TEST", ""+i+"==sub:"+sub);
			 }
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Null when the response has no Set-Cookie header or the request fails.
		return cookieVal;
	}
	
	//获取mapcookie，并保存cookie
	public static void saveCookie(Context context){
		URL url = null;
		String cookieVal = null;
		String baseUrl = Globals.k_url_cover + "?pdsn="
		+ Globals.pdsn + "&pdname=" + "androidphone" + "&sid="
		+ Globals.sid + "&ver=" + Globals.client_version;
		HttpURLConnection httpUrlConn = null;
		try {
			url = new URL(baseUrl);
			httpUrlConn = (HttpURLConnection) url.openConnection();
			
			CookieManager cookieManager = CookieManager.getInstance();
			//①.清空cookie
			cookieManager.removeSessionCookie();
			//②.同步cookie
			CookieSyncManager.createInstance(context);
			//③.写入cookie
			cookieManager.setAcceptCookie(true);
			String cookieKey = null;
			//遍历map
			for (int i = 1; ; i++) {
				cookieKey = httpUrlConn.getHeaderFieldKey(i);
				if (cookieKey == null) {
					break;
				}
				if (cookieKey.equalsIgnoreCase("set-cookie")) {
					cookieVal = httpUrlConn.getHeaderField(i);
					//保存cookie
					cookieManager.setCookie("keyValue", cookieVal);
					Log.i("TEST", "cookieVal: " + cookieVal);
				}
			}
			//④.同步
			CookieSyncManager.getInstance().sync();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//获取url和cookie
	public static String getUrlCookie(Context context){
		
		String cookieVal;
		// 同步先前的
		CookieSyncManager.createInstance(context);
		// 获取cookie管理者
		CookieManager cookieManager = CookieManager.getInstance();
		// The client_name URL string is used as the lookup key. When nothing is stored there,
		// androidphone is saved and synced, so later calls return that value.
		cookieVal = cookieManager.getCookie("client_name");
		cookieManager.setAcceptCookie(true);
		
		if(cookieVal==null){
			cookieVal = "androidphone";
			cookieManager.setCookie("client_name", cookieVal);
			// 同步
			CookieSyncManager.getInstance().sync();
		}
		
		return cookieVal;
	}
}
