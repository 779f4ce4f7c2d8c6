/*
 * Decides whether each help screen should be shown. Each of the seven methods reads its own key
 * from the private 'help' preferences; when the stored value differs from the app's version name,
 * it stores the version name and returns true. A help screen therefore shows once per app version:
 * the first call after an install or upgrade returns true, and later calls return false.
 */
package com.welrenix.orange.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class HelpUtil {

	/**
	 * Reassigned by every method to the 'help' preferences of the context last passed in.
	 */
	public static SharedPreferences sp = null;

	public static boolean showOperationHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("operation_help", "");
		// The empty default makes a key that was never written differ from any non-empty version
		// name. commit writes synchronously, so a call right after this one sees the new value and
		// returns false.
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("operation_help",
							ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}
	
	public static boolean showDownLoadManageHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("download","");
		// Same check under the key 'download'; each method has its own key, so each help screen is
		// tracked separately.
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("download",
							ApplicationInfo.getAppVersionName(context)).commit();
			result = true;
		}
		return result;
	}

	public static boolean showMainHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("main", "");
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("main", ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}
	
	public static boolean showArticleHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("article", "");
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("article", ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}

	public static boolean showMediaListHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("medialist", "");
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("medialist", ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}

	public static boolean showWeiboListHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("weibolist", "");
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("weibolist", ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}
	
	public static boolean showImageCollectionHelp(Context context) {
		boolean result = false;
		sp = context.getSharedPreferences("help", Activity.MODE_PRIVATE);
		String pref = sp.getString("imagecollection", "");
		if (!pref.equals(ApplicationInfo.getAppVersionName(context))) {
			sp.edit()
					.putString("imagecollection", ApplicationInfo.getAppVersionName(context))
					.commit();
			result = true;
		}
		return result;
	}
}
