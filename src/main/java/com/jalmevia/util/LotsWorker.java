/*
 * Runs one StraightFetcher thread and one or more dynamic fetcher threads over indices 0..total-1,
 * keeping any index from being fetched by two threads at once. Each index is a lot in
 * mLotsContainer. A thread must take a lot with ballotIndex before calling the listener's onFetch
 * and give it back with returnLot afterward; mLocker guards the container and mHeldLots. Dynamic
 * threads follow the position set by setDynamicFetchIndex. The straight thread walks forward from
 * 0 after startStraightFetch, skipping lots that others hold. setCount rebuilds the lots and
 * passes the count to every thread, and the stop methods block until the threads exit.
 */
package com.jalmevia.util;

import android.os.Process;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

public class LotsWorker {

    /**
     * Lots free to take; an index held by a thread is absent until it is returned.
     */
    private LinkedList<Integer> mLotsContainer;

    /**
     * Holds the indices whose lots threads have taken and not yet returned. Guarded by mLocker.
     */
    private final HashSet<Integer> mHeldLots = new HashSet<Integer>();

    /**
     * Fair lock, so threads contending for lots acquire it in arrival order.
     */
    private ReentrantLock mLocker;

    private OnFetchListener mOnFetchListener;

    private DynamicFetcher[] mThreads;
    private int mCount;
    private StraightFetcher mStraightFetcher;

    public interface OnFetchListener {
        public boolean onFetch(int index);
        public void onRemove(int index);
    }
    
    public static final int TYPE_FORWARD_BACKWARD = 0;
    public static final int TYPE_FORWARD = 1;

    public LotsWorker(int total, int dynamicLoadingRange, OnFetchListener listener, boolean enableStraightThread, boolean enableDynamicThread, int dynamicThreadAmount, int type) {
        mLocker = new ReentrantLock(true);
        setListener(listener);
        mStraightFetcher = new StraightFetcher(total);
        // At least one dynamic thread is created, even when the amount is zero or negative.
        mThreads = new DynamicFetcher[dynamicThreadAmount > 0 ? dynamicThreadAmount : 1];
        for (int i = 0; i < mThreads.length; i++) {
            // TYPE_FORWARD picks the forward-only fetcher; every other type value gets the
            // two-sided DynamicFetcher. Both run at priority 10.
            mThreads[i] = (type == TYPE_FORWARD) ? new DynamicStraightFetcher(dynamicLoadingRange, total, new DynamicFetcher.OnDynamicFetchListener() {

                @Override
                public void onRemove(int index) {
                    mOnFetchListener.onRemove(index);
                }

                @Override
                public boolean onFetch(int index) {
                    boolean isFetched = false;
                    // If another thread holds the lot, this index does nothing and returns false,
                    // so two threads never fetch it together.
                    if (ballotIndex(index)) {
                        isFetched = mOnFetchListener.onFetch(index);
                        returnLot(index);
                    }
                    return isFetched;
                }
            }, 10) : 
                new DynamicFetcher(dynamicLoadingRange, total, new DynamicFetcher.OnDynamicFetchListener() {

                @Override
                public void onRemove(int index) {
                    mOnFetchListener.onRemove(index);
                }

                @Override
                public boolean onFetch(int index) {
                    boolean isFetched = false;
                    if (ballotIndex(index)) {
                        isFetched = mOnFetchListener.onFetch(index);
                        returnLot(index);
                    }
                    return isFetched;
                }
            }, 10);
        }

        // Must come after thread creation, because setCount updates each thread. Must come before
        // start(), because ballotIndex needs the container that setCount builds.
        setCount(total);

        // Disabled threads are never started, so requests queued to them are not processed.
        if (enableStraightThread) {
            mStraightFetcher.start();
        }
        if (enableDynamicThread) {
            for (int i = 0; i < mThreads.length; i++) {
                mThreads[i].start();
            }
        }
    }

