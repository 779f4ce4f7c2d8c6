/*
 * Fetches a resource by url on a new background thread, choosing between the network and a local
 * file cache, then hands the result to a CallBack. execute picks the source from
 * Globals.isRefresh, the type code, the cache file's age and Globals.hasNew. Fresh network data is
 * written to the cache by saveToSDCard or, with no mounted card, by saveToDataFiles. getFile maps
 * a type and url to a cache file named by the url's MD5 under a per-type directory, and
 * getLastModifyTime and getStreamFromSDCard read through it. The callback runs on the worker
 * thread, so any UI work it does must be posted to the main thread.
 */
package com.welrenix.orange.data;

import android.os.Environment;
import android.util.Log;

import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class DataCenter {

	public static void execute(final String url, final int type, final CallBack callback) {
		new Thread(new Runnable() {
			public void run() {
				InputStream is = null;
				InputStream stream = null;
				boolean isNeedSave = false;
				// A missing cache file gives lastTime 0, so result equals now and is far above
				// timeMillis, which sends the request to the network-first branch.
				long lastTime = getLastModifyTime(url, type);
				long now = System.currentTimeMillis();
				long result = now - lastTime;
				// isRefresh and TYPE_COVER both fetch from the network first and fall back to the
				// cache when the request returns null.
				if (Globals.isRefresh) {
					is = HttpUtil.doGetRequestStream(url);
					if (is == null) {
						is = getStreamFromSDCard(url, type);
					} else {
						isNeedSave = true;
					}
				} else if (type == Globals.TYPE_COVER) {
					is = HttpUtil.doGetRequestStream(url);
					if (is == null) {
						Log.d("http", "is == null  type == Globals.TYPE_COVER");
						is = getStreamFromSDCard(url, type);
					} else {
						isNeedSave = true;
					}
				} else if (type == Globals.TYPE_WEIBO || result > Globals.timeMillis) {
					is = HttpUtil.doGetRequestStream(url);
					if (is != null) {
						isNeedSave = true;
					} else {
						is = getStreamFromSDCard(url, type);
					}
				} else {
					// A fresh cache is used unless hasNew is set. isNeedSave is set even when the
					// fallback request returns null, but a null stream never reaches the save step
					// below.
					if (Globals.hasNew) {
						is = HttpUtil.doGetRequestStream(url);
						if (is != null) {
							isNeedSave = true;
						} else {
							is = getStreamFromSDCard(url, type);
						}
					} else {
						is = getStreamFromSDCard(url, type);
						if (is == null) {
							is = HttpUtil.doGetRequestStream(url);
							isNeedSave = true;
						}
					}
				}
				if (is != null) {
					// The whole body is read into memory so it can be saved and then served again
					// as a ByteArrayInputStream; data read from the cache is not saved again
					// because that path leaves isNeedSave false.
					byte[] byteData = HttpUtil.isConvertByte(is);
					Log.d("html", " byteData");
					if (byteData != null) {
						if (isNeedSave) {
							if (ExistSDCard()) {
								saveToSDCard(byteData, type, url);
							} else {
								saveToDataFiles(byteData, type, url);
							}
						}
						stream = new ByteArrayInputStream(byteData);
					}
				}
				if (type == Globals.TYPE_ARTICLE) {
					if (stream == null) {
						callback.DataCallBackString(null);
					} else {
						if (ExistSDCard()) {
							Log.d("html", " exist sd card");
							callback.DataCallBackString("file://" + Globals.FILE_PATH_CACHE_XML
									+ MD5.toMD5(url));
						} else {
							callback.DataCallBackString("file://" + Globals.Data_FILE_PATH
									+ MD5.toMD5(url));
						}
					}
				} else {
					// Other types get the buffered stream, or null when both sources failed.
					callback.DataCallBack(stream);
				}
			}
		}).start();
	}

	/**
	 * Returns 0 when the type has no cache directory or the file is absent.
	 */
	public static long getLastModifyTime(String url, int type) {
		long lastTime = 0L;
		File file = getFile(url, type);
		if (file == null || !file.exists()) {
			return lastTime;
		}
		lastTime = file.lastModified();
		return lastTime;
	}

	/**
	 * Writes to the same per-type directory that getFile reads; types outside the listed codes are
	 * not saved, and IO errors are only logged.
	 */
	public static void saveToSDCard(byte[] byteData, int type, String url) {
		try {
			Log.d("html", " saveToSDCard");
			if (type == Globals.TYPE_COVER) {
				HttpUtil.byteToFile(byteData, Globals.FILE_PATH_COVER + MD5.toMD5(url));
			} else if (type == Globals.TYPE_NORMAL || type == Globals.HTTP_GET_WEIBO_COMMENT_LIST
					|| type == Globals.TYPE_ARTICLE) {
				HttpUtil.byteToFile(byteData, Globals.FILE_PATH_CACHE_XML + MD5.toMD5(url));
			} else if (type == Globals.TYPE_WEIBO) {
				HttpUtil.byteToFile(byteData, Globals.FILE_PATH_CACHE_WEIBO + MD5.toMD5(url));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every listed type writes to the single Data_FILE_PATH directory, so only the MD5 of the url
	 * tells entries apart.
	 */
	public static void saveToDataFiles(byte[] byteData, int type, String url) {
		try {
			Log.d("html", " saveToDataFiles");
			if (type == Globals.TYPE_COVER) {
				HttpUtil.byteToFile(byteData, Globals.Data_FILE_PATH + MD5.toMD5(url));
			} else if (type == Globals.TYPE_NORMAL || type == Globals.HTTP_GET_WEIBO_COMMENT_LIST
					|| type == Globals.TYPE_ARTICLE) {
				HttpUtil.byteToFile(byteData, Globals.Data_FILE_PATH + MD5.toMD5(url));
			} else if (type == Globals.TYPE_WEIBO) {
				HttpUtil.byteToFile(byteData, Globals.Data_FILE_PATH + MD5.toMD5(url));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trims the cover image directory: when it has at least MAX_COVER_SIZE (3) entries, it deletes
	 * the file under the smallest key. The first loop only seeds minValue with the largest key;
	 * for keys 100, 200 and 300, max is 300, min then becomes 100, and the file mapped to 100 is
	 * removed.
	 */
	private static void deleteFirstCoverFile() {
		Map<Long, String> getFileMap = FileUtils
				.getlistFilesNameAndDate(Globals.FILE_PATH_CLIENTCOVER_IMAGES);
		long maxValue = 0;
		long minValue = 0;
		if (getFileMap == null || getFileMap.size() < Globals.MAX_COVER_SIZE) {
			return;
		}
		for (Map.Entry<Long, String> entry : getFileMap.entrySet()) {
			maxValue = Math.max(entry.getKey(), maxValue);
		}
		minValue = maxValue;
		for (Map.Entry<Long, String> entry : getFileMap.entrySet()) {
			minValue = Math.min(entry.getKey(), minValue);
		}
		String fileName = Globals.FILE_PATH_CLIENTCOVER_IMAGES + getFileMap.get(minValue);
		FileUtil.delete(fileName);
	}

	/**
	 * Returns null for an unknown type or a missing file; whatever the name says, it reads
	 * whichever directory getFile picks.
	 */
	public static InputStream getStreamFromSDCard(String url, int type) {
		InputStream is = null;
		try {
			File file = getFile(url, type);
			if (file != null) {
				is = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
		}
		return is;
	}

	/**
	 * TYPE_NORMAL, HTTP_GET_WEIBO_COMMENT_LIST and TYPE_ARTICLE share the xml directory; other
	 * codes yield null, which callers treat as no cache.
	 */
	public static File getFile(String url, int type) {
		File file = null;
		if (type == Globals.TYPE_COVER) {
			file = new File(Globals.FILE_PATH_COVER + MD5.toMD5(url));
		} else if (type == Globals.TYPE_NORMAL || type == Globals.HTTP_GET_WEIBO_COMMENT_LIST
				|| type == Globals.TYPE_ARTICLE) {
			file = new File(Globals.FILE_PATH_CACHE_XML + MD5.toMD5(url));
		} else if (type == Globals.TYPE_WEIBO) {
			file = new File(Globals.FILE_PATH_CACHE_WEIBO + MD5.toMD5(url));
		}
		return file;
	}

	/**
	 * True only when external storage is mounted read-write; a read-only mount counts as absent.
	 */
	public static boolean ExistSDCard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
