/*
 * Downloads channels for offline reading one list entry at a time: for each waiting entry it
 * fetches the channel XML, then that channel's articles and their HTML pages, images if the
 * text-mode preference allows, and, for a channel whose isLeaf is "0", each sub-channel listed for
 * it. Progress is not measured from the downloads. Timed loops step a shared counter by 2 each
 * second up to a cap per stage, and every step goes through onProgressUpdate. That method updates
 * the current entry and posts messages both to the caller's Handler and to a private Handler,
 * which redraws one status-bar notification and, at 100, saves the download time. execute must run
 * so onPreExecute fetches the NotificationManager, and only the list constructor gives
 * doInBackground any work.
 */
package com.welrenix.orange.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.DownLoadActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.data.ImageDownloadLister;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.Translate;
import com.welrenix.orange.entity.archive.ArchiveList;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.DownLoadUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.xmlUtil.ArticleHandler;
import com.welrenix.orange.util.xmlUtil.MediaHandler;
import com.welrenix.orange.util.xmlUtil.TranslateParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-run state is shared between the worker loop and the private handler: mDownloadEntity is the
 * entry in progress, lastProgress its simulated percent, and executorService a pool reused by the
 * HTML and image steps until a cancel shuts it down.
 */
public class DownloadAsyncTask extends
		AsyncTask<String, Integer, Boolean> {

	private static final String LOGTAG = "DownloadAsyncTask";
	private Context mContext = null;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private RemoteViews contentView = null;
	public static final int NOTIFY_ID = 0;
	private Handler mHandler = null;
	/**
	 * Reassigned for each list index in doInBackground and also read by the private handler, so it
	 * may already point to a later entry when a message is handled.
	 */
	private DownloadEntity mDownloadEntity = null;
	/**
	 * Copied from the text-mode preference at construction; startDownloadFile and downlaodLeaf
	 * read the preference again instead of using this copy.
	 */
	private boolean isDownloadImage = false;
	public List<DownloadEntity> downloadItemTask = null;
	/**
	 * Value a channel's isLeaf must equal for downlaodLeaf to fetch its sub-channels.
	 */
	private String isLeaf = "0";
	/**
	 * Cache path of the last list file fetched; both startDownloadFile and downlaodLeaf overwrite
	 * it.
	 */
	private String filePath = null;
	private boolean isDownloaded = false;

	private boolean isInitProgress = false;
	private boolean isImageProgress = false;
	private boolean isArticleProgress = false;
	private boolean isLeafArticleProgress = false;
	private boolean isLeafImageProgress = false;
	private static final int PROGRESS_TIME = 1000;// 1秒后进度增加
	/**
	 * Raised in steps of 2 by the pacing methods and reset to 0 only after a channel list parses,
	 * so each stage continues from where the previous one stopped.
	 */
	private int lastProgress;

	private SimpleDateFormat simpleDateFormat;
	private DbHelper dbHelper;

	/**
	 * Created lazily with three threads; set back to null after shutdownNow, so the next step that
	 * needs it builds a fresh pool.
	 */
	private ExecutorService executorService; // 图片和文章下载线程池

	/**
	 * Shared what codes: the private handler redraws the notification on PROGRESS and removes it
	 * on CANCEL.
	 */
	private static final int TASK_PROGRESS_MESSAGE = 1;
	private static final int TASK_CANCEL_MESSAGE = 2;

	private List<DownloadEntity> downloadList;
	/**
	 * Selects the lower caps, 15 for articles and 35 for images, instead of 20 and 50; set from
	 * the entry's isLeaf being "0" and forced true once sub-channels are fetched.
	 */
	private boolean isLeafFlag = false;

	/**
	 * Leaves downloadList null, so doInBackground returns false and cancel(int) does nothing for a
	 * task built this way.
	 */
	public DownloadAsyncTask(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		dbHelper = new DbHelper(mContext);
		this.isDownloadImage = SettingPreference.getTextmodePreference(context);
		this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(LOGTAG, "isDownloadImage=" + isDownloadImage);
	}

	/**
	 * Stores one entry, but doInBackground reads only downloadList, which stays null, so it
	 * returns false at once.
	 */
	public DownloadAsyncTask(Context context, Handler handler,
			DownloadEntity entity) {
		this.mContext = context;
		this.mHandler = handler;
		dbHelper = new DbHelper(mContext);
		this.mDownloadEntity = entity;
		this.isDownloadImage = SettingPreference.getTextmodePreference(context);
		this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(LOGTAG, "isDownloadImage=" + isDownloadImage);
	}

	/**
	 * The list is read by index, so the positions sent to both handlers are indexes into it.
	 */
	public DownloadAsyncTask(Context context, Handler handler,
			List<DownloadEntity> downloadList) {
		this.mContext = context;
		this.mHandler = handler;
		dbHelper = new DbHelper(mContext);
		this.downloadList = downloadList;
		this.isDownloadImage = SettingPreference.getTextmodePreference(context);
		this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(LOGTAG, "isDownloadImage=" + isDownloadImage);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Fetched here rather than in the constructor, so displayNotification and the private
		// handler need the task to have been executed first.
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = null;
		if (downloadList == null) {
			return false;
		}

		int listSize = downloadList.size();
		if (listSize <= 0) {
			return false;
		}
		int i = 0;
		// Entries are handled strictly in order on this one worker thread; a failed network check
		// ends the whole run and leaves later entries waiting, while a null stream just moves on
		// to the next index.
		while (i < listSize) {
			if (!isNetWork()) {
				break;
			}
			// 获取正在下载的任务
			mDownloadEntity = downloadList.get(i);
			// Only waiting, uncancelled, idle entries are taken; cancel(int) clears
			// isWaitDownload, so a cancelled entry is skipped here.
			if (!mDownloadEntity.isWaitDownload || mDownloadEntity.isCancel
					|| mDownloadEntity.isDownloading) {
				i++;
				continue;
			}
			url = mDownloadEntity.url;
			// The stream only shows that the URL answers: startDownloadFile checks it for null and
			// fetches the list again by URL through DownLoadUtil.
			InputStream is = HttpUtil.doGetRequestStream(url);
			if (is != null) {
				mDownloadEntity.progress = 0;
				mDownloadEntity.position = i;
				mDownloadEntity.isWaitDownload = false;
				mDownloadEntity.isDownloading = true;
				isLeafFlag = mDownloadEntity.isLeaf.equals("0");
				// isChange both bypasses the cached-file shortcut in startDownloadFile and is
				// passed on as the refresh flag for the channel list.
				boolean isChange = DownLoadUtil.isOfflineDownload(mDownloadEntity);
				startDownloadFile(is, url, mDownloadEntity.title, isChange);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			i++;
		}
		// True whenever the list was non-empty, even if no entry finished.
		return true;
	}

	private void startDownloadFile(InputStream is, String url, String title, boolean isChange) {
		if (is == null || url == null || title == null) {
			return;
		}

		Log.d(LOGTAG, "startDownloadFile is in.");
		try {

			// 显示通知栏进度条
			displayNotification(title);

			// Each URL maps to one cache file named by its MD5, so a later run finds the same
			// file.
			filePath = Globals.FILE_PATH_CACHE_XML
					+ MD5.toMD5(url);

			String offline_download_time = mDownloadEntity.offline_download_time;
			// A cached list with no change and a recorded offline time means the entry just
			// animates to 100 without any network work.
			if (FileUtil.isExistFile(filePath) && !isChange && offline_download_time != null && !offline_download_time.equals("")) {
				alreadyDownloadedProgress();// 如果已经下载好了,直接进度进行显示进度
			} else { // 开始下载
				// 下载频道文件
				isDownloaded = DownLoadUtil.downLoadFile(filePath, url, isChange);
				if (isDownloaded) {

					// Parses the file just written; a null result skips every later stage, and the
					// tail below puts the entry back to waiting.
					ArchiveList archiveList = getArchiverList(filePath);

					if (archiveList != null) {
						// 初始化进度
						lastProgress = 0;
						initProgress();
						// 下载文章
						downloadArticle(archiveList);
						// 文章下载完后更新进度
						downloadArticleProgress();
						// 解析文章
						ArrayList<ArticleInfo> alArticleInfo = paraseArticle(archiveList);
						// 下载html文章
						downloadHtmlArticle(alArticleInfo);
						// 判断模式是否下载图片
						if (SettingPreference.getTextmodePreference(mContext)) {
							// 下载图片时开始更新进度
							downloadImageProgress();
							// 下载图片
							downloadImage(archiveList, alArticleInfo);
							isImageProgress = false;
						}

						// 下载栏目文件
						downlaodLeaf(archiveList, isChange);
						// 文章下载完后更新进度
						downloadedProgress();
					}
				}
			}
		} catch (Exception e) {
			// Any exception from a stage lands here, and the remaining stages for this entry are
			// skipped.
			e.printStackTrace();
		}
		// A list that could not be fetched or read, or a failure on the way, leaves the entry short
		// of 100: it goes back to waiting and its notification is removed, so a later run fetches it.
		if (mDownloadEntity.isDownloading) {
			mDownloadEntity.isDownloading = false;
			mDownloadEntity.isWaitDownload = true;
			sendEntityMessage(TASK_PROGRESS_MESSAGE);
			sendNotificationMessge(TASK_CANCEL_MESSAGE);
		}
	}

	/**
	 * Reads the whole cached file into memory, then parses it with MediaHandler; a missing file
	 * gives null, and runtime exceptions propagate to startDownloadFile's catch.
	 */
	private ArchiveList getArchiverList(String fileName) {
		if (fileName == null) {
			return null;
		}
		InputStream is_file = null;
		try {
			if (FileUtil.isExistFile(fileName)) {
				is_file = new FileInputStream(fileName);
			}

			if (is_file != null) {
				byte[] array = HttpUtil.isConvertByte(is_file);
				MediaHandler handler = new MediaHandler();
				XmlSAXParser.excuteXmlParser(handler, new ByteArrayInputStream(
						array));
				return handler.getArchiveList();
			} else {
				return null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is_file != null) {
				try {
					is_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same read-then-parse path as getArchiverList but with TranslateParser, yielding the
	 * sub-channel entries whose getUrl downlaodLeaf fetches.
	 */
	private ArrayList<Translate> parserLeaf(String fileName) {
		if (fileName == null) {
			return null;
		}
		InputStream is_file = null;
		try {
			if (FileUtil.isExistFile(fileName)) {
				is_file = new FileInputStream(fileName);
			}

			if (is_file != null) {
				byte[] array = HttpUtil.isConvertByte(is_file);
				TranslateParser handler = new TranslateParser();
				XmlSAXParser.excuteXmlParser(handler, new ByteArrayInputStream(
						array));
				return handler.getList();
			} else {
				return null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is_file != null) {
				try {
					is_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param archiveList
	 *            栏目中的文章列表
	 */
	private ArrayList<ArticleInfo> paraseArticle(ArchiveList archiveList) {
		ArrayList<ArticleInfo> alArticleInfo = null;
		try {
			if (!mDownloadEntity.isDownloading) {
				return null;
			}

			if (archiveList == null) {
				return null;
			}

			alArticleInfo = new ArrayList<ArticleInfo>();

			ArrayList<Item> alItem = archiveList.getAlItem();
			int length = alItem.size();

			String fileName = null;
			String url = null;
			ArticleInfo articleInfo = null;
			InputStream is_file = null;
			// One handler is reused for every article file; each successful parse adds
			// getArticleInfo to the list, while a missing cache file or a false parse result skips
			// that article.
			ArticleHandler articleHandler = new ArticleHandler();
			for (int i = 0; i < length; i++) {
				is_file = null;
				url = alItem.get(i).getUrl();
				fileName = Globals.FILE_PATH_CACHE_XML
						+ MD5.toMD5(url);
				if (FileUtil.isExistFile(fileName)) {
					is_file = new FileInputStream(fileName);
				}
				if (is_file != null) {
					if (XmlSAXParser.excuteXmlParser(articleHandler, is_file)) {
						articleInfo = articleHandler.getArticleInfo();
						alArticleInfo.add(articleInfo);
					}
				}
			}

		} catch (Exception e) {
			// A failure drops the articles parsed so far; the HTML and image steps then return at
			// once on null.
			alArticleInfo = null;
		}
		return alArticleInfo;
	}

	/**
	 * 下载栏目中的文章
	 * 
	 * @param archiveList
	 */
	private void downloadArticle(ArchiveList archiveList) {
		Log.d(LOGTAG, "startDownloadFile  article is in");
		// Checking isDownloading lets cancel(int) stop the pipeline between stages.
		if (!mDownloadEntity.isDownloading || archiveList == null) {
			return;
		}

		// 获取文章列表
		ArrayList<Item> list = archiveList.getAlItem();
		int size = list.size();
		List<String> alUrl = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			Item item = list.get(i);
			alUrl.add(item.getUrl());
		}
		// The pool is made here so the HTML and image steps that follow share it; downLoadArticle
		// itself receives only the URLs and the entry.
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(3);
		}
		DownLoadUtil.downLoadArticle(alUrl, mDownloadEntity);
		isArticleProgress = false;
	}

	/**
	 * 下载Html的article
	 * 
	 * @param list
	 */
	private void downloadHtmlArticle(ArrayList<ArticleInfo> list) {
		if (!mDownloadEntity.isDownloading || list == null
				|| list.size() == 0) {
			return;
		}
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(3);
		}
		// The callback is empty: the notification's progress comes only from the timed pacing
		// loops.
		DownLoadUtil.downLoadHtmlArticle(list, mDownloadEntity,
				executorService, new ImageDownloadLister() {

					@Override
					public void onProgressUpdate(int progress) {

					}
				});
	}

	/**
	 * 下载图片
	 * 
	 * @param archiveList
	 * @param alArticleInfo
	 */
	private void downloadImage(ArchiveList archiveList,
			ArrayList<ArticleInfo> alArticleInfo) {

		if (!mDownloadEntity.isDownloading || archiveList == null
				|| alArticleInfo == null) {
			return;
		}
		List<String> list = new ArrayList<String>();

		// 图片列表
		ArrayList<Item> itemList = archiveList.getAlItem();
		int length = itemList.size();
		// Thumbnail URLs come from each item's litpic; null or empty values are skipped.
		for (int i = 0; i < length; i++) {
			String url = itemList.get(i).getLitpic();
			if (url != null && !url.equals("")) {
				// A URL without a dot gives p of -1 and substring throws, which ends this entry
				// through startDownloadFile's catch.
				int p = url.lastIndexOf(".");
				int width = Globals.PICWIDTH;
				int height = Globals.PICHEIGHT;
				StringBuffer buf1 = new StringBuffer();
				// Inserts the size that the article list asks for (MediaListAdapter) before the
				// extension. With PICWIDTH 450 and PICHEIGHT 382, "a/b.jpg" becomes "a/b.c450x382.jpg".
				buf1.append(url.substring(0, p)).append(".c").append(width)
						.append("x").append(height).append(url.substring(p));

				list.add(buf1.toString());
			}
		}

		// 文章中的图片
		length = alArticleInfo.size();
		for (int i = 0; i < length; i++) {
			ArticleInfo info = alArticleInfo.get(i);
			List<ImageInfo> alImageInfo = info.getImageInfoList();
			if (alImageInfo == null) {
				continue;
			}
			int size = alImageInfo.size();
			for (int j = 0; j < size; j++) {
				// Each article image's t400 URL is queued twice, as is and with .c100x100 before
				// the extension, for example "x/y.png" and "x/y.c100x100.png".
				String url = alImageInfo.get(j).t400;
				if (url != null) {
					list.add(url);
					int p = url.lastIndexOf(".");
					StringBuffer buf = new StringBuffer();
					buf.append(url.substring(0, p)).append(".c100x100")
							.append(url.substring(p));
					list.add(buf.toString());
				}
			}
		}
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(3);
		}
		DownLoadUtil.downLoadImage(list, mDownloadEntity, executorService,
				new ImageDownloadLister() {

					@Override
					public void onProgressUpdate(int progress) {
					}
				});
	}

	/**
	 * 下载叶子栏目
	 * 
	 * @param archiveList
	 * @param isChange
	 */
	private void downlaodLeaf(ArchiveList archiveList, boolean isChange) {
		Log.d(LOGTAG, "downlaodLeaf is in");

		if (!isNetWork() || !mDownloadEntity.isDownloading
				|| archiveList == null) {
			return;
		}
		Channel channel = archiveList.getChannel();

		if (channel == null || !isLeaf.equals(channel.isLeaf)) {
			return;
		}
		Log.d(LOGTAG, "downlaodLeaf is have leaf");

		// The sub-channel list URL is built from the channel id and the global sid, then cached
		// under its MD5 like any other list.
		String url = Globals.k_url_getChannelList + "/"
				+ channel.id + "/sid/" + Globals.sid;
		filePath = Globals.FILE_PATH_CACHE_XML
				+ MD5.toMD5(url);
		// 下载频道文件
		boolean isdownloadLeaf = DownLoadUtil.downLoadFile(filePath, url, isChange);
		Log.e(LOGTAG, "isdownloadLeaf==" + isdownloadLeaf);
		// This pacing runs whether or not the list download succeeded; parserLeaf below reads
		// whatever file is at that path.
		downloadLeafArticleProgress();// 下载同栏目下的文章更新进度
		// From here the lower article and image caps apply to this entry.
		isLeafFlag = true;
		String fileName = Globals.FILE_PATH_CACHE_XML
				+ MD5.toMD5(url);
		ArrayList<Translate> tranList = parserLeaf(fileName);
		if (tranList == null) {
			return;
		}

		int size = tranList.size();
		for (int i = 0; i < size; i++) {
			// Checked for each sub-channel, so after cancel(int) the remaining iterations do
			// nothing.
			if (mDownloadEntity.isDownloading) {
				Translate translate = tranList.get(i);

				fileName = Globals.FILE_PATH_CACHE_XML
						+ MD5.toMD5(translate.getUrl());
				// Sub-channel files are fetched with the refresh flag false, whatever isChange was
				// for the parent.
				boolean downCmd = DownLoadUtil.downLoadFile(fileName, translate.getUrl(),
						false);
				if (!downCmd) {
					continue;
				}

				// 解析栏目
				ArchiveList archiverList = getArchiverList(fileName);

				// 下载文章
				downloadArticle(archiverList);

				// 解析文章
				ArrayList<ArticleInfo> alArticleInfo = paraseArticle(archiverList);

				// 下载html文章
				downloadHtmlArticle(alArticleInfo);

				// 判断模式是否下载图片
				if (SettingPreference.getTextmodePreference(mContext)) {
					downloadLeafImageProgress();// 下载同栏目下的图片更新进度
					// 下载图片
					downloadImage(archiverList, alArticleInfo);
					isLeafImageProgress = false;
				}

			}
		}

		// 下载完同栏目文件后 也更新进度
		isLeafArticleProgress = false;
	}

	/**
	 * 显示通知栏
	 * 
	 * @param fileName
	 */
	private void displayNotification(String fileName) {
		// Notification and view are built once and reused across entries under NOTIFY_ID, so each
		// entry replaces the previous one's status-bar item.
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.add_statusbar,
					getResString(R.string.start_download),
					System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		}
		if (contentView == null) {
			contentView = new RemoteViews(mContext.getPackageName(),
					R.layout.download_notification_layout);
		}

		contentView.setProgressBar(R.id.progress, 100, 0, false);
		contentView.setTextViewText(R.id.fileName, getResString(R.string.start_download) + fileName);
		// Re-attached every time because the handler sets contentView to null when an entry
		// reaches 100.
		mNotification.contentView = contentView;
		Intent notifi_intent = new Intent(mContext, DownLoadActivity.class);
		notifi_intent.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the completed extra set on finish is gone for the next entry.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notifi_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	/**
	 * 判断网络
	 */
	private boolean isNetWork() {
		// 设置了仅wifi下载时，需要wifi连接
		return ConnectivityManagerUtil.isAccessNetwork(mContext)
				&& (!SettingPreference.getDownByWifiPreference(mContext)
				|| ConnectivityManagerUtil.isWifiWork(mContext));
	}

	/**
	 * 进度更新
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int progress = values[0];
		// 不在下载中则不更新
		if (!mDownloadEntity.isDownloading) {
			return;
		}
		// Values above 100 are clamped; 100 marks the entry downloaded and clears isDownloading,
		// which ends every pacing loop and keeps startDownloadFile's tail from requeueing it.
		if (progress >= 100) {
			progress = 100;
		}

		mDownloadEntity.progress = progress;
		if (progress == 100) {
			mDownloadEntity.isDownloading = false;// 已经下载完成
			mDownloadEntity.isDownloaded = true;
			mDownloadEntity.isWaitDownload = false;
		}
		// The caller's handler gets the list position; the private handler gets progress and
		// position for the notification.
		sendEntityMessage(TASK_PROGRESS_MESSAGE);
		sendNotificationMessge(TASK_PROGRESS_MESSAGE);
	}

	/**
	 * 更新主界面进度
	 * 
	 * @param what
	 */
	private void sendEntityMessage(int what) {
		// arg1 carries the list index so the caller can refresh that row; with no current entry it
		// stays 0.
		Message msg = new Message();
		msg.what = what;
		if (mDownloadEntity != null) {
			msg.arg1 = mDownloadEntity.position;
		}
		mHandler.sendMessage(msg);
	}

	private void sendNotificationMessge(int what) {
		Message mesage = new Message();
		mesage.what = what;
		if (mDownloadEntity != null) {
			mesage.arg1 = mDownloadEntity.progress;
			mesage.arg2 = mDownloadEntity.position;
		}
		// Goes to the private handler, not mHandler; it runs on the thread that created this task.
		handler.sendMessage(mesage);
	}

	/**
	 * Each pacing loop adds 2 per PROGRESS_TIME sleep and stops at its cap, on a failed network
	 * check, or once the entry stops downloading; from 0 this one reports 2, 4, 6, 8 over about
	 * four seconds.
	 */
	private void initProgress() {
		while (lastProgress < 8 && isNetWork() && !isInitProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 文章下载进度设置
	 */
	private void downloadArticleProgress() {
		// From 8, a normal entry steps 10, 12 and on to 20 in six seconds, while a leaf one stops
		// at 15.
		int max = 20;
		if (isLeafFlag) {
			max = 15;
		}

		while (lastProgress < max && isNetWork() && !isArticleProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载大图进度设置
	 */
	private void downloadImageProgress() {
		// Runs before downloadImage, not alongside it, so the bar reaches its cap before the
		// images start.
		int max = 50;
		if (isLeafFlag) {
			max = 35;
		}
		while (lastProgress < max && isNetWork() && !isImageProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同栏目下的文章进度设置
	 */
	private void downloadLeafArticleProgress() {
		// Runs once after the sub-channel list is fetched, taking the counter up to 65.
		while (lastProgress < 65 && isNetWork() && !isLeafArticleProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同栏目下的图片进度设置
	 */
	private void downloadLeafImageProgress() {
		// Called before each sub-channel's images; once lastProgress reaches 85, later calls
		// return at once.
		while (lastProgress < 85 && isNetWork() && !isLeafImageProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载完成进度
	 */
	private void downloadedProgress() {
		// Reaching 100 here is what marks a freshly downloaded entry done; if a check ends the
		// loop early, the tail of startDownloadFile requeues the entry.
		while (lastProgress < 100 && isNetWork() && !isLeafImageProgress
				&& mDownloadEntity.isDownloading) {
			lastProgress += 2;
			try {
				Thread.sleep(PROGRESS_TIME);
				onProgressUpdate(lastProgress);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 已经下载完成进度
	 */
	private void alreadyDownloadedProgress() {
		// For a cached entry: ten steps of 10 every 50 ms, about half a second, ending in
		// onProgressUpdate's completion branch; it checks neither network nor cancellation.
		int current = 0;
		while (current < 100) {
			current += 10;
			try {
				Thread.sleep(50);
				onProgressUpdate(current);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onPostExecute方法用于在执行完后台任务后更新UI,显示结果
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d(LOGTAG, "result=" + result);
	}

	/**
	 * 获得字符串资源
	 * 
	 * @param id
	 */
	private String getResString(int id) {
		return mContext.getResources().getString(id);
	}

	/**
	 * 当后台操作被取消时可调用此方法会调用cancel时，onPostExecute将不会被回调
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * 取消状态栏
	 */
	public void cancel() {
		// Removes the notification and interrupts pool tasks through shutdownNow but leaves the
		// entry flags alone, so the worker keeps going and the next stage makes a new pool.
		sendNotificationMessge(TASK_CANCEL_MESSAGE);
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdownNow();
			executorService = null;
		}
	}

	/**
	 * 取消异步任务,并在界面上显示任务已取消
	 * 
	 * @param positon
	 */
	public void cancel(int positon) {

		if (downloadList == null) {
			return;
		}
		// Only the upper bound is checked; a negative position makes get throw.
		if (positon >= downloadList.size()) {
			return;
		}

		DownloadEntity cancelEntity = downloadList.get(positon);

		if (cancelEntity == null) {
			return;
		}

		// Clearing all three flags takes the entry out of the queue: doInBackground skips it, the
		// isDownloading checks stop its stages, and startDownloadFile's tail does not requeue it.
		cancelEntity.isDownloading = false;
		cancelEntity.isDownloaded = false;
		cancelEntity.isWaitDownload = false;
		sendEntityMessage(TASK_PROGRESS_MESSAGE);
		sendNotificationMessge(TASK_CANCEL_MESSAGE);

		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdownNow();
			executorService = null;
		}
	}

	/**
	 * Created during construction, so it runs on that thread's looper; after displayNotification,
	 * every change to the notification happens here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_PROGRESS_MESSAGE:
				int progress = msg.arg1;
				int position = msg.arg2;
				// Below 100, only the percent text and the bar change in the shared view.
				if (progress < 100) {
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.rate, progress + "%");
					contentView.setProgressBar(R.id.progress, 100, progress,
							false);
				} else {
					// 保存下载时间
					dbHelper.update_download_time(downloadList.get(position).id,
							simpleDateFormat.format(new Date()), false);
					System.out.println("yuandown........:::"
							+ (downloadList.size() - 1) + "   " + position);
					// 下载完成
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					Intent intent = new Intent(mContext,
							DownLoadActivity.class);
					intent.putExtra("fromNotification", true);
					intent.putExtra("completed", "yes");
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(mContext,
							mDownloadEntity.title, getResString(R.string.download_achieve),
							contentIntent);
					// Shown only when the finished entry is the last index; with three entries,
					// position 2 triggers it, and the count is mDownloadEntity.position + 1, here
					// 3.
					if (downloadList.size() - 1 == position) {
						Toast.makeText(
								mContext,
								"离线下载完成，本次共更新"
										+ (mDownloadEntity.position + 1) +  "个频道", Toast.LENGTH_SHORT).show();
					}
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);

				break;
			case TASK_CANCEL_MESSAGE:
				// Removes the shared notification, whichever entry it was showing.
				mNotificationManager.cancel(NOTIFY_ID);
				break;
			}
		}
	};
}
