/*
 * Serializable download state of one item. It holds progress, the done, downloading, waiting and
 * cancelled flags, and the index being downloaded, which starts at -1. It also carries the item's
 * id, title, count, leaf flag and URL.
 */
package com.welrenix.orange.entity;

import java.io.Serializable;

public class DownloadEntity implements Serializable {

	public int progress = 0; // 下载进度
	public boolean isDownloaded;// 是否下载完成
	public boolean isDownloading;// 是否可以暂停，true为可暂停
	public boolean isWaitDownload;// 是否可以等待下载
	public int position = -1;// 正在下载的索引
	public boolean isCancel = false;// 是否取消
	public String id;
	public String title;
	public String count;
	public String isLeaf;// "0" => 有子频道 | "1" => 无子频道
	public String url;
	public int iswaitdownload;
	public String offline_download_time;
}
