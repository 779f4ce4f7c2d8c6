/*
 * Loads bitmaps by URL, returning a cached copy at once or downloading on a two-thread pool and
 * posting the result back through a Handler to a callback. A static map of soft references, shared
 * by every instance, holds decoded bitmaps keyed by URL. When the device is offline, downloads
 * fall back to a file in the JPG cache directory named by the URL's MD5, the same name
 * saveToSDCard writes. Call shutdownThreadPool only when finished, since later loadImage calls
 * submit to the stopped pool.
 */
package com.welrenix.orange.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 图片下载器
 */
public class ImageDownloader {

	public interface ImageDownloaderCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	// 缓存下载过的图片
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> mImageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	static FileUtils utils = new FileUtils();
	static ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

	private int DEFAULT_THREAD_POOL_SIZE = 2;
	private ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

	/**
	 * Returns the cached bitmap if its soft reference is still alive; otherwise returns null and
	 * later delivers the bitmap, possibly null, through imageCallback. The Handler is bound to the
	 * calling thread's Looper, so call this from a thread that has one, such as the main thread.
	 */
	public Bitmap loadImage(final Context context, final String imageUrl,
			final ImageDownloaderCallback imageCallback) {
		if (mImageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = mImageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		mExecutor.submit(new Runnable() {
			public void run() {
				try {
					Bitmap bitmap = downloadImageFromUrl(context, imageUrl);
					// The size check runs before the put, so the map can hold 51 entries; the next
					// download then empties it entirely before adding its own entry.
					if (mImageCache.size() > 50) {
						mImageCache.clear();
					}
					mImageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					Message message = Message.obtain();
					message.obj = bitmap;
					handler.sendMessage(message);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		return null;
	}

	/**
	 * 是否包含该地址
	 * @param url
	 * @return
	 */
	public boolean containsUrl(String url){
		// True for any URL still keyed in the map, even if its bitmap has been reclaimed or the
		// download decoded to null.
		return mImageCache.containsKey(url);
	}
	
	/**
	 * 从网络上下载图片（无网络时读取SD卡缓存）
	 * 
	 * @param imageUrl
	 * @return
	 */
	public Bitmap downloadImageFromUrl(Context context, String imageUrl) {
		Bitmap bitmap = null;
		String fileName_sd = Globals.FILE_PATH_CACHE_JPG
				+ MD5.toMD5(imageUrl);
		
		try {
			// Offline reads only the SD copy; online always fetches from the network and does not
			// write the SD copy.
			if (!ConnectivityManagerUtil.isAccessNetwork(context)) {
				if (utils.isExist(fileName_sd)) {//如果沒有网络连接那就判断sd卡中是否有，有则返回sd卡上的图片
					bitmap = BitmapFactory.decodeFile(fileName_sd);
				}
			} else {
				try {
					URL url = new URL(imageUrl);
					HttpURLConnection mHttpURLConnection = (HttpURLConnection) url
							.openConnection();
					mHttpURLConnection.setDoInput(true);
					mHttpURLConnection.connect();
					InputStream in = mHttpURLConnection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					mHttpURLConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				URL url = new URL(imageUrl);
				HttpURLConnection mHttpURLConnection = (HttpURLConnection) url
						.openConnection();
				mHttpURLConnection.setDoInput(true);
				mHttpURLConnection.connect();
				InputStream in = mHttpURLConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				mHttpURLConnection.disconnect();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}

	public void saveToSDCard(final String url) {
		new Thread() {
			public void run() {
				try {
					// 对资源链接
					URL myUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myUrl
							.openConnection();
					InputStream is = conn.getInputStream();
					byte[] b = InputStreamToByte(is);
					is.close();
					conn.disconnect();

					FileUtil.writeToFile(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(url), b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 将一个InputStream里面的数据读为字节数组
	public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int ch;
		while ((ch = iStrm.read()) != -1)
			outStream.write(ch);
		byte imgdata[] = outStream.toByteArray();
		outStream.close();
		return imgdata;
	}

	/**
	 * 关闭下载线程池
	 */
	public void shutdownThreadPool() {
		mExecutor.shutdown();
	}

	/**
	 * 回收图片缓存
	 */
	public void recycleImageCache() {
		mImageCache.clear();
	}
}
