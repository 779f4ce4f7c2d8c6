package com.welrenix.orange.util;

import android.os.Handler;

import com.welrenix.orange.entity.weibo.WeiboCount;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.xmlUtil.WeiboCountHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncCommentLoader {

	/** 利用 Executors.newFixedThreadPool 方法创建一个线程池，并返回 ExecutorService */
	private ExecutorService executorService = null;
	/** 创建一个 handler 用来在它所关联的线程队列中发送消息 */
	private final Handler handler = new Handler();

	/**
	 * The Handler field binds to the constructing thread's Looper, and callbacks are posted there.
	 * This constructor creates no pool, so only loadWeiboCount_comment does anything.
	 */
	public AsyncCommentLoader() {
	}

	public AsyncCommentLoader(int numb) {
		executorService = Executors.newFixedThreadPool(numb);
	}

	public void loadWeiboCount(final String url,
			final WeiboCountCallBack callback) {
		// With no pool, or after shutDown, this call does nothing and the callback never fires.
		if (executorService != null && !executorService.isShutdown()) {
			executorService.submit(new Runnable() {
				public void run() {
					// a handler of its own, so loads that run at once don't parse into one
					WeiboCountHandler countHandler = new WeiboCountHandler();
					boolean parsed = false;
					try {
						parsed = parseXML(url, countHandler);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Posting from finally means the callback fires even when parsing failed,
						// then with a null count.
						final WeiboCount weiboCount = parsed ? countHandler.getWeibo() : null;
						handler.post(new Runnable() {
							public void run() {
								callback.weiboCountLoaded(weiboCount, url);
							}
						});
					}
				}
			});
		}
	}

	public void loadWeiboCount_comment(final String url,
			final WeiboCountCallBack callback) {
		// This uses its own thread rather than the pool, so it works for loaders built without
		// one.
		new Thread() {
			public void run() {
				try {
					// a handler of its own: the post's and its retweet's counts are fetched at once
					WeiboCountHandler countHandler = new WeiboCountHandler();
					final WeiboCount weiboCount = parseXML(url, countHandler) ? countHandler.getWeibo() : null;
					handler.post(new Runnable() {
						public void run() {
							callback.weiboCountLoaded(weiboCount, url);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Errors are logged and swallowed; the result is true only when the whole reply was parsed.
	 */
	private boolean parseXML(String url, WeiboCountHandler countHandler) {
		InputStream responseXML;
		try {
			responseXML = HttpUtil.doGetRequestStream(url);
			return XmlSAXParser.excuteXmlParser(countHandler, responseXML);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void shutDown() {
		if (executorService != null && !executorService.isShutdown()) {
			// shutdownNow interrupts running tasks. The null field makes later pool loads no-ops.
			executorService.shutdownNow();
			executorService = null;
		}
	}

	// interface 接口
	public interface WeiboCountCallBack {
		public void weiboCountLoaded(WeiboCount weiboCount, String url);
	}
}
