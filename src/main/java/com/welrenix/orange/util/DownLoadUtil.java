/*
 * Static helpers for offline caching of channels. A channel entity needs a download when no cached
 * XML file exists under the MD5 of its URL, or when the item count fetched from the channelcover
 * address is higher than the count stored on the entity. These checks set isWaitDownload and may
 * update count. The download service is started and stopped through Intents, and its running task
 * is reached through DownloadService.downloadTask. Files are fetched to disk by downLoadFile,
 * either directly or through tasks on a caller-supplied ExecutorService that report each success
 * to a listener.
 */
package com.welrenix.orange.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.DownloadService;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.data.ImageDownloadLister;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.DownloadAsyncTask;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.xmlUtil.MainParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 该类的方法皆为静态方法， 可以直接调用， 采用了线程池的方式同时执行多个http请求
 */
public class DownLoadUtil {
	private static final String LOGCAT = "DownLoadUtil";
	public static final String POSITION = "position";
	public static final String PROGRESS = "progress";
	public static final String RECEIVER_ACTION = "android.intent.action.addDownload";
	// 栏目封面信息地址
	private static final String UPDATE_URL = Globals.url + "channelcover?channel_id=";

	// 启动一个后台线程，执行下载任务
	public static void startOffLineDownload(Context mContext,
			List<DownloadEntity> downLoadList) {
		// The service starts only when some entity waits for download and isNetWork passes;
		// otherwise nothing happens beyond the toast isNetWork may show.
		if (isWaitDownLoadExists(downLoadList)) {
			if (isNetWork(mContext)) {
				Intent intent = new Intent(mContext, DownloadService.class);
				mContext.startService(intent);
			}
		}

	}

	// 判断是否有待缓存的对象
	public static boolean isWaitDownLoadExists(List<DownloadEntity> downLoadList) {
		boolean result = false;
		// A null list counts as nothing waiting, and the scan stops at the first waiting entity.
		if (downLoadList == null) {
			return false;
		}
		int downLoadSize = downLoadList.size();
		for (int i = 0; i < downLoadSize; i++) {
			if (downLoadList.get(i).isWaitDownload) {
				result = true;
				break;
			}
		}
		return result;
	}

	// 启动一个后台线程，执行下载任务
	public static void startOffLineDownload(Context mContext) {
		Intent intent = new Intent(mContext, DownloadService.class);
		if (!mContext.stopService(intent)) {
			mContext.stopService(intent);
		}
		mContext.startService(intent);
	}

	// 停止后台下载服务
	public static void stopOffLineDownload(Context mContext,
			List<DownloadEntity> downloadList, boolean isCancel) {
		// Entities are marked and their tasks cancelled before the service is stopped.
		repalceStateDownloadList(downloadList, isCancel);
		Intent intent = new Intent(mContext, DownloadService.class);
		mContext.stopService(intent);
	}

	// 取消当前的下载
	public static void cancelDownloadTask(DownloadAsyncTask downloadTask) {
		downloadTask.cancel();
	}

	// 得到下载循环对象
	public static List<DownloadEntity> getDownloadList(Context context) {
		return new DbHelper(context).getDownloadList();
	}

	// 用于栏目管理时增加下载列表
	public static void addGloablsDownLoadList(Channel channel) {
		// Nothing is recorded unless auto download is on. The list is created on first use, and
		// adding a channel already present gives a second entry with the same id.
		if (Globals.isAutoDownload) {
			if (Globals.downloadEntityList == null) {
				Globals.downloadEntityList = new ArrayList<DownloadEntity>();
			}
			DownloadEntity downloadItem = new DownloadEntity();
			downloadItem.id = channel.id;
			downloadItem.title = channel.title;
			downloadItem.url = channel.url;
			downloadItem.count = channel.count;
			downloadItem.isLeaf = channel.isLeaf;
			Globals.downloadEntityList.add(downloadItem);

		}
	}