    public void setListener(OnFetchListener listener) {
        mOnFetchListener = listener;
    }

    public void setCount(int count) {
        mCount = count;
        initLotsContainer();
        if (mThreads != null && mThreads.length > 0) {
            for (int i = 0; i < mThreads.length; i++) {
                mThreads[i].setCount(count);
            }
        }
        if (mStraightFetcher != null) {
            mStraightFetcher.setCount(count);
        }
    }

    public void refillLotsContainer() {
        initLotsContainer();
    }

    /**
     * Clears and refills under one hold of the lock, leaving out lots that threads hold now.
     */
    private void initLotsContainer() {
        mLocker.lock();
        try {
            if (mLotsContainer == null) {
                mLotsContainer = new LinkedList<Integer>();
            } else {
                mLotsContainer.clear();
            }
            // Example: count 5 while a thread holds 2 gives 0, 1, 3, 4. The later returnLot(2)
            // adds 2 back without creating a duplicate.
            for (int i = 0; i < mCount; i++) {
                if (!mHeldLots.contains(i)) {
                    mLotsContainer.add(new Integer(i));
                }
            }
        } finally {
            mLocker.unlock();
        }
    }

    public void setDynamicFetchIndex(int index) {
        if (mThreads != null && mThreads.length > 0) {
            for (int i = 0; i < mThreads.length; i++) {
                // Every dynamic thread receives the same position. They then compete for lots, so
                // each index is loaded by whichever thread takes it first.
                mThreads[i].get(index);
            }
        }
    }

    public void startStraightFetch() {
        if (mStraightFetcher != null) {
            // Index 0 starts the forward walk; each fetched index queues the next one.
            mStraightFetcher.get(0);
        }
    }

    public void pauseDynamicFetch() {
        if (mThreads != null && mThreads.length > 0) {
            for (int i = 0; i < mThreads.length; i++) {
                mThreads[i].pauseFetch();
            }
        }
    }

    public void resumeDynamicFetch() {
        if (mThreads != null && mThreads.length > 0) {
            for (int i = 0; i < mThreads.length; i++) {
                mThreads[i].resumeFetch();
            }
        }
    }

