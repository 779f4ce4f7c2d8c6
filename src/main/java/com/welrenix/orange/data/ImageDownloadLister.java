/*
 * Callback for reporting image download progress as a single integer.
 */
package com.welrenix.orange.data;

public interface ImageDownloadLister {
	public void onProgressUpdate(int current);
}
