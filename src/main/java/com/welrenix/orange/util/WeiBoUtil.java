/*
 * Wraps the Weibo endpoints named in Globals, always sending the session id Globals.sid. The get
 * methods build a GET query string, stream the response to an XML file in the Weibo cache
 * directory and return nothing, so callers read the file afterward. The post methods send form
 * fields and return the server's response text.
 */
package com.welrenix.orange.util;

import android.util.Log;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WeiBoUtil {

	/**
	 * Writes to a fixed status.xml, so each call overwrites the previous result whatever the type.
	 */
	public static void getStatus(String type) throws IOException {
		String uriAPI = Globals.k_url_weiboStatus + "?" + "sid=" + Globals.sid
				+ "&type=" + type;
		InputStream is = HttpUtil.doGetRequestStream(uriAPI);
		HttpUtil.isToFile(is, Globals.FILE_PATH_CACHE_WEIBO + "status.xml");
	}

	/**
	 * Also a fixed file name: list.xml holds only the most recent type and page fetched.
	 */
	public static void getList(String type, int number, int page)
			throws IOException {
		String uriAPI = Globals.k_url_weiboList + "?" + "sid=" + Globals.sid
				+ "&type=" + type + "&number=" + number + "&page=" + page;
		InputStream is = HttpUtil.doGetRequestStream(uriAPI);
		HttpUtil.isToFile(is, Globals.FILE_PATH_CACHE_WEIBO + "list.xml");
	}

	public static void getDetail(String type, String wbid) throws IOException {
		String uriAPI = Globals.k_url_weiboDetail + "?" + "sid=" + Globals.sid
				+ "&type=" + type + "&wbid=" + wbid;
		InputStream is = HttpUtil.doGetRequestStream(uriAPI);
		HttpUtil.isToFile(is, Globals.FILE_PATH_CACHE_WEIBO + "detail.xml");
	}

	/**
	 * The type comes from Globals.k_weibo_type, not a parameter, and the file name embeds wbid, so
	 * each post's comments are cached separately, for example commentlist42.xml for wbid 42; the
	 * page is not in the name, so later pages replace earlier ones.
	 */
	public static void getCommentList(String wbid, int page, int number)
			throws IOException {
		String uriAPI = Globals.k_url_weiboCommentList + "?" + "sid="
				+ Globals.sid + "&type=" + Globals.k_weibo_type + "&wbid="
				+ wbid + "&page=" + page + "&number=" + number;
		InputStream is = HttpUtil.doGetRequestStream(uriAPI);
		HttpUtil.isToFile(is, Globals.FILE_PATH_CACHE_WEIBO + "commentlist"
				+ wbid + ".xml");
	}

	public static void getCounts(String wbid) throws IOException {
		String uriAPI = Globals.k_url_weiboCounts + "?" + "sid=" + Globals.sid
				+ "&wbid=" + wbid + "&type=" + Globals.k_weibo_type;
		InputStream is = HttpUtil.doGetRequestStream(uriAPI);
		HttpUtil.isToFile(is, Globals.FILE_PATH_CACHE_WEIBO + "counts" + wbid
				+ ".xml");
	}

	/**
	 * Posts the fields plus the image given by img and imgstream as one upload, and logs the
	 * response under the tag TEST before returning it.
	 */
	public static String post(String type, String content, String img,
			InputStream imgstream, String from, String id, String cid,
			String source) {
		String resultweb = "";
		String uriAPI = Globals.k_url_weiboPost;
		Map<String, String> httpMap = new HashMap<String, String>();
		httpMap.put("sid", Globals.sid);
		httpMap.put("from", from);
		httpMap.put("type", type);
		httpMap.put("content", content);
		httpMap.put("id", id);
		httpMap.put("cid", cid);
		httpMap.put("source", source);

		resultweb = HttpUtil.uploadFile(uriAPI, img, imgstream, httpMap);

		Log.i("TEST", "resultweb:" + resultweb);
		return resultweb;
	}

	public static String postRw(String wbid, String type, String content) {
		String resultweb = "";
		String uriAPI = Globals.k_url_weiboPostRw;
		Map<String, String> httpMap = new HashMap<String, String>();
		httpMap.put("sid", Globals.sid);
		httpMap.put("wbid", wbid);
		httpMap.put("type", type);
		httpMap.put("content", content);

		resultweb = HttpUtil.doPostRequestStr(uriAPI, httpMap);
		return resultweb;
	}

	/**
	 * Sends the same fields as postRw but to the comment endpoint.
	 */
	public static String postComment(String wbid, String type, String content) {
		String resultweb = "";
		String uriAPI = Globals.k_url_weiboPostComment;
		Map<String, String> httpMap = new HashMap<String, String>();
		httpMap.put("sid", Globals.sid);
		httpMap.put("wbid", wbid);
		httpMap.put("type", type);
		httpMap.put("content", content);

		resultweb = HttpUtil.doPostRequestStr(uriAPI, httpMap);
		return resultweb;
	}

	public static String postFollowAdd(String type, String urerid,
			String followadd) {
		Map<String, String> httpMap = new HashMap<String, String>();
		httpMap.put("sid", Globals.sid);
		httpMap.put("type", type);
		httpMap.put("urerid", urerid);
		httpMap.put("followadd", followadd);
		return HttpUtil.doPostRequestStr(Globals.K_URL_WEIBOFOLLOWADD, httpMap);
	}
}
