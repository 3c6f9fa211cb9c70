/*
 * Pool of reusable items. The constructor prefills up to poolSize items from initialize, and
 * obtain takes one or builds a new one when the pool is empty. recycle resets an item and puts it
 * back. The pool has no upper bound.
 */
package com.jalmevia.util;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ItemPool<T> {

    private LinkedBlockingQueue<T> mPool;

    public ItemPool(int poolSize) {
        mPool = new LinkedBlockingQueue<T>();
        for (int i = 0; i < poolSize; i++) {
            T item = initialize();
            if (item != null) {
                mPool.add(item);
            }
        }
    }

    public T obtain() {
        T item;
        try {
            // An empty queue throws NoSuchElementException, so obtain falls back to initialize
            // instead of blocking; that result may be null.
            item = mPool.remove();
        } catch (NoSuchElementException e) {
            item = initialize();
        }
        return item;
    }

    public synchronized void recycle(T item) {
        reset(item);
        mPool.add(item);
    }

    protected abstract void reset(T item);

    protected abstract T initialize();
}
