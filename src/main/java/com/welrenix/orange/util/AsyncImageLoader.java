/*
 * Loads bitmaps by URL, first from an in-memory map of soft references, then from a disk cache
 * named by the URL's MD5, then from the network, and hands them to callbacks through handlers.
 * loadBitmap starts a bare thread for each miss, while loadBitmap_weibolist runs on the fixed pool
 * from the int constructor and can crop the result. Both rely on loadImageFromUrl, which records
 * bitmaps in list while MainActivity.isMain is set, so that recycleImageCache can recycle them
 * later. The map, the list and their resets are guarded by the loader's own monitor. Once shutDown
 * has run, calls that need the pool do nothing.
 */
package com.welrenix.orange.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * 异步图片下载
 * 
 */
public class AsyncImageLoader {

	FileUtils utils = new FileUtils();
	/**
	 * 图片Map缓冲，采用软引用方式，而软引用会被垃圾回收器回收，解决了图片内存溢出的问题
	 */
	private LinkedHashMap<String, SoftReference<Bitmap>> imageCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
	/**
	 * 利用 Executors.newFixedThreadPool 方法创建一个线程池，并返回
	 * ExecutorService
	 */
	private ExecutorService executorService = null;
	/** 申明一个Bitmap类型的列表 */
	private ArrayList<Bitmap> list = new ArrayList<Bitmap>();
	/** 创建一个 handler 用来在它所关联的线程队列中发送消息 */
	private final Handler handler = new Handler();

	/**
	 * With no pool, loadBitmap, getImageToSd and loadImageFromUrl still work, but
	 * loadBitmap_weibolist and both getCoverImageFromSdCard methods skip their work.
	 */
	public AsyncImageLoader() {
	}

	/**
	 * numb fixes how many pooled loads run at once; extra submissions wait in the pool's queue.
	 */
	public AsyncImageLoader(int numb) {
		executorService = Executors.newFixedThreadPool(numb);
	}

