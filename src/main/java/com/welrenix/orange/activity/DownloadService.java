/*
 * Started service that runs a DownloadAsyncTask over the shared Globals.downloadEntityList. It
 * relays the task's progress messages as "android.intent.action.addDownload" broadcasts with a
 * "changeposition" extra, which DownLoadActivity's receiver consumes. It stops itself when the
 * list is null or empty, or when the task sends the cancel code. Binding is not supported.
 */
package com.welrenix.orange.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.net.DownloadAsyncTask;

import java.util.List;

public class DownloadService extends Service {
	
	private static final String LOGTAG = "DownloadService";
	
	private static final int SERVICE_PROGRESS_MSG = 1;
	private static final int SERVICE_CANCEL_MSG = 2;
	
	private Context mContext = this;
	
	public static DownloadAsyncTask downloadTask = null;
	
	public List<DownloadEntity> downloadList = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG,"DownloadService onCreate");
		// The list reference is taken once at creation; a null or empty list makes onStart stop
		// the service.
		downloadList = Globals.downloadEntityList;
		if(Globals.downloadEntityList == null) Log.d(LOGTAG,"DownloadService DownloadService null");
	}	

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(LOGTAG,"onStart");
		super.onStart(intent, startId);
		// Every start with a non-empty list creates a new task and overwrites the static
		// reference.
		if(downloadList != null && downloadList.size() > 0){ 
			downloadTask = new DownloadAsyncTask(mContext, serviceHandler,downloadList);
			downloadTask.execute();
		}else{
			this.stopSelf();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static task is cancelled and cleared so that no stale task outlives the service.
		if(downloadTask != null){
			downloadTask.cancel();
			downloadTask  = null;
		}
		this.stopSelf();
	}
	
	
	/**
	 * 取消正在下载或等待下载的条目
	 */
	public void replaceEntity(){
		// Cancels by index each entry that is downloading or waiting; finished entries are left
		// alone.
		if(downloadTask != null){
			for (int i = 0; i < downloadList.size(); i++) {
				if(downloadList.get(i).isDownloading||downloadList.get(i).isWaitDownload)
				downloadTask.cancel(i);
			}
		}
	}
	
	/**
	 * Code 1 turns arg1, the changed entry index, into a broadcast; code 2 stops the service.
	 */
	Handler serviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVICE_PROGRESS_MSG:
				Intent intent = new Intent();
				intent.setAction("android.intent.action.addDownload");
				intent.putExtra("changeposition", msg.arg1);
				DownloadService.this.sendBroadcast(intent);
				break;
			case SERVICE_CANCEL_MSG:
				stopSelf();
				break;
			default:
				break;
			}
		}
	};


}
