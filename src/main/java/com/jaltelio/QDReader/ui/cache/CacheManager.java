/*
 * One lazily made instance whose clear empties BitmapCache, the only state it touches.
 */
package com.jaltelio.QDReader.ui.cache;

import com.jaltelio.QDReader.cache.BitmapCache;

public class CacheManager {
	private static CacheManager instance;

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/**
	 * 清空内存缓存
	 */
	public void clear() {
		BitmapCache.clear();
	}
}
