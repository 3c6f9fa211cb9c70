/*
 * Keeps decoded Media objects in an int-keyed SparseArray and tracks an estimated memory total of
 * width × height × 2 bytes per entry. Each method that reads or changes the array locks on the
 * array itself. Replacing or removing an entry recycles the old Media, so callers must stop using
 * a Media once a newer one is saved under its key or the key is removed.
 */
package com.jalmevia.photography.data;

import android.util.SparseArray;

import com.jalmevia.decode.Media;

class SparseCache implements ICache<Media> {

    private SparseArray<Media> mBitmapCache;
    /**
     * Running estimate at two bytes per pixel; for example, a 100×50 Media adds 10000.
     */
    private long mTotalBytes;

    public SparseCache() {
        mBitmapCache = new SparseArray<Media>();
    }

    /**
     * Null values are ignored. For an existing key, the new size is added, the old size is
     * subtracted and the old Media is recycled before put overwrites the entry.
     */
    public void save(int id, Media b) {
        if (b != null) {
            synchronized (mBitmapCache) {
                mTotalBytes += b.getWidth() * b.getHeight() * 2;
                if (mBitmapCache.indexOfKey(id) >= 0) {
                    Media oldBitmap = mBitmapCache.get(id);
                    if (oldBitmap != null) {
                        mTotalBytes -= oldBitmap.getWidth() * oldBitmap.getHeight() * 2;
                        oldBitmap.recycle();
                    }
                }
                mBitmapCache.put(id, b);
            }
        }
    }

    public Media get(int id) {
        synchronized (mBitmapCache) {
            return mBitmapCache.get(id, null);
        }
    }

    /**
     * Only a non-null stored Media has its size subtracted, is recycled and is removed from the
     * array.
     */
    public void remove(int id) {
        synchronized (mBitmapCache) {
            int indexOfKey = mBitmapCache.indexOfKey(id);
            if (indexOfKey >= 0) {
                Media bitmap = mBitmapCache.get(id);
                if (bitmap != null) {
                    mTotalBytes -= bitmap.getWidth() * bitmap.getHeight() * 2;
                    bitmap.recycle();
                    mBitmapCache.remove(id);
                }
            }
        }
    }

    /**
     * Recycles each non-null entry and then clears the array, so get no longer returns the
     * released Media.
     */
    public void release() {
        synchronized (mBitmapCache) {
            int count = mBitmapCache.size();
            Media b = null;
            for (int i=0; i<count; i++) {
                int key = mBitmapCache.keyAt(i);
                b = mBitmapCache.get(key);
                if (b != null) {
                    b.recycle();
                }
            }
            mBitmapCache.clear();
        }
    }

    @Override
    public boolean containsKey(int key) {
        synchronized (mBitmapCache) {
            return mBitmapCache.indexOfKey(key) >= 0;
        }
    }

    /**
     * SparseArray.indexOfValue compares by reference, so only the same Media instance is found.
     */
    @Override
    public boolean containsValue(Media value) {
        synchronized (mBitmapCache) {
            return mBitmapCache.indexOfValue(value) >= 0;
        }
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    /**
     * This cache does not support the operation; it throws on every call.
     */
    @Override
    public void removeAndsort(int[] keys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        synchronized (mBitmapCache) {
            return mBitmapCache.size();
        }
    }

}
