/*
 * Stores the session id held in Globals.sid in a private SharedPreferences file and reads it back;
 * getSid returns an empty string when none is stored.
 */
package com.welrenix.orange.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrenix.orange.data.Globals;

/**
 * session操作
 */
public class SidOperation {
	private static final String SID = "sid";
	private static final String SHAREPREF_KEY = "sid_info";

	// 获取sid
	public static String getSid(Context context) {
		SharedPreferences sharePerf = context.getSharedPreferences(
				SHAREPREF_KEY, Context.MODE_PRIVATE);
		return sharePerf.getString(SID, "");
	}

	// 保存sid
	public static void saveSid(Context context) {
		// A null or empty Globals.sid never overwrites the stored value, and a write happens only
		// when the stored value differs.
		if (Globals.sid == null || "".equals(Globals.sid)) {
			return;
		}
		SharedPreferences sharePerf = context.getSharedPreferences(
				SHAREPREF_KEY, Context.MODE_PRIVATE);
		String sid = sharePerf.getString(SID, "");
		if (!Globals.sid.equals(sid))
			sharePerf.edit().putString(SID, Globals.sid).commit();
	}

}
