/*
 * Keeps named, process-wide LRU caches of byte arrays keyed by string, each created on its first
 * request and sized in kilobytes. All pools share one size limit: a tenth of the heap limit in KB,
 * capped at 2048. reset empties every pool and forgets the names, so later lookups get fresh
 * pools.
 */
package com.mitatra.whereami.utilities;

import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PhotoCache {
	/**
	 * Used only as the initial map capacity; it does not limit the number of pools.
	 */
	public static final int MAX_CACHE_POOLS = 10;
	
	private static int mMaxSize = 0;
	private static Map<String, PhotoCachePool> photoCachePool = null;
	
	static {
		// maxMemory is in bytes: a 64 MB heap gives 65536 KB / 10 = 6553, which is then capped to
		// 2048.
		mMaxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 10);
		mMaxSize = mMaxSize<2048 ? mMaxSize : 2048;
		photoCachePool = Collections.synchronizedMap(new HashMap<String, PhotoCachePool>(MAX_CACHE_POOLS));
	}

	public synchronized static PhotoCachePool getPhotoCachePool(String name) {
		// A null name gets no pool and nothing is stored.
		if (name == null) return null;
		
		if (photoCachePool.containsKey(name)) {
			return photoCachePool.get(name);
		}
		
		PhotoCachePool newPhotoCachePool = new PhotoCachePool(mMaxSize);
		photoCachePool.put(name, newPhotoCachePool);
		return newPhotoCachePool;
	}
	
	public synchronized static void reset() {
		for (Iterator<String> iterator = photoCachePool.keySet().iterator(); iterator.hasNext();) {
			String name = iterator.next();
			PhotoCachePool cachePool = photoCachePool.get(name);
			if (cachePool!=null) cachePool.reset();
		}
		photoCachePool.clear();
	}
	
	public static class PhotoCachePool {

		private LruCache<String, byte[]> mCache = null;
		
		public PhotoCachePool(int size) {
			mCache = new LruCache<String, byte[]>(size) {
				@Override
				protected int sizeOf(String key, byte[] value) {
					// Sizes count whole KB, so entries under 1024 bytes count as 0 toward the
					// limit.
					return value.length / 1024;
				}
			};			
		}
		
		public void putDataFromUrl(final String key, final byte[] data) {
			synchronized(mCache) {
				byte[] cachedData = mCache.get(key);
				// An existing entry is kept: putting the same key again does not replace its data.
				if (cachedData != null) return;
				mCache.put(key, data);
			}
		}

		public byte[] getDataByUrl(final String key) {
			return mCache.get(key);
		}

		public void reset() {
		    synchronized(mCache) {
		    	mCache.evictAll();		    	
		    }
		}
		
	}
}
