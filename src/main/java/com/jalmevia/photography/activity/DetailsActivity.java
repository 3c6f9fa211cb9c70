/*
 * Shows an album full screen and pages through it with three image views for the previous, current
 * and next photo, laid side by side in a scroll container with gaps between them. Touches go first
 * to the view tree and then to a touch delegate, which either scrolls the container or pans and
 * zooms the middle view; on release the photo changes when the drag passed half a width or a fling
 * was seen. Bitmaps come at three detail levels from worker-thread loaders, from the background
 * fetcher and from two caches, and reach the views only through pooled runnables posted to the
 * main handler. Delete and rotate run on the worker handler; they stop the fetcher, clear the
 * caches and post back to rebuild the fetcher at the current position. Most methods share
 * mCurrentPosition, mFirst and the caches, so setPosition is the one place where the position and
 * the slot contents change together.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.FileCacheThread;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.BitmapCacheManager;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.data.ImageGetterCallback;
import com.jalmevia.photography.data.LocalPhoto;
import com.jalmevia.photography.data.LruCache;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.photography.data.UploadPhoto;
import com.jalmevia.photography.data.UriPhoto;
import com.jalmevia.photography.slideshow.SlideshowActivity;
import com.jalmevia.photography.touch.TouchDelagate;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.DynamicFetcher;
import com.jalmevia.util.ItemPool;
import com.jalmevia.util.Log;
import com.jalmevia.widget.BounceImageViewTouch;
import com.jalmevia.widget.ImageTouchDrawable;
import com.jalmevia.widget.ImageViewTouch;
import com.jalmevia.widget.PopupWindow;
import com.jalmevia.widget.ProgressDialog;
import com.jalmevia.widget.QuickContextMenu;
import com.jalmevia.widget.QuickContextMenuInflater;
import com.jalmevia.widget.ScrollHandler;
import com.jalmevia.widget.SpreadManager;

import java.util.ArrayList;

public class DetailsActivity extends CommonActivity implements
		TouchDelagate.OnTouchListener, ImageTouchDrawable.OnDrawableTouchedListener,
		ImageViewTouch.OnZoomFinishListener, BounceImageViewTouch.OnFlingEndListener,
		BounceImageViewTouch.OnBounceEndListener {

	protected static final String TAG = "DetailsActivity";

	/**
	 * VERBOSE, TOUCH_DEBUG and DOWNLOAD are constant false flags with no reads here.
	 */
	private static final boolean VERBOSE = false;

	private static final boolean TOUCH_DEBUG = false;

	private static final boolean DOWNLOAD = false;

	/**
	 * The MSG_ values below are handled by mHandler on the main thread, except MSG_DELETE_PHOTO
	 * and MSG_ROTATE_PHOTO, which go to the worker handler.
	 */
	private static final int MSG_SHOW_WAIT_DIALOG = 5;

	private static final int MSG_DISMISS_WAIT_DIALOG = 6;

	private static final int MSG_ALLOW_ZOOM = 1;

	private static final int MSG_CREATE_FETCHER_AND_GET = 9;

	private static final int MSG_CHECK_ALBUM_AND_FINISH = 16;

	private static final int MSG_CHANGE_POSITION_AND_FETCH_PHOTO = 18;

	/**
	 * Dialog ids for showDialog; DLG_WAIT_DELETE is also the progress dialog shown while rotating.
	 */
	private static final int DLG_WAIT_DELETE = 0x00010000;

	private static final int DLG_CONFIRM_DELETE_PHOTO = 0x00020000;

	private static final int DLG_POPUP_MENU_SLIDESHOW = 0x00030000;

	private static final int DLG_POPUP_ROTATE = 0x00040000;

	/**
	 * Request codes for activity results; the information screen uses the literal 200 instead of a
	 * named constant.
	 */
	private static final int MUSIC_REQUEST = 0x00010001;

	private static final int REQUEST_PLAY_SLIDESHOW = 1001;

	/**
	 * Passed to changeToUploader; only the last four add an account_type extra, and NORMAL adds
	 * none.
	 */
	private static final int UPLOAD_TYPE_NORMAL = 0;

	private static final int UPLOAD_TYPE_FACEBOOK = 1;

	private static final int UPLOAD_TYPE_PICASA = 2;

	private static final int UPLOAD_TYPE_TWITTER = 3;

	private static final int UPLOAD_TYPE_FLICKR = 4;

	/**
	 * Set from the intent_preview_req extra; preview hides the more menu, skips the mini cache
	 * session and returns RESULT_CANCELED on exit.
	 */
	private boolean mIsPreview;

	/**
	 * Set by onConfigurationChanged and consumed by the next setPosition, which then resets the
	 * middle view and asks for a fresh thumb.
	 */
	private boolean mOnConfigChange;

	/**
	 * Pixels moved per D-pad press when panning a zoomed image.
	 */
	private static final float PAN_RATE = 35;

	/**
	 * The SCROLL_MODE_ values drive translate while zoomed: NONE before the first move, INNER_PAN
	 * when the image itself moves, and the OUTER_PAN modes when the container moves after the
	 * image hit an edge.
	 */
	private static final int SCROLL_MODE_NONE = 0;

	private static final int SCROLL_MODE_INNER_PAN = 1;

	private static final int SCROLL_MODE_OUTER_PAN_RIGHT = 2;

	private static final int SCROLL_MODE_OUTER_PAN_LEFT = 3;

	private static final int REQ_EDIT_PHOTO = 1010;

	private Album mAlbum;

	/**
	 * Event time before which D-pad left or right may not change photo again.
	 */
	private long mNextChangePositionTime;

	/**
	 * Slot 0 holds the previous photo, slot 1 the current one and slot 2 the next one.
	 */
	private BounceImageViewTouch[] mImageViews;

	private View[] mPaddingViews;

	private ScrollHandler mScrollHandler;

	private int mCurrentPosition;

	/**
	 * Fraction of the view width that a drag must pass before the photo changes on release.
	 */
	private static final float SCROLL_NEXT_THREDSHOLD = 0.5f;

	private int mPanMode;

	/**
	 * True while something is moving, so touchPaint returns null and drawing skips the filtered
	 * paint.
	 */
	private boolean mIsUseFastPaint;

	private Paint mDefaultBitmapDrawPaint;

	// gap between adjacent image views
	private static final int PADDING = 50;

	/**
	 * Window size for the fetcher in local view; other views use 201 - 110 = 91.
	 */
	private static final int FETCH_SIZE = 200 + 1;

	/**
	 * The latest loaders are kept so that a newer request or a position change can remove or
	 * cancel them.
	 */
	private BitmapLoaderRunnable mCurrentLargeLoader;

	private DynamicFetcher mDynamicFetcher;

	private BitmapLoaderRunnable mCurrentMiniLoader;

	private TouchDelagate mTouchDelagate;

	/**
	 * Recorded in onFling and used and reset in onFlingUp; DIR_LEFT means the previous photo.
	 */
	private int mFlingDirection;

	/**
	 * True while zoom gestures are blocked after a page drag or fling; MSG_ALLOW_ZOOM clears it
	 * about 500 ms later.
	 */
	private boolean mCancelZoom;

	private DataCenter.SortType mSortType = DataCenter.SortType.SORT_PHOTO_BY_LATEST;

	/**
	 * True on the first setPosition and after a reload, so setPosition neither moves bitmaps
	 * between slots nor animates the scroll.
	 */
	private boolean mFirst;

	private static final int DIR_NONE = 0;

	private static final int DIR_LEFT = 1;

	private static final int DIR_RIGHT = 2;

	/**
	 * Set by the content observer while paused; onResume then reloads the album on the worker
	 * thread.
	 */
	private boolean mIsDataUpdated;

	private HandlerThread mDownloadFinishToReqDecodeWorker;

	/**
	 * The single full-size bitmap kept at a time, with the album index it belongs to; a new large
	 * result recycles the old one.
	 */
	private Media mCurrLargeBitmap;

	private int mCurrLargeBitmapPos = -1;

	/**
	 * Stays null in review and preview mode, and every use of it is null-checked or reached only
	 * when it exists.
	 */
	private BitmapCacheManager mMiniCache;

	private LruCache<Integer, Media> mThumbCache;

	private BitmapLoaderRunnable mCurrentThumbLoader;

	/**
	 * Album offsets filled from the caches after a move: all three slots when nothing moved, only
	 * current and previous when moving left, only current and next when moving right.
	 */
	private static final int[] OFFSETS_ALL = new int[] {
			0, +1, -1 };

	private static final int[] OFFSETS_LEFT = new int[] {
			0, -1 };

	private static final int[] OFFSETS_RIGHT = new int[] {
			0, +1 };

	private static final int MSG_DELETE_PHOTO = 8;

	private static final int MSG_ROTATE_PHOTO = 17;

	/**
	 * Position reported back by the slideshow; onResume jumps there once and then resets it to -1.
	 */
	private int mStartAtNewIndex = -1;

	private SpreadManager mSpreadManager;

	private Information mInfo;

	/**
	 * Runs on the main thread, so view and dialog work posted from the worker thread is done here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ALLOW_ZOOM) {
				mCancelZoom = false;
			} else if (msg.what == MSG_SHOW_WAIT_DIALOG) {
				// arg1 is the dialog id, arg2 the photo index and obj the message text; for the
				// wait dialog both extras are empty.
				Bundle bundle = new Bundle();
				bundle.putInt("delete_index", msg.arg2);
				bundle.putString("delete_message", (String) msg.obj);
				// showDialog(int, Bundle) is missing on older platform versions, so on
				// NoSuchMethodError the bundle goes into the inherited mDialogBundle field and the
				// one-argument form is used.
				try {
					showDialog(msg.arg1, bundle);
				} catch (NoSuchMethodError e) {
					Log.w(TAG,
							"NoSuchMethod Activity.showDialog(int, bundle)");
					mDialogBundle = bundle;
					showDialog(msg.arg1);
				}
			} else if (msg.what == MSG_DISMISS_WAIT_DIALOG) {
				dismissDialog(msg.arg1);
			} else if (msg.what == MSG_CREATE_FETCHER_AND_GET) {
				// Sent after delete or rotate, which stopped the fetcher; a new one is built for
				// the possibly smaller album and the view is reset at the given index.
				mCurrentPosition = msg.arg1;
				createFetcher();
				mFirst = true;
				setPosition(mCurrentPosition, false, false);
			} else if (msg.what == MSG_CHECK_ALBUM_AND_FINISH) {
				// After a delete has emptied the album there is nothing to show, so the result is
				// set and the activity closes.
				if (mAlbum != null && mAlbum.getCount() <= 0) {
					backDataPrepare();
					finish();
				}
			} else if (msg.what == MSG_CHANGE_POSITION_AND_FETCH_PHOTO) {
				// A negative index means the reload produced no index to jump to, and nothing is
				// changed.
				int index = msg.arg1;
				if (index >= 0) {
					Log.v(TAG, "fetch position " + index);
					mCurrentPosition = index;
					// The album was re-read and indexes may have shifted, so every cached bitmap
					// keyed by index is dropped before fetching again.
					if (mMiniCache != null) {
						mMiniCache.releaseSessionCache();
					}
					if (mThumbCache != null) {
						mThumbCache.clear();
					}
					if (mCurrLargeBitmap != null) {
						mCurrLargeBitmap.recycle();
					}
					if (mDynamicFetcher != null) {
						mDynamicFetcher.get(index);
					}
					mFirst = true;
					setPosition(mCurrentPosition, false, false);
				}
			}
		}
	};

	/**
	 * Built on mHandler, so onChange runs on the main thread; it is registered only between
	 * onPause and onResume.
	 */
	private ContentObserver mContentObserver = new ContentObserver(mHandler) {

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.v(TAG, "External URI onChange");
			mIsDataUpdated = true;
		}
	};

	/**
	 * Runs on the worker thread: keeps the old photo array, re-reads the album with the current
	 * sort, compares the two and posts the index from diffAlbumUnequalIndex to the main handler.
	 */
	private Runnable mLocalPhotoReGetterAndActivateFetcher = new Runnable() {

		@Override
		public void run() {
			Photo[] oldPhotos = mAlbum.getAlbumPhotos();
			// A review album is built from a single URI and is not re-read.
			if (!isReviewAction()) {
				mDataCenter.getAlbumPhotos(DetailsActivity.this, mAlbum,
						mSortType);
				int position = mDataCenter.diffAlbumUnequalIndex(oldPhotos,
						mAlbum.getAlbumPhotos());
				Log.v(TAG, "differ result " + position);
				Message.obtain(mHandler, MSG_CHANGE_POSITION_AND_FETCH_PHOTO,
						position, -1).sendToTarget();
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		Intent intent = getIntent();
		// The current index is written into the launching intent under the same key that
		// initImageListAndPosition reads at start-up.
		intent.putExtra("intent_start_view_index", this.mCurrentPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
		onEvent("activity-fullscreen");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState, true, 10);

		// The window is fullscreen with a black background before the content view is set.
		this.mIsPreview = getIntent().getBooleanExtra(
				"intent_preview_req", false);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.setBackgroundDrawableResource(R.color.black);

		// The title bar has a back item that returns the position and closes, and, unless in
		// preview, a more item that opens a popup menu.
		CommonItem title = new CommonItem(R.id.title_bar, getString(R.string.title_photo_viewer), mBackPrevIconResId, mIsPreview ? 0 : mMoreIconResId, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onEvent("action-details-back");
				backDataPrepare();
				finish();
			}
		}, mIsPreview ? null : new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onEvent("action-details-popup");
				QuickContextMenuInflater inflater = new QuickContextMenuInflater(DetailsActivity.this);
				QuickContextMenu menu = new QuickContextMenu(DetailsActivity.this, null);
				inflater.inflate(R.menu.local_details_popup_menu, menu);
				// An album viewed from an outside URI cannot be rotated, deleted, cropped, mapped
				// or played as a slideshow, so those items are removed.
				if (isReviewAction()) {
					menu.removeItem(R.id.menu_rotate);
					menu.removeItem(R.id.menu_popup_rotate);
					menu.removeItem(R.id.menu_slideshow);
					menu.removeItem(R.id.menu_popup_slideshow);
					menu.removeItem(R.id.menu_delete);
					menu.removeItem(R.id.menu_crop);
					menu.removeItem(R.id.menu_show_on_map);
					menu.removeItem(R.id.menu_theme_setting);
				}
				PopupWindow window = new PopupWindow(DetailsActivity.this);
				window.show(v, menu);
			}
		});
		// overlap = true lets the title bar sit over the photo; it starts hidden.
		title.overlap = true;
		setContentView(R.layout.details_view, title, null);
		setTitleBarVisibility(false, false);

		// Order matters: the album and position must be known before views are bound, and
		// mScrollHandler must exist before its listener is set below.
		initImageListAndPosition();
		initImageViewAndScroller();

		mFirst = true;

		// Holds decoded thumbs by album index; the listener recycles each removed entry, so any
		// eviction or clear frees its bitmap.
		mThumbCache = new LruCache<Integer, Media>(9,
				new LruCache.OnRemoveListener<Integer, Media>() {

					@Override
					public void onRemove(Integer key, Media value) {
						if (value != null) {
							value.recycle();
						}
					}
				});
		// Created before setZoomMode, which does nothing while the delegate is null.
		mTouchDelagate = new TouchDelagate(this, this, true, true);
		setZoomMode();

		mDefaultBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mDefaultBitmapDrawPaint.setDither(true);
		mDefaultBitmapDrawPaint.setFilterBitmap(true);
		mFlingDirection = DIR_NONE;

		mPanMode = SCROLL_MODE_NONE;

		mScrollHandler.setOnScrollHandlerEventListener(mOnScrollHandlerEventListener);

		mInfo = new Information(this, mHandler);
		// Without an album nothing can be shown, so the activity closes; otherwise the fetcher
		// starts at mCurrentPosition.
		if (mAlbum == null) {
			Log.e(TAG, "No album has been created");
			finish();
		} else {
			createFetcher();
			if (mIsPreview) {
				mFirst = true;
			}
		}
	}

	/**
	 * Needs mAlbum and mCurrentPosition set; the new fetcher thread starts at once and is asked
	 * for the current index first.
	 */
	private void createFetcher() {
		mDynamicFetcher = new DynamicFetcher(isLocalView() ? FETCH_SIZE
				: FETCH_SIZE - 110, mAlbum.getCount(), mDynamicFetcherCallback,
				Process.THREAD_PRIORITY_DEFAULT);
		mDynamicFetcher.start();
		mDynamicFetcher.get(mCurrentPosition);
	}

	/**
	 * With join = true the caller waits until the fetch thread has ended, so the album can be
	 * changed safely afterwards.
	 */
	private void stopFetcher(boolean join) {
		if (mDynamicFetcher != null) {
			mDynamicFetcher.stopFetch();
			if (join) {
				try {
					mDynamicFetcher.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * "0" enables pinch only, "1" enables single-tap only, and any other value, including no
	 * stored value, enables both; it runs again in onResume so a settings change applies on
	 * return.
	 */
	private void setZoomMode() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String zoomMethod = pref.getString("zoom_method", null);

		boolean isUsePinchZoom = true;
		boolean isUseSingleTapZoom = true;

		if ("0".equals(zoomMethod)) {
			isUsePinchZoom = true; // use pinch method
			isUseSingleTapZoom = false;
		} else if ("1".equals(zoomMethod)) {
			isUsePinchZoom = false;
			isUseSingleTapZoom = true;
		} else {
			isUsePinchZoom = true;
			isUseSingleTapZoom = true;
		}

		if (mTouchDelagate != null) {
			mTouchDelagate.setPinchZoomEnabled(isUsePinchZoom);
			mTouchDelagate.setSingleTapZoomEnabled(isUseSingleTapZoom);
		}
	}

	private void initImageListAndPosition() {
		Intent intent = getIntent();
		// A review action builds a one-photo album from the intent data URI; with no URI mAlbum
		// stays null and onCreate finishes.
		if (isReviewAction()) {
			Uri uri = intent.getData();
			if (uri == null) {
				Log.e(TAG, "request viewing but there is no viewing data");
			} else {
				ArrayList<Uri> list = new ArrayList<Uri>(1);
				list.add(uri);
				mAlbum = mDataCenter.getUriPhotoAlbum(this, list);
				mCurrentPosition = 0; // just only one uri. so set to 0
			}
		} else {
			// The album is handed over through ActivityTempSpace; a mini cache session keyed by
			// the album's cache key is opened only outside preview.
			mAlbum = (Album) ActivityTempSpace.getTempSave("intent_album");
			if (mAlbum != null && !mIsPreview) {
				this.mMiniCache = BitmapCacheManager.instance();
				long key = mAlbum.getCacheKey();
				mMiniCache.startSession(key);
			}
			mCurrentPosition = intent.getIntExtra(
					"intent_start_view_index", 0);
			// The sort type is kept so that a later reload uses the same order as the caller.
			int sortTypeKey = intent.getIntExtra("sort_type", DataCenter.SORT_TYPE_KEY_PHOTO_LATEST);
			mSortType = DataCenter.getSortTypeByKey(sortTypeKey);
		}
	}

	private void initImageViewAndScroller() {
		// The three slots must match the layout ids; the mDebugId values only tag the views.
		mImageViews = new BounceImageViewTouch[3];
		mImageViews[0] = (BounceImageViewTouch) findViewById(R.id.image1);
		initImageViewDetails(mImageViews[0]);
		mImageViews[0].mDebugId = 0;

		mImageViews[1] = (BounceImageViewTouch) findViewById(R.id.image2);
		initImageViewDetails(mImageViews[1]);
		mImageViews[1].mDebugId = 1;

		mImageViews[2] = (BounceImageViewTouch) findViewById(R.id.image3);
		initImageViewDetails(mImageViews[2]);
		mImageViews[2].mDebugId = 2;

		mPaddingViews = new View[2];
		mPaddingViews[0] = findViewById(R.id.padding1);
		mPaddingViews[1] = findViewById(R.id.padding2);

		mScrollHandler = (ScrollHandler) findViewById(R.id.scroll_handler);
	}

	private void initImageViewDetails(BounceImageViewTouch image) {
		// Each view reports drawable touches, zoom end and bounce end back to this activity and
		// may bounce on both axes.
		image.setVerticalFadingEdgeEnabled(false);
		image.setHorizontalFadingEdgeEnabled(false);
		image.setBounceEnabled(true, true);
		image.setOnDrawableTouchedListener(this);
		image.setOnZoomFinishListener(this);
		image.setOnBounceEndListener(this);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Changes are watched only while in the background, so the observer is removed again when
		// the activity comes back.
		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
		}
		setZoomMode();
		checkExternalStorageAndFinish();
		// mIsDataUpdated may have been cleared by onActivityResult, which runs before onResume, so
		// an edit made in the information screen does not cause a reload.
		if (mIsDataUpdated) {
			mWorkerHandler.post(mLocalPhotoReGetterAndActivateFetcher);
		}

		// A slideshow that ended on another photo jumps there without animation.
		if (mStartAtNewIndex >= 0 && mCurrentPosition != mStartAtNewIndex) {
			mFirst = true;
			mCurrentPosition = mStartAtNewIndex;
			setPosition(mCurrentPosition, false, false);
			mStartAtNewIndex = -1;
		}

		mIsDataUpdated = false;
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				mContentObserver);
		if (mTitleBar != null) {
			mTitleBar.disappearItem();
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mWorkerHandler != null) {
			// Pending loaders are removed before teardown so they do not run against recycled
			// caches.
			mWorkerHandler.removeCallbacks(mCurrentLargeLoader);
			mWorkerHandler.removeCallbacks(mCurrentMiniLoader);
			mWorkerHandler.removeCallbacks(mCurrentThumbLoader);
		}
		super.onDestroy();
		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
		}
		if (mCurrLargeBitmap != null) {
			mCurrLargeBitmap.recycle();
		}
		if (mThumbCache != null) {
			mThumbCache.clear();
		}
		if (mDynamicFetcher != null) {
			mDynamicFetcher.stopFetch();
		}
		if (mDownloadFinishToReqDecodeWorker != null) {
			mDownloadFinishToReqDecodeWorker.quit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Slideshow returns ret_pos; a negative or unchanged value is ignored.
		if (requestCode == REQUEST_PLAY_SLIDESHOW && data != null) {
			int pos = data.getIntExtra("ret_pos", -1);
			if (pos >= 0 && pos != mCurrentPosition) {
				mStartAtNewIndex = pos;
			}
		} else if (requestCode == MUSIC_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			// A picked music URI starts a slideshow with that music at the current photo.
			Uri u = data.getData();
			changeToSlideshow(mCurrentPosition, u);
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				mIsDataUpdated = false;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Landscape gets a 400 fling duration and portrait 300; other orientations keep the
		// current value.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mScrollHandler != null) {
				mScrollHandler.setFlingDuration(400);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mScrollHandler != null) {
				mScrollHandler.setFlingDuration(300);
			}
		}
		// Consumed by the setPosition that runs once the new layout is done.
		mOnConfigChange = true;
	}

	/**
	 * Puts the album back in temp space and returns the index so the caller can follow the
	 * viewer's position.
	 */
	private void backDataPrepare() {
		Intent intent = new Intent();
		intent.putExtra("intent_start_view_index", mCurrentPosition);
		Log.v(TAG, "view index " + mCurrentPosition);

		ActivityTempSpace.tempSave("intent_album", mAlbum);

		setResult(mIsPreview ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				intent);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		backDataPrepare();
		super.onBackPressed();
		overridePendingTransition(R.anim.scale_alpha_out, 0);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Rotate requests post the index as arg1 and the degrees as arg2, -90 for left and 90 for
		// right, to the worker thread.
		if (item.getItemId() == R.id.menu_share) {
			showShareDialog(mCurrentPosition);
		} else if (item.getItemId() == R.id.menu_set_as) {
			onEvent("menu-details-setas");
			showSetasDialog(mCurrentPosition);
		} else if (item.getItemId() == R.id.menu_settings) {
			changeToSetting();
		} else if (item.getItemId() == R.id.menu_info) {
			onEvent("menu-details-info");
			changeToInformation(mCurrentPosition, false);
		} else if (item.getItemId() == R.id.menu_show_on_map) {
			onEvent("menu-details-showonmap");
			changeToMap(mCurrentPosition);
		} else if (item.getItemId() == R.id.menu_upload_list) {
			onEvent("menu-details-uploladlist");
			changeToUploadList();
		} else if (item.getItemId() == R.id.menu_delete) {
			onEvent("menu-details-delete");
			deleteConfirmDialog(mCurrentPosition);
		} else if (item.getItemId() == R.id.sub_menu_rotate_left) {
			onEvent("menu-details-rotate_left");
			Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO, mCurrentPosition,
					-90).sendToTarget();
		} else if (item.getItemId() == R.id.sub_menu_rotate_right) {
			onEvent("menu-details-rotate_right");
			Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO, mCurrentPosition,
					90).sendToTarget();
		} else if (item.getItemId() == R.id.menu_crop) {
			onEvent("menu-details-crop");
			changeToCrop(mCurrentPosition);
		} else if (item.getItemId() == R.id.sub_menu_slideshow_only) {
			onEvent("menu-details-slideshow");
			changeToSlideshow(mCurrentPosition, null);
		} else if (item.getItemId() == R.id.sub_menu_slideshow_pick_music) {
			onEvent("menu-details-slideshow_music");
			pickSlideshowMusic(this, MUSIC_REQUEST);
		} else if (item.getItemId() == R.id.menu_popup_slideshow) {
			onEvent("menu-details-popup-slideshow");
			showDialog(DLG_POPUP_MENU_SLIDESHOW);
		} else if (item.getItemId() == R.id.menu_popup_rotate) {
			onEvent("menu-details-popup-rotate");
			showDialog(DLG_POPUP_ROTATE);
		} else if (item.getItemId() == R.id.menu_popup_upload_to_fb) {
			onEvent("menu-details-popup-upload_fb");
			changeToUploader(mCurrentPosition, UPLOAD_TYPE_FACEBOOK);
		} else if (item.getItemId() == R.id.menu_popup_upload_to_picasa) {
			onEvent("menu-details-popup-upload_picasa");
			changeToUploader(mCurrentPosition, UPLOAD_TYPE_PICASA);
		} else if (item.getItemId() == R.id.menu_popup_upload_to_twitter) {
			onEvent("menu-details-popup-upload_twitter");
			changeToUploader(mCurrentPosition, UPLOAD_TYPE_TWITTER);
		} else if (item.getItemId() == R.id.menu_popup_upload_to_flickr) {
			onEvent("menu-details-popup-upload_flickr");
			changeToUploader(mCurrentPosition, UPLOAD_TYPE_FLICKR);
		} else if (item.getItemId() == R.id.menu_rename) {
			onEvent("menu-details-popup-rename");
			changeToInformation(mCurrentPosition, true);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Routed through mHandler so the dialog is shown with a bundle that carries the index and the
	 * message with the photo title.
	 */
	private void deleteConfirmDialog(int position) {
		Photo photo = mAlbum.getPhotoAt(position);
		Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, DLG_CONFIRM_DELETE_PHOTO, position,
				getString(R.string.alert_msg_confirm_delete_photo, photo.getTitle())).sendToTarget();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning false keeps the options menu from showing in preview.
		if (mIsPreview) {
			return false;
		}
		MenuInflater inflater = getMenuInflater();
		if (isLocalView()) {
			int res = R.menu.local_details_menu;
			inflater.inflate(res, menu);
		}

		if (isReviewAction()) {
			menu.removeItem(R.id.menu_rotate);
			menu.removeItem(R.id.menu_slideshow);
			menu.removeItem(R.id.menu_delete);
			menu.removeItem(R.id.menu_crop);
			menu.removeItem(R.id.menu_show_on_map);
			menu.removeItem(R.id.menu_theme_setting);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The delegate only sees events the view tree did not consume, and the event is always
		// reported as handled.
		boolean handled = super.dispatchTouchEvent(ev);
		if (!handled) {
			mTouchDelagate.onTouchEvent(ev);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Only ACTION_DOWN is handled; the result starts true so other actions are consumed.
		boolean result = true;
		int action = ev.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			BounceImageViewTouch image = this.mImageViews[1];
			int nextPosition = this.mCurrentPosition;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up and down pan the image only while zoomed in.
				if (image.getTouchScale() > 1) {
					image.innerPan(0, PAN_RATE, false, true);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (image.getTouchScale() > 1) {
					image.innerPan(0, -PAN_RATE, false, true);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// When not zoomed, left and right change photo at most once per 500 ms: a press at
				// event time 1000 allows the next change at 1500; when zoomed, or inside that
				// window, they pan the image instead.
				if (image.getTouchScale() <= 1
						&& ev.getEventTime() >= mNextChangePositionTime) {
					nextPosition--;
					mNextChangePositionTime = ev.getEventTime() + 500;
				} else {
					image.innerPan(PAN_RATE, 0, true, false);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (image.getTouchScale() <= 1
						&& ev.getEventTime() >= mNextChangePositionTime) {
					nextPosition++;
					mNextChangePositionTime = ev.getEventTime() + 500;
				} else {
					image.innerPan(-PAN_RATE, 0, true, false);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				image.zoomInAtCenter(1.1f);
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back first undoes any zoom and only leaves the screen when the image is at scale
				// 1 or less.
				if (image.getTouchScale() > 1) {
					image.resetToBeginState();
				} else {
					result = super.onKeyDown(keyCode, ev);
				}
				return result;
			default:
				break;
			}
			// A key that changes photo inside the album animates to it; any other key goes to the
			// superclass and re-adds the fullscreen flag.
			if (nextPosition != mCurrentPosition
					&& !isIndexOverImageCount(nextPosition)) {
				setPosition(nextPosition, true, false);
			} else {
				// hidden the status bar on KeyEvent.
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				result = super.onKeyDown(keyCode, ev);
			}
		}
		return result;
	}

	@Override
	public void onDown(MotionEvent ev, float x, float y) {
		mIsUseFastPaint = true;
		BounceImageViewTouch image = mImageViews[1];
		stopScrollAnimation();
		image.stopBounce();
		if (image.getTouchScale() > 1) {
			image.stopFling();
		}
	}

	@Override
	public void onDoubleClick(MotionEvent ev, float x, float y) {
		setTitleBarVisibility(false, true);
		onDoubleClick(x, y);
	}

	@Override
	public void onSingleTapUp(MotionEvent ev) {
		if (mTitleBar != null) {
			String title = null;
			if (this.mAlbum != null) {
				Photo p = this.mAlbum.getPhotoAt(this.mCurrentPosition);
				if (p != null) {
					title = p.getTitle();
				}
			}
			mTitleBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.title_photo_viewer)
					: title);
		}
		openCloseTitleBar();
	}

	@Override
	public void onMove(MotionEvent ev, float dx, float dy) {
		setTitleBarVisibility(false, true);
		translate(-dx, -dy);
	}

	/**
	 * On release, an unzoomed view blocks zoom for 500 ms; the photo then changes if the page
	 * moved half a width, and otherwise scrolls back to rest.
	 */
	@Override
	public void onMoveUp(MotionEvent ev, boolean isMTUp) {
		mIsUseFastPaint = false;
		BounceImageViewTouch image = mImageViews[1];
		generalUpBehavior();
		if (image.getTouchScale() <= 1) {
			mHandler.sendEmptyMessageDelayed(MSG_ALLOW_ZOOM, 500);
			mCancelZoom = true;
		}
		int threthold = (int) (image.getWidth() * SCROLL_NEXT_THREDSHOLD);
		if (!changeToNextIndex(threthold)) {
			scrollBackToPosition();
		}
	}

	/**
	 * When zoomed the image flings inside its view; otherwise only the direction is kept for
	 * onFlingUp, and any pending re-enable of zoom is removed so zoom stays blocked.
	 */
	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		mIsUseFastPaint = true;
		BounceImageViewTouch image = mImageViews[1];
		if (image.getTouchScale() > 1) {
			image.onFling(vx, vy, this);
		} else {
			mHandler.removeMessages(MSG_ALLOW_ZOOM);
			mCancelZoom = true;
			// A positive x velocity means the finger moved right, which brings in the previous
			// photo.
			if (vx > 0) { // right
				mFlingDirection = DIR_LEFT;
			} else if (vx < 0) { // left
				mFlingDirection = DIR_RIGHT;
			} else {
				mFlingDirection = DIR_NONE;
			}
		}
	}

	/**
	 * When zoomed, a fling that ends with the page dragged half a width still changes photo;
	 * unzoomed, the recorded direction alone decides.
	 */
	@Override
	public void onFlingUp(MotionEvent ev) {
		generalUpBehavior();
		boolean isToNext = false;
		BounceImageViewTouch image = mImageViews[1];
		if (image.getTouchScale() > 1) {
			int threshold = (int) (image.getWidth() * SCROLL_NEXT_THREDSHOLD);
			isToNext = changeToNextIndex(threshold);
		} else {
			mCancelZoom = true;
			mHandler.sendEmptyMessageDelayed(MSG_ALLOW_ZOOM, 500);
			isToNext = flingToNextIndex(mFlingDirection);
			mFlingDirection = DIR_NONE;
		}

		if (!isToNext) {
			scrollBackToPosition();
		}
	}

	@Override
	public void onBeginPinchToZoom(MotionEvent ev, float[] midPoint) {
		setTitleBarVisibility(false, true);
		mIsUseFastPaint = true;
	}

	/**
	 * After a pinch the image bounces into bounds and a full-size decode is requested for the new
	 * scale.
	 */
	@Override
	public void onEndPinchToZoom() {
		mIsUseFastPaint = false;
		BounceImageViewTouch image = this.mImageViews[1];
		image.playBounce();
		setPanMode();
		requestDeocodeLarge();
	}

	@Override
	public void onPinchToZoom(MotionEvent ev, float[] midPoint, float factor) {
		if (canZoom()) {
			pinchToZoom(midPoint, factor);
		}
	}

	/**
	 * Called when the touch layer reports a bad state; pinch zoom stays off until setZoomMode runs
	 * again in onResume.
	 */
	@Override
	public void onEmergency() {
		if (this.mTouchDelagate != null) {
			Log.e(TAG, "occur emergency situation!, the under layer of touch event is mass");
			this.mTouchDelagate.setPinchZoomEnabled(false);
		}
	}

	@Override
	public void onLongPressed(MotionEvent ev) {
		if (mImageViews != null && mImageViews[1] != null) {
			mImageViews[1].performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
	}

	private void generalUpBehavior() {
		BounceImageViewTouch image = this.mImageViews[1];
		if (image.getTouchScale() > 1) {
			image.playBounce();
		}
	}

	/**
	 * Zoom is allowed only when the container rests exactly on the middle view, for example width
	 * 720 + PADDING 50 = scrollX 770, and no page move has blocked it.
	 */
	private boolean canZoom() {
		BounceImageViewTouch image = this.mImageViews[1];
		ScrollHandler scroller = this.mScrollHandler;
		int allowZoomPos = image.getWidth() + PADDING;
		int scrollX = scroller.getScrollX();
		return !mCancelZoom && scrollX == allowZoomPos;
	}

	/**
	 * dragDist is measured from the view width: with width 720 and scrollX 1130 it is 410, past
	 * the 360 threshold, so the next photo is chosen; a threshold of zero or less skips the
	 * distance check.
	 */
	private boolean changeToNextIndex(int threthold) {
		boolean result = false;
		BounceImageViewTouch image = this.mImageViews[1];
		ScrollHandler scroller = mScrollHandler;
		int dragDist = scroller.getScrollX() - image.getWidth();
		if (threthold > 0) {
			int absDragDist = Math.abs(dragDist);
			if (absDragDist < threthold) {
				return result;
			}
		}
		int nextPosition;
		if (dragDist > 0) { // right
			nextPosition = mCurrentPosition + 1;
		} else { // left
			nextPosition = mCurrentPosition - 1;
		}
		// At either end of the album no move happens and false sends the caller to
		// scrollBackToPosition.
		if (!isIndexOverImageCount(nextPosition)) {
			setPosition(nextPosition, true, false);
			result = true;
		}
		return result;
	}

	/**
	 * DIR_RIGHT moves to index + 1 and DIR_LEFT to index - 1, with fling-style animation; DIR_NONE
	 * or an index outside the album returns false.
	 */
	private boolean flingToNextIndex(int direction) {
		boolean result = false;
		if (direction != DIR_NONE) {
			int i = direction == DIR_RIGHT ? (mCurrentPosition + 1)
					: (mCurrentPosition - 1);
			if (!isIndexOverImageCount(i)) {
				setPosition(i, true, true);
				result = true;
			}
		}
		return result;
	}

	private void stopScrollAnimation() {
		ScrollHandler scroller = mScrollHandler;
		if (scroller.isScrolling()) {
			scroller.abortAnimation();
		}
	}

	/**
	 * Animates the container back to its rest offset, width + PADDING, where the middle view fills
	 * the screen.
	 */
	private void scrollBackToPosition() {
		BounceImageViewTouch image = mImageViews[1];
		int baseScrollDist = image.getWidth();
		ScrollHandler scroller = mScrollHandler;
		int scrollBackDist = baseScrollDist + PADDING;
		scroller.startScrollTo(scrollBackDist, 0, baseScrollDist);
	}

	private void pinchToZoom(float[] midPoint, float factor) {
		BounceImageViewTouch image = this.mImageViews[1];
		image.pinchToZoomAt(factor, midPoint[0], midPoint[1]);
		setPanMode();
	}

	private void onDoubleClick(float x, float y) {
		mIsUseFastPaint = true;
		BounceImageViewTouch image = this.mImageViews[1];
		image.stopFling();
		image.doubleTapZoom(false, x, y, 500);
	}

	/**
	 * Only an image at scale 1 or less is put in inner pan mode here; a zoomed image keeps its
	 * mode until translate changes it.
	 */
	private void setPanMode() {
		BounceImageViewTouch image = mImageViews[1];
		if (image.getTouchScale() <= 1) {
			mPanMode = SCROLL_MODE_INNER_PAN;
		}
	}

	/**
	 * dx and dy arrive negated from onMove; unzoomed, only the container scrolls horizontally and
	 * vertical motion is dropped.
	 */
	private void translate(float distX, float distY) {
		ScrollHandler scroller = mScrollHandler;
		mIsUseFastPaint = true;
		ImageViewTouch image = mImageViews[1];
		int limitedPos = image.getWidth() + PADDING;
		if (image.getTouchScale() <= 1) {
			scroller.scrollBy((int) -distX, 0);
		} else {
			if (mPanMode == SCROLL_MODE_NONE) {
				int outerX = scroller.getScrollX();
				int estimateX = outerX + (int) -distX;
				if (estimateX >= limitedPos || estimateX <= limitedPos) {
					mPanMode = SCROLL_MODE_INNER_PAN;
				}
			}

			// innerPan returns the horizontal distance it could not use; a nonzero value means the
			// image hit an edge, so that part moves the container and the sign picks the outer
			// mode.
			if (mPanMode == SCROLL_MODE_INNER_PAN) {
				float[] ret = image.innerPan(distX, distY, true, false);
				if (ret[0] != 0) {
					if (ret[0] > 0) {
						mPanMode = SCROLL_MODE_OUTER_PAN_RIGHT;
					} else {
						mPanMode = SCROLL_MODE_OUTER_PAN_LEFT;
					}
					scroller.scrollBy((int) ret[0], 0);
				}
			} else {
				// In outer pan the container moves until it would cross the rest offset, then
				// snaps there and gives the rest to the image: with limitedPos 770, outerX 800 and
				// estimateX 760 in right mode it scrolls -30 and pans the image by -10.
				int outerX = scroller.getScrollX();
				int estimateX = outerX + (int) -distX;
				if (mPanMode == SCROLL_MODE_OUTER_PAN_LEFT) {
					if (estimateX >= limitedPos) {
						mPanMode = SCROLL_MODE_INNER_PAN;
						int innerPanDist = limitedPos - estimateX;
						int outerPanDist = limitedPos - outerX;
						scroller.scrollBy(outerPanDist, 0);
						image.innerPan(-innerPanDist, distY, true, false);
					} else {
						scroller.scrollBy((int) -distX, 0);
						image.innerPan(0, distY, true, false);
					}
				} else {
					if (estimateX <= limitedPos) {
						mPanMode = SCROLL_MODE_INNER_PAN;
						int innerPanDist = limitedPos - estimateX;
						int outerPanDist = limitedPos - outerX;
						scroller.scrollBy(outerPanDist, 0);
						image.innerPan(-innerPanDist, distY, true, false);
					} else {
						scroller.scrollBy((int) -distX, 0);
						image.innerPan(0, distY, true, false);
					}
				}
			}
		}
	}

	@Override
	public Paint touchPaint() {
		Paint p = null;
		if (mIsUseFastPaint) {
			p = null;
		} else {
			p = mDefaultBitmapDrawPaint;
		}
		if (p == null) {
			Log.i(TAG, "use fast paint");
		} else {
			Log.i(TAG, "use default paint");
		}
		return p;
	}

	@Override
	public void onDoubleTapZooming(float x, float y) {
		mIsUseFastPaint = true;
	}

	/**
	 * A finished double-tap zoom needs more detail, so a full-size decode is requested.
	 */
	@Override
	public void onDoubleTapZoomFinish(float x, float y) {
		mIsUseFastPaint = false;
		requestDeocodeLarge();
	}

	@Override
	public void onPinchToZoomFinish(float x, float y) {
		mIsUseFastPaint = false;
	}

	@Override
	public void onFlingStart(BounceImageViewTouch imageView) {
		mIsUseFastPaint = true;
	}

	@Override
	public void onFlinging(BounceImageViewTouch imageView) {
		mIsUseFastPaint = true;
	}

	/**
	 * Invalidating redraws the view with the filtered paint now that motion has stopped.
	 */
	@Override
	public void onFlingEnd(BounceImageViewTouch imageView) {
		mIsUseFastPaint = false;
		if (imageView != null) {
			imageView.invalidate();
		}
	}

	@Override
	public void onBounceing(BounceImageViewTouch imageView) {
		Log.v(TAG, "onBouncing");
		mIsUseFastPaint = true;
	}

	@Override
	public void onBounceEnd(BounceImageViewTouch imageView) {
		Log.v(TAG, "onBounceEnd");
		mIsUseFastPaint = false;
	}

	/**
	 * An empty album makes every index out of range.
	 */
	private boolean isIndexOverImageCount(int position) {
		int count = mAlbum.getCount();
		return position < 0 || position >= count;
	}

	/**
	 * Moves the view to position: cancels running decodes, shifts bitmaps between slots by one for
	 * a step left or right, asks the fetcher for the new index, fills slots from the caches and
	 * scrolls. Callers check range first; an out-of-range index skips the update, the fill and the
	 * scroll.
	 */
	private synchronized void setPosition(int position, boolean isUseAnimation,
			boolean isFling) {
		int direction;
		// Direction comes from the old index: moving from 5 to 4 is DIR_LEFT and from 5 to 6 is
		// DIR_RIGHT.
		if (this.mCurrentPosition > position) {
			direction = DIR_LEFT;
		} else if (this.mCurrentPosition < position) {
			direction = DIR_RIGHT;
		} else {
			direction = DIR_NONE;
		}
		cancelDecodeCurrMini();
		cancelDecodeCurrLarge();
		cancelDecodeCurrThumb();

		// can not get next/previous image on first time or after library
		// activated
		if (this.mFirst) {
			requestDecodeThumb(mCurrentPosition);
			direction = DIR_NONE;
		}

		if (this.mOnConfigChange) {
			direction = DIR_NONE;
			ImageViewTouch view = this.mImageViews[1];
			if (view != null) {
				// After an orientation change the middle view re-sets its own bitmap with a fresh
				// base matrix to fit the new size.
				view.setImageBitmapResetBase(view.getDisplayedBitmap(),
						view.getDisplayedBitmapType(), false, false);
			}
			requestDecodeThumb(mCurrentPosition);
			this.mOnConfigChange = false;
		}

		boolean isOverIndex = isIndexOverImageCount(position);
		switch (direction) {
		// Going left, the current photo moves to the next slot and the previous one becomes
		// current; going right is the mirror image, so the shifted photo needs no new decode.
		case DIR_LEFT:
			transactBitmap(1, 2);
			transactBitmap(0, 1);
			break;
		case DIR_RIGHT:
			transactBitmap(1, 0);
			transactBitmap(2, 1);
			break;
		default:
			break;
		}

		if (!isOverIndex) {
			mPanMode = SCROLL_MODE_NONE;
			this.mCurrentPosition = position;
			mDynamicFetcher.get(mCurrentPosition); // fetch photo first.
			// After a plain move, a thumb decode is queued only when the thumb cache has no live
			// entry for the new index.
			if (!this.mFirst) {
				Media b = mThumbCache.get(this.mCurrentPosition);
				if (b == null || b.isRecycled()) {
					requestDecodeThumb(mCurrentPosition);
				}
			}
			decodeLeftSelfRight(direction, position);
			scrollToView(direction, isUseAnimation, isFling);
		}
		this.mFirst = false;
	}

	/**
	 * Copies the displayed bitmap, each stored detail level and the matrix, so the photo keeps its
	 * look and zoom in the new slot.
	 */
	private void transactBitmap(int from, int to) {
		Matrix mat = mImageViews[from].getImageMatrix();
		this.mImageViews[to].setEnabledOnDraw(true);
		this.mImageViews[to].setImageBitmapResetBase(
				mImageViews[from].getDisplayedBitmap(),
				mImageViews[from].getDisplayedBitmapType(), false, false);

		Bitmap thumb = mImageViews[from].getBitmap(ImageViewTouch.TYPE_THUMB);

		Bitmap mini = mImageViews[from].getBitmap(ImageViewTouch.TYPE_MINI);
		Bitmap large = mImageViews[from].getBitmap(ImageViewTouch.TYPE_LARGE);

		if (thumb != null) {
			this.mImageViews[to].setBitmap(ImageViewTouch.TYPE_THUMB, thumb);
		}
		if (mini != null) {
			this.mImageViews[to].setBitmap(ImageViewTouch.TYPE_MINI, mini);
		}
		if (large != null) {
			this.mImageViews[to].setBitmap(ImageViewTouch.TYPE_LARGE, large);
		}
		this.mImageViews[to].setImageMatrix(mat);
	}

	private void decodeLeftSelfRight(int decodeDirection, int position) {
		int[] offsets;
		if (decodeDirection == DIR_LEFT) {
			offsets = OFFSETS_LEFT;
		} else if (decodeDirection == DIR_RIGHT) {
			offsets = OFFSETS_RIGHT;
		} else {
			offsets = OFFSETS_ALL;
		}
		// Outside local view all three offsets are always filled.
		if (!isLocalView()) {
			offsets = OFFSETS_ALL;
		}
		for (int i = 0; i < offsets.length; ++i) {
			int offset = offsets[i];
			int taskPos = position + offset;
			boolean indexOverLimited = isIndexOverImageCount(taskPos);
			// Only cached bitmaps are used here; indexes outside the album are skipped.
			if (!indexOverLimited) {
				findInCacheAndSetToView(position, offset);
			}
		}
	}

	/**
	 * Maps an album index to a slot around mCurrentPosition; -1 means the photo is no longer next
	 * to the current one, so its result is dropped.
	 */
	private int findViewIndex(int taskPos) {
		int viewIndex;
		if (taskPos == mCurrentPosition) { // current image
			viewIndex = 1;
		} else if (taskPos == (mCurrentPosition - 1)) { // previous image
			viewIndex = 0;
		} else if (taskPos == (mCurrentPosition + 1)) { // next image
			viewIndex = 2;
		} else {
			viewIndex = -1;
		}
		return viewIndex;
	}

	private void scrollToView(int scrollDirection, boolean isUseAnimation,
			boolean isFling) {
		ScrollHandler scroller = mScrollHandler;
		scroller.abortAnimation();
		int width = mImageViews[1].getWidth();
		int fromX;
		int fromY;
		int toX = width + PADDING;
		int toY = 0;

		// With no direction there is nothing to animate, and no scroll happens at all.
		if (mFirst || scrollDirection == DIR_NONE) {
			fromX = toX;
			fromY = toY;
		} else {
			// The start point adds or removes one slot width so the shifted photo stays where it
			// was on screen: width 720 and scrollX 300 going left start at 1070 and animate to
			// 770.
			if (scrollDirection == DIR_LEFT) {
				fromX = width + PADDING + scroller.getScrollX();
			} else {
				fromX = scroller.getScrollX() - (width + PADDING);
			}
			fromY = 0;
		}

		if (scrollDirection != DIR_NONE) {
			// now to view the middle screen
			if (isUseAnimation) {
				scroller.scrollToView(fromX, fromY, toX, toY, 0, isFling);
			} else {
				scroller.scrollTo(toX, toY);
			}
		}
	}

	/**
	 * The thumb cache is tried first and its hits are sent with type 2; a mini cache hit is sent
	 * with type 1; false means neither held a live bitmap.
	 */
	private boolean findInCacheAndSetToView(int position, int offset) {
		boolean result = true;
		Media b;

		if (mThumbCache != null) {
			b = mThumbCache.get(position + offset);
			if (b != null && !b.isRecycled()) {
				setBitmapToView(position, offset, b, 2);
				return result;
			}
		}

		if (mMiniCache == null) {
			return false;
		}

		b = mMiniCache.getBitmap(position + offset);
		if (b != null && !b.isRecycled()) {
			setBitmapToView(position, offset, b, 1);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Pooled runnables carry bitmap results to the main thread; each one returns itself to the
	 * pool after it runs.
	 */
	ItemPool<SetBitmapToViewRunnable> mSetBitmapToViewPool = new ItemPool<SetBitmapToViewRunnable>(4) {

		@Override
		protected SetBitmapToViewRunnable initialize() {
			return new SetBitmapToViewRunnable();
		}

		@Override
		protected void reset(SetBitmapToViewRunnable item) {
			item.reset();
		}
	};

	/**
	 * Carries one decoded bitmap for album index position + offset to the slot that shows that
	 * index.
	 */
	private class SetBitmapToViewRunnable implements Runnable {

		private int mPosition;

		private int mOffset;

		private Media mMedia;

		private int mType;

		public SetBitmapToViewRunnable() {
		}

		public void setRequest(int position, int offset, Media b, int type) {
			this.mPosition = position;
			this.mOffset = offset;
			mMedia = b;
			mType = type;
		}

		@Override
		public void run() {
			try {
				int callbackPos = mPosition + mOffset;
				int viewIndex = findViewIndex(callbackPos);

				if (viewIndex < 0) {
					return;
				}
				ImageViewTouch view = mImageViews[viewIndex];
				int curBmpType = view.getDisplayedBitmapType();
				if (mMedia != null) {
					view.setEnabledOnDraw(true);
				}
				// resetSupp is true unless the new level is higher than the one shown; a large
				// bitmap never resets it.
				boolean resetSupp = mType > curBmpType ? false : true;
				// Only one large bitmap is kept: a different one arriving recycles the previous
				// one and records its index.
				if (mType == ImageViewTouch.TYPE_LARGE) {
					resetSupp = false;
					if (mMedia != null) {
						if (mMedia != mCurrLargeBitmap
								&& mCurrLargeBitmap != null) {
							Log.v(TAG, "Recycle large bitmap "
									+ String.valueOf(mCurrLargeBitmap));
							mCurrLargeBitmap.recycle();
						}

						mCurrLargeBitmapPos = callbackPos;
						mCurrLargeBitmap = mMedia;
					}
				}

				if (mType >= ImageViewTouch.TYPE_THUMB && mMedia != null
						&& !mMedia.isRecycled()) {
					mImageViews[viewIndex].stopWaitAnimation();
				}
				// A result below the level already shown is ignored, so a late mini bitmap never
				// replaces a thumb or large one.
				if (mType >= curBmpType) {
					mImageViews[viewIndex].setImageBitmapResetBase(mMedia.mBitmap,
							mType, resetSupp, false);
				}
			} finally {
				mSetBitmapToViewPool.recycle(this);
			}
		}

		public void reset() {
			this.mPosition = 0;
			this.mOffset = 0;
			this.mMedia = null;
			this.mType = 0;
		}
	}

	/**
	 * Receives loader results from worker threads; the album index arrives as id and offset 0 as
	 * pos, and the bitmap is passed on through the pooled runnable.
	 */
	private ImageGetterCallback mImageCallback = new ImageGetterCallback() {

		@Override
		public int fullImageSizeToUse(int id, int pos) {
			// Returns 590 in preview and 0 otherwise.
			return mIsPreview ? 590 : 0;
		}

		@Override
		public void imageLoaded(int id, int pos, Media b, int type) {
			if (pos == 0) {
				completed(false);
			}
			setBitmapToView(id, pos, b, type);
		}

		@Override
		public void completed(boolean cancelled) {
		}

	};

	private void changeToSetting() {
		Intent intent = new Intent();
		intent.setClass(this, Settings.class);
		startActivity(intent);
	}

	/**
	 * The photo is handed over through temp space; focus_input asks the screen to open on the name
	 * field when renaming.
	 */
	private void changeToInformation(int position, boolean isChangeName) {
		Photo image = this.mAlbum.getPhotoAt(position);
		Intent intent = new Intent();
		intent.setClass(this, InformationActivity.class);
		intent.putExtra("focus_input", isChangeName);
		ActivityTempSpace.tempSave("intent_photo", image);
		startActivityForResult(intent, 200);
	}

	private void changeToMap(int position) {
		Photo image = this.mAlbum.getPhotoAt(position);
		mInfo.showOnMap(image);
	}

	/**
	 * A URI-based photo must pass allowToSend and is uploaded with the whole album; a local photo
	 * is wrapped in a one-item upload album that keeps its index, name and bucket.
	 */
	private void changeToUploader(int position, int uploadType) {
		Photo photo = this.mAlbum.getPhotoAt(position);
		if (photo != null) {
			if (photo instanceof UriPhoto) {
				Uri u = photo.fullSizeImageUri();
				if (!allowToSend(u)) {
					notAllowPreviewPhoto();
					return;
				}
				ActivityTempSpace.tempSave("intent_upload_album", this.mAlbum);
			} else {
				UploadPhoto uploadPhoto = new UploadPhoto(position,
						(LocalPhoto) photo);
				UploadPhoto[] uploadList = { uploadPhoto };
				UploadAlbum uploadAlbum = new UploadAlbum(mAlbum.getName(),
						mAlbum.getBucketId(), uploadList);
				ActivityTempSpace.tempSave("intent_upload_album", uploadAlbum);
			}
			Intent intent = new Intent();

			if (uploadType == UPLOAD_TYPE_FACEBOOK
					|| uploadType == UPLOAD_TYPE_PICASA
					|| uploadType == UPLOAD_TYPE_TWITTER
					|| uploadType == UPLOAD_TYPE_FLICKR) {
				String host = null;
				if (uploadType == UPLOAD_TYPE_FACEBOOK) {
					host = "facebook";
				} else if (uploadType == UPLOAD_TYPE_PICASA) {
					host = "picasa";
				} else if (uploadType == UPLOAD_TYPE_TWITTER) {
					host = "twitter";
				} else if (uploadType == UPLOAD_TYPE_FLICKR) {
					host = "flickr";
				}
				if (!TextUtils.isEmpty(host)) {
					intent.putExtra("account_type", host);
				}
			}

			intent.setClass(this, UploadEditorActivity.class);
			intent.putExtra("from_inner_request", true);
			startActivity(intent);
		}
	}

	/**
	 * Passes the stored rotation so the crop screen shows the photo the right way up.
	 */
	private void changeToCrop(int position) {
		final Photo p = this.mAlbum.getPhotoAt(position);
		if (p == null) {
			Log.e(TAG, "changeToCrop: can not find photo for position "
					+ position);
			return;
		}
		Intent intent = new Intent(this, CropImage.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setDataAndType(p.fullSizeImageUri(), p.getMimeType());
		intent.putExtra("photo_degrees", p.getRotation());
		startActivity(intent);
	}

	private void changeToSlideshow(int position, Uri musicUri) {
		Intent intent = new Intent();
		intent.setClass(this, SlideshowActivity.class);
		intent.putExtra("intent_album", mAlbum);
		intent.putExtra("play_pos", position);
		intent.putExtra("slideshow_music", musicUri);
		startActivityForResult(intent, REQUEST_PLAY_SLIDESHOW);
	}

	private void changeToEditor(int position) {
		Photo p = this.mAlbum.getPhotoAt(position);
		Uri u = p.fullSizeImageUri();
		String path = p.getDataPath();
		Intent intent = new Intent("com.jalmevia.photography.ACTION.EDIT");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(u, "image/*");
		intent.putExtra(Intent.EXTRA_STREAM, path);
		try {
			startActivityForResult(intent, REQ_EDIT_PHOTO);
		} catch (Exception e) {
		}
	}

	/**
	 * The chooser is created once and reused; the inner upload target goes to the uploader, and
	 * every other target gets the photo URI and MIME type.
	 */
	private void showShareDialog(final int position) {
		if (this.mSpreadManager == null) {
			this.mSpreadManager = new SpreadManager(this);
		}
		mSpreadManager.showShareChooser(SpreadManager.SHARE_MODE_SINGLE, 0, 0,
				new SpreadManager.OnShareItemClickListener() {

					@Override
					public void onClick(Intent intent, int mode) {
						if (isChangeToInnerUploader(intent)) {
							onEvent("menu-details-upload");
							changeToUploader(mCurrentPosition,
									UPLOAD_TYPE_NORMAL);
							return;
						} else {
							onEvent("menu-details-share");
						}
						if (mAlbum != null) {
							Photo p = mAlbum.getPhotoAt(position);
							if (p != null) {
								intent.putExtra(Intent.EXTRA_STREAM,
										p.fullSizeImageUri());
								intent.setType(p.getMimeType());
								startActivity(intent);
							}
						}
					}
				});
	}

	private void showSetasDialog(final int position) {
		if (this.mSpreadManager == null) {
			this.mSpreadManager = new SpreadManager(this);
		}
		mSpreadManager.showSetasChooser(new SpreadManager.OnShareItemClickListener() {

			@Override
			public void onClick(Intent intent, int mode) {
				if (mAlbum != null) {
					Photo p = mAlbum.getPhotoAt(position);
					if (p != null) {
						intent.setDataAndType(p.fullSizeImageUri(),
								p.getMimeType());
						Log.v(TAG, "rotation " + p.getRotation());
						intent.putExtra("photo_degrees", p.getRotation());
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Any queued thumb loader is removed first, so only the latest request waits; a delay of 0
	 * posts it at once.
	 */
	private void requestDecodeThumb(int position) {
		mWorkerHandler.removeCallbacks(this.mCurrentThumbLoader);
		BitmapLoaderRunnable loader = new BitmapLoaderRunnable();
		if (loader != null) {
			this.mCurrentThumbLoader = loader;
			loader.set(position, mImageCallback, ImageViewTouch.TYPE_THUMB);
		}
		mWorkerHandler.postDelayed(loader, 0);
	}

	/**
	 * Always decodes for the current index; an older queued large request is removed.
	 */
	private void requestDeocodeLarge() {
		mWorkerHandler.removeCallbacks(this.mCurrentLargeLoader);
		BitmapLoaderRunnable loader = new BitmapLoaderRunnable();
		if (loader != null) {
			this.mCurrentLargeLoader = loader;
			loader.set(this.mCurrentPosition, mImageCallback, ImageViewTouch.TYPE_LARGE);
		}
		mWorkerHandler.post(loader);
	}

	/**
	 * Removes the loader if it is still queued and marks it cancelled, which also stops a decode
	 * already in progress.
	 */
	private void cancelDecodeCurrMini() {
		BitmapLoaderRunnable loader = this.mCurrentMiniLoader;
		if (loader != null) {
			mWorkerHandler.removeCallbacks(loader);
			loader.cancel();
		}
	}

	private void cancelDecodeCurrThumb() {
		BitmapLoaderRunnable loader = this.mCurrentThumbLoader;
		if (loader != null) {
			this.mWorkerHandler.removeCallbacks(loader);
			loader.cancel();
		}
	}

	private void cancelDecodeCurrLarge() {
		BitmapLoaderRunnable loader = this.mCurrentLargeLoader;
		if (loader != null) {
			this.mWorkerHandler.removeCallbacks(loader);
			loader.cancel();
		}
	}

	/**
	 * Decodes one photo at one level on the worker thread and reports through the callback.
	 * mFairLock1 makes cancel and the start of a decode exclusive, and mFairLock2 keeps reset from
	 * clearing the callback while a result is delivered.
	 */
	private class BitmapLoaderRunnable implements Runnable {

		private int mPosition;

		private boolean mCancel;

		private int mDecodeType;

		private ImageGetterCallback mCB;

		private Object mFairLock1 = new Object();

		private Object mFairLock2 = new Object();

		private BitmapFactory.Options mOpts;

		public void set(int position, ImageGetterCallback cb, int decodeType) {
			this.mPosition = position;
			this.mCB = cb;
			this.mDecodeType = decodeType;
		}

		@Override
		public void run() {
			// The album may be gone, or the index invalid after a delete, by the time the runnable
			// runs; it then returns quietly.
			if (DetailsActivity.this.mAlbum == null) {
				return;
			}
			final int position = this.mPosition;
			final int decodeType = this.mDecodeType;
			Photo photo = DetailsActivity.this.mAlbum.getPhotoAt(position);
			if (photo == null) {
				Log.e("BitmapLoaderRunnable",
						"can not get photo for position " + position
								+ " runnable " + this + ", tid "
								+ Process.myTid());
				return;
			}

			Media b = null;
			// A live thumb in the LRU is reused; otherwise a cancel seen here or missing options
			// ends the run before decoding.
			if (decodeType == ImageViewTouch.TYPE_THUMB) {
				b = mThumbCache.get(position);
				if (b != null && !b.isRecycled()) {
					callback(position, b, decodeType);
					return;
				}
				try {
					synchronized (mFairLock1) {
						this.mOpts = photo.getThumbOptions();
						if (this.mCancel || this.mOpts == null) {
							return;
						}
						this.mOpts.mCancel = false;
					}
					// Checked before decoding, so a thumb with no file cache yet is handed to the
					// file cache thread to be written.
					boolean needCache = !photo.isCacheFileExist(Media.TYPE_THUMB);
					b = photo.thumbBitmap();
					if (b != null && !b.isRecycled()) {
						mThumbCache.put(position, b);
						if (needCache) {
							FileCacheThread.instance(DetailsActivity.this).addTask(b, photo);
						}
					}
				} catch (DecodeFailException e) {
					e.printStackTrace();
				}
			} else if (decodeType == ImageViewTouch.TYPE_LARGE) {
				// A live large bitmap already decoded for this index is delivered again instead of
				// being decoded a second time.
				if (position == mCurrLargeBitmapPos && mCurrLargeBitmap != null && !mCurrLargeBitmap.isRecycled()) {
					Log.v(TAG, "call back exist large bitmap "
							+ String.valueOf(mCurrLargeBitmap));
					callback(position, mCurrLargeBitmap, decodeType);
					return;
				}
				try {
					synchronized (mFairLock1) {
						this.mOpts = photo.getLargeOptions();
						if (this.mCancel || this.mOpts == null) {
							return;
						}
						this.mOpts.mCancel = false;
					}
					b = photo.fullSizeBitmap(800);
				} catch (DecodeFailException e) {
					e.printStackTrace();
				}
			} else if (decodeType == ImageViewTouch.TYPE_MINI) {
				// A mini index present in the cache is never decoded again; if its bitmap is
				// missing or recycled the run ends without a callback.
				if (mMiniCache.isKeyInCache(position)) {
					b = mMiniCache.getBitmap(position);
					if (b != null && !b.isRecycled()) {
						callback(position, b, decodeType);
					}
					return;
				}
				try {
					synchronized (mFairLock1) {
						this.mOpts = photo.getMiniOptions();
						if (this.mCancel) {
							return;
						}
						this.mOpts.mCancel = false;
					}
					b = photo.miniThumbBitmap();
					if (b != null && !b.isRecycled()) {
						mMiniCache.saveBitmapToCache(position, b);
					}
				} catch (DecodeFailException e) {
					e.printStackTrace();
				}
			}
			// A cancelled or failed decode leaves b null and nothing is reported.
			if (b != null) {
				callback(position, b, decodeType);
			}
		}

		/**
		 * After reset has cleared the callback, a late result is recycled instead of being
		 * delivered.
		 */
		private void callback(int position, Media b, int decodeType) {
			synchronized (mFairLock2) {
				if (this.mCB != null) {
					this.mCB.imageLoaded(position, 0, b, decodeType);
				} else if (b != null) {
					b.recycle();
				}
			}
		}

		/**
		 * Sets the flag for a run that has not started its decode yet and asks the options of a
		 * running decode to stop.
		 */
		public void cancel() {
			synchronized (mFairLock1) {
				this.mCancel = true;
				if (this.mOpts != null) {
					this.mOpts.requestCancelDecode();
				}
			}
		}

		public void reset() {
			synchronized (mFairLock1) {
				this.mOpts = null;
				this.mCancel = false;
			}

			synchronized (mFairLock2) {
				this.mCB = null;
			}
			this.mPosition = -1;
			this.mDecodeType = 0;
		}
	};

	private ScrollHandler.OnScrollHandlerEventListener mOnScrollHandlerEventListener = new ScrollHandler.OnScrollHandlerEventListener() {

		@Override
		public void onScrollAnimationStart() {
			mIsUseFastPaint = true;
		}

		// Once the page settles, the side slots drop back to their mini bitmaps with a reset base
		// and are hidden past either end of the album, and the current view leaves its zoom.
		@Override
		public void onScrollAnimationFinish() {
			if (mImageViews != null) {
				BounceImageViewTouch nextImage = mImageViews[2];
				BounceImageViewTouch prevImage = mImageViews[0];
				BounceImageViewTouch curImage = mImageViews[1];
				if (nextImage == null || prevImage == null) {
					return;
				}

				nextImage.setEnabledOnDraw(!isIndexOverImageCount(mCurrentPosition
						+ 1));
				nextImage.setImageBitmapResetBase(
						nextImage.getBitmap(ImageViewTouch.TYPE_MINI),
						1, true, false);
				prevImage.setEnabledOnDraw(!isIndexOverImageCount(mCurrentPosition
						- 1));
				prevImage.setImageBitmapResetBase(
						prevImage.getBitmap(ImageViewTouch.TYPE_MINI),
						1, true, false);
				curImage.resetToBeginState();
				mIsUseFastPaint = false;
			}
		}

		// Lays the three views out delta wide with PADDING gaps and fills the gaps: for delta 720
		// the views span 0-720, 770-1490 and 1540-2260, and the gaps 720-770 and 1490-1540.
		@Override
		public void onLayoutListener(boolean changed, int l, int t, int r, int b) {
			int delta = r - l;
			int left = 0;
			int top = 0;
			for (View v : mImageViews) {
				v.layout(left, top, left + delta, b);
				left += delta + PADDING;
			}

			int i = 0;
			for (View v : mPaddingViews) {
				++i;
				v.layout(delta * i + (i - 1) * PADDING, top, (delta + PADDING)
						* i, b);
			}

			// Only a real size change re-centres the scroll and refreshes the slots.
			if (changed && mLayoutCompleteRunnable != null) {
				mLayoutCompleteRunnable.run();
			}
		}
	};

	/**
	 * After a size change the rest offset has moved: a running scroll is restarted at once from
	 * the new middle view's left edge, and an idle one jumps there; setPosition then applies the
	 * pending orientation reset.
	 */
	private Runnable mLayoutCompleteRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "layoutCompleteCallback");
			ScrollHandler scroller = mScrollHandler;
			if (scroller.isScrolling()) {
				int dx = scroller.getCurX() - scroller.getFinalX();
				scroller.abortAnimation();
				// The sign of the remaining travel picks which side of the middle view, half a
				// view width away, the scroll restarts from.
				if (dx < 0) {
					dx = -mImageViews[1].getWidth() / 2;
				} else {
					dx = mImageViews[1].getWidth() / 2;
				}
				scroller.startScroll(mImageViews[1].getLeft() + dx, 0,
						mImageViews[1].getLeft(), 0, 0);

			} else {
				scroller.scrollTo(mImageViews[1].getLeft(),
						mImageViews[1].getTop());
			}
			if (mDynamicFetcher != null) {
				setPosition(mCurrentPosition, false, false);
			}
		}
	};

	private DynamicFetcher.OnDynamicFetchListener mDynamicFetcherCallback = new DynamicFetcher.OnDynamicFetchListener() {

		// Called by the fetch thread for each index in its window; true means a mini-level bitmap
		// was sent to the view, even if findViewIndex later drops it because it is not next to the
		// current photo.
		@Override
		public boolean onFetch(int index) {
			if (mMiniCache != null) {
				if (mMiniCache.isKeyInCache(index)) {
					Media b = mMiniCache.getBitmap(index);
					setBitmapToView(index, 0, b, 1);
					return true;
				} else {
					Photo photo = mAlbum.getPhotoAt(index);
					if (photo == null) {
						return false;
					}
					try {
						// On a cache miss the EXIF thumbnail is tried before decoding a mini
						// thumb, and the result is cached for later visits.
						Media b = photo.exifThumbBitmap();
						if (b == null) {
							b = photo.miniThumbBitmap();
						}
						if (b == null || b.isRecycled()) {
							return false;
						}
						mMiniCache.saveBitmapToCache(index, b);
						setBitmapToView(index, 0, b, 1);
						return true;
					} catch (DecodeFailException e) {
						e.printStackTrace();
					}
				}
			} else if (mAlbum != null) {
				Photo photo = mAlbum.getPhotoAt(index);
				if (photo == null) {
					return false;
				}
				try {
					Media b = photo.miniThumbBitmap();
					if (b == null || b.isRecycled()) {
						return false;
					}
					setBitmapToView(index, 0, b, 1);
					return true;
				} catch (DecodeFailException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		public void onRemove(int index) {

		}
	};

	/**
	 * Takes a pooled runnable and posts it, so the view is only touched on the main thread.
	 */
	private void setBitmapToView(int position, int offset, Media b, int type) {
		SetBitmapToViewRunnable runnable = this.mSetBitmapToViewPool.obtain();
		runnable.setRequest(position, offset, b, type);
		mHandler.post(runnable);
	}

	/**
	 * Runs on the worker thread. Both actions show the wait dialog, stop and join the fetcher so
	 * no fetch reads the album while it changes, clear the index-keyed caches and then post a
	 * fetcher rebuild; the finally block always dismisses the dialog, also on early return.
	 */
	@Override
	protected void onHandleWorkerMessage(Message msg) {
		if (msg.what == MSG_DELETE_PHOTO) {
			Message.obtain(this.mHandler, MSG_SHOW_WAIT_DIALOG, DLG_WAIT_DELETE, 0).sendToTarget();
			try {
				if (mDataCenter == null || mAlbum == null) {
					return;
				}
				stopFetcher(true);
				int deletePosition = msg.arg1;
				Integer[] deletePos = { deletePosition };
				if (deletePhoto(deletePos)) {
					// The mini cache is shifted before the album so both agree on the new indexes.
					mMiniCache.removeBitmapFromCacheAndResort(deletePosition);
					mAlbum.removePhoto(deletePosition);
				}

				if (mThumbCache != null) {
					mThumbCache.clear();
				}
				if (mCurrLargeBitmap != null) {
					mCurrLargeBitmap.recycle();
				}
				int count = mAlbum.getCount();
				Log.v(TAG, "new count " + count);
				// The position is clamped to the new end: deleting index 4 of 5 photos leaves 4
				// and moves to 3; an empty album gives -1 and is closed by the check queued next.
				if (this.mCurrentPosition >= count) {
					this.mCurrentPosition = count - 1;
				}
				// Both messages go to the same handler in order, so the empty-album check runs
				// before the fetcher is rebuilt.
				mHandler.sendEmptyMessage(MSG_CHECK_ALBUM_AND_FINISH);
				Message.obtain(this.mHandler, MSG_CREATE_FETCHER_AND_GET,
						mCurrentPosition, 0).sendToTarget();
			} finally {
				Message.obtain(this.mHandler, MSG_DISMISS_WAIT_DIALOG, DLG_WAIT_DELETE, 0).sendToTarget();
			}
		} else if (msg.what == MSG_ROTATE_PHOTO) {
			Message.obtain(this.mHandler, MSG_SHOW_WAIT_DIALOG, DLG_WAIT_DELETE, 0).sendToTarget();
			try {
				if (mDataCenter == null || mAlbum == null) {
					return;
				}
				stopFetcher(true);
				int rotatePosition = msg.arg1;
				int degrees = msg.arg2;
				// Only the rotated index is dropped from the mini cache; the thumb and large
				// bitmaps are cleared for every index.
				if (rotatePhoto(rotatePosition, degrees)) {
					mMiniCache.removeBitmapFromCache(rotatePosition);
				}

				if (mThumbCache != null) {
					mThumbCache.clear();
				}
				if (mCurrLargeBitmap != null) {
					mCurrLargeBitmap.recycle();
				}
				Message.obtain(this.mHandler, MSG_CREATE_FETCHER_AND_GET,
						mCurrentPosition, 0).sendToTarget();
			} finally {
				Message.obtain(this.mHandler, MSG_DISMISS_WAIT_DIALOG, DLG_WAIT_DELETE, 0).sendToTarget();
			}
		}
	}

	/**
	 * Indexes with no photo are skipped, and the data center returns whether the delete succeeded.
	 */
	private boolean deletePhoto(Integer[] deletedPosList) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		for (int index : deletedPosList) {
			Photo p = this.mAlbum.getPhotoAt(index);
			if (p != null) {
				photoList.add(p);
			}
		}
		Photo[] photoAry = new Photo[photoList.size()];
		photoList.toArray(photoAry);
		return this.mDataCenter.deleteAlbumPhotos(this, photoAry);
	}

	/**
	 * Managed dialogs are created once and reused, so the confirm dialog starts with an empty
	 * message and placeholder buttons that onPrepareDialogGeneric replaces each time it is shown.
	 */
	@Override
	protected Dialog onFirstTimeCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_WAIT_DELETE:
			ProgressDialog pDlg = new ProgressDialog(this);
			pDlg.setMessage(getString(R.string.alert_msg_wait_for_delete));
			dialog = pDlg;
			break;
		case DLG_CONFIRM_DELETE_PHOTO:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_delete)
					.setNegativeButton(R.string.btn_cancel, null)
					.setPositiveButton(R.string.btn_ok, null).setMessage("");
			dialog = builder.create();
			break;
		case DLG_POPUP_MENU_SLIDESHOW:
			AlertDialog.Builder popupSlideshowMenu = new AlertDialog.Builder(
					this);
			final ArrayAdapter<String> slideshowOptions = new ArrayAdapter<String>(
					this, R.layout.simple_list_item_1, R.id.text1, new String[] {
							getString(R.string.menu_slideshow_only),
							getString(R.string.menu_slideshow_pick_music) });
			popupSlideshowMenu.setAdapter(slideshowOptions,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 plays the slideshow now; item 1 first asks for music, and the
							// result starts it in onActivityResult.
							if (which == 0) {
								changeToSlideshow(mCurrentPosition, null);
							} else {
								pickSlideshowMusic(DetailsActivity.this, MUSIC_REQUEST);
							}
						}
					});
			dialog = popupSlideshowMenu.create();
			break;
		case DLG_POPUP_ROTATE:
			AlertDialog.Builder popupRotateMenu = new AlertDialog.Builder(this);
			final ArrayAdapter<String> rotateOptions = new ArrayAdapter<String>(
					this, R.layout.simple_list_item_1, R.id.text1, new String[] {
							getString(R.string.menu_rotate_left),
							getString(R.string.menu_rotate_right) });
			popupRotateMenu.setAdapter(rotateOptions,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 rotates left by -90 degrees and item 1 right by 90, both on
							// the worker thread.
							if (which == 0) {
								Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO,
										mCurrentPosition, -90).sendToTarget();
							} else {
								Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO,
										mCurrentPosition, 90).sendToTarget();
							}
						}
					});
			dialog = popupRotateMenu.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialogGeneric(int id, Dialog dialog, Bundle args) {
		// Without args, as in the one-argument showDialog fallback, the dialog is left as it is.
		if (args != null && id == DLG_CONFIRM_DELETE_PHOTO) {
			final int position = args.getInt("delete_index");
			final String deleteMsg = args.getString("delete_message");
			AlertDialog deleteDialog = (AlertDialog) dialog;
			deleteDialog.setMessage(deleteMsg);
			deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			// The positive button captures this index, so confirming deletes the photo that was
			// current when the dialog opened, on the worker thread.
			deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message.obtain(mWorkerHandler, MSG_DELETE_PHOTO, position, 0).sendToTarget();
						}
					});
		}
	}

	private boolean rotatePhoto(int position, int degrees) {
		final Photo p = mAlbum.getPhotoAt(position);
		int rotation = p.getRotation();
		rotation += degrees;
		// The degrees passed in go straight to rotatePhotos along with the one photo, and its
		// result reports success.
		return mDataCenter.rotatePhotos(this, new Photo[] { p }, degrees, true);
	}
}
