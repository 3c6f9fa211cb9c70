/*
 * Holds one pending cache-write job: the media, the photo, the media type and the task type.
 * FileCacheThread reuses these items through a pool; setItem fills one, doTask runs it and reset
 * clears it. doTask writes a bitmap into the photo's cache through Photo.storeBitmap. A save task
 * writes the given media, while a create-save-recycle task builds the mini thumbnail itself. It
 * returns true on success.
 */
package com.jalmevia.decode;

import com.jalmevia.photography.data.Photo;
import com.jalmevia.util.Log;

public class FileCacheItem {

    private static final String TAG = "FileCacheItem";

    private static final boolean DEBUG = false;

    public static final int TASK_TYPE_SAVE = 0x01;

    public static final int TASK_TYPE_CREATE_SAVE_RECYCLE = 0x02;

    private Media mMedia;

    private Photo mPhoto;

    private int mType;

    public int mTaskType;

    public FileCacheItem() {
    }

    public void setItem(Media media, Photo p, int type, int taskType) {
        mMedia = media;
        mPhoto = p;
        mType = type;
        mTaskType = taskType;
    }

    public boolean doTask() {
        Media m = mMedia;
        Photo p = mPhoto;
        int type = mType;
        int taskType = mTaskType;

        // An invalid task type and a missing photo are only logged here. Unknown task types reach
        // the final else branch and return false.
        if (taskType <= 0) {
            Log.e(TAG, "task type no valide");
        }

        if (p == null) {
            Log.e(TAG, "there is no photo info to save");
        }

        // Only types above BITMAP_SAVE_RANGE (2) are saved, so TYPE_MINI (3) passes and TYPE_THUMB
        // (2) returns false.
        if (type <= Media.BITMAP_SAVE_RANGE) {
            Log.i(TAG, "don't save bitmap less than save range");
            return false;
        }

        if (p == null) {
            Log.e(TAG, "task information is not complete");
            return false;
        }

        if (taskType == TASK_TYPE_SAVE) {
            if (m == null || m.isRecycled()) {
                Log.e(TAG, "there is no bitmap to save or bitmap already has been recycled");
                // Only mini media are rebuilt from the photo; any other type is left missing and
                // fails the check below.
                if (m != null && m.getType() == Media.TYPE_MINI) {
                    try {
                        Log.w(TAG, "even media is gone, create it by itself");
                        m = p.miniThumbBitmap();
                    } catch (DecodeFailException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "current not support");
                }
            }

            if (m == null || m.getBitamp() == null || m.isRecycled()) {
                Log.w(TAG, "can not save even when create it by ourself");
                return false;
            }

            if (!p.storeBitmap(m)) {
                // Recycles only media that this method created (m differs from mMedia), which
                // leaves the caller's bitmap to its owner.
                if (m != mMedia) {
                    m.recycle();
                }
                return false;
            } else {
                if (m != mMedia) {
                    m.recycle();
                }
                Log.v(TAG, "save media");
            }

        } else if (taskType == TASK_TYPE_CREATE_SAVE_RECYCLE) {
            try {
                // The created thumbnail is recycled after storing, whether or not the store
                // succeeds.
                Media newBmp = p.miniThumbBitmap();
                if (newBmp != null) {
                    if (!p.storeBitmap(newBmp)) {
                        newBmp.recycle();
                        return false;
                    } else {
                        newBmp.recycle();
                    }
                }
            } catch (DecodeFailException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Clears every field so a pooled item carries nothing from its previous job.
     */
    public void reset() {
        mMedia = null;
        mPhoto = null;
        mType = 0;
        mTaskType = 0;
    }

    Photo getTaskPhoto() {
        return mPhoto;
    }

    int getTaskType() {
        return mTaskType;
    }

    Media getMedia() {
        return mMedia;
    }
}
