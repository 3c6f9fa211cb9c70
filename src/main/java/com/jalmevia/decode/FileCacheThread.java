/*
 * Background worker that writes photo thumbnails to cache files and records local ones in the
 * MediaStore thumbnails table. addTask takes a FileCacheItem from a pool, appends it to mTaskList
 * and notifies the worker. run takes items from the head one at a time, runs doTask, records each
 * success with recordCacheToMediaDB, and returns the item to the pool. pauseCache, resumeCache,
 * stopTask and exit change state and notify the worker so that its loop checks again. instance
 * keeps a single live thread and replaces one that has ended.
 */
package com.jalmevia.decode;

import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.provider.MediaStore.Images.Thumbnails;

import com.jalmevia.photography.data.Photo;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.ItemPool;
import com.jalmevia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileCacheThread extends Thread {

    private static final String TAG = "FileCacheThread";

    private static final boolean DEBUG = false;

    /**
     * Static application context from the most recently constructed thread, read by
     * recordCacheToMediaDB.
     */
    private static Context mAppContext;

    private boolean mDone;

    private boolean mIsPause;

    /**
     * Stays 0 until run starts, so setThreadPriority does nothing before then.
     */
    private int mThreadId;

    private ArrayList<FileCacheItem> mTaskList = new ArrayList<FileCacheItem>(3);

    /**
     * The hooks supply fresh items and clear an item's fields through FileCacheItem.reset.
     */
    private ItemPool<FileCacheItem> mCacheItemPool = new ItemPool<FileCacheItem>(3) {
        @Override
        protected FileCacheItem initialize() {
            return new FileCacheItem();
        }

        @Override
        protected void reset(FileCacheItem item) {
            if (item != null) {
                item.reset();
            }
        }
    };

    private ArrayList<FileCacheItem> mUnDoneJobList = new ArrayList<FileCacheItem>();

    private static FileCacheThread sInstance;

    /**
     * The thread is started inside the constructor, and only the application context is kept.
     */
    private FileCacheThread(Context activity) {
        super("store_cache_thread");
        start();
        mAppContext = activity.getApplicationContext();
    }

    /**
     * Returns the existing thread while it is alive. A thread that has ended, for example after
     * exit, is replaced by a newly started one.
     */
    public static FileCacheThread instance(Context activity) {
        if (sInstance == null) {
            sInstance = new FileCacheThread(activity);
        } else if (sInstance != null && (!sInstance.isAlive())) {
            sInstance = new FileCacheThread(activity);
        }
        return sInstance;
    }

    public void addTask(Photo p) {
        // Skips photos that already have a mini cache file. The queued item carries no media, so
        // doTask builds the thumbnail itself.
        if (mTaskList == null || p.isCacheFileExist(Media.TYPE_MINI)) {
            return;
        }
        FileCacheItem item = null;
        if (mCacheItemPool != null) {
            item = mCacheItemPool.obtain();
        }
        if (item != null) {
            item.setItem(null, p, Media.TYPE_MINI, FileCacheItem.TASK_TYPE_CREATE_SAVE_RECYCLE);
            addToTask(item);
        }
    }

    public void addTask(Media media, Photo t) {

        if (media == null || t == null || mTaskList == null) {
            return;
        }

        // Skips the job when a cache file of this media's type already exists.
        if (t.isCacheFileExist(media.getType())) {
            return;
        }

        FileCacheItem item = null;
        if (mCacheItemPool != null) {
            item = mCacheItemPool.obtain();
        }

        if (item != null) {
            item.setItem(media, t, media.getType(), FileCacheItem.TASK_TYPE_SAVE);
            addToTask(item);
        }
    }

    /**
     * Adds under the list lock, then notifies while holding this thread's monitor, which notify
     * requires; the worker waits on that same monitor.
     */
    private void addToTask(FileCacheItem item) {
        synchronized (this) {
            synchronized (mTaskList) {
                mTaskList.add(item);
            }
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Removes every queued item whose photo equals p. The item being processed has already left
     * the list, so it is not affected.
     */
    public void removeTask(Photo p) {
        if (p == null) {
            return;
        }
        synchronized (mTaskList) {
            Iterator<FileCacheItem> itr = mTaskList.iterator();
            while (itr.hasNext()) {
                if (p.equals(itr.next().getTaskPhoto())) {
                    itr.remove();
                }
            }
        }
    }

    public void removeTask(Photo[] list) {
        if (list == null || list.length <= 0) {
            return;
        }
        synchronized (mTaskList) {
            for (Photo p : list) {
                removeTask(p);
            }
        }
    }

    /**
     * Clears the queue, returns items from mUnDoneJobList to the pool, then sets mDone and
     * notifies so that run returns at its next check.
     */
    public void exit() {
        synchronized (mTaskList) {
            if (mTaskList != null) {
                mTaskList.removeAll(mUnDoneJobList);
            }
            mTaskList.clear();
        }

        if (mUnDoneJobList.size() > 0) {
            Iterator<FileCacheItem> itr = mUnDoneJobList.iterator();
            FileCacheItem item;
            while (itr.hasNext()) {
                item = itr.next();
                mCacheItemPool.recycle(item);
            }
        }

        synchronized (this) {
            mDone = true;
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Drops all queued jobs, but the thread keeps running and waits for new ones.
     */
    public void stopTask() {
        synchronized (mTaskList) {
            if (mTaskList != null) {
                mTaskList.clear();
            }
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Takes effect at the next loop pass; a task already running finishes first.
     */
    public void pauseCache() {
        mIsPause = true;
        synchronized (this) {
            notify();
        }
    }

    public void resumeCache() {
        mIsPause = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Adjusts the worker through its thread id, so calls from other threads reach it.
     */
    public void setThreadPriority(int priority) {
        if (mThreadId > 0) {
            int currentPriority = Process.getThreadPriority(mThreadId);
            if (currentPriority != priority) {
                Log.i(TAG, "Priority to " + priority);
                Process.setThreadPriority(mThreadId, priority);
            }
        }
    }

    @Override
    public void run() {
        // Records the thread id for setThreadPriority, then lowers this thread to background
        // priority.
        mThreadId = Process.myTid();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            // Each pass, including doTask, holds this thread's monitor, so addToTask, pause,
            // resume and exit block their callers until the current task ends.
            synchronized (this) {
                if (mDone) {
                    return;
                }
                this.notify();
                if (mTaskList.size() != 0 && !mIsPause) {
                    FileCacheItem task;
                    synchronized (mTaskList) {
                        // Checks again under the list lock, because removeTask or stopTask may
                        // have emptied the list after the unlocked size check.
                        if (mTaskList.size() == 0) {
                            continue;
                        }
                        task = mTaskList.get(0);
                        mTaskList.remove(task);
                    }
                    if (mIsPause) {
                        continue;
                    }
                    if (task != null) {
                        if (task.doTask()) {
                            recordCacheToMediaDB(task);
                        }
                    }

                    if (mCacheItemPool != null) {
                        mCacheItemPool.recycle(task);
                    }
                } else {
                    try {
                        // wait releases the monitor until addToTask, stopTask, pauseCache,
                        // resumeCache or exit calls notify.
                        this.wait();
                    } catch (InterruptedException e) {
                        // woken up early; the loop checks the state again
                    }
                }
            }
        }
    }

    /**
     * Acts only for local photos whose mini cache path is non-empty and whose file exists. Width
     * and height come from the task's media, so a row is inserted only when the item carries
     * media.
     */
    private void recordCacheToMediaDB(FileCacheItem task) {
        if (task == null) {
            Log.e(TAG, "There is no file cache task ");
            return;
        }

        Photo photo = task.getTaskPhoto();
        Media bmp = task.getMedia();

        if (mAppContext == null) {
            Log.e(TAG, "Data incomplete, can't save in Media Database, task type "
                    + task.getTaskType() + " " + task.getTaskPhoto().getTitle());
            return;
        }

        if (photo.isLocal()) {
            String path = photo.getCachePath(Media.TYPE_MINI);
            if (TextUtils.isEmpty(path)) {
                Log.e(TAG, "photo cache path are null");
                return;
            }
            File f = new File(path);
            if (!f.exists()) {
                Log.e(TAG, "cache file " + f.getAbsolutePath()
                        + " doesn't exists. Can't save in Media Database");
                return;
            }
            long imageId = photo.fullSizeImageId();

            ContentValues values = new ContentValues();
            values.put(Thumbnails.DATA, path);
            values.put(Thumbnails.KIND, 10);
            values.put(Thumbnails.IMAGE_ID, imageId);

            if (bmp == null) {
                Log.e(TAG, "bitmap has been recycled by the other thread");
            } else {
                values.put(Thumbnails.WIDTH, bmp.getWidth());
                values.put(Thumbnails.HEIGHT, bmp.getHeight());
                mAppContext.getContentResolver().insert(Thumbnails.EXTERNAL_CONTENT_URI, values);
            }

        }
    }

}
