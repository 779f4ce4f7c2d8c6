/*
 * Fetches one article by URL and delivers it as an ArchiveData to the caller's Handler, in a
 * message with what 1001 and arg1 set to the article index. xmlToData first checks the shared
 * dataMap cache. On a miss, DataCenter supplies a stream, and taskHandler either starts
 * LoadingArticleTask to parse it or shows a toast. The parse task fills myHandler; onPostExecute
 * then builds the ArchiveData, caches it under the URL and sends it. cancleDataTask stops a
 * running parse.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.ArchiveData;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.xmlUtil.ArchiveHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 根据url获得文章数据的适配器
 *
 */
public class ArticleAdapter {
	private HashMap<String, ArchiveData> dataMap;
	private Context context;
	/**xml解析后的本身数据*/
	private ArchiveHandler myHandler = new ArchiveHandler();
	private InputStream articleStream;
	/**异步加载文章数据的task*/
	private LoadingArticleTask loadingArticleTask;
	private String articleUrl;
	private int articleIndex;
	private int type;

	private Handler handler;
	
	public ArticleAdapter(Context context,HashMap<String, ArchiveData> dataMap,
			String articleUrl, Handler handler, int type, int articleIndex) {
		this.context = context;
		this.dataMap = dataMap;
		this.articleUrl = articleUrl;
		this.handler = handler;
		this.type = type;
		this.articleIndex = articleIndex;
	}

	/**
	 * 根据url生成一个ArchiveData，数据缓存
	 */
	public void xmlToData() {
		// A cache hit replies at once; this message carries no arg2, unlike the one built after a
		// parse.
		if(dataMap != null && dataMap.containsKey(articleUrl)){
			//如果有数据则返回数据
			Message msg = new Message();
			msg.arg1 = articleIndex;
			msg.what = 1001;
			msg.obj = dataMap.get(articleUrl);
			handler.sendMessage(msg);
		} else {
			//如果没有再去拿数据
			DataCenter.execute(articleUrl, Globals.TYPE_NORMAL, new CallBack() {

				@Override
				public void DataCallBack(InputStream is) {
					if (is == null) {
						// Example: type 1 with index 3 shows no toast, and only message 3 is sent.
						if (type == 0 || articleIndex == 0) {
							//如果在第一篇上下切换的时候没网
							//或者不是上下切换
							if(ConnectivityManagerUtil.isAccessNetwork(context)){
								// A reachable network with no stream counts as a timeout (message
								// 1); no network gives message 2.
								taskHandler.sendEmptyMessage(1);
							}else{
								taskHandler.sendEmptyMessage(2);
							}
						}
						
						//进行其他操作
						taskHandler.sendEmptyMessage(3);
					} else {
						//得到inputstream后进行xml解析
						articleStream = is;
						// The callback only stores the stream and posts message 0, so the parse
						// task is created and started on taskHandler's thread.
						taskHandler.sendEmptyMessage(0);
					}
				}
			});
		}
	}
	
	public void cancleDataTask() {
		if (loadingArticleTask != null) {
			// cancel(true) may interrupt the parse. A cancelled AsyncTask skips onPostExecute, so
			// nothing is cached or sent.
			loadingArticleTask.cancel(true);
		}
	}
	
	/**
	 * 处理异步加载任务
	 */
	Handler taskHandler = new Handler() {
		// Built with the no-argument Handler constructor, so messages run on the looper of the
		// thread that created this adapter; an AsyncTask must be started from the main thread, and
		// toasts need a looper. Message 3, sent after every failed fetch, falls to default and
		// does nothing.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				loadingArticleTask = new LoadingArticleTask();
				loadingArticleTask.execute("");
				break;
			case 1:
				Toast.makeText(context, R.string.net_timeout, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, R.string.noNet, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * xml解析成功后再回sendmessage刷新ui的任务
	 * 
	 */
	class LoadingArticleTask extends AsyncTask<String, Integer, ArchiveData> {
		@Override
		protected ArchiveData doInBackground(String... params) {
			try {
				// The parse fills myHandler itself. doInBackground always returns null, and
				// onPostExecute reads from myHandler instead of its argument. A failed parse
				// cancels the task, so no half-parsed article is cached or sent.
				if (!XmlSAXParser.excuteXmlParser(myHandler, articleStream)) {
					cancel(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs whether the parse succeeds, fails or throws, so the stream from DataCenter
				// is closed once it has been read.
				closeInputStream(articleStream);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArchiveData result) {
			super.onPostExecute(result);
			ArchiveData data = new ArchiveData();
			data.articleUrl = articleUrl;
			data.articleId = myHandler.getArchive().getArchiveDefault().id;
			data.articleRssId = myHandler.getArchive().getArchiveDefault().rssid;
			data.articleTitle = myHandler.getArchive().getArchiveDefault().title;
			data.articlePictureUrl = myHandler.getArchive()
					.getArchiveDefault().litpic;
			data.articleSource = myHandler.getArchive().getArchiveDefault().source;
			data.articleWriter = myHandler.getArchive().getArchiveDefault().writer;
			data.articleDate = myHandler
					.getArchive().getArchiveDefault().pubdate;
			data.articleDescription = myHandler
					.getArchive().getArchiveDefault().description;
			data.listBody = myHandler.listbody;
			data.listImage = myHandler.getArchive().getListImage();
			data.listInterestedItem = myHandler
					.getArchive().getListInterestedItem();
			data.isfavourite = myHandler.getArchive().getArchiveDefault().isfavourite;
			Message msg = new Message();
			msg.arg1 = articleIndex;
			msg.arg2 = type;
			msg.what = 1001;
			msg.obj = data;
			// Because of the URL check, a result already cached, for example by an earlier load of
			// the same URL, is neither overwritten nor sent again. A null dataMap also suppresses
			// the message.
			if(dataMap != null && !dataMap.containsKey(articleUrl)){
				dataMap.put(articleUrl, data);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 释放流
	 */
	private void closeInputStream(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