	/**
	 * 加载图片，看是否有缓存，然后从网络上下载
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param callback
	 *            回调函数
	 * @return 返回内存中缓存的图片,第一次加载返回为null
	 */
	public synchronized Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		// 首先尝试从缓存中加载图片
		if (imageCache != null && imageCache.containsKey(imageUrl)) {
			// A hit returns at once on the caller's thread and no callback follows; a reference
			// the collector has cleared falls through to a fresh load.
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		// 若没有的话则开启新线程加载图片
		final Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// This handler belongs to the looper of the thread that called loadBitmap, so the
				// callback runs there; msg.obj is null when the load failed.
				callback.imageLoaded((Bitmap) msg.obj, imageUrl);
			}
		};

		// Each miss starts its own thread rather than using the pool, so this path works with the
		// no-argument constructor.
		new Thread() {
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);
				// the loads that finish at once, and recycleImageCache, take the cache in turn
				synchronized (AsyncImageLoader.this) {
					// 执行完网络请求后，如果imageCache已经被清理掉，则重新创建一个
					if (imageCache == null) {
						imageCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
					}
					// 若图片缓存超过120个,则清理...
					if (bitmap != null && imageCache.size() > 120 && list != null) {
						// The older bitmaps are let go, not recycled: a view may still show them.
						list.subList(0, Math.max(0, list.size() - 55)).clear();
						// Trimming starts once the map holds more than 120 entries: list keeps
						// only its newest 55 (with 200 entries the first 145 go) and the whole map
						// is emptied before the new entry is added.
						if (imageCache != null) {
							imageCache.clear();
						}

						System.gc();
					}
					// The entry is stored even when the bitmap is null; a later lookup then finds
					// a reference whose get() is null and loads again.
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
				// What code 0 carries the bitmap as obj to the handler created on the caller's
				// thread.
				Message msg = uiHandler.obtainMessage(0, bitmap);

				uiHandler.sendMessage(msg);
			}
		}.start();

		return null;
	}
	
	public String getImageToSd(final String imageUrl){
		try {
			
			String rawMd5Str = MD5.toMD5(imageUrl);
			String filePath = Globals.FILE_PATH_CACHE_JPG + rawMd5Str;

			if (FileUtil.isExistFile(filePath)) {
				// 如果下载过直接使用本地缓存
				return "file://" + filePath;
			}
			
			byte[] b = null;

			InputStream inputStream = HttpUtil.doGetRequestStream(imageUrl);

			if (inputStream == null) {
				// The second request method is tried only when the stream request returned null.
				inputStream = HttpUtil.doGetRequest(imageUrl);
			}

			if (inputStream != null) {
				// The whole body is buffered in memory before it is written, so the file is
				// written in one call.
				b = InputStreamToByte(inputStream);
				// 写入本地缓存,此处filePath实际上为路径
				FileUtil.writeToFile(filePath, b);
			
				return "file://" + filePath;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * 加载固定封面图片，从本地文件里加载
	 * 
	 * @param callback
	 *            回调函数
	 */
	public void getCoverImageFromSdCard(final ImageCoverCallback callback) {
		if (executorService != null && !executorService.isShutdown()) {
			final String filePath = Globals.FILE_PATH_CLIENTCOVER_IMAGES;
			if (FileUtils.isFilePathExist(filePath)) {
				executorService.execute(new Runnable() {
					public void run() {
						FileInputStream fs = null;
						BitmapFactory.Options opts = null;
						Bitmap bitmap = null;
						List<SoftReference<Bitmap>> coverBitmapList = new ArrayList<SoftReference<Bitmap>>(
								3);
						opts = new BitmapFactory.Options();
						opts.inDither = false;
						// Purgeable, input-shareable decoding lets the system drop the pixel
						// memory and decode again from the source; inTempStorage supplies a 32 KB
						// scratch buffer for the decoder.
						opts.inPurgeable = true;
						opts.inInputShareable = true;
						opts.inTempStorage = new byte[32 * 1024];
						try {
							List<String>fileList = FileUtils.getlistFilesName(filePath);
							Log.d("getFileListNames Size is = ", fileList.size()+"");
							for (int i = 0, count = fileList.size(); i < count; i++) {
								String imageUrl = filePath + fileList.get(i);
								
								// Each file in the cover directory is opened by its full path,
								// directory plus name, on a pool thread.
								fs = new FileInputStream(imageUrl);
								
								bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),
										null, opts);
								coverBitmapList.add(new SoftReference<Bitmap>(bitmap));
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (fs != null)
									fs.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								public void run() {
									
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * 加载固定封面图片，从本地文件里加载
	 * 
	 * @return 文件名与封面图片的对应集合,目录不存在时返回null
	 */
	protected Map<String, SoftReference<Bitmap>> getCoverImageFromSdCard() {
		// Returns null unless the pool is live and the cover directory exists; otherwise it maps
		// each file name to a soft-referenced bitmap, decoded on the caller's thread. An exception
		// ends the loop and returns the entries decoded so far.
		Map<String, SoftReference<Bitmap>> coverBitmapMap = null;
		if (executorService != null && !executorService.isShutdown()) {
			String filePath = Globals.FILE_PATH_CLIENTCOVER_IMAGES;
			if (FileUtils.isFilePathExist(filePath)) {
				FileInputStream fs = null;
				BitmapFactory.Options opts = null;
				Bitmap bitmap = null;
				coverBitmapMap = new HashMap<String, SoftReference<Bitmap>>();
				opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inTempStorage = new byte[32 * 1024];
				String fileName ;
				try {

					List<String> fileArray = FileUtils.getlistFilesName(filePath);
					for (int i = 0, count = fileArray.size(); i < count; i++) {
						fileName = fileArray.get(i);
						fs = new FileInputStream(filePath + fileName);
						bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),
								null, opts);
						coverBitmapMap.put(fileName, new SoftReference<Bitmap>(
								bitmap));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fs != null)
							fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return coverBitmapMap;
	}

	/**
	 * 从本地缓存或网络上加载图片
	 * 
	 * @param imageUrl
	 * @return
	 */
	protected Bitmap loadImageFromUrl(String imageUrl) {
		// The disk path is the cache directory plus the URL's MD5; while MainActivity.isMain is
		// set, the cover directory is used for both the lookup and the write.
		String dirPath = Globals.FILE_PATH_CACHE_JPG;
		String RawMD5 = MD5.toMD5(imageUrl);
		String filePath = Globals.FILE_PATH_CACHE_JPG + RawMD5;

		InputStream inputStream = null;
		Bitmap bitmap = null;

		try {
			if (MainActivity.isMain) {
				filePath = Globals.FILE_PATH_COVER + RawMD5;
				dirPath = Globals.FILE_PATH_COVER;
			}

			// dirPath + RawMD5 is the same path as filePath, so this checks the file that is read
			// below.
			if (FileUtil.isExistFile(dirPath + RawMD5)) {
				// 如果下载过直接使用本地缓存
				File file = new File(filePath);
				FileInputStream fStream = null;
				BitmapFactory.Options opts = null;

				opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inTempStorage = new byte[32 * 1024];
				try {
					fStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// 尝试解码图片
				try {
					// If the file could not be opened, fStream is null and this throws; the catch
					// then leaves bitmap null.
					bitmap = BitmapFactory.decodeFileDescriptor(
							fStream.getFD(), null, opts);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fStream != null) {
						try {
							fStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// 从网络获取
				inputStream = HttpUtil.doGetRequestStream(imageUrl);

				if (inputStream == null) {
					inputStream = HttpUtil.doGetRequest(imageUrl);
				}

				if (inputStream != null) {

					byte[] b = InputStreamToByte(inputStream);

					// 写入本地缓存,此处filePath实际上为路径
					FileUtil.writeToFile(filePath, b);

					// 尝试解码图片
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inDither = false;
						// A null config lets the decoder pick the pixel format itself.
						options.inPreferredConfig = null;
						// Sample size 2 keeps every other pixel in each direction, so a 640x480
						// download decodes to 320x240, while the disk copy keeps the full bytes.
						options.inSampleSize = 2;

						// 根据采样率位图文件需要压缩
						bitmap = BitmapFactory.decodeByteArray(b, 0, b.length,
								options);

					} catch (Exception e) {
						e.printStackTrace();
						// A decode failure returns null here, but the finally block still closes
						// the network stream first.
						return null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeInputStream(inputStream);
		}

		// 把bitmap放入循环清理集合
		if (MainActivity.isMain) {
			// Only bitmaps loaded while isMain holds are tracked for recycling, and a null result
			// is added as well; the lock is shared with the cache updates.
			synchronized (this) {
				list.add(bitmap);
			}
		}
		return bitmap;
	}

	// 关闭InputStream流的工具方法
	private void closeInputStream(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 将InputStream转换成byte数组
	public byte[] InputStreamToByte(InputStream iStrm) throws IOException {
		// Reads one byte at a time until read() returns -1; the input stream is left open for the
		// caller to close. A null stream gives null.
		if (iStrm != null) {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = iStrm.read()) != -1) {
				bytestream.write(ch);
			}
			byte imgdata[] = bytestream.toByteArray();
			bytestream.flush();
			bytestream.close();
			return imgdata;
		}
		return null;
	}

	// 微博列表图片加载
	public synchronized Bitmap loadBitmap_weibolist(final String imageUrl,
			final boolean isScale, final ImageCallback callback) {
		// 首先尝试从缓存中加载图片
		if (imageCache != null && imageCache.containsKey(imageUrl)) {
			// Same cache check as loadBitmap: a live hit is returned directly with no callback.
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		// Without a live pool nothing is scheduled, so on a miss the callback never fires and the
		// caller only gets null.
		if (executorService != null && !executorService.isShutdown()) {
			// 开启新线程加载图片
			executorService.submit(new Runnable() {
				public void run() {
					Bitmap bitmap = null;
					try {
						bitmap = loadImageFromUrl(imageUrl);
						if (isScale) {
							// If the load gave null, ImageCrop throws; the empty catch then lets
							// the finally block deliver null.
							bitmap = ImageCrop(bitmap);
						}

						synchronized (AsyncImageLoader.this) {
							// Unlike loadBitmap, only non-null results are cached here, and no
							// size limit is applied.
							if (bitmap != null) {
								if (imageCache == null) {
									imageCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
								}
								imageCache.put(imageUrl,
										new SoftReference<Bitmap>(bitmap));
							}
						}

					} catch (Exception e) {

					} finally {
						// Copied into a final local so the posted runnable can capture it; the
						// callback therefore fires on the handler's thread whether the load
						// succeeded or not.
						final Bitmap result = bitmap;
						handler.post(new Runnable() {
							public void run() {
								callback.imageLoaded(result, imageUrl);
							}
						});
					}
				}
			});
		}
		return null;
	}

	// 经过处理后的出来一个PicWidth*Pichight的图片
	public static Bitmap ImageCrop(Bitmap bitmap) {
		// The target is the ImageWhUtil width by its height plus 5. With initW 200 and initH 105,
		// a 400x300 bitmap covers both sides, so a 200x105 window is cut from the top, starting at
		// retX (400-200)/2 = 100, because it is wider than tall.
		int initW = ImageWhUtil.getPicWidth();
		int initH = ImageWhUtil.getPicHight();
		initH = initH + 5;
		System.out.println("initH:" + initH + "  " + initW);

		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		int retX;
		int retY;
		Bitmap newbmp = null;

		if (w >= initW && h >= initH) {
			retX = 0;
			retY = 0;
			if (w > h)
				retX = (w - initW) / 2;
			newbmp = Bitmap.createBitmap(bitmap, retX, retY, initW, initH,
					null, false);
		} else {
			float xScale = (float) initH / h;
			float yScale = (float) initW / w;
			// The larger ratio makes both sides reach the target. For 100x50 with target 200x105,
			// the ratios are 105/50 = 2.1 and 200/100 = 2.0, so it scales to 210x105 and the
			// recursive call crops at retX 5.
			float scale = (xScale > yScale) ? xScale : yScale;

			// 图片缩放
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale); // 长和宽放大缩小的比例
			Bitmap BitSrc = null;
			try {
				// If scaling throws, the method returns null, since newbmp has not been set yet.
				BitSrc = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
			} catch (Exception e) {
				return newbmp;
			}

			// 调用处理后的BitSrc
			newbmp = ImageCrop(BitSrc);
		}

		return newbmp;
	}
	
	/**
	 * Shrinks so the longer side becomes 120 while keeping the aspect ratio: 480x240 gives scale
	 * 0.25 and so 120x60. A bitmap with both sides at most 120 is returned unchanged.
	 */
	private Bitmap scaleBitmap(Bitmap bmap) {
		int width = bmap.getWidth();
		int height = bmap.getHeight();
		int BitMaxSize =120;
		int BitMinSize = 120;
		float scaleNum = 0;
		if (width >= height && width > BitMinSize) {
			scaleNum = (float) BitMinSize / width;
		} else if (width <= height && height > BitMaxSize) {
			scaleNum = (float) BitMinSize / height;
		}
		if (scaleNum != 0) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleNum, scaleNum);
			Bitmap scaleBit = Bitmap.createBitmap(bmap, 0, 0, width, height,
					matrix, true);
			return scaleBit;
		} else {
			return bmap;
		}
	}

	// 回收图片
	public synchronized void recycleImageCache() {
		// Recycles each tracked bitmap not already recycled, so views that still show one of them
		// must not draw it afterwards.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null && !list.get(i).isRecycled()) {
				list.get(i).recycle();
			}
		}
		list.clear();

		// 回收内存缓存图片
		if (imageCache != null && imageCache.size() > 0) {
			imageCache.clear();
			// Setting the map to null makes lookups skip the cache; the next store in either
			// loader creates a new map. An empty map is left as it is.
			imageCache = null;
			System.gc();
		}
	}

	public void shutDown() {
		// 关闭线程池
		if (executorService != null && !executorService.isShutdown()) {
			// shutdownNow interrupts running loads and drops queued ones; nulling the field makes
			// later pooled calls do nothing, since this loader never creates a new pool.
			executorService.shutdownNow();
			executorService = null;
		}
	}

	// interface 接口
	public interface ImageCallback {
		/**
		 * Receives null when the load failed; imageUrl lets the receiver match the result to the
		 * view that asked for it.
		 */
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	// interface 接口
	public interface ImageCoverCallback {
		public void imageLoaded(Object coverBitmapMap);
	}
}
