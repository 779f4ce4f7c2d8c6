/*
 * Queries the system ConnectivityManager for the active network and answers three questions about
 * it: is any network connected, is it Wi-Fi, and is it a mobile network whose extra info reads
 * cmwap. Each check looks up the network again, so results reflect the moment of the call.
 */
package com.welrenix.orange.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityManagerUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service yields null, which each check treats as no network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	// 是否有可用的网络
	public static boolean isAccessNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	// 当前网络是否为Wi-Fi
	public static boolean isWifiWork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// 当前网络是否为中国移动的cmwap接入点
	public static boolean isCMWap(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Unlike the other two checks, this one does not test isConnected. equalsIgnoreCase on the
		// literal also returns false, not an exception, when getExtraInfo is null.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}
}
