/*
 * Process-wide singleton that keeps one int-keyed Media cache per long session key and routes
 * calls to the current one. startSession must come first: it fetches or creates the cache for a
 * key and makes it current. The accessors below then work on that cache under mLock, returning
 * null, false or -1, or doing nothing, when none is set. endSession only forgets the current
 * cache, while releaseAll also clears every stored cache.
 */
package com.jalmevia.photography.data;

import com.jalmevia.decode.Media;
import com.jalmevia.util.Log;

public class BitmapCacheManager {
	protected static final String TAG = "BitmapCacheManager";
	
	private static final boolean DEBUG = false;
		
	private static BitmapCacheManager sInstance;
	private Object mLock = new Object();
	
	private ICache<Media> mSessionCache;
	private long mSessionKey;
	private boolean mInSession;
	
	/**
	 * Holds one cache per session key; the remove listener calls release() on any non-null cache
	 * it is handed.
	 */
	private LruCache<Long, ICache<Media>> mCachesManager = new LruCache<Long, ICache<Media>>(1, new LruCache.OnRemoveListener<Long, ICache<Media>>() {
		@Override
		public void onRemove(Long key, ICache<Media> value) {
			if (value != null) {
				value.release();
			}
		}
	});
	
	private BitmapCacheManager()  {
		
	}
	
	public static BitmapCacheManager instance () {
		if (sInstance == null) {
			sInstance = new BitmapCacheManager();
		}
		return sInstance;
	}

	/**
	 * Reuses the cache already stored for this key or creates and stores a TreeMapCache, then
	 * makes it current; the three session fields are switched together under mLock.
	 */
	public void startSession(long bitmapCacheKey) {
		ICache<Media> cache = mCachesManager.get(bitmapCacheKey);
		if (cache == null) {
			cache = new TreeMapCache();
			mCachesManager.put(bitmapCacheKey, cache);
		}
		synchronized (mLock) {
			mSessionCache = cache;
			mSessionKey = bitmapCacheKey;
			mInSession = true;
		}
	}
	
	/**
	 * Only logs when no session is active or it has no cache; most callers ignore the result and
	 * rely on their own null check of mSessionCache inside the lock.
	 */
	private boolean preConditionCheck() {
		boolean result = false;
		if (!mInSession) {
			Log.e(TAG, "UnsupportedOperationException: Please call startSession first");
		} else if(mSessionCache == null) {
			Log.e(TAG, "NullPointerException: There is no cache for this session");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Outside a session the bitmap is recycled rather than kept, so the caller must not use it
	 * afterwards; inside one, mSessionCache is checked again under the lock because endSession may
	 * have cleared it in between.
	 */
	public void saveBitmapToCache(int key, Media bitmap) {
		if (!preConditionCheck()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		
		synchronized (mLock) {
			if (mSessionCache != null) {
				mSessionCache.save(key, bitmap);
			}
		}
	}

	public void removeBitmapFromCache(int key) {
		preConditionCheck();
		
		synchronized (mLock) {
			if (mSessionCache != null) {
				mSessionCache.remove(key);
			}
		}
	}
	
	public void removeBitmapFromCache(int[] keys) {
		preConditionCheck();
		
		synchronized (mLock) {
			if (mSessionCache == null) {
				return;
			}
			
			for (int key : keys) {
				mSessionCache.remove(key);
			}			
		}
	}
	
	/**
	 * The single key is wrapped in a one-element array so the cache can remove it and reorder what
	 * remains.
	 */
	public void removeBitmapFromCacheAndResort(int key) {
		preConditionCheck();
		
		synchronized (mLock) {
			if (mSessionCache != null) {
				mSessionCache.removeAndsort(new int[] {key});
			}
		}
	}
	
	public void removeBitmapsFromCacheAndResort(int[] keys) {
		preConditionCheck();
		
		synchronized (mLock) {
			if (mSessionCache != null) {
				mSessionCache.removeAndsort(keys);
			}
		}
	}

	/**
	 * Ends the session first so no accessor keeps using the current cache, then clears every cache
	 * from the manager.
	 */
	public void releaseAll() {
		endSession();
		mCachesManager.clear();
	}

	public boolean isKeyInCache(int key) {
		preConditionCheck();
		
		synchronized (mLock) {
			return mSessionCache != null ? mSessionCache.containsKey(key) : false;
		}
	}

	public boolean isBitmapInCache(Media bitmap) {
		boolean result = false;
		preConditionCheck();

		if (bitmap != null) {
			synchronized (mLock) {
				if (mSessionCache != null) {
					result = mSessionCache.containsValue(bitmap);
				}
			}
		}
		
		return result;
	}

	public Media getBitmap(int key) {
		preConditionCheck();
		
		synchronized (mLock) {
			return mSessionCache != null ? mSessionCache.get(key) : null;
		}		
	}

	/**
	 * Calls release on the current cache but keeps it as the session cache and stored under its
	 * key.
	 */
	public void releaseSessionCache() {
		preConditionCheck();
		
		synchronized (mLock) {
			if (mSessionCache != null) {
				mSessionCache.release();
			}
		}
	}

	/**
	 * Only drops the reference; the cache stays in mCachesManager, so a later startSession with
	 * the same key gets it back unless the manager has removed it.
	 */
	public void endSession() {
		synchronized (mLock) {
			mSessionCache = null;
			mInSession = false;	
			mSessionKey = 0;
		}
	}
	
	/**
	 * Returns -1 rather than 0 when no session cache is set, so callers can tell an empty cache
	 * from no session.
	 */
	public int getCount() {
		synchronized (mLock) {
			return mSessionCache != null ? mSessionCache.size() : -1;
		}
	}
	

}
