/*
 * Drives a MediaPlayerControl from a panel of views and mirrors the player's state back onto them.
 * mHandler runs two messages: MSG_FADE_OUT hides the panel, and MSG_SHOW_PROGRESS refreshes the
 * bar and times. The refresh reschedules itself while the panel is visible, the player plays and
 * no drag is under way. show starts both messages and hide cancels both. The seek bar works on a 0
 * to 1000 scale against the player's duration.
 */
package com.jalmevia.photography.video;

import java.util.Locale;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalmevia.photography.R;

/**
 * The player's control panel, layout media_controller (video_root) inside movie_view: back, title
 * and settings on top; time, seek bar, rewind, play/pause, fast-forward, subtitles and
 * next/previous below. It hides itself after a while without use.
 */
public class VideoController {

    /**
     * Milliseconds before the panel hides after show(); REWIND_STEP and FORWARD_STEP are seek
     * jumps, also in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int REWIND_STEP = 5000;
    private static final int FORWARD_STEP = 15000;

    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;

    private final MediaController.MediaPlayerControl mPlayer;

    private final View mRoot;
    private final TextView mTitle;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private final Button mPauseButton;
    private final View mNextButton;
    private final View mPrevButton;

    /**
     * True while the thumb is held, which stops the refresh loop from moving the thumb under the
     * finger.
     */
    private boolean mDragging;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FADE_OUT:
                hide();
                break;
            case MSG_SHOW_PROGRESS:
                int pos = setProgress();
                if (!mDragging && isShowing() && mPlayer.isPlaying()) {
                    // Aligns the next refresh to the next whole second of playback; e.g. at 12340
                    // ms it waits 660 ms.
                    sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000 - (pos % 1000));
                }
                break;
            }
        }
    };

    public VideoController(View rootView, MediaController.MediaPlayerControl player) {
        mPlayer = player;
        mRoot = rootView.findViewById(R.id.video_root);
        mTitle = (TextView) mRoot.findViewById(R.id.video_title);
        mProgress = (SeekBar) mRoot.findViewById(R.id.mediacontroller_progress);
        // The bar has 1000 steps, whatever the clip's length.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mCurrentTime = (TextView) mRoot.findViewById(R.id.time_current);
        mEndTime = (TextView) mRoot.findViewById(R.id.time);
        mPauseButton = (Button) mRoot.findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPauseResume();
                // show after the toggle updates the panel and restarts its hide timer.
                show();
            }
        });
        mRoot.findViewById(R.id.rew).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekBy(-REWIND_STEP);
            }
        });
        mRoot.findViewById(R.id.ffwd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekBy(FORWARD_STEP);
            }
        });
        mNextButton = mRoot.findViewById(R.id.next);
        mPrevButton = mRoot.findViewById(R.id.prev);
        // The panel starts hidden with no messages queued.
        hide();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * The back, settings and subtitle buttons go to the listener, which tells them by id.
     */
    public void setOnActionListener(View.OnClickListener l) {
        mRoot.findViewById(R.id.back_btn).setOnClickListener(l);
        mRoot.findViewById(R.id.setting).setOnClickListener(l);
        mRoot.findViewById(R.id.caption_toggle).setOnClickListener(l);
    }

    /**
     * The next and previous buttons show only once they have listeners.
     */
    public void setNextPrevListener(View.OnClickListener next, View.OnClickListener prev) {
        mNextButton.setOnClickListener(next);
        mPrevButton.setOnClickListener(prev);
        mNextButton.setVisibility(View.VISIBLE);
        mPrevButton.setVisibility(View.VISIBLE);
    }

    public int getCurrrentTime() {
        return mPlayer.getCurrentPosition();
    }

    public void backToStart() {
        mPlayer.seekTo(0);
        setProgress();
    }

    public void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the panel; it hides after timeout ms, or stays while timeout is 0.
     */
    public void show(int timeout) {
        mRoot.setVisibility(View.VISIBLE);
        setProgress();
        updatePausePlay();
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        // The pending fade is replaced rather than added, so each show counts the timeout from
        // now.
        mHandler.removeMessages(MSG_FADE_OUT);
        if (timeout != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, timeout);
        }
    }

    public void hide() {
        mRoot.setVisibility(View.GONE);
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        mHandler.removeMessages(MSG_FADE_OUT);
    }

    public boolean isShowing() {
        return mRoot.getVisibility() == View.VISIBLE;
    }

    void release() {
        // Drops both pending messages so neither runs after the owner is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    void updatePausePlay() {
        mPauseButton.setText(mPlayer.isPlaying() ? "||" : "\u25B6");
    }

    private void seekBy(int delta) {
        // Clamped at 0 only: rewinding from 3000 ms seeks to 0, while forward steps are passed on
        // as computed.
        mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() + delta));
        setProgress();
        show();
    }

    private int setProgress() {
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // Skipped while the duration is unknown (0 or less), which also avoids dividing by zero.
        if (duration > 0) {
            // 1000L keeps the product in long; in int, 1000 * position would overflow past about
            // 2147483 ms, roughly 35 minutes.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // Buffer percent 0 to 100 scaled to the bar's 0 to 1000.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mEndTime.setText(stringForTime(duration));
        mCurrentTime.setText(stringForTime(position));
        return position;
    }

    /**
     * 65000 ms gives "1:05", 3725000 ms gives "1:02:05".
     */
    private static String stringForTime(int timeMs) {
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            show(0);
            mDragging = true;
            // Drops the refresh that show(0) just queued, so nothing moves the thumb during the
            // drag.
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                // Maps the bar back to milliseconds in long; e.g. progress 250 of a 120000 ms clip
                // seeks to 30000.
                long newPosition = (long) mPlayer.getDuration() * progress / 1000L;
                mPlayer.seekTo((int) newPosition);
                mCurrentTime.setText(stringForTime((int) newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // show() restores the normal hide timeout and restarts the refresh loop.
            show();
        }
    };
}
