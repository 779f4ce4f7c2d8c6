/*
 * Once a day, a worker thread fetches text from a push endpoint and shows it as a notification
 * when it differs from the last text it stored. onCreate opens the "push" preferences and the
 * notification manager, sets the running flag and starts ServiceWorker. onDestroy only clears that
 * flag, and the loop checks it again only after its next sleep and fetch. The last text shown is
 * kept in preferences under "message", so an unchanged reply raises no second notification.
 */
package com.welrenix.orange.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.AddActivity;
import com.welrenix.orange.net.HttpUtil;

import java.io.InputStream;

//推送消息后台服务  每天访问一次
public class BackgroundService extends Service {
	// 间隔时间一天
	public static final int THREAD_SLEEP_LENGTH = 1000 * 60 * 60 * 24;// 单位毫秒

	/**
	 * Written on the main thread by onCreate and onDestroy and read by the worker loop, hence
	 * volatile; it is set before the thread starts so the loop's first check passes.
	 */
	private volatile boolean isRunable = false;
	private NotificationManager notificationManager;
	private SharedPreferences sp = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public String getUsername() {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sp = getSharedPreferences("push", MODE_PRIVATE);
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Thread workerThread = new Thread(null,
				new ServiceWorker(), "BackgroundService");
		isRunable = true;
		workerThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunable = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	// 显示通知信息
	public void displayNotificationMessage(String message) {

		Notification notification = new Notification(R.drawable.icon, message,
				System.currentTimeMillis());
		// Auto-cancel removes the notification once it is tapped; the pending intent opens
		// AddActivity.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		Intent intent = new Intent(this, AddActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		notification.setLatestEventInfo(this, "推送消息", message, contentIntent);

		// Id 0 is used for every message, so a new push replaces the notification still showing
		// instead of adding another.
		notificationManager.notify(0, notification);
	}

	class ServiceWorker implements Runnable {
		public void run() {
			while (isRunable) {
				try {
					// The sleep comes before the fetch, so the first request happens a full day
					// after the service is created.
					Thread.sleep(THREAD_SLEEP_LENGTH);

					String pushUrl = "http://push-server.example/api/getpushdata";
					InputStream responseXML = HttpUtil
							.doGetRequestStream(pushUrl);

					String str = HttpUtil.convertStreamToString(responseXML);
					String message = sp.getString("message", "");

					if (message == null) {
						if ((str != null) && (!str.equals(""))) {
							displayNotificationMessage(str);
							sp.edit().putString("message", str).commit();
						}
					} else {
						// A notification is shown only when the reply is non-empty and differs
						// from the stored text; storing it afterwards stops the same reply from
						// being shown again the next day.
						if ((!message.equals(str)) && (!str.equals(""))) {
							displayNotificationMessage(str);
							sp.edit().putString("message", str).commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
