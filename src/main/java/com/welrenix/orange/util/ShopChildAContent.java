/*
 * Lazily creates one shared ShopContentBak on first call; the lock stops concurrent first calls
 * from creating two.
 */
package com.welrenix.orange.util;

public class ShopChildAContent {

	private static ShopContentBak shopBak;
	private static Object INSTANCE_LOCK = new Object();
	
	public static ShopContentBak getInstance() {
		synchronized (INSTANCE_LOCK) {
			if (shopBak == null) {
				shopBak = new ShopContentBak();
			}
			return shopBak;
		}
	}
	
}
