/*
 * Scales a bitmap to fill width by height, keeping its aspect ratio, and crops the overflow from
 * the centre.
 */
package com.welrenix.orange.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * 图片缩放裁剪
 */
public class ImageZoom {

	/**
	 * 按比例缩放并居中裁剪成width x height
	 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
