/*
 * Runs a full-screen photo slideshow over an album passed in the intent, or over all photos sorted
 * by latest when play-all is requested or the activity is opened with a view action, optionally
 * with background music from a URI extra. onCreate reads the intent, builds the layout and the
 * player, and onResume then applies the saved slideshow preferences and restores the pause states
 * that onPause recorded. A touch on the slideshow toggles a control bar that hides itself after
 * three seconds through a shared Handler, which also relays the music player's repeat message. A
 * popup adjusts music volume and window brightness. Leaving with back returns the current slide
 * position to the caller, except in the view case.
 */
package com.jalmevia.photography.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.CommonActivity;
import com.jalmevia.photography.activity.Settings;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.CursorAlbum;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.widget.PopupControl;

public class SlideshowActivity extends Activity implements View.OnTouchListener {
	
	/**
	 * Request code passed when picking music, and matched in onActivityResult to accept the chosen
	 * URI.
	 */
	private static final int MUSIC_REQUEST = 0x10001;
	
	private Slideshow mSlideshow;
	
	/**
	 * Drawable ids read from the theme's icon set in onCreate, each falling back to a bundled
	 * drawable when the theme gives none.
	 */
	private int mNextResId;
	private int mPrevResId;
	private int mPauseResId;
	private int mResumeResId;
	private int mMusicOnResId;
	private int mMusicOffResId;
	
	private View mControlBar;
	
	private Album mAlbum;
	/**
	 * True when the intent asks to play all photos or carries a view action, in which case
	 * createData replaces mAlbum.
	 */
	private boolean mIsPlayAll;
	/**
	 * Starting slide index from the "play_pos" extra, default 0, handed to the slideshow on every
	 * resume.
	 */
	private int mRequirePlayPos;
	
	/**
	 * Stays null until a music URI comes from the intent or is picked by the user.
	 */
	private MultiPlayer mPlayer;
	
	private AudioManager mAudioManager;
	
	private PopupControl mPopupMenu;
	
	private View mPopupControlView;
	
	/**
	 * Created as a field on the UI thread, so its messages and the auto-close runnable run there;
	 * it is shared by the player and the control bar timer.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// repeat request sent by the music player
			case 0x100010:
				if (mPlayer != null) {
					mPlayer.repeat();
				}
				break;
			}
		}
        
	};
	
	/**
	 * Saved in onPause so onResume restores the user's pause instead of always playing; it starts
	 * false, so the first resume plays.
	 */
	private boolean mIsSlideShowPausedIntoOnPause;
	