	// 用于栏目管理时移除下载列表
	public static void removeGloablsDownLoadList(Context mContext, String id) {
		if (Globals.isAutoDownload) {
			if (Globals.downloadEntityList != null) {
				int size = Globals.downloadEntityList.size();
				for (int i = 0; i < size; i++) {
					DownloadEntity downloadItem = Globals.downloadEntityList
							.get(i);
					// Only the first entry with the id is removed; if that entry was downloading
					// or waiting, notification 0 is cleared too.
					if (downloadItem.id.equals(id)) {
						if (downloadItem.isDownloading
								|| downloadItem.isWaitDownload) {
							NotificationManager manager = (NotificationManager) mContext
									.getSystemService(Context.NOTIFICATION_SERVICE);
							manager.cancel(0);
						}
						Globals.downloadEntityList.remove(i);
						break;
					}

				}
			}
		}
	}

	// 返回是否需要离线缓存
	public static boolean isOfflineDownload(DownloadEntity downloadEntity) {
		boolean result = false;
		if (downloadEntity != null) {
			// The cache file name is the MD5 of the entity URL, the same path the article
			// downloads below write to.
			String filePath = Globals.FILE_PATH_CACHE_XML
					+ MD5.toMD5(downloadEntity.url);
			Log.e("filePath", "===" + filePath);
			if (!FileUtil.isExistFile(filePath)) {
				result = true;
			} else {
				// With a cached file, the answer rests on the server count. Stored '12' against
				// server '15' sets count to '15' and returns true; equal counts return false; a
				// failed request or parse returns false.
				String downloadUrl = UPDATE_URL + downloadEntity.id + "&sid="
						+ Globals.sid;
				InputStream is = HttpUtil.doGetRequestStream(downloadUrl);
				if (is != null) {
					MainParser handler = new MainParser();
					boolean isHandler = XmlSAXParser.excuteXmlParser(handler,
							is);
					if (isHandler) {
						Channel channel = handler.getChannel();
						if (channel != null) {
							int getCount = 0;
							// A missing or blank count is read as 0, and a stored 0 asks for a
							// download; a non-numeric count throws NumberFormatException.
							if (channel.count != null
									&& !channel.count.equals("")) {
								getCount = Integer.parseInt(channel.count);
							}
							int downloadCount = 0;
							if (downloadEntity.count != null
									&& !downloadEntity.count.equals("")) {
								downloadCount = Integer
										.parseInt(downloadEntity.count);
							}
							if (downloadCount< getCount||downloadCount==0) {
								downloadEntity.count = getCount+"";
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	// 设置下载列表的取消状态，并取消对应的下载任务
	public static void repalceStateDownloadList(
			List<DownloadEntity> downloadList, boolean isCancel) {
		if (downloadList != null) {
			int downloadsize = downloadList.size();
			for (int i = 0; i < downloadsize; i++) {
				DownloadEntity entity = downloadList.get(i);
				if (entity != null) {
					if (DownloadService.downloadTask != null) {
						// The entity's index in this list is the index passed to the running
						// task's cancel.
						DownloadService.downloadTask.cancel(i);
					}
					entity.isCancel = isCancel;

				}
			}
		}
	}

	// 经过排序之后是否有等待需要下载,并设置等待下载的对象
	public static boolean setWaitDownEntity(List<DownloadEntity> downloadList) {
		boolean hasDownloadEntity = false;
		// downloadList must not be null, and each non-null entity and each fetched channel needs a
		// numeric count, or Integer.parseInt throws.
		int getSize = downloadList.size();
		List<String> idList = new ArrayList<String>();
		for (int i = 0; i < getSize; i++) {
			DownloadEntity entity = downloadList.get(i);
			if (entity != null) {
				idList.add(entity.id);
			}
		}
		// 根据id 从Channel对象里面得到这个实例
		int idSize = idList.size();
		ArrayList<Channel> channelList = new ArrayList<Channel>();
		for (int i = 0; i < idSize; i++) {
			// A failed fetch is printed and skipped, so that channel's entity is left unchanged
			// below.
			try {
				MainParser handler = new MainParser();
				InputStream is = HttpUtil.doGetRequestStream(UPDATE_URL
						+ idList.get(i) + "&sid=" + Globals.sid);
				boolean isHandler = XmlSAXParser.excuteXmlParser(handler, is);
				if (isHandler) {
					Channel channel = handler.getChannel();
					channelList.add(channel);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int channelSize = channelList.size();
		for (int i = 0; i < getSize; i++) {
			DownloadEntity entity = downloadList.get(i);
			if (entity != null) {
				int entityConut = Integer.parseInt(entity.count);
				for (int j = 0; j < channelSize; j++) {
					Channel channel = channelList.get(j);
					if (channel != null && channel.id.equals(entity.id)) {
						int count = Integer.parseInt(channelList.get(j).count);
						// The test reduces to a higher server count or a missing cache file.
						// Stored 10 against 12 deletes the old file, marks the entity waiting and
						// stores '12'; stored 12 against 12 with the file present leaves the
						// entity alone.
						String fileUrl = Globals.FILE_PATH_CACHE_XML
								+ MD5.toMD5(entity.url);
						// 条目有更新，或条目一致但缓存文件不存在
						if (entityConut < count || entityConut >= count
								&& !FileUtil.isExistFile(fileUrl)) {
							// 如果存在旧的缓存就删除
							if (FileUtil.isExistFile(fileUrl)) {
								FileUtil.delete(fileUrl);
							}
							entity.isWaitDownload = true;
							entity.count = count+"";
							hasDownloadEntity = true;
							break;
						}
					}
				}
			}
		}
		return hasDownloadEntity;
	}

	// 得到所有需要离线缓存的对象
	public static List<DownloadEntity> getOffLineDownload(Context context) {
		// Applies the same test as setWaitDownEntity to the list read through DbHelper, but only
		// marks entities as waiting: counts are not updated and cached files are not deleted.
		List<DownloadEntity> downloadList = getDownloadList(context);
		if (downloadList != null) {
			int getSize = downloadList.size();
			List<String> idList = new ArrayList<String>();
			for (int i = 0; i < getSize; i++) {
				DownloadEntity entity = downloadList.get(i);
				if (entity != null) {
					idList.add(entity.id);
				}
			}
			// 根据id 从Channel对象里面得到这个实例
			int idSize = idList.size();
			ArrayList<Channel> channelList = new ArrayList<Channel>();
			for (int i = 0; i < idSize; i++) {
				try {
					MainParser handler = new MainParser();
					InputStream is = HttpUtil.doGetRequestStream(UPDATE_URL
							+ idList.get(i) + "&sid=" + Globals.sid);
					boolean isHandler = XmlSAXParser.excuteXmlParser(handler,
							is);
					if (isHandler) {
						Channel channel = handler.getChannel();
						channelList.add(channel);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			List<DownloadEntity> resultDownloadItem = new ArrayList<DownloadEntity>();
			int channelSize = channelList.size();
			for (int i = 0; i < getSize; i++) {
				DownloadEntity entity = downloadList.get(i);
				if (entity != null) {
					int entityConut = Integer.parseInt(entity.count);
					for (int j = 0; j < channelSize; j++) {
						Channel channel = channelList.get(j);
						if (channel != null && channel.id.equals(entity.id)) {
							int count = Integer.parseInt(channelList.get(j).count);
							if (entityConut < count) {
								entity.isWaitDownload = true;
								break;
							} else {// 说明条目一致，测试是否存在
								String fileUrl = Globals.FILE_PATH_CACHE_XML
										+ MD5.toMD5(entity.url);
								if (!FileUtil.isExistFile(fileUrl)) {// 缓存不存在则需要下载
									entity.isWaitDownload = true;
									break;
								}
							}
						}
					}
				}
				// Every entry of the stored list is returned, null entries included, whether
				// marked or not; a null list from the database gives null.
				resultDownloadItem.add(entity);
			}
			return resultDownloadItem;
		}
		return null;
	}

	// 网络情况判断
	public static boolean isNetWork(Context context) {
		boolean result = false;
		// Returns false with a toast when there is no network, or when the Wi-Fi-only setting is
		// on and Wi-Fi is not working; otherwise returns true.
		if (!ConnectivityManagerUtil.isAccessNetwork(context)) {
			result = false;
			Toast.makeText(context, R.string.noNet, Toast.LENGTH_SHORT).show();
		} else if (SettingPreference.getDownByWifiPreference(context)
				&& !ConnectivityManagerUtil.isWifiWork(context)) {
			result = false;
			Toast.makeText(context, R.string.isNotWifi, Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	// 下载文件
	public static boolean downLoadFile(String filePath, String url,
			boolean isChange) {
		boolean isDown = true;
		Log.d(LOGCAT, "downLoadFile is in.");
		// An existing file with isChange false counts as done, so true comes back with no request;
		// isChange true fetches the file again over the old one.
		if (!FileUtil.isExistFile(filePath) || isChange) {
			InputStream is = HttpUtil.doGetRequestStream(url);
			// The stream request is tried first, and the other request only when it returns null.
			if (is == null) {
				is = HttpUtil.doGetRequest(url);
			}
			Log.d(LOGCAT, "downLoadFile is =" + is);
			// isDown becomes false when neither request returned a stream, or when the reply was
			// not read and written whole.
			if (is == null) {
				isDown = false;
			} else {
				byte[] byteData = null;
				try {
					byteData = HttpUtil.isConvertByte(is);
					HttpUtil.byteToFile(byteData, filePath);
					// Both print their own IOException: a reply not read whole gives no bytes, and
					// a file not written whole is not kept, so a later call fetches it again.
					isDown = byteData != null && new File(filePath).length() == byteData.length;
					if (byteData != null && !isDown) {
						FileUtil.delete(filePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
					isDown = false;
				} finally {
					// The stream is closed whatever happened while reading or writing.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		return isDown;
	}

	/**
	 * @param articleInfoList
	 *            , 文章地址的集合
	 * @param lister
	 *            监听器
	 * @param mDownloadEntity
	 *            标记是否离线下载文章
	 * @param executorService
	 *            线程池
	 */
	public static void downLoadHtmlArticle(
			ArrayList<ArticleInfo> articleInfoList,
			final DownloadEntity mDownloadEntity,
			ExecutorService executorService,
			final ImageDownloadLister lister) {
		// mDownloadEntity.isDownloading is checked before each submission; once it is false, the
		// remaining articles are not submitted, while tasks already submitted still run.
		if (articleInfoList != null) {
			int size = articleInfoList.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					final String url = articleInfoList.get(i).getArticleUrl();
					// 文章离线下载停止标志
					if (!mDownloadEntity.isDownloading) {
						// 文章离线下载停止 直接结束线程
						return;// 退出整个方法
					}
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							// Runs on a pool thread and reports 1 to the listener only on success,
							// which includes a file already cached; failures report nothing.
							String filePath = Globals.FILE_PATH_CACHE_XML
									+ MD5.toMD5(url);
							boolean isDownloaded = downLoadFile(filePath, url,
									false);
							if (isDownloaded) {
								if (lister != null) {
									lister.onProgressUpdate(1);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * @param urls
	 *            , 图片地址的集合
	 * @param lister
	 *            监听器
	 * @param mDownloadEntity
	 *            标记是否离线下载文章
	 * @param executorService
	 *            线程池
	 */
	public static void downLoadImage(final List<String> urls,
			final DownloadEntity mDownloadEntity,
			ExecutorService executorService, final ImageDownloadLister lister) {
		// Same flow as downLoadHtmlArticle, but the files go under the JPG cache path.
		if (urls != null) {
			int size = urls.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					final String url = urls.get(i);
					// 文章离线下载停止标志
					if (!mDownloadEntity.isDownloading) {
						// 文章离线下载停止 直接结束线程
						return;// 退出整个方法
					}
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							String filePath = Globals.FILE_PATH_CACHE_JPG
									+ MD5.toMD5(url);
							boolean isDownloaded = downLoadFile(filePath, url,
									false);
							if (isDownloaded) {
								if (lister != null) {
									lister.onProgressUpdate(1);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * @param urls
	 *            , 文章地址的集合
	 * @param mDownloadEntity
	 *            标记是否离线下载文章
	 */
	public static void downLoadArticle(final List<String> urls,
			final DownloadEntity mDownloadEntity) {
		// Unlike the two pool-based methods, this fetches each article in turn on the calling
		// thread, ignores the results, and checks the stop flag before each one.
		if (urls != null) {
			int size = urls.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					// 文章离线下载停止标志
					if (!mDownloadEntity.isDownloading) {
						// 文章离线下载停止 直接结束线程
						return;// 退出整个方法
					}
					String filePath = Globals.FILE_PATH_CACHE_XML
							+ MD5.toMD5(urls.get(i));
					downLoadFile(filePath, urls.get(i), false);
				}
			}
		}
	}
}
