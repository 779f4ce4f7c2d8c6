/*
 * Reads and writes app settings in one private SharedPreferences file named "setting", keyed by
 * the constants below. Setters commit synchronously and return whether the write succeeded;
 * getters supply defaults when a key is absent.
 */
package com.welrenix.orange.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingPreference {

	public static final String SETTING = "setting";
	public static final String IS_SHOW_HELPACTIVITY = "isShowHelpActivity";
	public static final String TEXTMODE = "textmode";
	public static final String FONTSIZE = "fontsize";
	public static final String DOWN_WIFI = "down_wifi";
	public static final String AUTO_CLEARCACHE = "autoclearcache";
	public static final String SAVECACHETIME = "savecachetime";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
	}

	public static boolean setBooleanPreference(Context context, String name,
			boolean value) {
		return getSharedPreferences(context).edit().putBoolean(name, value)
				.commit();
	}

	public static boolean setIntegerPreference(Context context, String name,
			int value) {
		return getSharedPreferences(context).edit().putInt(name, value).commit();
	}

	public static boolean setStringPreference(Context context, String name,
			String value) {
		return getSharedPreferences(context).edit().putString(name, value)
				.commit();
	}

	// 获取是否显示 HelpActivity
	public static boolean isShowHelpActivityPreference(Context context) {
		// Defaults to true, so the help screen shows until false is stored.
		return getSharedPreferences(context)
				.getBoolean(IS_SHOW_HELPACTIVITY, true);
	}

	// 获取文字/图片模式
	public static boolean getTextmodePreference(Context context) {
		// Defaults to true when unset.
		return getSharedPreferences(context).getBoolean(TEXTMODE, true);
	}

	// 获取字体大小
	public static int getFontSizePreference(Context context) {
		// Defaults to 1 when no size has been saved.
		return getSharedPreferences(context).getInt(FONTSIZE, 1);
	}

	// Wifi下下载
	public static boolean getDownByWifiPreference(Context context) {
		// Defaults to false when unset.
		return getSharedPreferences(context).getBoolean(DOWN_WIFI, false);
	}

	// 获取自动清除缓存周期
	public static int getAutoClearCachePeriodicityPreference(Context context) {
		// Also defaults to 1 when unset.
		return getSharedPreferences(context).getInt(AUTO_CLEARCACHE, 1);
	}

	// 获取缓存时间
	public static String getSaveCacheTimePreference(Context context) {
		// Returns an empty string when no time has been saved, so callers must treat "" as unset.
		return getSharedPreferences(context).getString(SAVECACHETIME, "");
	}

}