	/**
	 * True when music was loaded but not playing at pause time, so onResume leaves it silent.
	 */
	private boolean mIsMusicPausedIntoOnPause;

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(this);
		AnalyticsHelper.onEvent("activity-slideshow");
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mAlbum = getIntent().getParcelableExtra("intent_album");
        mIsPlayAll = getIntent().getBooleanExtra("play_all", false);
        
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
        	mIsPlayAll = true;
        }
        
        // With nothing to show, the activity keeps no content and mSlideshow stays null, which is
        // why later methods check it.
        if (mAlbum == null && !mIsPlayAll) {
        	return;
        }
        
        // The theme is set before obtainStyledAttributes so the icon set is resolved from it.
        setTheme(R.style.Theme_Android);
        setContentView(R.layout.slideshow);
        TypedArray typedArray = obtainStyledAttributes(null, R.styleable.functionIcon, R.attr.iconSet, 0);
        mNextResId = typedArray.getResourceId(18, R.drawable.ic_media_next);
        mPrevResId = typedArray.getResourceId(19, R.drawable.ic_media_prev);
        mPauseResId = typedArray.getResourceId(9, R.drawable.ic_media_pause);
        mResumeResId = typedArray.getResourceId(11, R.drawable.ic_media_play);
        mMusicOnResId = typedArray.getResourceId(21, R.drawable.btn_music_on_light);
        mMusicOffResId = typedArray.getResourceId(22, R.drawable.btn_music_off_light);
        // After recycle the TypedArray must not be read again.
        typedArray.recycle();
        
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Starts the window at 60% brightness, which the brightness bar later shows as progress
        // 60.
        winParams.screenBrightness = 0.6f;
        
        win.setAttributes(winParams);
        
        // createData must fill mAlbum before initLayout hands it to the slideshow.
        createData();
        
        initMultiPlayer();
        initLayout();
        
        mRequirePlayPos = getIntent().getIntExtra("play_pos", 0);
    }

    
	/**
	 * A player is only created here when the intent already carries a music URI, and it starts at
	 * once.
	 */
	private void initMultiPlayer() {
    	Uri u = (Uri) getIntent().getParcelableExtra("slideshow_music");
    	if (u != null) {
    		mPlayer = new MultiPlayer(this);
    		mPlayer.setHandler(mHandler);
    		setMusic(u);
    		musicStart();
    	}
    }
	
	/**
	 * Creates the player lazily so a URI picked later through onActivityResult gets a player even
	 * when none existed at launch; it sets the source but does not start playback.
	 */
	private void setMusic(Uri u) {
        if (mPlayer == null) {
        	mPlayer = new MultiPlayer(this);
        	mPlayer.setHandler(mHandler);
        }
		// set music datasource
		if (u != null) mPlayer.setDataSource(u.toString());
    }
	
	/**
	 * Each music helper does nothing until the player has a loaded data source.
	 */
	private void musicStart()  {
		if (mPlayer != null && mPlayer.isInitialized()) {
			mPlayer.start();
			updateMusicButton();
		}
	}
	
	private void musicPauseResume(boolean isPause) {
		if (mPlayer != null && mPlayer.isInitialized()) {
			if (isPause) {
				mPlayer.pause();
			} else {
				mPlayer.start();
				updateMusicButton();
			}
		}
	}
	
	private void musicStop() {
		if (mPlayer != null && mPlayer.isInitialized()) {
			mPlayer.stop();
			updateMusicButton();
		}
	}
	
	/**
	 * Stops before releasing so the button state is refreshed while the player is still usable.
	 */
	private void musiceRelease() {
		if (mPlayer != null) {
			musicStop();
			mPlayer.release();
		}
	}

	private void createData() {
		if (mIsPlayAll) {
			mAlbum = DataCenter.instance().getAllPhotos(this, DataCenter.SortType.SORT_PHOTO_BY_LATEST);
		}
	}

	/**
	 * Each control click reposts the auto-close timer, so the bar stays visible while it is in
	 * use.
	 */
	private void initLayout() {
		mControlBar = findViewById(R.id.control_bar);
		
		mSlideshow = (Slideshow) findViewById(R.id.slideshow);
		mSlideshow.setAlbum(mAlbum);
		mSlideshow.setOnTouchListener(this);

		ImageButton leftButton = (ImageButton) findViewById(R.id.btn_left);
		leftButton.setImageResource(mPrevResId);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rePostAutoClose();
				if (mSlideshow != null) {
					// Stepping by hand pauses auto-advance and lets the screen sleep, so the
					// center button then shows the resume icon.
					mSlideshow.setPause(true);
					keepDeviceAwake(false);
					mSlideshow.prev();
					updateButtonResumePause();
				}
			}
		});
		
		ImageButton rightButton = (ImageButton) findViewById(R.id.btn_right);
		rightButton.setImageResource(mNextResId);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rePostAutoClose();
				if (mSlideshow != null) {
					mSlideshow.setPause(true);
					keepDeviceAwake(false);
					mSlideshow.next();
					updateButtonResumePause();
				}
			}
		});
		
		ImageButton pauseButton = (ImageButton) findViewById(R.id.btn_center);
		pauseButton.setImageResource(mPauseResId);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rePostAutoClose();
				if (mSlideshow != null) {
					boolean isPause = mSlideshow.isPause();
					mSlideshow.setPause(!isPause);
					// The screen is kept on only while the slideshow is playing.
					keepDeviceAwake(!mSlideshow.isPause() ? true : false);
					updateButtonResumePause();
				}		
			}
		});
		
		ImageButton musicButton = (ImageButton) findViewById(R.id.btn_very_right);
		Uri u = (Uri) getIntent().getParcelableExtra("slideshow_music");
		// The icon reflects only whether a URI existed at launch, before the player reports
		// anything.
		musicButton.setImageResource(u != null ? mMusicOnResId : mMusicOffResId);
		musicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rePostAutoClose();
				Uri u = (Uri) getIntent().getParcelableExtra("slideshow_music");
				// Without a loaded player, the picker opens only when no URI is set yet; otherwise
				// a playing track is paused and a paused one resumes.
				if (mPlayer == null || !mPlayer.isInitialized()) {
					if (u == null) {
						CommonActivity.pickSlideshowMusic(SlideshowActivity.this, MUSIC_REQUEST);
					}			
				} else {
					musicPauseResume(mPlayer.isPlaying());
					updateMusicButton();
				}
			}
		});
		
		ImageButton picturePrefButton = (ImageButton) findViewById(R.id.btn_very_left);
		picturePrefButton.setImageResource(R.drawable.ic_media_setting);
		picturePrefButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupControl(v, new PopupControl.OnDismissListener() {
					
					@Override
					public void onDismiss(PopupControl dialog) {
						// Closing the popup forces landscape and restarts the bar's hide timer.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						rePostAutoClose();
					}
				});
			}
		});
	}
	
	private void showPopupControl(View v, PopupControl.OnDismissListener l) {
		// The popup and its view are built once and reused, so the dismiss listener from the first
		// call stays in effect.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupControl(this, l) {

				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					int keyCode = event.getKeyCode();
					switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					// Volume keys are consumed while the popup has focus.
					case KeyEvent.KEYCODE_VOLUME_UP:
						return true;
					}
					return super.dispatchKeyEvent(event);
				}
			};
			LayoutInflater inflater = LayoutInflater.from(this);
			mPopupControlView = inflater.inflate(R.layout.video_pref, null);
			mPopupMenu.setView(mPopupControlView);
		}
		
		SeekBar volumeBar = (SeekBar) mPopupControlView.findViewById(R.id.volume_progress);
		if (volumeBar != null) {
			int maxVolume = 0;
			int currVolume = 0;
			if (mAudioManager != null) {
				maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			if (mAudioManager != null) {
				currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			// Volume is scaled by ten for a finer bar; a maximum of 15 gives 150, and volume 7
			// gives 70.
			volumeBar.setMax(maxVolume * 10);
			volumeBar.setProgress(currVolume * 10);
			volumeBar.setOnSeekBarChangeListener(mVolumeChangeListener);
		}
		
		SeekBar brightnessBar = (SeekBar) mPopupControlView.findViewById(R.id.brightness_progress);
		if (brightnessBar != null) {
			Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        // Brightness is cut to tenths and then mapped to 0–100; for example, 0.6 gives 6 and
	        // then 60.
	        int currBrightness = (int) (winParams.screenBrightness * 10);
	        brightnessBar.setMax(100);
	        brightnessBar.setProgress(currBrightness * 10);
	        brightnessBar.setOnSeekBarChangeListener(mBrightnessChangeListener);
		}
		
		View textControlPanel = mPopupControlView.findViewById(R.id.text_control_panel);
		if (textControlPanel != null) {
			textControlPanel.setVisibility(View.GONE);
		}
        
        mPopupMenu.show(v);
	}
	
	private SeekBar.OnSeekBarChangeListener mVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (mAudioManager != null) {
					// Integer division maps the bar back to volume steps; for example, progress 73
					// gives 7.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (progress / 10), 0);
				}
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mBrightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				Window win = getWindow();
		        WindowManager.LayoutParams winParams = win.getAttributes();
		        float brightness = progress / 100.0f;
		        // Floored so the screen never goes fully dark; for example, progress 5 gives 0.05,
		        // which becomes 0.1.
		        if (brightness < 0.1f) brightness = 0.1f;
				winParams.screenBrightness = brightness;
				win.setAttributes(winParams);
			}
		}
	};
    
    private void updateButtonResumePause() {
    	ImageButton pauseButton = (ImageButton) findViewById(R.id.btn_center);
		pauseButton.setImageResource(mSlideshow.isPause() ? mResumeResId : mPauseResId);
    }
    
    /**
     * Leaves the icon unchanged when no player exists.
     */
    private void updateMusicButton() {
    	ImageButton musicButton = (ImageButton) findViewById(R.id.btn_very_right);
    	if (mPlayer != null) {
    		musicButton.setImageResource(mPlayer.isPlaying() ? mMusicOnResId : mMusicOffResId);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (mSlideshow != null) {
    		// The pause state is recorded before the slideshow is forced to pause.
    		mIsSlideShowPausedIntoOnPause = mSlideshow.isPause();
    		mSlideshow.setPause(true);
    	}
    	// Must be computed before the pause below, since afterwards the player would never report
    	// playing.
    	mIsMusicPausedIntoOnPause = mPlayer != null && mPlayer.isInitialized() && !mPlayer.isPlaying();
    	musicPauseResume(true);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Preferences are stored as strings; a value of "5" gives 5000 ms, and an unparsable value
    	// keeps 3 seconds.
    	String durationValue = prefs.getString("slideshow_duration", "3");
    	String effectIndex = prefs.getString("slideshow_effect", "0");
    	String playbackIndex = prefs.getString("slideshow_playback", "0");
    	boolean keepScreenOn = prefs.getBoolean("slideshow_keep_awake", true);
    	boolean bestfit = prefs.getBoolean("slideshow_best_fit", true);
    	
    	if (mSlideshow != null) {
    		int durationTime = 3;
    		try {
    			durationTime = Integer.parseInt(durationValue);
    		} catch (Exception e) {
    		}
			mSlideshow.setDuration(durationTime * 1000);
			EffectInterface effect = null;
			// "1" selects slide, "2" fade and "3" none; any other value, including the default
			// "0", selects scale-translate.
			if (effectIndex.equals("1")) {
				effect = new SlideEffect();
    		} else if (effectIndex.equals("2")) {
				effect = new FadeEffect();
    		} else if (effectIndex.equals("3")) {
    			effect = new NoneEffect();
    		} else {
    			effect = new ScaleTranslateEffect();
    		}
			mSlideshow.setEffect(effect);
			// Any playback value other than "0" means random order, and a view action forces
			// random order.
			boolean isRandom = !playbackIndex.equals("0");
			mSlideshow.setRandomPlayback(isRandom);
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				mSlideshow.setRandomPlayback(true);
			}
			
			// The same requested start position is reapplied on every resume.
			mSlideshow.setStartPos(mRequirePlayPos);
			mSlideshow.setPause(mIsSlideShowPausedIntoOnPause);
			
			mSlideshow.setBestFit(bestfit);
			// The screen is kept on only when the preference allows it and the slideshow is not
			// paused.
			keepDeviceAwake(keepScreenOn && !mIsSlideShowPausedIntoOnPause);
			
			// Music resumes unless it was already paused before onPause.
			if (!mIsMusicPausedIntoOnPause) {
				musicPauseResume(false);
			}
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	AnalyticsHelper.endSession(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	musiceRelease();
    	if (mSlideshow != null) {
			mSlideshow.release();
		}
    	// A cursor-backed album holds a cursor that is released here.
    	if (mAlbum != null && mAlbum instanceof CursorAlbum) {
    		((CursorAlbum)mAlbum).release();
    	}
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			openCloseController();
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		CharSequence title = item.getTitle();
		if (title.equals(getString(R.string.menu_settings))) {
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
		} else {
			CommonActivity.pickSlideshowMusic(this, MUSIC_REQUEST);
		}
		return true;
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time so the music label follows the player state.
		menu.clear();
		menu.add(R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		boolean nonePlay = (mPlayer == null || !mPlayer.isInitialized());
		menu.add(nonePlay ?  R.string.menu_play_music : R.string.menu_change_music).setIcon(R.drawable.ic_menu_play_clip);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
			// The URI is stored back into the intent so the music button sees it as set.
			Uri u = data.getData();
			getIntent().putExtra("slideshow_music", u);
			// Cleared so the onResume that follows this result starts the new track.
			mIsMusicPausedIntoOnPause = false;
			setMusic(u);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			super.onBackPressed();
		} else {
			// The result is -1 when there is no slideshow.
			int currentPlayPos = -1;
			if (mSlideshow != null) {
				currentPlayPos = mSlideshow.getCurrentSlidePos();
			}
			Intent intent = new Intent();
			Log.d("SlideshowAct", "back pos " + currentPlayPos);
			intent.putExtra("ret_pos", currentPlayPos);
			setResult(Activity.RESULT_OK, intent);
			super.onBackPressed();
		}
	}
	
	/**
	 * Hiding cancels any pending auto-close, and showing schedules one.
	 */
	private void openCloseController() {
		View panel = mControlBar;
		if (panel != null) {
			boolean isShowing = (panel.getVisibility() == View.VISIBLE);
			if (isShowing) {
				mHandler.removeCallbacks(mAutoClose);
				panel.setVisibility(View.GONE);
			} else {
				panel.setVisibility(View.VISIBLE);
				rePostAutoClose();
			}
		}
	}
	
	/**
	 * Calls the toggle, which hides the bar after the delay.
	 */
	Runnable mAutoClose = new Runnable() {
		
		@Override
		public void run() {
			openCloseController();
		}
	}; 
	
	/**
	 * Removing before posting keeps only one pending close, due 3000 ms after the latest
	 * interaction.
	 */
	private void rePostAutoClose() {
		mHandler.removeCallbacks(mAutoClose);
		mHandler.postDelayed(mAutoClose, 3000);
	}
	
	/**
	 * Adds or clears the keep-screen-on flag on the window.
	 */
	private void keepDeviceAwake(boolean isKeep) {
		if (isKeep) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
