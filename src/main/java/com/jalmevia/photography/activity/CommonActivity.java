/*
 * Abstract base activity for the app's screens: it applies the saved theme and its icon set before
 * any window exists, then builds each screen as a RelativeLayout with inflated content and an
 * optional title bar and bottom bar. Lifecycle callbacks register a storage broadcast receiver,
 * run analytics sessions, re-initialise DataCenter and optionally run a worker thread whose
 * messages reach onHandleWorkerMessage. Subclasses must build their UI with the three-argument
 * setContentView, which stores mTitleBar and mBottomBar; most helpers act on those fields and do
 * nothing while they are null. Orientation handling shares a static flag that onPause, onDestroy,
 * the menu toggle and loadScreenOrientationPref update in a fixed order. Dialogs use the managed
 * showDialog ids, and a main-thread handler finishes the activity when certain dialogs are
 * cancelled.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.wrap.FacebookUploadWrap;
import com.jalmevia.photography.activity.wrap.FlickrUploadWrap;
import com.jalmevia.photography.activity.wrap.PicasaUploadWrap;
import com.jalmevia.photography.activity.wrap.TwitterUploadWrap;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.util.PromotFullVersionDialog;
import com.jalmevia.util.Utils;
import com.jalmevia.widget.ActionBar;
import com.jalmevia.widget.BottomBar;
import com.jalmevia.widget.CommonControl;
import com.jalmevia.widget.HeaderView;
import com.jalmevia.widget.ProgressDialog;
import com.jalmevia.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CommonActivity extends Activity {
	
	protected static final boolean DEBUG = true;
	protected static final String TAG = "CommonActivity";
	
	/**
	 * Lifecycle stage markers stored in mCurrentStat; each callback writes its own marker after
	 * calling super.
	 */
	protected static final int STAT_NOT_SPECIFIC = 0;
	//stat on create whole in onCreate
	protected static final int STAT_ON_CREATE = 0x10000000;
	//stat on start whole in onStart
	protected static final int STAT_ON_START = 0x20000000;
	//stat for onResume whole in onResume
	protected static final int STAT_ON_RESUME = 0x30000000;
	//stat on pause whole in onPause
	protected static final int STAT_ON_PAUSE = 0xd0000000;
	//stat on stop whole in onStop
	protected static final int STAT_ON_STOP = 0xe0000000;
	//stat on destroy whole in onDestroy
	protected static final int STAT_ON_DESTROY = 0xf0000000;

	/**
	 * Message code handled by mCommonHandler to show the full-version prompt; arg1 carries an
	 * optional string resource id.
	 */
	private static final int MSG_PROMOT_FULL_VER_DLG = 0x1000;

	/**
	 * Request code and result code pair: an activity started with SHOW_INFO that returns
	 * PROMOT_FULL_VERSION makes onActivityResult show the full-version prompt.
	 */
	public static final int SHOW_INFO = 200;
	public static final int PROMOT_FULL_VERSION = 201;

	//worker thread
	protected HandlerThread mWorker;
	/**
	 * Bound to mWorker's looper by createWorker, so every message sent here reaches
	 * onHandleWorkerMessage on the worker thread, not the UI thread. Both stay null when onCreate
	 * is told not to create a worker.
	 */
	protected Handler mWorkerHandler;

	//common dialog id 
	private static final int DLG_SHOW_GET_EDITOR = 0x1002;
	/**
	 * Dialog ids handled by onCreateDialog; ids it does not know fall through to
	 * onFirstTimeCreateDialog, so subclass dialog ids must differ from these.
	 */
	private static final int DLG_SHOW_NOT_SUPPORT = 0x1003;
	
	protected static final int DLG_SHOW_UPDTAE = 0x1004;
	
	//common dialog
	protected static final int DLG_SHOW_WAIT = 0x1001;

	//request codes
	protected static final int CROP_REQUEST = 1 << 14;
	/**
	 * Distinct bit values so subclasses can tell crop and pick results apart in onActivityResult.
	 */
	protected static final int PICK_REQUEST = 1 << 13;

	//ui element
	protected BottomBar mBottomBar;
	/**
	 * Cached header view, reused by setHeader when it gets no convert view.
	 */
	protected HeaderView mHeader;
	/**
	 * Inflated once by createFooter and reused for every later call.
	 */
	protected View mFooter;
	/**
	 * Set by setTitleBar from the view with id 16 that setContentView creates; it is an ActionBar
	 * or a TitleBar behind the CommonControl type.
	 */
	protected CommonControl mTitleBar;
	
	//actionbar or normal title bar 
	protected int mTitleBarLayoutRes;
	
	/**
	 * Overlay view shown through the window manager when the bottom bar is gone; created lazily
	 * and kept for reuse.
	 */
	private View mTmpToast;
	
	//Menu item 
	protected static final int MENU_ORIENTATION = 0x1000;
	protected static final int MENU_ABOUT = 1 << 16;
	protected static final int MENU_FEEDBACK = 1 << 20;

	//for multi selection
	private ArrayList<Integer> mCheckedList = new ArrayList<Integer>();

	protected DataCenter mDataCenter = DataCenter.instance();
	
	/**
	 * When true, onResume skips calling DataCenter.onCreate and assignApplicationContext for this
	 * activity.
	 */
	protected boolean mNotCheckService;

	protected int mCurrentStat = STAT_NOT_SPECIFIC;

	/**
	 * True from onCreate until the end of the first onResume, letting subclasses tell a fresh
	 * creation from a later resume.
	 */
	protected boolean mIsStartFromOnCreate = false;
	/**
	 * Set by onRetainNonConfigurationInstance, which the platform calls when the activity is
	 * destroyed for a configuration change; onDestroy copies it into
	 * sDisableCheckDefaultOrientation.
	 */
	protected boolean mIsOrientationChangeCauseDestroy = false;
	
	/**
	 * Static so it outlives the destroy and recreate of a rotation: while true,
	 * loadScreenOrientationPref does not reapply the saved default orientation. onPause clears it,
	 * so returning to a screen applies the preference again.
	 */
	protected static boolean sDisableCheckDefaultOrientation = false;
	
	/**
	 * True when the saved orientation preference is anything other than the default "0"; only then
	 * does onPrepareOptionsMenu add the orientation toggle.
	 */
	protected boolean mIsScreenOriManual = false;
	
	protected int mThemeResId;
	
	/**
	 * Icon drawables resolved from the theme's icon set in onCreate; each falls back to a dark or
	 * media drawable when the theme does not define it.
	 */
	protected int mInfoIconResId;
	protected int mRefreshIconResId;
	protected int mAccountIconResId;
	protected int mHomeIconResId;
	protected int mHideAlbumIconResId;
	protected int mUnhideIconResId;
	protected int mCameraIconResId;
	protected int mDeleteIconResId;
	protected int mCropIconResId;
	protected int mRotateIconResId;
	protected int mShareIconResId;
	protected int mCheckIconResId;
	
	protected int mSetasIconResId;
	protected int mViewIconResId;
	protected int mMapIconResId;
	protected int mBackPrevIconResId;

	protected int mCancelIconResId;
	protected int mPauseIconResId;
	protected int mResumeIconResId;
	
	protected int mPrevIconResId;
	protected int mNextIconResId;
	
	protected int mMoreIconResId;
	
	protected LayoutInflater mInflater;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so its messages run on
	 * the UI thread. Integer.MAX_VALUE is the cancel message of the not-supported and update
	 * dialogs and finishes the activity.
	 */
	private Handler mCommonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PROMOT_FULL_VER_DLG) {
				String field = null;
				// arg1 of 0 means no resource, so the prompt gets a null field; any positive value
				// is looked up as a string resource.
				if (msg.arg1 > 0) {
					field = getString(msg.arg1);
				}
				PromotFullVersionDialog.show(CommonActivity.this, field);
			} else if (msg.what == Integer.MAX_VALUE) {
				finish();
			}
		}
	};

	/**
	 * Default entry point: creates a worker thread at default priority.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}

	/**
	 * Passing false for createWorker leaves mWorker and mWorkerHandler null.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean createWorker) {
		onCreate(savedInstanceState, createWorker, Process.THREAD_PRIORITY_DEFAULT);
	}

	/**
	 * All overloads end here. Order matters: the theme is set before super.onCreate and before any
	 * view exists, and requestWindowFeature must come before any content is set, so subclasses
	 * call setContentView after this returns.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean createWorker, int priority) {
		Log.i(TAG, "onCreate");
		mIsStartFromOnCreate = true;
		mIsOrientationChangeCauseDestroy = false;
		
		//change theme start
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeding means a fresh install starts on Theme_Android rather than on the "1" fallback
		// passed to getString.
		if (!pref.contains("theme")) {
			Editor edit = pref.edit();
			edit.putString("theme", "3");
			edit.commit();
		}
		
		String theme = pref.getString("theme", "1");
		// Maps the stored string to a style: "0" light, "1" dark, "2" black, "3" android; any
		// other value falls back to dark.
		int themeReference = 0;
		if (theme.equals("0")) {
			themeReference = R.style.Theme_Light;
		} else if (theme.equals("1")) {
			themeReference = R.style.Theme_Dark;
		} else if (theme.equals("2")) {
			themeReference = R.style.Theme_Black;
		} else if (theme.equals("3")) {
			themeReference = R.style.Theme_Android;
		} else {
			themeReference = R.style.Theme_Dark;
		}
		setTheme(themeReference);
		mThemeResId = themeReference;
		
		// Reads the icon set from the theme just applied; each index is a position in the
		// functionIcon styleable, and the second argument of getResourceId is used when that
		// attribute is missing.
		TypedArray a = obtainStyledAttributes(null, R.styleable.functionIcon, R.attr.iconSet, 0);

		mHomeIconResId = a.getResourceId(1, R.drawable.btn_home_dark);
		mBackPrevIconResId = a.getResourceId(3, R.drawable.btn_back_previous_dark);
		mCameraIconResId = a.getResourceId(4, R.drawable.btn_camera_dark);
		mCropIconResId = a.getResourceId(5, R.drawable.btn_crop_dark);
		mDeleteIconResId = a.getResourceId(6, R.drawable.btn_delete_dark);
		mHideAlbumIconResId = a.getResourceId(7, R.drawable.btn_hide_album_dark);
		mInfoIconResId = a.getResourceId(8, R.drawable.btn_info_dark);
		mPauseIconResId = a.getResourceId(9, R.drawable.ic_media_pause);
		mRefreshIconResId = a.getResourceId(10, R.drawable.btn_refresh_dark);
		mResumeIconResId = a.getResourceId(11, R.drawable.ic_media_play);
		mRotateIconResId = a.getResourceId(12, R.drawable.btn_rotate_lr_dark);
		mSetasIconResId = a.getResourceId(13, R.drawable.btn_setas_dark);
		mShareIconResId = a.getResourceId(14, R.drawable.btn_share_dark);
		mMapIconResId = a.getResourceId(15, R.drawable.btn_show_map_dark);
		mUnhideIconResId = a.getResourceId(16, R.drawable.btn_unhide_album_dark);
		mViewIconResId = a.getResourceId(17, R.drawable.btn_view_dark);
		mNextIconResId = a.getResourceId(18, R.drawable.ic_media_next);
		mPrevIconResId = a.getResourceId(19, R.drawable.ic_media_prev);
		mCheckIconResId = a.getResourceId(20, R.drawable.btn_check_dark);
		mCancelIconResId = a.getResourceId(23, R.drawable.btn_cancel_dark);
		mAccountIconResId = a.getResourceId(24, R.drawable.btn_account_dark);
		mMoreIconResId = a.getResourceId(25, R.drawable.btn_more_dark);
		// The TypedArray is recycled before a is reused for the second lookup.
		a.recycle();
		
		// Reads the title bar layout declared by the selected theme, 0 when absent; setContentView
		// compares it with action_bar_layout to choose between ActionBar and TitleBar.
		a = obtainStyledAttributes(null, R.styleable.Theme, themeReference, 0);
		mTitleBarLayoutRes = a.getResourceId(46, 0);
		a.recycle();
		
		super.onCreate(savedInstanceState);

		// No platform title, since setContentView supplies its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (createWorker) createWorker(priority);

		mInflater = LayoutInflater.from(this);

		mCurrentStat = STAT_ON_CREATE;
	}

	/**
	 * Hook run on the worker thread for each message sent to mWorkerHandler; empty by default.
	 */
	protected void onHandleWorkerMessage(Message msg) {
	}

	/**
	 * The title bar gets id 16 and the bottom bar id 32 so the content can be laid out BELOW or
	 * ABOVE them. Example: a header with overlap false and a null footer give content that starts
	 * under the title bar and fills to the bottom of the screen. A null header or footer means
	 * that bar is not created and its field is left as it was.
	 */
	public void setContentView(int resId, CommonItem header, CommonItem footer) {

		RelativeLayout rl = new RelativeLayout(this);

		BottomBar uiBot = null;
		CommonControl uiTitle = null;

		LayoutParams lpTitle = null;
		LayoutParams lpBot = null;

		if (header != null) {
			lpTitle = new LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.WRAP_CONTENT);
			lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// With the action-bar layout the title bar becomes an ActionBar and the bottom bar is
			// still created but GONE; setBottomBar then also puts the footer buttons on the title
			// bar's extension buttons.
			if (mTitleBarLayoutRes == R.layout.action_bar_layout) {
				uiTitle = new ActionBar(this);
			} else {
				uiTitle = new TitleBar(this);
			}
			uiTitle.setId(16);
		}

		if (footer != null) {
			lpBot = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lpBot.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			uiBot = new BottomBar(this);
			uiBot.setId(32);
			
			uiBot.setVisibility(mTitleBarLayoutRes == R.layout.action_bar_layout ? View.GONE : View.VISIBLE);
		}

		// Inflated without a parent, so its layout params come from lpContent below.
		View content = mInflater.inflate(resId, null);
		if (content != null) {

			LayoutParams lpContent = new LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);

			// CommonItem's constructor never sets overlap, so it is false unless code assigns the
			// field; when true the content runs under the bar instead of beside it.
			if (header != null && !header.overlap) {
				lpContent.addRule(RelativeLayout.BELOW, 16);
			}

			if (footer != null && !footer.overlap) {
				lpContent.addRule(RelativeLayout.ABOVE, 32);
			}

			// Content is added first so the bars, added after it, draw above it where they
			// overlap.
			rl.addView(content, lpContent);

			if (uiTitle != null) {
				rl.addView(uiTitle, lpTitle);
			}
			
			if (uiBot != null) {
				rl.addView(uiBot, lpBot);
			}

		}

		// setTitleBar and setBottomBar look the bars up by id, so they run only after the layout
		// is attached here.
		super.setContentView(rl);

		if (header != null) {
			setTitleBar(16, header.title, header.btnLResId, header.btnRResId, header.btnLListener, header.btnRListener);
		}

		if (footer != null) {
			setBottomBar(32, footer.btnLResId, footer.btnRResId, footer.btnLListener, footer.btnRListener);
		}
		// Any view with id back in the inflated content calls generalOnScreenBackPressed, which
		// finishes unless a subclass overrides it.
		View back = findViewById(R.id.back);
		if (back != null) {
			back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					generalOnScreenBackPressed();
				}
			});
		}
	}

	protected void generalOnScreenBackPressed() {
		finish();
	}
	
	/**
	 * Describes one bar: title text, left and right button drawables, where 0 or less means none,
	 * and their listeners. viewId is stored, but setContentView uses the fixed ids 16 and 32
	 * instead.
	 */
	public class CommonItem {
		int viewId;
		String title;
		int btnLResId;
		int btnRResId;
		View.OnClickListener btnLListener;
		View.OnClickListener btnRListener;
		boolean overlap;

		public CommonItem(int resId, String matchedString,
				int leftBtnResId, int rightBtnResId,
				View.OnClickListener leftBtnListener,
				View.OnClickListener rightBtnListener) {
			this.viewId = resId;
			this.title = matchedString;
			this.btnLResId = leftBtnResId;
			this.btnRResId = rightBtnResId;
			this.btnLListener = leftBtnListener;
			this.btnRListener = rightBtnListener;
		}
	}

	/**
	 * Drawables are set only when positive, and with the action-bar layout the two back-previous
	 * drawables are skipped as well. Example: l = btn_back_previous_dark on an ActionBar leaves
	 * the left button unset, yet leftBtnListener is still attached. With resId 0 or less the
	 * previously found mTitleBar is updated.
	 */
	private void setTitleBar(int resId, String title, int l,
			int r, 
			View.OnClickListener leftBtnListener,
			View.OnClickListener rightBtnListener) {

		if (resId > 0) {
			mTitleBar = (CommonControl) findViewById(resId);
		}

		if (mTitleBar != null) {
			boolean hasActionBar = mTitleBarLayoutRes == R.layout.action_bar_layout;
			if (title != null) {
				mTitleBar.setTitle(title);
			}
			
			if (l > 0 && 
					(!hasActionBar 
							|| !(l == R.drawable.btn_back_previous_dark 
							|| l == R.drawable.btn_back_previous_light))) {
				mTitleBar.setLeftButton(l);
			}
			
			if (leftBtnListener != null) {
				mTitleBar.setLeftButtonListener(leftBtnListener);
			}
			
			if (r > 0 && 
					(!hasActionBar 
							|| !(r == R.drawable.btn_back_previous_dark 
							|| r == R.drawable.btn_back_previous_light))) {
			    mTitleBar.setRightButton(r);
			}
			
			if (rightBtnListener != null) {
				mTitleBar.setRightButtonListener(rightBtnListener);
			}
		}
	}

	/**
	 * The same drawables and listeners go both to the bottom bar and to the title bar's extension
	 * buttons 1 and 2; with the action-bar layout the bottom bar is GONE, so only the title bar
	 * copies are seen.
	 */
	private void setBottomBar(int resId, int l, int r, 
			View.OnClickListener leftBtnListener, 
			View.OnClickListener rightBtnListener) {

		if (resId > 0) {
			mBottomBar = (BottomBar) findViewById(resId);
		}

		if (mBottomBar != null) {
			if (l > 0) {
				mBottomBar.setLeftImageButton(l);
			}

			if (r > 0) {
				mBottomBar.setRightImageButton(r);
			}

			if (leftBtnListener != null) {
				mBottomBar.setLeftImageButtonListener(leftBtnListener);
			}

			if (rightBtnListener != null) {
				mBottomBar.setRightImageButtonListener(rightBtnListener);
			}
		}
		
		if (mTitleBar != null) {
			if (l > 0) {
				mTitleBar.setExtensionButton1(l);
			}
			
			if (r > 0) {
				mTitleBar.setExtensionButton2(r);
			}
			
			if (leftBtnListener != null) {
				mTitleBar.setExtensionButton1Listener(leftBtnListener);
			}
			
			if (rightBtnListener != null) {
				mTitleBar.setExtensionButton2Listener(rightBtnListener);
			}
		}
		
		// The right button container is hidden only when neither l nor r is positive; for example
		// l = 0 and r = -1 gives GONE.
		View rightButtons = findViewById(R.id.right_btns_container);
		if (rightButtons != null) {
			rightButtons.setVisibility(l <= 0 && r <= 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Posts instead of showing directly, so the prompt is built on the UI thread after the current
	 * callback returns; resId 0 means no field text.
	 */
	protected void promotFullVerAvailDlg(int resId) {
		Message msg = Message.obtain(mCommonHandler, MSG_PROMOT_FULL_VER_DLG, resId, 0);
		msg.sendToTarget();
	}

	/**
	 * Throws UnsupportedOperationException so every layout goes through the three-argument version
	 * that builds the bars.
	 */
	public void setContentView(int layoutId) {
		throw new UnsupportedOperationException("Please change to call function setContentView() which with three parameters");
	}

	protected void onResume() {
		Log.i(TAG, "onResume");

		// DataCenter is a singleton; it is re-initialised on every resume with this activity as
		// context unless mNotCheckService is set.
		if (!mNotCheckService) {
			DataCenter instance = DataCenter.instance();
			instance.onCreate(this);
			instance.assignApplicationContext(this);
			
		}

		super.onResume();
		
		mCurrentStat = STAT_ON_RESUME;
		Utils.memUsageTrace(TAG, "onResume");
		
		// Pick requests keep the orientation they started in; the saved preference applies only to
		// other launches.
		if (!isPickAction()) {
			loadScreenOrientationPref();
		}
		// Cleared here so only the first resume after onCreate sees the flag set.
		mIsStartFromOnCreate = false;
	}

	protected void onPause() {
		Log.i(TAG, "onPause");

		super.onPause();

		mCurrentStat = STAT_ON_PAUSE;
		Utils.memUsageTrace(TAG, "onPause");
		
		// Reset so that resuming any activity later reapplies the saved default orientation.
		sDisableCheckDefaultOrientation = false;
	}

	protected void onStart() {
		Log.i(TAG, "onStart");

		super.onStart();

		mCurrentStat = STAT_ON_START;

		// The storage receiver and the analytics session are paired with onStop, so both exist
		// only between onStart and onStop.
		setupReceiver();
		
		AnalyticsHelper.startSession(this);
	}

	protected void onStop() {
		Log.i(TAG, "onStop");

		super.onStop();

		mCurrentStat = STAT_ON_STOP;
		unregisterReceiver();
		
		AnalyticsHelper.endSession(this);
	}

	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		super.onDestroy();

		// Removes any overlay and dismisses the wait dialog before the window goes away.
		hideBotBarMsg();
		
		mCurrentStat = STAT_ON_DESTROY;

		// HandlerThread.quit stops the looper; messages still queued on mWorkerHandler are
		// dropped.
		if (mWorker != null) {
			// force to shut down worker;
			if (mWorker.quit()) 
				if (DEBUG)
					Log.v(TAG, "quit worker");
		}
		
		//if orientation changed cause by hardware change, don't disturb ui
		sDisableCheckDefaultOrientation = mIsOrientationChangeCauseDestroy;
		
		Utils.memUsageTrace(TAG, "onDestroy");
	}
	
	/**
	 * Static, so it outlives recreation of this activity within the same process while the camera
	 * runs; onActivityResult clears it.
	 */
	protected static String sCameraTakenSavedPath;

	/**
	 * The saved path is cleared in finally for every result, so it is used at most once. A SHOW_INFO
	 * result sends the promote message with arg1 0, which means no field text.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			switch (requestCode) {
			case CameraTakenCallback.REQ_TAKEN_SHOT:
				// Passes the result and the saved path to the camera callback's showOption.
				mCameraListener.showOption(this, requestCode, resultCode, data, sCameraTakenSavedPath);
				break;
			case SHOW_INFO:
				if (resultCode == PROMOT_FULL_VERSION) {
					mCommonHandler.sendEmptyMessage(MSG_PROMOT_FULL_VER_DLG);
				}
				break;
			default:
				break;
			}
		} finally {
			sCameraTakenSavedPath = null;
		}
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.v(TAG, "onRetainNonConfigurationInstance");
		mIsOrientationChangeCauseDestroy = true;
		return null;
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open, so the orientation item follows the current
		// mIsScreenOriManual.
		menu.clear();
		
		if (mIsScreenOriManual) {
			MenuItem item = menu.add(0, 
					MENU_ORIENTATION, 
					15, 
					R.string.menu_orientation);
			item.setIcon(android.R.drawable.ic_menu_always_landscape_portrait);
		}

		MenuItem item = menu.add(0, 
				MENU_FEEDBACK, 
				24, 
				R.string.menu_feedback);
		item.setIcon(android.R.drawable.ic_menu_report_image);

		item = menu.add(0, 
				MENU_ABOUT, 
				25, 
				R.string.menu_about);

		item.setIcon(android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Setting the static flag before rotating keeps the recreated activity from reapplying the
		// saved default and undoing the toggle.
		if (item.getItemId() == MENU_ORIENTATION) {
			onEvent("menu-orientation");
			sDisableCheckDefaultOrientation = true;
			setScreenToAnotherOrientation();
		} else if (item.getItemId() == MENU_ABOUT) {
			onEvent("menu-about");
			showUpdateNotify();
		} else if (item.getItemId() == R.id.menu_theme_setting) {
			onEvent("menu-theme");
			// The current theme string is passed to the chooser; "1" is the same fallback used in
			// onCreate.
			String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "1");
			Intent i = new Intent();
			i.putExtra("current_theme", theme);
			i.putExtra("change_theme_req", true);
			i.setClass(this, ThemeChooserActivity.class);
			startActivity(i);
		}  else if (item.getItemId() == MENU_FEEDBACK) {
			onEvent("menu-feedback");
			Intent i = new Intent(this, FeedbackActivity.class);
			startActivity(i);
		}
		
		return true;
	}
	
	/**
	 * Rotation is measured from the display's natural orientation: 90 or 270 switches to portrait,
	 * 0 or 180 to landscape.
	 */
	private void setScreenToAnotherOrientation() {
		int deviceOrientation = getDeviceOrientation();
		
		if (deviceOrientation == Surface.ROTATION_90 || deviceOrientation == Surface.ROTATION_270) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (deviceOrientation == Surface.ROTATION_0 || deviceOrientation == Surface.ROTATION_180) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void createWorker(int priority) {
		// A new thread is made only when none exists or the old one has ended, so a second call
		// does not start another looper.
		if (mWorker == null || !mWorker.isAlive()) {
			mWorker = new HandlerThread("worker", priority);
			mWorker.start();
			mWorkerHandler = new Handler(mWorker.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					CommonActivity.this.onHandleWorkerMessage(msg);
				}
			};
		}
	}
	
	/**
	 * A non-null convertView is taken as the HeaderView to refill; otherwise the cached mHeader is
	 * reused or created. Either way mHeader ends up pointing at the returned view.
	 */
	public View setHeader(View convertView, String title, String summary, String extra, String time, Bitmap icon) {
		if (convertView == null) {
			if (mHeader == null) {
				mHeader = new HeaderView(this);
			}
		} else {
			mHeader = (HeaderView) convertView;
		}
		mHeader.setIcon(icon);
		mHeader.setTitle(title);
		mHeader.setSummary(summary);
		mHeader.setExtra(extra);
		mHeader.setTime(time);
		return mHeader;
	}

	public View createFooter(String titleText) {
		// Built once; later calls only change the title text of the same view.
		if (mFooter == null) {
			mFooter = mInflater.inflate(R.layout.footer_layout, null, false);
		}

		TextView title = (TextView) mFooter.findViewById(R.id.footer_title);
		title.setText(titleText);
		return mFooter;
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP returns to an existing AlbumActivity in the task, removing the
	 * activities above it, instead of starting a new instance.
	 */
	protected void backToDashboard() {
		Intent i = new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.setClass(this, AlbumActivity.class);
		startActivity(i);
	}
	
	protected void changeToCamera() {
		// The returned path is held until onActivityResult handles the REQ_TAKEN_SHOT result.
		sCameraTakenSavedPath = mCameraListener.requestCameraTaken(this);
	}
	
	/**
	 * Lets the user pick the slideshow's music; the pick comes back to the activity's
	 * onActivityResult under requestCode.
	 */
	public static void pickSlideshowMusic(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.alert_msg_no_app_support), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * CLEAR_TOP removes any activities above an existing AccountActivity in the task.
	 */
	protected void changeToAccountList() {
		Intent i = new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.setClass(this, AccountActivity.class);
		startActivity(i);
	}

	protected boolean isTitleVisible() {
		return mTitleBar != null ? mTitleBar.isVisible() : false;
	}

	/**
	 * Toggles the title bar with its animated appear and disappear methods.
	 */
	protected void openCloseTitleBar() {
		if (mTitleBar != null) {
			if (isTitleVisible()) {
				mTitleBar.disappearItem();
			} else {
				mTitleBar.appearItem();
			}
		}
	}
	
	/**
	 * anim true uses the animated methods; false changes visibility at once.
	 */
	protected void setTitleBarVisibility(boolean visible, boolean anim) {
		if (mTitleBar != null) {
			if (anim) {
				if (visible) {
					mTitleBar.appearItem();
				} else {
		mTitleBar.disappearItem();
	}
			} else {
				mTitleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	protected void setTitleIcon(Bitmap bm) {
		if (mTitleBar != null) {
			mTitleBar.setTitleIcon(bm);
		}
	}
	
	protected void setTitleIcon(int res) {
		if (mTitleBar != null) {
			mTitleBar.setTitleIcon(res);
		}
	}
	
	protected void setTitleClickableIcon(Bitmap bm) {
		if (mTitleBar != null) {
			mTitleBar.setClickableIcon(bm);
		}
	}
	
	protected void setTitleClickableIcon(int res) {
		if (mTitleBar != null) {
			mTitleBar.setClickableIcon(res);
		}
	}

	protected void setBottomBarVisibility(boolean visible) {
		if (mBottomBar != null) {
			mBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Both branches act on the whole title bar through appearItem or disappearItem, and anim is
	 * not read.
	 */
	protected void setTitleBarRBtnVisibility(boolean visible, boolean anim) {
		if (mTitleBar != null) {
			if (visible) {
				mTitleBar.appearItem();
			} else {
				mTitleBar.disappearItem();
			}
		}
	}
	
	protected void setTitleBarRBtnVisible(boolean visible) {
		if (mTitleBar != null) {
			mTitleBar.setRightButtonVisible(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	protected void setTitleBarLBtnVisible(boolean visible) {
		if (mTitleBar != null) {
			mTitleBar.setLeftButtonVisible(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * anim chooses between the bottom bar's animated and immediate visibility setters.
	 */
	protected void setBotBarLBtnVisibility(boolean visible, boolean anim) {
		if (mBottomBar != null) {
			if (anim) {
	mBottomBar.setLeftButtonVisible(visible);
			} else {
				mBottomBar.setLeftButtonVisibleNoAnim(visible);
			}
		}
	}
	
	protected void setBotBarRBtnVisibility(boolean visible, boolean anim) {
		if (mBottomBar != null) {
			if (anim) {
				mBottomBar.setRightButtonVisible(visible);	
			} else {
				mBottomBar.setRightButtonVisibleNoAnim(visible);
			}
		}
	}

	protected void setBotBarLBtnText(int resId) {
		if (mBottomBar != null) {
			mBottomBar.setLeftButton(resId);
		}
	}
	
	protected void setBotBarRBtnText(int resId) {
		if (mBottomBar != null) {
			mBottomBar.setRightButton(resId);
		}
	}
	
	protected void setBotBarRBtnText(String text) {
		if (mBottomBar != null) {
			mBottomBar.setRightButton(text);
		}
	}
	
	/**
	 * Applies the same visibility to both text buttons of the bottom bar.
	 */
	protected void setBotBarBtnVisibility(boolean visible, boolean anim) {
		setBotBarLBtnVisibility(visible, anim);
		setBotBarRBtnVisibility(visible, anim);
	}
	
	protected void setBotBarLBtnListener(View.OnClickListener l) {
		if (mBottomBar != null) {
			mBottomBar.setLeftButtonListener(l);
		}
	}
	
	protected void setBotBarRBtnListener(View.OnClickListener l) {
		if (mBottomBar != null) {
			mBottomBar.setRightButtonListener(l);
		}
	}
	
	protected void setBotBarLBtnEnabled(boolean enabled) {
		if (mBottomBar != null) {
			mBottomBar.setLeftImageButtonEnable(enabled);
		}
	}
	
	protected void setBotBarRBtnEnabled(boolean enabled) {
		if (mBottomBar != null) {
			mBottomBar.setRightImageButtonEnable(enabled);
		}
	}
	
	protected void setBotBarBtnEnabled(boolean enabled) {
		setBotBarLBtnEnabled(enabled);
		setBotBarRBtnEnabled(enabled);
	}
	
	/**
	 * Image buttons are left unchanged during a pick action.
	 */
	protected void setBotBarImageBtnVisibility(boolean visible) {
		if (mBottomBar != null && !isPickAction()) {
			setBotBarRImageBtnVisibility(visible);
			setBotBarLImageBtnVisibility(visible);
		}
	}
	
	protected void setBotBarLImageBtnVisibility(boolean visible) {
		if (mBottomBar != null) {
			mBottomBar.setLeftImageButtonVisible(visible);
		}
	}
	
	protected void setBotBarRImageBtnVisibility(boolean visible) {
		if (mBottomBar != null) {
			mBottomBar.setRightImageButtonVisible(visible);
		}
	}

	private View createTmpToastView() {
		return mInflater.inflate(R.layout.transient_notification, null);
	}
	/**
	 * Puts the message on the bottom bar; if that bar is GONE, as with the action-bar layout, the
	 * same text also appears in a toast-type overlay at the bottom center that takes no focus or
	 * touches. Either way the bottom bar's text buttons are hidden afterwards.
	 */
	protected void showBotBarAlertMsg(int resId) {
		if (mBottomBar != null) {
			mBottomBar.setText(resId);

			if (mBottomBar.getVisibility() == View.GONE) {
				WindowManager wm = getWindowManager();
				if (mTmpToast == null) {
					mTmpToast = createTmpToastView();
				}

				TextView tv = (TextView) mTmpToast.findViewById(R.id.message);
				tv.setText(resId);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams();

				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;

				params.type = WindowManager.LayoutParams.TYPE_TOAST;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				params.format = PixelFormat.TRANSLUCENT;
				params.windowAnimations = android.R.style.Animation_Toast;
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

				// Adding a view that is already attached throws IllegalStateException; catching it
				// means a repeated call just updates the text of the overlay already showing.
				try {
					wm.addView(mTmpToast, params);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
		}

		setBotBarBtnVisibility(false, false);
	}

	private ProgressDialog mProgressDialog;

	private int mProgressTextId;
	
	/**
	 * The text id is stored first because onPrepareDialog reads it each time the managed dialog is
	 * shown.
	 */
	protected void showBotBarWaitMsg(int resId) {
		mProgressTextId = resId;

		try {
			showDialog(DLG_SHOW_WAIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the managed-dialog framework; later showDialog calls reuse the
		// same Dialog and only go through onPrepareDialog.
		if (id == DLG_SHOW_WAIT) {
			mProgressDialog = new ProgressDialog(this);
			return mProgressDialog;
		} else if (id == DLG_SHOW_GET_EDITOR) {
			return Utils.createGetEditorDialog(this);
		} else if (id == DLG_SHOW_NOT_SUPPORT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_msg_not_support)
			       .setTitle(R.string.alert_title_warning)
			       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   finish();
			           }
			       });
			AlertDialog dialog = builder.create();
			// Cancelling this dialog also finishes the activity, through mCommonHandler's
			// Integer.MAX_VALUE branch.
			dialog.setCancelMessage(Message.obtain(mCommonHandler, Integer.MAX_VALUE));
			return dialog;
		} else if (id == DLG_SHOW_UPDTAE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_msg_has_update)
			       .setTitle(R.string.alert_title_notify)
			       .setNegativeButton(R.string.btn_no, null)
			       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Intent i = new Intent(Intent.ACTION_VIEW);
			        	   i.setData(Uri.parse("https://market.android.com/details?id=com.jalmevia.photography"));
			        	   startActivity(i);
			           }
			       });
			AlertDialog dialog = builder.create();
			// Here cancelling finishes the activity, while the No button only closes the dialog.
			dialog.setCancelMessage(Message.obtain(mCommonHandler, Integer.MAX_VALUE));
			return dialog;
		} else {
			return onFirstTimeCreateDialog(id);
		}
	}
	
	/**
	 * Subclass hook for its own dialog ids; returning null means the id is unknown, and showDialog
	 * then returns false.
	 */
	protected Dialog onFirstTimeCreateDialog(int id) {
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Routes the bundle variant to the one-argument version, so args are not seen while
		// creating.
		return onCreateDialog(id);
	}

	protected Bundle mDialogBundle;
	/**
	 * Hook for preparing subclass dialogs; the one-argument onPrepareDialog passes mDialogBundle
	 * as args, the two-argument one passes the bundle given to showDialog.
	 */
	protected void onPrepareDialogGeneric(int id, Dialog dialog, Bundle args) {
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A wait dialog with no stored text id goes to the generic hook instead and keeps its
		// previous message.
		if (id == DLG_SHOW_WAIT && mProgressTextId != 0) {
			ProgressDialog wait = (ProgressDialog) dialog;
			wait.setMessage(getString(mProgressTextId));
		} else {
			onPrepareDialogGeneric(id, dialog, mDialogBundle);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DLG_SHOW_WAIT && mProgressTextId != 0) {
			ProgressDialog wait = (ProgressDialog) dialog;
			wait.setMessage(getString(mProgressTextId));
		} else {
			onPrepareDialogGeneric(id, dialog, args);
		}
	}		

	protected void setTitleBarExtensionLBtn(int resId, View.OnClickListener l) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton1(resId);
			mTitleBar.setExtensionButton1Listener(l);
		}
	}
	
	protected void setTitleBarExtensionRBtn(int resId, View.OnClickListener l) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton2(resId);
			mTitleBar.setExtensionButton2Listener(l);
		}
	}
	
	protected void setTitleBarExtensionLBtnVisible(int resId) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton1Visible(resId);
		}
	}
	
	protected void setTitleBarExtensionRBtnVisible(int resId) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton2Visible(resId);
		}
	}
	
	protected void setTitleBarExtensionLBtnEnable(boolean enable) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton1Enable(enable);
		}
	}
	
	protected void setTitleBarExtensionRBtnEnable(boolean enable) {
		if (mTitleBar != null) {
			mTitleBar.setExtensionButton2Enable(enable);
		}
	}

	/**
	 * Undoes both showBotBarAlertMsg and showBotBarWaitMsg. The overlay is removed only while it
	 * has a parent, since removing a view that is not attached throws.
	 */
	protected void hideBotBarMsg() {
		if (mBottomBar != null) {
			mBottomBar.setTextAnimationGone();

			if (mBottomBar.getVisibility() == View.GONE && mTmpToast != null) {
				WindowManager impl = getWindowManager();
				if (mTmpToast.getParent() != null)
					impl.removeView(mTmpToast);
			}
		}

		mProgressTextId = 0;
		try {
			// dismissDialog throws when the wait dialog was never shown; that case is ignored.
			dismissDialog(DLG_SHOW_WAIT);
		} catch (Exception ex) {

		} finally {
			if (mTitleBar != null) {
				// Schedules a redraw of the title bar one second later.
				mTitleBar.postDelayed(new Runnable() {
					public void run() {
						// invalidate the title bar to force it to redraw
						mTitleBar.invalidate();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Does not check for duplicates; checkOrUnCheckPosition tests isChecked first so an index is
	 * not added twice.
	 */
	protected void checked(int index) {
		mCheckedList.add(new Integer(index));
		multiChoiceUI();
	}

	protected void unChecked(int index) {
		// Boxing to Integer selects remove(Object), which removes the first entry equal to index;
		// remove(int) would remove by position instead.
		mCheckedList.remove(new Integer(index));
		multiChoiceUI();
	}

	protected void checkOrUnCheckPosition(int index) {
		if (isChecked(index)) {
			unChecked(index);
		} else {
			checked(index);
		}
	}

	protected boolean isChecked(int index) {
		return mCheckedList != null ? mCheckedList.contains(index) : false;
	}

	protected boolean isCheckedListEmpty() {
		return mCheckedList != null ? mCheckedList.isEmpty() : true;
	}

	protected void clearCheckedList() {
		if (mCheckedList != null) {
			mCheckedList.clear();
		}
	}

	/**
	 * Returns the live list, not a copy; changes made through it do not call multiChoiceUI.
	 */
	protected ArrayList<Integer> getCheckedList() {
		return mCheckedList;
	}

	/**
	 * Restores browsing mode: image buttons shown, messages cleared and text buttons hidden with
	 * animation.
	 */
	protected void normalUI() {
		setBotBarImageBtnVisibility(true);
		hideBotBarMsg();
		setBotBarLBtnVisibility(false, true);
		setBotBarRBtnVisibility(false, true);
	}

	/**
	 * Text buttons appear only while at least one item is checked.
	 */
	protected void multiChoiceUI() {
		if (mCheckedList.isEmpty()) {
			setBotBarBtnVisibility(false, true);
		} else {
			hideBotBarMsg();
			setBotBarBtnVisibility(true, true);
		}
	}

	protected void singleChoiceUI() {
		setBotBarBtnVisibility(false, false);
	}
	
	/**
	 * A count of zero means getView is never asked for a row; serves as a placeholder adapter.
	 */
	class EmptyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	protected ListAdapter mEmptyAdapter = new EmptyAdapter();

	/**
	 * Finishes when Utils.sdCardStatusCheck returns false.
	 */
	protected void checkExternalStorageAndFinish() {
		if (!Utils.sdCardStatusCheck()) {
			finish();
		}
	}
	
	protected boolean isLocalView() {
		return true; //default localView
	}
	
	private void setupReceiver() {
		// Media broadcasts carry a file: URI as their data, so the filter needs the file scheme or
		// none of these actions would match.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		intentFilter.addDataScheme("file");
		
		registerReceiver(mReceiver, intentFilter);
	}
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * caught so onStop still completes.
	 */
	private void unregisterReceiver() {
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// do nuthin', it's ok if our receiver wasn't registered
			}
		}
		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
			
			// Only mounted, unmounted and the two scanner actions reach a hook; the other filtered
			// actions are received and ignored.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				mountedExternalStorage();
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				unMountExternalStorage();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				mediaScanStart();
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT) || 
					action.equals(Intent.ACTION_MEDIA_SHARED) || 
					action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || 
					action.equals(Intent.ACTION_MEDIA_NOFS) || 
					action.equals(Intent.ACTION_MEDIA_REMOVED) || 
					action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
				//do nothing
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) { 
				mediaScanFinish();
			}
		}
	};
	
	/**
	 * Default reaction to an unmount: show the subclass's notice, then finish.
	 */
	protected void unMountExternalStorage() {
		showCardUnmounted();
		finish();
	}
	
	protected void mountedExternalStorage() {
	}
	
	protected void mediaScanFinish() {
		Log.i(TAG, "Media scanning Finish");
	}
	
	protected void mediaScanStart() {
		Log.i(TAG, "Media scanning start");
	}
	
	protected void showCardUnmounted() {
	}
	
	protected void showCardMounted() {
	}

	/**
	 * Matches only explicit intents whose component is the upload editor or one of the four upload
	 * wrap classes; an intent without a component gives false.
	 */
	public boolean isChangeToInnerUploader(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName().equals(UploadEditorActivity.class.getName()) ||
				   cn.getClassName().equals(FacebookUploadWrap.class.getName()) ||
				   cn.getClassName().equals(PicasaUploadWrap.class.getName()) ||
				   cn.getClassName().equals(TwitterUploadWrap.class.getName()) ||
				   cn.getClassName().equals(FlickrUploadWrap.class.getName());
		}
		return false;
		
	}
	
	public boolean isFacebookUpload(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName().equals(FacebookUploadWrap.class.getName());
		}
		return false;
		
	}
	
	public boolean isPicasaUpload(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName().equals(PicasaUploadWrap.class.getName());
		}
		return false;
	}
	
	public boolean isTwitterUpload(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName().equals(TwitterUploadWrap.class.getName());
		}
		return false;
	}
	
	public boolean isFlickrUpload(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName().equals(FlickrUploadWrap.class.getName());
		}
		return false;
	}
	
	/**
	 * Shared by changeToCamera and onActivityResult, which pass the saved camera path between
	 * them.
	 */
	protected CameraTakenCallback mCameraListener = new CameraTakenCallback();

	protected void changeToUploadList() {
		Intent intent = new Intent(this, UploadListActivity.class);
		startActivity(intent);
	}
	
	protected void changeToLogin() {
		Intent intent = new Intent(this, ProviderChooserActivity.class);
		startActivity(intent);
	}
	
	protected boolean isPickAction() {
		// GET_CONTENT and PICK both count, so both kinds of choose request are treated alike.
		return Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) || Intent.ACTION_PICK.equals(getIntent().getAction());
	}
	
	protected boolean isReviewAction() {
		String action = getIntent().getAction();
		return Intent.ACTION_VIEW.equals(action) || "com.cooliris.media.action.REVIEW".equals(action);
	}
	
	protected int getDeviceOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation;
		try {
			// getRotation is absent on the oldest platform levels; the resulting NoSuchMethodError
			// falls back to the older getOrientation, which returns the same rotation constants.
			orientation = display.getRotation();
		} catch (NoSuchMethodError e) {
			Log.w(TAG, "NoSuchMethod Display.getRotation()");
			orientation = display.getOrientation();
		}
		return orientation;
	}
	
	protected void lockScreenOrientation() {
		Utils.lockScreenOrientation(this);
	}
	
	protected void releaseScreenOrientation() {
		Utils.releaseScreenOrientation(this, true);
	}
	
	/**
	 * Preference values: "0", the default, releases any lock through Utils; "1" forces portrait
	 * and "2" landscape; any other value also releases the lock but still counts as manual. The
	 * flag is set before applying, so later resumes skip this until onPause clears it.
	 */
	private void loadScreenOrientationPref() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		String defaultValue = "0";
		
		final String defaultScreenOrientation = sharedPreferences.getString("default_screen_orientation", defaultValue);
		
		mIsScreenOriManual = !defaultScreenOrientation.equals(defaultValue);
		
		if (!sDisableCheckDefaultOrientation) {
			sDisableCheckDefaultOrientation = true;
			//portrait
			if (defaultScreenOrientation.equals("1")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (defaultScreenOrientation.equals("2")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				releaseScreenOrientation();
			}
		}
	}
	
	/**
	 * Storage states, each paired with a status icon and message; toString returns the label
	 * rather than the constant name.
	 */
	enum SdCardStat {
		MOUNTED("mounted", R.drawable.stat_sdcard_mounted, R.string.sdcard_stat_mounted),
		NOSDCARD("no sdcard", R.drawable.stat_sdcard_no_sdcard, R.string.sdcard_stat_no_sdcard),
		NOSPACE("no space", R.drawable.stat_sdcard_full, R.string.sdcard_stat_no_spcae),
		NOPHOTO("no photo", R.drawable.stat_sdcard_no_photo, R.string.sdcard_stat_no_photo);
		
		private String name;
		private int drawable;
		private int message;
		
		private SdCardStat(String name, int drawable, int message) {
			this.name = name;
			this.drawable = drawable;
			this.message = message;
		}
		
		public int drawable() {
			return drawable;
		}
		
		public int message() {
			return message;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * String-keyed bag; put ignores null names and null values, so get returns defaultValue for
	 * them.
	 */
	protected class RetainObject {
		
		public static final String ADAPTER_DATA = "adapter_data";
		public static final String ADAPTER_IDX = "adapter_idx";
		public static final String DIALOG_DATA = "dialog_data";
		
		private HashMap<String, Object> mMap = new HashMap<String, Object>();

		public void put(String name, Object value){
			if (name != null && value != null) {
				mMap.put(name, value);
			}
		}

		/**
		 * Uses containsKey rather than a null test, though put never stores null values anyway.
		 */
		public Object get(String name, Object defaultValue) {
			return mMap.containsKey(name) ? mMap.get(name) : defaultValue;
		}
	}
	
	protected class DialogRequest {
		int type;
		Bundle bundle = new Bundle();
	}
	
	/**
	 * Compares the version code last stored in the version_check preferences with the installed
	 * one. Example: stored 0 on first run and installed 12 stores 12 and shows the notice once. If
	 * the package lookup fails, currentVersionCode stays -1, nothing is stored, and the notice
	 * shows on every call. Pick actions skip the check.
	 */
	protected void checkForShowUpdateLog() {
		boolean isPick = isPickAction();
		if (!isPick) {
			//check for show update log
			SharedPreferences pref = getSharedPreferences("version_check", 0);
			if (pref != null) {
				int version = pref.getInt("app_version", 0);
				int currentVersionCode = -1;
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_ACTIVITIES);
					currentVersionCode = pi.versionCode;
					Log.v(TAG, "current version code " + currentVersionCode);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				if (version != currentVersionCode) {
					if (currentVersionCode != -1) {
						Editor edit = pref.edit();
						edit.putInt("app_version", currentVersionCode);
						edit.commit();
					}
					
					showUpdateNotify();
				}
					
			}
		}
	}
	
	private void showUpdateNotify() {
		Intent i = new Intent(this, UpdateNotifyActivity.class);
		// NO_HISTORY removes the notice from the back stack once it is left.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.notify_in, 0);
	}
	
	public boolean checkUseNewUiComponent() {
		return Settings.checkUseNewUiComponent(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
	}
	
	protected boolean allowToSend(Uri uri) {
		Log.v(TAG, "uri " + uri);
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		
		// Refuses content URIs whose authority starts with either listed prefix; every other
		// scheme or authority is allowed.
		return !(scheme.equals("content") && (authority.startsWith("gmail") || authority.startsWith("com.android.email")));
	}
	
	protected void notAllowPreviewPhoto() {
		Toast.makeText(this, R.string.toast_msg_not_allow_preview_share, Toast.LENGTH_LONG).show();
	}
	
	public boolean checkVersonSupport() {
		// API levels 11 to 13 show the not-supported dialog, whose OK or cancel finishes the
		// activity, and return false to the caller.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
			//android 3.x is not supported
			showDialog(DLG_SHOW_NOT_SUPPORT);
			return false;
		} else {
			return true;
		}
	}
	
	public void onEvent(String action) {
		AnalyticsHelper.onEvent(action);
	}
	public void onEvent(String action, String key, String value) {
		AnalyticsHelper.onEvent(action, key, value);
	}
	
	/**
	 * String overload; does nothing until setContentView has created a title bar.
	 */
	public void setTitle(String title) {
		if (mTitleBar != null) {
			mTitleBar.setTitle(title);
		}
	}
}
