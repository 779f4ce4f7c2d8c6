/*
 * Logs one Weibo account type out locally by clearing its stored state across two
 * SharedPreferences files, the cached list file and the friend database.
 */
package com.welrenix.orange.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.WeiboFriendService;
import com.welrenix.orange.util.fileUtil.FileUtil;

public class WeiboExitService {
	private Context context;
	private WeiboFriendService dbService;
	private SharedPreferences contentsp;

	/**
	 * Leaves context and dbService null, so exitWeibo works only on instances made with the
	 * Context constructor.
	 */
	public WeiboExitService() {

	}

	public WeiboExitService(Context context) {
		this.context = context;
		dbService = new WeiboFriendService(context);
		contentsp = context.getSharedPreferences("content",
				Context.MODE_PRIVATE);

	}

	public void exitWeibo(String type) {
		// Stores the string cancel under the type key rather than removing it.
		context.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit()
				.putString(type, "cancel").commit();
		context.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit()
				.putString(type + "_icon", "").commit();
		contentsp.edit().putString("send_" + type, "").commit();
		contentsp.edit().putString("comment_" + type, "").commit();
		contentsp.edit().putString("forward_" + type, "").commit();
		context.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit().putString("weibousername_" + type, "").commit();
		deleteFile(type);
		dbService.deletedWeiboFriend(type);
	}

	private void deleteFile(String type) {
		// The list file name is the MD5 of the list URL with channelid 2 for qq and 1 for any
		// other type.
		String filePath = Globals.FILE_PATH_CACHE_WEIBO
				+ MD5.toMD5(Globals.k_url_weiboList + "?" + "sid="
						+ Globals.sid + "&channelid=" + (type.equals("qq") ? 2 : 1));
		if (!filePath.equals("")) {
			if (FileUtil.isExistFile(filePath))
				FileUtil.delete(filePath);
		}
	}

}
