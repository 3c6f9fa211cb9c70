/*
 * Background thread that keeps a bounded window of loaded indices around the latest position a
 * caller asks for. Callers push positions with get(). run() takes them off mDynamicQueue, drops
 * any that are already stale, and unloads the previous window through the listener's onRemove. It
 * then loads outward from the new position through onFetch, alternating one step before and one
 * step after. Loading stops when the window holds maxCache indices balanced around the position,
 * covers every item, reaches a list end with nothing left to add, or a newer position arrives.
 * Pause and stop flags are polled between single fetches.
 */
package com.jalmevia.util;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;

public class DynamicFetcher extends Thread implements IFetch {

    protected static final String TAG = "DynamicFetcher";

    /**
     * Inclusive bounds of the loaded window. An end below the start means the window is empty, as
     * with the initial 0 and -1.
     */
    int mStartIndex = 0;
    int mEndIndex = -1;
    /**
     * Largest window size; must be odd (see the constructor).
     */
    int mFetchRange;
    protected LinkedBlockingQueue<Integer> mDynamicQueue;
    boolean mIsPauseFetch = false;
    boolean mIsStopFetch = false;

    private int mCount;
    private int mPriority;
    private Object mCountLock = new Object();

    public interface OnDynamicFetchListener {
        public boolean onFetch(int index);
        public void onRemove(int index);
    }

    private OnDynamicFetchListener mListener;

    public DynamicFetcher(int maxCache, int count, OnDynamicFetchListener listener, int priority) {
        super("dynamic_fetcher");
        mDynamicQueue = new LinkedBlockingQueue<Integer>();
        mPriority = priority;
        mFetchRange = maxCache;
        // The loop only settles on a full window with equal sides, which needs an odd size. With 5
        // around position 10 it loads 10, 9, 11, 8, 12 and then rests. With 4 it would drop and
        // refetch an end on every step without ever balancing.
        if (maxCache % 2 == 0) {
            throw new IllegalArgumentException("count must be cardinality");
        }
        setCount(count);
        mListener = listener;
    }

    boolean hasNewPorsition() {
        return (mDynamicQueue.size() > 0);
    }

    public void setCount(int count) {
        synchronized (mCountLock) {
            mCount = count;
        }
    }

    int getCount() {
        synchronized (mCountLock) {
            return mCount;
        }
    }

    public void get(Integer position) {
        // Positions offered after stopFetch are ignored, so they can't land behind the stop flag.
        if (!mIsStopFetch) {
            mDynamicQueue.add(position);
        }
    }
    
    public int getLastPosition() {
        return getCount() - 1;
    }
    
    public int getStartPosition() {
        return 0;
    }

    @Override
    public void pauseFetch() {
        mIsPauseFetch = true;
    }

    @Override
    public void resumeFetch() {
        mIsPauseFetch = false;
    }

    @Override
    public void startFetch() {
        mIsStopFetch = false;
    }

    @Override
    public void stopFetch() {
        // The stop flag is also queued, so a thread blocked in take() wakes up and exits.
        mIsStopFetch = true;
        /* clear current queue and put stop flag in this queue */
        mDynamicQueue.clear();
        mDynamicQueue.add(IFetch.STOP_FETCH_FLAG);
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
        return mListener.onFetch(index);
    }

    public void remove(int index) {
        mListener.onRemove(index);
    }

    @Override
    public void run() {
        // 0 keeps the thread's inherited priority; any other value is passed to Android's thread
        // priority call.
        if (mPriority != 0) {
            Process.setThreadPriority(mPriority);
        }
        while (true) {
            if (mIsStopFetch) {
                break;
            }
            try {
                int position = mDynamicQueue.take();
                if (position == IFetch.STOP_FETCH_FLAG) {
                    /* stop requested */
                    return;
                }
                // Only the newest queued position is served; older ones are taken and discarded
                // one by one.
                if (hasNewPorsition()) {
                    /* has new position, skip this fetch */
                    continue;
                }
                // Unloads the whole previous window before starting fresh; the initial 0..-1 range
                // removes nothing.
                for (int i = mStartIndex; i <= mEndIndex; i++) {
                    remove(i);
                }
                // An empty window just past the position, so the first pass moves start down onto
                // the position and fetches it first.
                mStartIndex = position + 1;
                mEndIndex = position;
                /* fetching */
                while (true) {
                    if (mIsStopFetch || (mIsPauseFetch)) {
                        break;
                    }
                    /* check if fetched all */
                    int cacheItem = mEndIndex - mStartIndex + 1;
                    // Stops once every item is loaded. For example, count 3 with range 5 ends
                    // after three fetches, and count 0 ends at once.
                    if (cacheItem == getCount()) {
                        break;
                    }
                    // The shorter side grows. When more is loaded before the position than after
                    // it, the next index goes after, otherwise before. At position 10, once 10 and
                    // 9 are loaded the before side is longer, so 11 comes next.
                    boolean isExecFetch = false;
                    /* prefer next index */
                    if ((position - mStartIndex) > (mEndIndex - position)) {
                        if (mEndIndex != getLastPosition()) {
                            // A full window slides instead of growing: the far start is unloaded
                            // so the size stays at mFetchRange.
                            if (cacheItem == mFetchRange) {
                                /* compact */
                                remove(mStartIndex);
                                mStartIndex++;
                            }
                            /* moving range to next */
                            mEndIndex++;
                            /* fetch next */
                            fetch(mEndIndex);
                            isExecFetch = true;
                        } else {
                            // At the last index, growth continues backward until the window is
                            // full; once it is full no fetch happens and the loop ends.
                            if (cacheItem < mFetchRange) {
                                mStartIndex--;
                                /* fetch prev */
                                fetch(mStartIndex);
                                isExecFetch = true;
                            }
                        }
                    } else {
                        // Equal sides with a full window is the resting state described at the
                        // constructor check.
                        if ((position - mStartIndex) == (mEndIndex - position) && cacheItem == mFetchRange) {
                            /* we fetch full cache and keep balance */
                            break;
                        }
                        if (mStartIndex != getStartPosition()) {
                            if (cacheItem == mFetchRange) {
                                /* compact */
                                remove(mEndIndex);
                                mEndIndex--;
                            }
                            /* moving range to prev */
                            mStartIndex--;
                            /* fetch prev */
                            fetch(mStartIndex);
                            isExecFetch = true;
                        } else {
                            // At index 0 the window can only grow forward, e.g. position 0 with
                            // range 3 loads 0, 1, 2.
                            if (cacheItem < mFetchRange) {
                                mEndIndex++;
                                /* fetch next */
                                fetch(mEndIndex);
                                isExecFetch = true;
                            }
                        }
                    }
                    // Checked after every single fetch, so a newer position takes over within one
                    // step.
                    if (!isExecFetch || hasNewPorsition()) {
                        /* nothing left to fetch or new position */
                        break;
                    }
                }
                continue;
            } catch (Exception e) {
                // Any exception, such as an interrupt while blocked in take(), ends the thread.
                break;
            }
        }
    }
}
