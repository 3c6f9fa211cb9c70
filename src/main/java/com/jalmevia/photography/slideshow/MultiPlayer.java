/*
 * Wraps one MediaPlayer: setDataSource loads and prepares a track, start, pause and repeat drive
 * it, and release frees it for good. mIsInitialized records whether the current source prepared.
 * Finished tracks are only forwarded to the handler set by setHandler; with no handler, a finished
 * track stays stopped.
 */
package com.jalmevia.photography.slideshow;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.jalmevia.util.Log;

/**
 * The slideshow's music player over MediaPlayer. When a track ends it sends message 0x100010 to the
 * handler, which answers with repeat().
 */
class MultiPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "MultiPlayer";

    private static final int MSG_REPEAT = 0x100010;

    private final Context mContext;

    private final MediaPlayer mMediaPlayer = new MediaPlayer();

    private Handler mHandler;

    private boolean mIsInitialized;

    MultiPlayer(Context context) {
        mContext = context;
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Takes a content:// uri string or a file path. isInitialized() is true only when it prepared.
     */
    void setDataSource(String path) {
        mIsInitialized = false;
        try {
            // reset returns the player to the idle state, the only state in which MediaPlayer
            // accepts a new data source.
            mMediaPlayer.reset();
            if (path.startsWith("content://")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }
            // prepare is synchronous and blocks until the source is ready or fails; a failure, or
            // a null path, lands in the catch and leaves mIsInitialized false.
            mMediaPlayer.prepare();
            mIsInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path, e);
        }
    }

    boolean isInitialized() {
        return mIsInitialized;
    }

    void start() {
        mMediaPlayer.start();
    }

    void pause() {
        mMediaPlayer.pause();
    }

    void stop() {
        // Uses reset rather than MediaPlayer.stop, so the player is idle and ready for the next
        // setDataSource.
        mMediaPlayer.reset();
        mIsInitialized = false;
    }

    void release() {
        stop();
        mMediaPlayer.release();
    }

    boolean isPlaying() {
        // Checks the flag first, so a reset or unprepared player reports false without querying
        // MediaPlayer.
        return mIsInitialized && mMediaPlayer.isPlaying();
    }

    void repeat() {
        mMediaPlayer.seekTo(0);
        mMediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_REPEAT);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + ", " + extra);
        stop();
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }
}
