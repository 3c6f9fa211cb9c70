/*
 * Sets up its views and listeners in the constructor and starts the first clip there;
 * setVideoPlayUri switches clips after saving the old clip's position. Positions live in the
 * video_bookmarks preferences keyed by the uri string. saveBookmark writes them on pause or
 * switch, completion removes them, and play reads them to offer resuming. A self-reposting
 * runnable on mHandler polls the position every CAPTION_TICK ms and feeds updateCaption. The host
 * should forward onPause, onResume and onDestroy, and onDestroy clears mHandler so the poll stops.
 */
package com.jalmevia.photography.video;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.InformationActivity;
import com.jalmevia.photography.video.srt.CaptionManager;
import com.jalmevia.photography.video.srt.Line;
import com.jalmevia.widget.PopupControl;
import com.jalmevia.widget.ScaleableVideoView;

/**
 * Plays one clip at a time in the surface_view of layout movie_view, under a VideoController. A
 * clip left midway is offered to resume where it stopped. The .srt file beside the clip is shown as
 * subtitles. A tap shows the controls; a double tap zooms the picture to fill the screen and back.
 */
public class MovieViewControl implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    /**
     * Preferences file holding one int position per clip, keyed by uri.toString().
     */
    private static final String BOOKMARKS = "video_bookmarks";

    /** Positions this close to either end are not offered for resuming. */
    private static final int RESUME_MARGIN = 5000;

    /**
     * Milliseconds between caption polls, so a line can appear or vanish up to this late.
     */
    private static final int CAPTION_TICK = 200;

    private final Activity mActivity;
    private final ViewGroup mRootView;
    private final ScaleableVideoView mVideoView;
    private final View mProgressView;
    private final View mCaptionNotify;
    private final TextView mCaptionView;
    private final VideoController mController;
    private final Handler mHandler = new Handler();
    private final CaptionManager mCaptionManager = CaptionManager.instance();

    private Uri mUri;
    private String mPath;
    private boolean mIsCorrupt;
    private boolean mHasPaused;
    /**
     * mWasPlaying and mPositionWhenPaused are captured in onPause and replayed by onResume.
     */
    private boolean mWasPlaying;
    private int mPositionWhenPaused;
    /**
     * 1 means the normal fitted size; any other value means a double tap zoomed the view.
     */
    private float mScale = 1f;
    /**
     * Caption size in pixels as inflated from the layout, the base that the settings size bar
     * scales.
     */
    private int mCaptionTextSize;

    /**
     * mCurrentLine is the line on screen and mNextLine the one fetched on the last tick;
     * updateCaption promotes one into the other.
     */
    private Line mCurrentLine;
    private Line mNextLine;

    private PopupControl mPopupControl;
    private View mPopupView;

    /**
     * Reposts itself after each run, so it keeps running until its callbacks are removed from
     * mHandler.
     */
    private final Runnable mCaptionTick = new Runnable() {

        @Override
        public void run() {
            updateCaption(mVideoView.getCurrentPosition());
            mHandler.postDelayed(this, CAPTION_TICK);
        }
    };

    public MovieViewControl(View rootView, Activity activity, Uri uri, String title, String path) {
        mActivity = activity;
        mRootView = (ViewGroup) rootView;
        mVideoView = (ScaleableVideoView) rootView.findViewById(R.id.surface_view);
        mProgressView = rootView.findViewById(R.id.progress_indicator);
        mCaptionNotify = rootView.findViewById(R.id.load_caption_notify);
        mCaptionView = (TextView) rootView.findViewById(R.id.caption);
        mCaptionTextSize = (int) mCaptionView.getTextSize();

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        mController = new VideoController(rootView, mVideoView);
        mController.setOnActionListener(this);

        final GestureDetector detector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mController.isShowing()) {
                    mController.hide();
                } else {
                    mController.show();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A second double tap returns to the fitted size; a view not yet laid out has zero
                // size and is left alone.
                if (mScale != 1f) {
                    resetToOriVideoSize();
                } else if (mVideoView.getWidth() > 0 && mVideoView.getHeight() > 0) {
                    // Takes the larger ratio so the video covers the root in both directions and
                    // crops the overflow; e.g. a 1440x1080 view in a 1920x1080 root gives
                    // max(1.333, 1.0) = 1.333.
                    mScale = Math.max((float) mRootView.getWidth() / mVideoView.getWidth(),
                            (float) mRootView.getHeight() / mVideoView.getHeight());
                    mVideoView.zoom(mScale);
                }
                return true;
            }
        });
        // The root consumes every touch and hands it to the detector, so taps and double taps are
        // read anywhere on the screen.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        // Playback starts from the constructor, so every field above must be set before this call.
        play(uri, title, path);
    }

    /**
     * Called when a clip ends, and after an error once isCurrentVideoCorrupt() says so.
     */
    public void onCompletion() {
    }

    public boolean isCurrentVideoCorrupt() {
        return mIsCorrupt;
    }

    public VideoController getController() {
        return mController;
    }

    public void keepShowAWhile() {
        mController.show();
    }

    public void setNextPrevListener(View.OnClickListener next, View.OnClickListener prev) {
        mController.setNextPrevListener(next, prev);
    }

    public void setVideoPlayUri(Uri uri, String title, String path) {
        // Must run before stopPlayback and before play replaces mUri, since it saves the old
        // clip's current position under the old uri.
        saveBookmark();
        mVideoView.stopPlayback();
        // A new clip starts at the fitted size even if the previous one was zoomed.
        resetToOriVideoSize();
        play(uri, title, path);
    }

    /**
     * Loads the subtitles of the given .srt file; null means the one beside the clip.
     */
    public void changeSubTitle(File srt) {
        // The old session and any shown line are dropped first, so a missing file leaves no stale
        // subtitles on screen.
        mCaptionManager.endSession();
        mCurrentLine = null;
        mNextLine = null;
        mCaptionView.setText(null);
        File file = srt != null ? srt : InformationActivity.getSubTitlePath(mPath);
        if (file == null || !file.exists()) {
            Toast.makeText(mActivity, R.string.alert_msg_no_caption, Toast.LENGTH_SHORT).show();
            return;
        }
        mCaptionNotify.setVisibility(View.VISIBLE);
        mCaptionManager.startSession(file, new CaptionManager.CaptionListener() {

            @Override
            public void loadComplete() {
                // Both callbacks post their view changes through mHandler, so the changes run on
                // the thread that created it, whatever thread calls the listener.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCaptionNotify.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void error() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCaptionNotify.setVisibility(View.GONE);
                        Toast.makeText(mActivity, R.string.alert_msg_no_caption, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public float getScale() {
        return mScale;
    }

    public void resetToOriVideoSize() {
        mScale = 1f;
        mVideoView.reset();
    }

    public void onPause() {
        // Repeated calls are ignored until onResume, so a second pause cannot overwrite the saved
        // position and playing state with already-paused values.
        if (mHasPaused) {
            return;
        }
        mHasPaused = true;
        saveBookmark();
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        mWasPlaying = mVideoView.isPlaying();
        mVideoView.pause();
        mController.updatePausePlay();
    }

    public void onResume() {
        if (mHasPaused) {
            mHasPaused = false;
            // Seeks back to the captured position, and restarts only if the clip was playing when
            // paused.
            mVideoView.seekTo(mPositionWhenPaused);
            if (mWasPlaying) {
                mVideoView.start();
            }
            mController.updatePausePlay();
        }
    }

    public void onDestroy() {
        // Removes the caption poll, which would otherwise keep reposting itself after the screen
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        mController.release();
        mCaptionManager.endSession();
        releasePopUpControl();
        mVideoView.stopPlayback();
    }

    public void releasePopUpControl() {
        if (mPopupControl != null) {
            mPopupControl.dismiss();
            mPopupControl = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            mActivity.finish();
        } else if (id == R.id.setting) {
            showPopupControl(v);
        } else if (id == R.id.caption_toggle) {
            // Toggles the subtitles, then restarts the panel's hide timer.
            mCaptionView.setVisibility(mCaptionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            keepShowAWhile();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressView.setVisibility(View.GONE);
        mController.show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished clip loses its bookmark, so it next starts from the beginning.
        clearBookmark();
        onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The flag stops saveBookmark from storing a position for this clip until play resets it.
        mIsCorrupt = true;
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(mActivity, R.string.alert_msg_not_support_video, Toast.LENGTH_LONG).show();
        onCompletion();
        return true;
    }

    private void play(Uri uri, String title, String path) {
        mUri = uri;
        mPath = path;
        mIsCorrupt = false;
        // Without a title, the last path segment of the uri is shown.
        mController.setTitle(title != null ? title : uri.getLastPathSegment());
        mProgressView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(uri);

        // A subtitle file beside the clip is loaded; otherwise any session left from the previous
        // clip is ended.
        File srt = InformationActivity.getSubTitlePath(path);
        if (srt != null && srt.exists()) {
            changeSubTitle(srt);
        } else {
            mCaptionManager.endSession();
        }
        // Removing before posting keeps a single poll loop when play runs again for a new clip.
        mHandler.removeCallbacks(mCaptionTick);
        mHandler.post(mCaptionTick);

        final int bookmark = mActivity.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE)
                .getInt(uri.toString(), 0);
        // Values below RESUME_MARGIN start at once; this includes the 0 read for a clip with no
        // entry.
        if (bookmark < RESUME_MARGIN) {
            mVideoView.start();
            return;
        }
        // Every outcome of the dialog starts playback: resume seeks to the bookmark first, while
        // restart and cancel start where the player already is.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.resume_playing_title)
                .setMessage(R.string.resume_playing_message)
                .setPositiveButton(R.string.resume_playing_resume, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mVideoView.seekTo(bookmark);
                        mVideoView.start();
                    }
                })
                .setNegativeButton(R.string.resume_playing_restart, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mVideoView.start();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mVideoView.start();
                    }
                })
                .show();
    }

    /**
     * Shows the upcoming line once its time has come and clears the shown one once its time is
     * over or a seek left it. A seek into the middle of a line shows it from the next line on.
     */
    private void updateCaption(int position) {
        if (!mCaptionManager.hasCaption()) {
            return;
        }
        // Example: if mNextLine covers 1000 to 3000 ms, the first tick at 1000 or later promotes
        // it, and the first tick at 3000 or later clears it.
        if (mNextLine != null && position >= mNextLine.from && position < mNextLine.to) {
            mCurrentLine = mNextLine;
        }
        // The position < from test catches a backward seek out of the shown line.
        if (mCurrentLine != null && (position >= mCurrentLine.to || position < mCurrentLine.from)) {
            mCurrentLine = null;
        }
        // Fetched after the checks, so a line fetched now can be shown no earlier than the next
        // tick.
        mNextLine = mCaptionManager.getNearestTimeCaption(position);
        mCaptionView.setText(mCurrentLine != null ? mCurrentLine.text.trim() : null);
    }

    private void showPopupControl(View anchor) {
        // Timeout 0 keeps the panel up while the popup is open; dismissing the popup restarts the
        // normal hide timer.
        mController.show(0);
        // The popup and its view are built once and reused, while the bars below are refreshed
        // each time it opens.
        if (mPopupControl == null) {
            mPopupControl = new PopupControl(mActivity, new PopupControl.OnDismissListener() {

                @Override
                public void onDismiss(PopupControl dialog) {
                    keepShowAWhile();
                }
            });
            mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.video_pref, null);
            mPopupControl.setView(mPopupView);
        }

        final AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeBar = (SeekBar) mPopupView.findViewById(R.id.volume_progress);
        // The bar uses the music stream's own range, so each step of progress is one volume step.
        volumeBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });

        SeekBar brightnessBar = (SeekBar) mPopupView.findViewById(R.id.brightness_progress);
        float brightness = mActivity.getWindow().getAttributes().screenBrightness;
        brightnessBar.setMax(100);
        // A negative screenBrightness means the window follows the system setting, shown as the
        // middle of the bar; otherwise 0.0 to 1.0 maps to 0 to 100.
        brightnessBar.setProgress(brightness < 0 ? 50 : (int) (brightness * 100));
        brightnessBar.setOnSeekBarChangeListener(new SeekListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
                    // Kept at 0.1 or more so the screen never goes dark.
                    params.screenBrightness = Math.max(0.1f, progress / 100f);
                    mActivity.getWindow().setAttributes(params);
                }
            }
        });

        // The text bar sets the subtitle size from half to twice the layout's size.
        SeekBar textBar = (SeekBar) mPopupView.findViewById(R.id.text_progress);
        final float baseSize = mCaptionTextSize;
        textBar.setMax(150);
        // Inverts the mapping below: a size equal to the base gives 50, and twice the base gives
        // 150.
        textBar.setProgress((int) (mCaptionView.getTextSize() * 100 / baseSize) - 50);
        textBar.setOnSeekBarChangeListener(new SeekListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 to 150 becomes a factor of 0.5 to 2.0; e.g. 100 gives 1.5 times
                    // the base, set in pixels to match getTextSize.
                    mCaptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                            baseSize * (progress + 50) / 100f);
                }
            }
        });

        mPopupControl.show(anchor);
    }

    private void saveBookmark() {
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        // Clips with no uri, a playback error or no known duration are skipped, and any existing
        // bookmark is left as it was.
        if (mUri == null || mIsCorrupt || duration <= 0) {
            return;
        }
        // Only positions more than RESUME_MARGIN from both ends are kept, and nearer either end
        // the bookmark is removed; in a 60000 ms clip, 30000 is saved while 3000 and 57000 clear
        // it.
        if (position > RESUME_MARGIN && position < duration - RESUME_MARGIN) {
            mActivity.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE).edit()
                    .putInt(mUri.toString(), position).commit();
        } else {
            clearBookmark();
        }
    }

    private void clearBookmark() {
        if (mUri != null) {
            mActivity.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE).edit()
                    .remove(mUri.toString()).commit();
        }
    }

    /**
     * Gives the bars above empty start and stop callbacks, so each only overrides
     * onProgressChanged.
     */
    private abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
