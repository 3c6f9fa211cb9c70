/*
 * Forward-only variant of DynamicFetcher that reuses its queue, flags, count and listener but
 * loads from the requested position toward the end of the list. It keeps its own range fields,
 * which hide the parent's. The window starts at the position and grows to maxCache. It then slides
 * forward, unloading its first index for each new one, until the last index is loaded. Near the
 * end it fills backward instead, and a newer queued position interrupts the walk as in the parent.
 */
package com.jalmevia.util;

import android.os.Process;

public class DynamicStraightFetcher extends DynamicFetcher {

    protected static final String TAG = "DynamicFetcher";

    /**
     * Inclusive bounds of this variant's window; the parent's fields of the same name are not used
     * by this run().
     */
    private int mStartIndex;
    private int mEndIndex;
    private int mPriority;

    public DynamicStraightFetcher(int maxCache, int count, OnDynamicFetchListener listener, int priority) {
        super(maxCache, count, listener, priority);
        mPriority = priority;
        mStartIndex = -1;
        mEndIndex = -1;
    }

    @Override
    public void run() {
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
                if (hasNewPorsition()) {
                    /* has new position, skip this fetch */
                    continue;
                }
                mStartIndex = position;
                mEndIndex = position;
                // An end one below the start makes an empty window, so the first fetch is the
                // position itself.
                mEndIndex = position - 1;
                /* fetching */
                while (true) {
                    if (mIsStopFetch || (mIsPauseFetch)) {
                        break;
                    }
                    /* check if fetched all */
                    int cacheItem = mEndIndex - mStartIndex + 1;
                    if (cacheItem == getCount()) {
                        break;
                    }
                    boolean isExecFetch = false;
                    /* prefer next index */
                    if (mEndIndex != getLastPosition()) {
                        // Example with range 3 at position 4 of 10: it loads 4, 5, 6. Each later
                        // step unloads the first index and loads the next, ending with 7, 8, 9
                        // loaded.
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
                        // Near the end, e.g. position 8 of 10 with range 3, it loads 8 and 9, then
                        // 7, and stops once the window is full.
                        if (cacheItem < mFetchRange) {
                            mStartIndex--;
                            /* fetch prev */
                            fetch(mStartIndex);
                            isExecFetch = true;
                        }
                    }
                    if (!isExecFetch || hasNewPorsition()) {
                        /* nothing left to fetch or new position */
                        break;
                    }
                }
                continue;
            } catch (Exception e) {
                break;
            }
        }
    }

}
