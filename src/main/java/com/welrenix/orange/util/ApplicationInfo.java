/*
 * Reads the app's version name and the device's ANDROID_ID setting. Both return an empty string
 * instead of null when the value is missing or cannot be read.
 */
package com.welrenix.orange.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class ApplicationInfo {

	// 程序的版本名，取不到时为空串
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// versionName can be unset in the manifest, so null is also mapped to an empty string.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 设备标识
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