    public void stopDynamicFetch() {
        if (mThreads != null && mThreads.length > 0) {
            for (int i = 0; i < mThreads.length; i++) {
                // Stop then join, so the caller blocks until the thread's run() returns, including
                // any fetch in progress. Joining a thread that was never started returns at once.
                mThreads[i].stopFetch();
                try {
                    mThreads[i].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void pauseStraightFetch() {
        if (mStraightFetcher != null) {
            mStraightFetcher.pauseFetch();
        }
    }

    public void resumeStraightFetch() {
        if (mStraightFetcher != null) {
            mStraightFetcher.resumeFetch();
        }
    }

    public void stopStraightFetch() {
        if (mStraightFetcher != null) {
            mStraightFetcher.stopFetch();
            try {
                mStraightFetcher.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopFetch() {
        stopStraightFetch();
        stopDynamicFetch();
    }

    public void pauseFetch() {
        pauseStraightFetch();
        pauseDynamicFetch();
    }

    public void resumeFetch() {
        resumeStraightFetch();
        resumeDynamicFetch();
    }

    private boolean ballotIndex(Integer index) {
        mLocker.lock();
        try {
            // The Integer argument selects LinkedList.remove(Object), which removes the value
            // rather than the element at that position. False means another thread holds the lot.
            boolean taken = mLotsContainer.remove(index);
            if (taken) {
                mHeldLots.add(index);
            }
            return taken;
        } catch (NoSuchElementException e) {
        } finally {
            mLocker.unlock();
        }
        return false;
    }

    public void returnLot(int index) {
        mLocker.lock();
        try {
            mHeldLots.remove(Integer.valueOf(index));
            mLotsContainer.add(index);
        } finally {
            mLocker.unlock();
        }
        // Called after releasing mLocker; wakes the straight thread if it is waiting in run().
        mStraightFetcher.notifyFetcher();
    }

    class StraightFetcher extends Thread implements IFetch {

        private static final String TAG = "StraightFetcher";
        /**
         * Pending start indices, guarded by this class's own mLocker, which hides the outer lock
         * of the same name.
         */
        protected LinkedList<Integer> mStraightQueue;
        private boolean mIsPauseFetch = false;
        private boolean mIsStopFetch = false;
        private int mCount;
        private Object mCountLock = new Object();
        private ReentrantLock mLocker;

        public StraightFetcher(int count) {
            super("straight_fetcher");
            mStraightQueue = new LinkedList<Integer>();
            setCount(count);
            mLocker = new ReentrantLock(true);
        }

        /**
         * Synchronized on this thread object, which is mStraightFetcher itself, so notify() holds
         * the monitor it requires.
         */
        public synchronized void notifyFetcher() {
            mStraightFetcher.notify();
        }

        public void setCount(int count) {
            synchronized (mCountLock) {
                mCount = count;
            }
        }

        public int getCount() {
            synchronized (mCountLock) {
                return mCount;
            }
        }

        public void get(int requestedNumber) {
            addQueue(requestedNumber);
            notifyFetcher();
        }

        @Override
        public void pauseFetch() {
            mIsPauseFetch = true;
        }

        @Override
        public void resumeFetch() {
            mIsPauseFetch = false;
            notifyFetcher();
        }

        @Override
        public void startFetch() {
            mIsStopFetch = false;
        }

        @Override
        public void stopFetch() {
            mIsStopFetch = true;
            notifyFetcher();
        }

        @Override
        public boolean isPause() {
            return mIsPauseFetch;
        }

        @Override
        public boolean isStop() {
            return mIsStopFetch;
        }

        @Override
        public boolean isSuspend() {
            return (mIsPauseFetch || mIsStopFetch);
        }

        @Override
        public boolean fetch(int index) {
            // Without a listener, the fetch counts as done.
            return (mOnFetchListener != null) ? mOnFetchListener.onFetch(index) : true;
        }

        private void addQueue(Integer index) {
            mLocker.lock();
            try {
                this.mStraightQueue.add(index);
            } finally {
                mLocker.unlock();
            }
        }

        private Integer removeFirst() {
            mLocker.lock();
            try {
                return this.mStraightQueue.remove(0);
            } catch (NoSuchElementException e) {
            } finally {
                mLocker.unlock();
            }
            return null;
        }

        @Override
        public void run() {
            // Nice value 11, one step lower in priority than the dynamic threads' 10.
            Process.setThreadPriority(11);
            while (true) {
                if (mIsStopFetch) {
                    break;
                }
                synchronized (this) {
                    notify();
                    // Sleeps when idle or paused. get, resumeFetch, stopFetch and returnLot wake
                    // it, and continue rechecks the stop flag.
                    if (mStraightQueue.size() == 0 || mIsPauseFetch) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                }
                // Not null here: the queue was just seen non-empty, and only this loop removes
                // entries.
                int index = removeFirst();
                boolean exceedToLimited = false;
                // Skips lots held by others; for example, starting at 3 with 3 and 4 held, it
                // takes 5. Past the last index, the walk ends.
                while (!ballotIndex(index)) {
                    index++;
                    if (index > getCount() - 1) {
                        exceedToLimited = true;
                        break;
                    }
                }
                // Nothing is queued on this path, so the thread waits until the next get.
                if (exceedToLimited) {
                    Log.v(TAG, "exceed to limited");
                } else {
                    fetch(index);
                    // Returns the lot and queues the next index. With count 3 it fetches 0, 1, 2,
                    // then finds 3 out of range and idles.
                    returnLot(index);
                    index++;
                    addQueue(index);
                }
            }
        }

    }
}
