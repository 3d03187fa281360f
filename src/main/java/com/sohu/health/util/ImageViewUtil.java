/*
 * Lazily fetches the shared image cache from CacheManager once and returns that same instance on
 * later calls.
 */
package com.sohu.health.util;

import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.util.CacheManager;

public class ImageViewUtil {

	private static ImageCache instance = null;

	/**
	 * Synchronized so that concurrent first calls assign the instance only once.
	 */
	public synchronized static ImageCache getInstance() {
		if (instance == null) {
			instance = CacheManager.getImageCache();
		}
		return instance;
	}

}
