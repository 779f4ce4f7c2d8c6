/*
 * Sends a like for one archive as a GET to the arclove endpoint with the session id and archive
 * id. The request runs inside the constructor, which blocks until it returns; getResult then gives
 * the raw reply.
 */
package com.welrenix.orange.util;

import android.util.Log;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

// 提交文章点赞数
public class ArchiveLike {

	private String uriAPI;
	private String result = null;

	public ArchiveLike(int archiveID) {
		uriAPI = Globals.url + "arclove";
		Map<String, String> param = new HashMap<String, String>();
		param.put("sid", Globals.sid);
		param.put("id", String.valueOf(archiveID));
		result = HttpUtil.doGetRequestStr(uriAPI, param);
		Log.i("TEST", "result:" + result);
	}

	public String getResult() {
		return result;
	}
}
