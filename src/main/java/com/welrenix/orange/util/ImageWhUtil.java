/*
 * Lazily computes and caches in Globals an image width of Globals.width minus 20 density-scaled
 * units, and a height of 85% of that.
 */
package com.welrenix.orange.util;

import com.welrenix.orange.data.Globals;

/**
 * 返回所有图片宽高
 */
public class ImageWhUtil {

	public static int getPicWidth() {
		if (Globals.PICWIDTH == 0) {
			Globals.PICWIDTH = (int) (Globals.width - (20 * Globals.DENSITY));
		}
		return Globals.PICWIDTH;
	}

	public static int getPicHight() {
		if (Globals.PICHEIGHT == 0) {
			Globals.PICHEIGHT = (int) (getPicWidth() * (170d / 200d));
		}
		return Globals.PICHEIGHT;
	}

}
