/*
 * Full-screen activity that plays one video or steps through an album's videos. MovieViewControl
 * does the playback, and this class handles intent setup, keys, menus and the lifecycle. On the
 * very first launch a help panel is shown, and init, which builds the control, waits until the
 * panel is closed by its button or the back key. Until then mControl is null, which is why each
 * use checks it. In continuous mode the album comes from ActivityTempSpace, the next and previous
 * buttons move mPosition around it with wraparound, and finish hands the final position back to
 * the caller.
 */
package com.jalmevia.photography.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.ActivityTempSpace;
import com.jalmevia.photography.activity.CommonActivity;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.data.Photo;

public class MovieView extends CommonActivity {
    
    private static final String TAG = "MovieView";
    
    private boolean mFinishOnCompletion;
    private MovieViewControl mControl;
    
    // from album sequence
    private Album mAlbum;
    private int mPosition;
    /**
     * Stays 1 unless init reads a count from an album.
     */
    private int mTotalCount = 1;
    /**
     * Read from the "conti_play" extra. Continuous play takes its album and start index from the
     * caller instead of from the intent's URI.
     */
    private boolean mIsContiPlay;
    
    private View.OnClickListener mSecondTimeListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            setDescriptionVisibility(false);
        }
    };
    
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mControl != null) {
                mControl.keepShowAWhile();
            }
            changeToNext();
        }
    };
    
    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mControl != null) {
                long time = mControl.getController().getCurrrentTime();
                mControl.keepShowAWhile();
                // Past 3000 in the control's current time, the button restarts the current video.
                // At or below that, it steps to the previous one.
                if (time > 3000) {
                    mControl.getController().backToStart();
                } else {
                    changeToPrev();
                }
            }
        }
    };

    private boolean mIsFirstTimeUse;

    private View mDescription;
    
    @Override
    protected void onStart() {
        super.onStart();
        onEvent("activity-movieview");
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        sDisableCheckDefaultOrientation = true;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.movie_view, null, null);
        
        Intent intent = getIntent();
        
        mIsContiPlay = intent.getBooleanExtra("conti_play", false);
        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Setting buttonBrightness throws NoSuchFieldError where the platform lacks the field, and
        // catching it lets the activity start anyway.
        try {
            winParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
            window.setAttributes(winParams);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }
        
        window.setBackgroundDrawableResource(R.color.black);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written as false at once, so only the first launch ever sees true, even if
        // the help panel is never closed.
        mIsFirstTimeUse = pref.getBoolean("first_time_in_video", true);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("first_time_in_video", false);
        editor.commit();
        
        mDescription = findViewById(R.id.desc_root);
        if (mDescription != null) {
            mDescription.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    // While the panel is visible, returning true consumes the touch. When the
                    // panel is hidden, the touch is left unhandled.
                    if (mDescription != null) {
                        int visible = mDescription.getVisibility();
                        if (visible == View.VISIBLE) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        
        // mControl is still null here, so this only sets the panel's visibility.
        setDescriptionVisibility(mIsFirstTimeUse);
        
        if (!mIsFirstTimeUse) {
            init();
            
            if (mDescription != null) {
                View closeBtn = mDescription.findViewById(R.id.btn_close);
                if (closeBtn != null) {
                    closeBtn.setOnClickListener(mSecondTimeListener);
                }
            }
            
        } else {
            
            if (mDescription != null) {
                View closeBtn = mDescription.findViewById(R.id.btn_close);
                if (closeBtn != null) {
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            setDescriptionVisibility(false);
                            // The first close swaps in the plain hide listener before calling
                            // init, so later closes only hide the panel.
                            v.setOnClickListener(mSecondTimeListener);
                            init();
                        }
                    });
                }
            }
        }
        
        if (intent.hasExtra(MediaStore.EXTRA_SCREEN_ORIENTATION)) {
            int orientation = intent.getIntExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (orientation != getRequestedOrientation()) {
                setRequestedOrientation(orientation);
            }
        }
    }
    
    private void init() {
        // Cleared so that a later back press or close does not build a second control.
        mIsFirstTimeUse = false;
        Intent intent = getIntent();
        String title = null;
        String path = null;
        Uri uri = intent.getData();
        View rootView = findViewById(R.id.root);
        
        if (mIsContiPlay) {
            mAlbum = (Album) ActivityTempSpace.getTempSave("intent_album");
            if (mAlbum == null) {
                finish();
                return;
            }
            mPosition = intent.getIntExtra("intent_start_view_index", 0);
            // This count bounds the wraparound in changeToNext and changeToPrev.
            mTotalCount = mAlbum.getVideoCount();

            Photo item = mAlbum.getPhotoAt(mPosition);
            uri = item.fullSizeImageUri();
            title = item.getTitle();
            path = item.getDataPath();
            // With more than one video, completion advances instead of finishing, whatever the
            // intent's finish-on-completion extra said.
            mFinishOnCompletion = (mTotalCount <= 1 && mIsContiPlay);
        } else {
            
            if (uri != null && uri.getScheme().equals("content")) {
                // A content URI is looked up in the whole video collection, sorted newest first,
                // to find mPosition and the title and path to show.
                mAlbum = mDataCenter.getVideoAlbum(this, R.string.title_video_collection, false);
                mAlbum = mDataCenter.getAlbumVideos(this, mAlbum, DataCenter.SortType.SORT_PHOTO_BY_LATEST, true);
                
                if (mAlbum != null) {
                    mTotalCount = mAlbum.getVideoCount();
                    
                    // The loop does not stop at a match, so the last matching entry wins. With no
                    // match, mPosition stays 0 and title and path stay null.
                    for (int i = 0 ; i < mTotalCount ; i++) {
                        Photo item = mAlbum.getPhotoAt(i);
                        if (uri.equals(item.fullSizeImageUri())) {
                            mPosition = i;
                            title = item.getTitle();
                            path = item.getDataPath();
                        }
                    }
                } else {
                    mIsContiPlay = false;
                }
            } else if (uri != null && uri.getScheme().equals("file")) {
                // A file URI carries its own path, and title stays null.
                path = uri.getPath();
            }
        }
        
        mControl = new MovieViewControl(rootView, this, uri, title, path) {
            @Override
            public void onCompletion() {
                if (mFinishOnCompletion) {
                    finish();
                } else {
                    // A corrupt video ends a single-video session, but in continuous mode it
                    // leaves the activity open on that video.
                    if (mControl.isCurrentVideoCorrupt()) {
                        if (!mIsContiPlay) {
                            finish();
                        }
                    } else {
                        changeToNext();
                    }
                }
            }
        };
        // Next and previous buttons exist only for continuous play with more than one video, and
        // this is the only route to changeToPrev.
        if (mIsContiPlay && mTotalCount > 1) {
            mControl.setNextPrevListener(mNextListener, mPrevListener);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first press of a key acts, so holding it down does not toggle playback over and
        // over. These keys are consumed even before the control exists.
        if (event.getRepeatCount() == 0 && event.isDown()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mControl != null && mControl.getController() != null) {
                    mControl.getController().doPauseResume();
                    mControl.getController().show();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onPause() {
        if (mControl != null) {
            mControl.onPause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        if (mControl != null) {
            mControl.onResume();
        }
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        if (mControl != null) {
            mControl.onDestroy();
        }
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (mControl != null) {
            // Releases the control's pop-up whenever the configuration changes.
            mControl.releasePopUpControl();
        }
    }
    
    private void changeToNext() {
        // Wraps around: with 5 videos, position 4 becomes 5 and then 0. This is also reached from
        // onCompletion when the intent asked not to finish, so a content URI opened alone then
        // steps through the loaded video collection.
        mPosition ++;
        if (mPosition >= mTotalCount) {
            mPosition = 0;
        }
        
        if (mAlbum == null) {
            return;
        }
        Photo item = mAlbum.getPhotoAt(mPosition);
        if (item != null) {
            mControl.setVideoPlayUri(item.fullSizeImageUri(), item.getTitle(), item.getDataPath());
        }
    }

    private void changeToPrev() {
        mPosition --;
        // With 5 videos, position 0 becomes -1 and wraps to 4.
        if (mPosition < 0) {
            mPosition = mTotalCount - 1;
        }
        
        Photo item = mAlbum.getPhotoAt(mPosition);
        if (item != null) {
            mControl.setVideoPlayUri(item.fullSizeImageUri(), item.getTitle(), item.getDataPath());
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The two item ids added here are the ones onMenuItemSelected tests for.
        menu.add(0, 1048592, 0, R.string.menu_change_subtitle).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 1048608, 0, R.string.menu_desc).setIcon(android.R.drawable.ic_menu_help);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == 1048592) {
            if (mControl != null) {
                mControl.changeSubTitle(null);
            }
            return true;
        } else {
            // After showing the panel, the help item still falls through to super, unlike the
            // subtitle item, which is consumed.
            if (item.getItemId() == 1048608) {
                setDescriptionVisibility(true);
            }
            return super.onMenuItemSelected(featureId, item);
        }
    }
    
    @Override
    public void onBackPressed() {
        if (isDescriptionVisible()) {
            if (mIsFirstTimeUse) {
                // init runs first so that the new control exists to receive the onResume sent when
                // the panel is hidden.
                init();
            }
            setDescriptionVisibility(false);
        } else {
            // A zoomed video is first restored to its original size. Only an unzoomed video lets
            // back leave the activity.
            if (mControl != null && mControl.getScale() != 1) {
                mControl.resetToOriVideoSize();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void setDescriptionVisibility(boolean visibility) {
        if (mDescription != null) {
            mDescription.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
        if (mControl != null) {
            // Playback pauses while the help panel is shown and resumes when it is hidden.
            if (visibility) {
                mControl.onPause();
            } else {
                mControl.onResume();
            }
        }
    }
    
    private boolean isDescriptionVisible() {
        if (mDescription != null) {
            int visibility = mDescription.getVisibility();
            return visibility == View.VISIBLE;
        }
        return false;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Uses the same key that init reads the start index from, so the caller learns where
        // playback ended. The default back handling also ends up here.
        intent.putExtra("intent_start_view_index", mPosition);
        setResult(RESULT_OK, intent);
        super.finish();
    }
    
}
