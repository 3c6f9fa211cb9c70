/*
 * Keeps key-value pairs in two maps. One is an access-ordered map that holds strong references to
 * the most recently used entries. The other holds weak references to every value put, so a value
 * evicted from the first map can still be returned by get until the garbage collector reclaims it.
 * put writes to both maps, and get tries the strong map before the weak one; both first drop weak
 * entries whose values were collected. Every public method is synchronized and also holds one fair
 * lock.
 */
package com.jalmevia.photography.data;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LruCache<K, V> {

    protected static final String TAG = "LruCache";

    /**
     * Weak references to each value put, under the same keys; an entry stays readable after strong
     * eviction until its value is collected.
     */
    private final HashMap<K, WeakEntry<K, V>> mWeakMap = new HashMap<K, WeakEntry<K, V>>();
    private final HashMap<K, V> mLruMap;
    /**
     * Receives each WeakEntry whose value was collected; clear replaces it so entries queued
     * before the clear cannot later remove keys put after it.
     */
    private ReferenceQueue<V> mQueue = new ReferenceQueue<V>();

    private OnRemoveListener<K, V> mOnRemoveListener;
    private ReentrantLock mLock;

    @SuppressWarnings("serial")
    public LruCache(final int capacity, final OnRemoveListener<K, V> listener) {
        mOnRemoveListener = listener;
        mLock = new ReentrantLock(true);
        // Access order true makes get move an entry to the end, so the eldest entry is the least
        // recently used.
        mLruMap = new LinkedHashMap<K, V>(16, 0.75F, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs inside put, which already holds this reentrant lock.
                mLock.lock();
                try {
                    // Allows capacity + 1 entries: with capacity 2, a third put leaves size 3 and
                    // is kept, while a fourth makes size 4 and evicts the eldest after notifying
                    // the listener.
                    if (size() <= capacity + 1) {
                        return false;
                    } else {
                        if (listener != null) {
                            listener.onRemove(eldest.getKey(), eldest.getValue());
                        }
                        return true;
                    }
                } finally {
                    mLock.unlock();
                }
            }

        };
    }

    /**
     * Drains the reference queue and removes the weak-map key carried by each collected entry; put
     * and get call it while holding the lock.
     */
    private void cleanUpWeakMap() {
        WeakEntry<K, V> entry = (WeakEntry<K, V>) mQueue.poll();
        while (entry != null) {
            mWeakMap.remove(entry.mKey);
            entry = (WeakEntry<K, V>) mQueue.poll();
        }
    }

    public synchronized void remove(K key) {
        mLock.lock();
        try {
            mLruMap.remove(key);
            mWeakMap.remove(key);
        } finally {
            mLock.unlock();
        }
    }

    public synchronized V put(K key, V value) {
        mLock.lock();
        try {
            cleanUpWeakMap();
            mLruMap.put(key, value);
            WeakEntry<K, V> entry = mWeakMap.put(key, new WeakEntry<K, V>(key, value, mQueue));
            // Returns the earlier value for this key if its weak reference has not been cleared,
            // otherwise null.
            return entry == null ? null : entry.get();
        } finally {
            mLock.unlock();
        }
    }

    public synchronized boolean containsKey(K key) {
        mLock.lock();
        try {
            // Checks only the strong map, so a key whose value survives only as a weak reference
            // reports false here although get may still return it.
            return mLruMap.containsKey(key);
        } finally {
            mLock.unlock();
        }
    }

    public synchronized V get(K key) {
        mLock.lock();
        try {
            cleanUpWeakMap();
            // Also moves the entry to the most recently used position.
            V value = mLruMap.get(key);
            if (value != null) {
                return value;
            }

            WeakEntry<K, V> entry = mWeakMap.get(key);
            return entry == null ? null : entry.get();
        } finally {
            mLock.unlock();
        }
    }

    public synchronized void clear() {
        mLock.lock();
        try {
            // The listener hears of every strong entry before the maps are emptied; values held
            // only weakly are dropped without notice.
            if (mOnRemoveListener != null) {
                Set<Map.Entry<K, V>> set = mLruMap.entrySet();
                Iterator<Map.Entry<K, V>> itr = set.iterator();
                while (itr.hasNext()) {
                    Map.Entry<K, V> entry = itr.next();
                    if (entry != null) {
                        mOnRemoveListener.onRemove(entry.getKey(), entry.getValue());
                    }
                }
            }

            mLruMap.clear();
            mWeakMap.clear();
            mQueue = new ReferenceQueue<V>();
        } finally {
            mLock.unlock();
        }
    }

    public synchronized int size() {
        mLock.lock();
        try {
            // Counts only strongly held entries, at most capacity + 1.
            return mLruMap.size();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Carries the key so a collected reference pulled from the queue can be removed from the weak
     * map.
     */
    private static class WeakEntry<K, V> extends WeakReference<V> {
        K mKey;

        public WeakEntry(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            mKey = key;
        }
    }

    /**
     * Called with the eldest entry on eviction and with every strong entry on clear, but not on
     * remove.
     */
    public interface OnRemoveListener<K, V> {

        abstract public void onRemove(K key, V value);

    }

}
