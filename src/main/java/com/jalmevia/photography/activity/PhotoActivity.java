/*
 * Shows the photos of one album as a thumbnail grid and sends per-photo actions (view, share, set
 * as, upload, delete, rotate, crop, map, info) to other screens or to background work. The album
 * array comes from ActivityTempSpace under "intent_albums", or from the retained object after a
 * configuration change. The inner PhotoAdapter fetches thumbnails through a LotsWorker into the
 * shared BitmapCacheManager session, keyed by grid position, and its DecodeThread later swaps EXIF
 * thumbnails for mini thumbnails. Slow edits run in onHandleWorkerMessage and report back to the
 * UI thread as mHandler messages. The grid's choice mode decides whether a tap opens a photo,
 * finishes a single pick or toggles a check.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.FileCacheThread;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.BitmapCacheManager;
import com.jalmevia.photography.data.DataCenter.SortType;
import com.jalmevia.photography.data.LocalPhoto;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.photography.data.UploadPhoto;
import com.jalmevia.photography.slideshow.SlideshowActivity;
import com.jalmevia.util.Log;
import com.jalmevia.util.LotsWorker;
import com.jalmevia.util.Utils;
import com.jalmevia.widget.GridImageView;
import com.jalmevia.widget.GridView;
import com.jalmevia.widget.PopupWindow;
import com.jalmevia.widget.ProgressDialog;
import com.jalmevia.widget.QuickContextMenu;
import com.jalmevia.widget.QuickContextMenuInflater;
import com.jalmevia.widget.QuickContextMenuManager;
import com.jalmevia.widget.SpreadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Grid screen for one album; it listens for taps on grid cells, for items of the standard context
 * menu, and for items of the quick context menu.
 */
public class PhotoActivity extends CommonActivity implements AdapterView.OnItemClickListener, MenuItem.OnMenuItemClickListener, QuickContextMenuManager.OnListItemClickListener {
    
    private static final String TAG = "PhotoActivity";
    
    private GridView mGridView;
    private PhotoAdapter mAdapter;
    private Album mAlbum;
    /**
     * All albums handed over by the caller; mAlbum is the entry at "intent_album_index". The array
     * is what survives a configuration change.
     */
    private Album[] mAlbums;
    /**
     * Album cover, decoded once in onCreate and used for the title icon and the list header; stays
     * null if decoding failed.
     */
    private Media mIcon;
    /**
     * mIsDataUpdated is set by the MediaStore observer and by a successful edit; mSortMethodUpdate
     * by the preference listener. onResume reads both to choose between a diffing reload and a
     * full reload, then clears them.
     */
    private boolean mIsDataUpdated, mSortMethodUpdate;
    private SpreadManager mSpreadManager;
    /**
     * Intents chosen in the share and set-as choosers. singleShare, multiShare and startToSetAs
     * only add the photo data, so the matching intent must be stored before they run.
     */
    private Intent mShareIntent, mSetasIntent;
    private BitmapCacheManager mBitmapCache;
    /**
     * Album cache key, used to start the BitmapCacheManager session on every resume.
     */
    private long mCacheKey;
    /**
     * Grid position to restore after returning from another screen, or -1 for none;
     * mScrollToPosition and mInitUIRunnable consume it and reset it to -1.
     */
    private int mDetailsBackPos = -1;
    /**
     * Helper built in onCreate; it is only used here to show a photo on a map.
     */
    private Information mInfo;
    /**
     * Target of a rotate chosen from a context menu. When set, preRotatePhoto rotates these
     * indices directly; when null, it opens multi-pick mode. preRotatePhoto clears it in both
     * cases.
     */
    private int[] mRotateIndexs;
    private QuickContextMenuManager mQuickContextMenuMgr;
    /**
     * Picks the quick context menu over the standard one; it is checked again on every resume.
     */
    private boolean mUseNewUIComponent;
    /**
     * Default order, replaced by setSortType from the "photos_sort" preference or by sortPhotos.
     */
    private SortType mSortType = SortType.SORT_PHOTO_BY_LATEST;
    
    /**
     * Request code passed to pickSlideshowMusic; a successful result starts the slideshow with the
     * chosen track.
     */
    private static final int MUSIC_REQUEST = 1048577;
    private static final int REQ_EDIT_PHOTO = 1010;
    
    /**
     * Codes 1 to 3, 6 to 8, 17, 19 and 20 are handled by mHandler on the UI thread. Codes 4, 5, 9,
     * 16 and 18 go to mWorkerHandler and land in onHandleWorkerMessage.
     */
    private static final int MSG_CREATE_ADAPTER = 1;
    private static final int MSG_RE_CREATE_ADAPTER = 2;
    private static final int MSG_NOTIFY_ADAPTER = 3;
    private static final int MSG_DELETE_PHOTO = 4;
    private static final int MSG_DELETE_PHOTOS = 5;
    private static final int MSG_SHOW_WAIT_DIALOG = 6;
    private static final int MSG_DISMISS_WAIT_DIALOG = 7;
    private static final int MSG_CHECK_ALBUM_AND_FINISH = 8;
    private static final int MSG_ROTATE_PHOTO = 9;
    private static final int MSG_RECREATE_PHOTO_THUMB = 16;
    private static final int MSG_SUBTITUDE_ALBUM_AND_ADAPTER = 17;
    private static final int MSG_CHECK_MEDIA_SCAN = 18;
    private static final int MSG_SHOW_MEDIA_SCAN = 19;
    private static final int MSG_RESUME_FETCHER = 20;

    /**
     * Dialog ids are shifted so they stay apart from one another; 1 << 17 equals 2 << 16, so the
     * four values 1, 2, 3 and 4 << 16 are all distinct. All three wait ids share one
     * ProgressDialog layout.
     */
    private static final int DLG_WAIT_DELETE_PHOTO = 1 << 16;
    private static final int DLG_CONFIRM_DELETE_PHOTO = 1 << 17;
    private static final int DLG_WAIT_ROTATE_PHOTO = 3 << 16;
    private static final int DLG_WAIT_RECREATE_THUMB = 4 << 16;

    /**
     * Ids of the list dialogs built in onFirstTimeCreateDialog for choosing the slideshow type and
     * the sort order.
     */
    private static final int DLG_POPUP_MENU_SLIDESHOW = 5 << 16;
    private static final int DLG_POPUP_MENU_SORT = 6 << 16;
    
    /**
     * Used for both the details screen and the information screen, so both results go through the
     * same branch in onActivityResult.
     */
    private static final int REQ_VIEW_PHOTO = 200;
    
    /**
     * Pick operations carried through single or multi choice mode to singleChoiceFinish and
     * multiChoiceFinish. The four service upload codes also select the "account_type" extra for
     * the upload editor.
     */
    private static final int PICK_SHARE = 1;
    private static final int PICK_SETAS = 2;
    private static final int PICK_INFO = 3;
    private static final int PICK_UPLOAD_NORMAL = 4;
    private static final int PICK_SHOW_ON_MAP = 6;
    private static final int PICK_DELETE = 8;
    private static final int PICK_ROTATE_LEFT = 9;
    private static final int PICK_ROTATE_RIGHT = 10;
    private static final int PICK_CROP = 11;
    private static final int PICK_UPLOAD_FACEBOOK = 13;
    private static final int PICK_UPLOAD_PICASA = 14;
    private static final int PICK_UPLOAD_TWITTER = 15;
    private static final int PICK_UPLOAD_FLICKR = 16;
    
    /**
     * Handles the work messages this class sends to mWorkerHandler; each procedure pauses
     * thumbnail loading, changes the album and then posts dialog and redraw messages back to
     * mHandler.
     */
    protected void onHandleWorkerMessage(Message msg) {
        switch (msg.what) {
        case MSG_DELETE_PHOTO:
            // arg1 is the single position stored by deleteConfirmDialog and passed on by the
            // dialog's OK button.
            int pos = msg.arg1;
            Log.e("PhotoActivity", "deleted pos " + pos);
            int[] p = new int[] { pos };
            deletePhotosProcedure(false, p);
            break;
        case MSG_DELETE_PHOTOS:
            // obj carries the checked positions from multiDelete. If it is missing, the null array
            // makes deletePhoto return false, so nothing is removed and only the wait dialog and
            // the redraw follow.
            int[] postions = null;
            if (msg.obj != null && (msg.obj instanceof int[])) {
                postions = (int[]) msg.obj;
            }
            deletePhotosProcedure(true, postions);
            break;
        case MSG_ROTATE_PHOTO:
            // obj is the index array from preRotatePhoto or multiRotate, and arg1 is the angle,
            // -90 or 90.
            int[] idxAry = null;
            if (msg.obj != null && (msg.obj instanceof int[])) {
                idxAry = (int[]) msg.obj;
            }
            int degree = msg.arg1;
            rotatePhotoProcedure(idxAry, degree);
            break;
        case MSG_RECREATE_PHOTO_THUMB:
            int index = msg.arg1;
            recreatePhotoProcedure(index);
            break;
        case MSG_CHECK_MEDIA_SCAN:
            // The scanner state is read here off the UI thread; the UI change is sent back to
            // mHandler only while a scan is running.
            boolean isMediaScanning = Utils.isMediaScannerScanning(this);
            Log.v(TAG, "isMediaScanning " + isMediaScanning);
            if (isMediaScanning) {
                mHandler.sendEmptyMessage(MSG_SHOW_MEDIA_SCAN);
            }
            break;
        }
    }
    
    /**
     * Runs on the UI thread and carries all grid, header and dialog updates, including those sent
     * from the worker procedures.
     */
    private Handler mHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CREATE_ADAPTER:
                // The reload about to start includes every change reported so far, so the flag is
                // cleared first; a change reported later sets it again for the next resume.
                mIsDataUpdated = false;
                createAdapterAndData();
                break;
            case MSG_NOTIFY_ADAPTER:
                // Refreshes the header, whose summary shows the photo count, together with the
                // cells, so both match after a delete or rotate.
                createHeader();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                break;
            case MSG_RE_CREATE_ADAPTER:
                // Rebuilds the adapter after stopping the old one's fetching and decoding. An
                // empty album closes the screen. Otherwise arg1 is clamped to the last item: with
                // 10 photos and arg1 12, the selection becomes 9.
                if (mAdapter != null) mAdapter.stop();
                if (mAlbum != null) {
                    int count = mAlbum.getCount();
                    if (count <= 0) {
                        finish();
                        break;
                    }
                    createHeader();
                    int currentPos = msg.arg1;
                    mAdapter = new PhotoAdapter();
                    mGridView.setOnScrollListener(mAdapter);
                    mGridView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    if (currentPos >= count) {
                        currentPos = count - 1;
                    }
                    mGridView.setSelection(currentPos);
                }
                break;
            case MSG_SHOW_WAIT_DIALOG:
                // Dialog arguments travel in DialogRequest.bundle. Where Activity.showDialog(int,
                // Bundle) does not exist, the bundle is kept in mDialogBundle and the one-argument
                // form is used.
                if (msg.obj instanceof DialogRequest) {
                    DialogRequest showReq = (DialogRequest) msg.obj;
                    try {
                        showDialog(showReq.type, showReq.bundle);
                    } catch (java.lang.NoSuchMethodError e) {
                        Log.w(TAG, "NoSuchMethod Activity.showDialog(int, bundle)");
                        mDialogBundle = showReq.bundle;
                        showDialog(showReq.type);
                    }
                }
                break;
            case MSG_DISMISS_WAIT_DIALOG:
                if (msg.obj instanceof DialogRequest) {
                    DialogRequest dismissReq = (DialogRequest) msg.obj;
                    // dismissDialog throws IllegalArgumentException for a dialog that was never
                    // shown; that case is ignored so a wait request can be dismissed without
                    // checking.
                    try {
                        dismissDialog(dismissReq.type);
                    } catch (IllegalArgumentException e) {}
                }
                break;
            case MSG_CHECK_ALBUM_AND_FINISH:
                // Checked after deletes and after returning from the details screen, where the
                // album may have lost its last photo.
                if (mAlbum != null && mAlbum.getCount() <= 0) {
                    Log.v(TAG, "Check MSG_CHECK_ALBUM_AND_FINISH ");
                    finish();
                }
                break;
            case MSG_SUBTITUDE_ALBUM_AND_ADAPTER:
                // Reloads photos and opens the grid at the first position where the old and new
                // photo lists differ.
                mIsDataUpdated = false;
                substitudeAlbumAndAdapter();
                break;
            case MSG_SHOW_MEDIA_SCAN:
                mediaScanStart();
                break;
            case MSG_RESUME_FETCHER:
                // arg1 is the first visible position captured in onResume; a negative value means
                // there is nothing to resume.
                int resumePos = msg.arg1;
                if (mAdapter != null && resumePos >= 0) {
                    mAdapter.resume(resumePos);
                }
                break;
            }
        }
    };
    
    /**
     * Posted one second after a resume so the grid is laid out before it scrolls; it clears the
     * position so a later resume does not repeat the scroll.
     */
    private Runnable mScrollToPosition = new Runnable() {
        
        @Override
        public void run() {
            if (mGridView != null) {
                mGridView.setSelection(mDetailsBackPos);
                mDetailsBackPos = -1;
            }
        }
    };
    
    /**
     * Posted to the UI thread when the worker has finished loading; it builds the grid at the
     * pending position and then drops that position.
     */
    private Runnable mInitUIRunnable = new Runnable() {
        
        @Override
        public void run() {
            initUI(mDetailsBackPos);
            mDetailsBackPos = -1;
        }
    };
    
    /**
     * Passing mHandler makes onChange run on the UI thread. It only raises the flag; the reload
     * happens in onResume.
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
     * Flags new data and, when mCurrentStat is positive, drops the position-keyed bitmap session
     * and schedules a full reload in 500 ms.
     */
    private Runnable mDataUpdateRunnable = new Runnable() {
        
        @Override
        public void run() {
            mIsDataUpdated = true;
            if (mCurrentStat > 0) {
                mBitmapCache.releaseSessionCache();
                mHandler.sendEmptyMessageDelayed(MSG_CREATE_ADAPTER, 500);
            }
        }
    };
    
    /**
     * Registered only while paused (onPause registers, onResume unregisters), so changes made in
     * Settings are picked up on return. Only a change to "photos_sort" sets the flag; onResume
     * clears it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = 
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            if (key != null && key.equals("photos_sort")) mSortMethodUpdate = true;
            // The sort type is read again for every changed key, so mSortType follows the
            // preference even when the flag is not raised.
            setSortType();
        }
    };
    
    /**
     * Opens the camera through the changeToCamera override, which saves into this album's folder
     * when the album has a photo with a path.
     */
    private View.OnClickListener mOnBottomLeftBtnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onEvent("action-photo-camera");
            changeToCamera();
        }
    };
    
    /**
     * Chosen once when the field is set up: non-local views get a listener that does nothing, and
     * local views get a popup built from local_photos_popup_menu without the grid item.
     */
    private View.OnClickListener mOnBottomRightBtnClickListener = !isLocalView() ? new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        }
    } : new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onEvent("action-photo-popup");
            PopupWindow window = new PopupWindow(PhotoActivity.this);
            QuickContextMenuInflater inflater = new QuickContextMenuInflater(PhotoActivity.this);
            QuickContextMenu menu = new QuickContextMenu(PhotoActivity.this, null);
            inflater.inflate(R.menu.local_photos_popup_menu, menu);
            menu.removeItem(R.id.menu_grid);
            window.show(v, menu);
        }
    };
    
    // Refreshes the grid until every item of the adapter has a cached bitmap
    private Runnable mTrickyUpdateRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (mBitmapCache != null) {
                int current = mBitmapCache.getCount();
                int total = mAdapter != null ? mAdapter.getCount() : -1;
                // Polls every 2 s until the cache holds an entry for each item. For example, 40
                // cached of 50 retries in 2 s, and 50 of 50 sends one notify and stops. If there
                // is no adapter, total is -1 and polling continues; onPause removes the runnable.
                if (total > 0 && current >= total) {
                    mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
                } else {
                    mHandler.postDelayed(this, 2000);
                }
            }
        }
    };
    
    /**
     * Returns early once the activity is being destroyed, because a worker load can finish after
     * that point.
     */
    private void initUI(int selectedPos) {
        if (mCurrentStat == STAT_ON_DESTROY) {
            return;
        }
    	Photo[] photos = mAlbum.getAlbumPhotos();
        if (photos != null && photos.length > 0) {
            createHeader();
            setBotBarImageBtnVisibility(!isPickAction());
            // The bitmap cache is keyed by position, so after a reload or re-sort the old adapter
            // is stopped and its session entries are dropped; otherwise cells would show the
            // thumbnail of whichever photo used to sit at that index.
            if (mAdapter != null) {
                mAdapter.stop();
                mBitmapCache.releaseSessionCache();
            }
            mAdapter = new PhotoAdapter();
            mGridView.setOnScrollListener(mAdapter);
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Fetching starts from the top, with normal file-cache priority, and the selection is
            // applied afterwards.
            mAdapter.fetchIndex(0);
            mAdapter.normalFileCachePriority();
            if (selectedPos >= 0) mGridView.setSelection(selectedPos);
            hideBotBarMsg();
        } else {
            Log.e(TAG, "there is no photos found");
            setBotBarImageBtnVisibility(false);
            showBotBarAlertMsg(R.string.bottom_msg_no_photo);
        }
    }
    
    @Override
    protected void onStart() {
        // Resumes fetching and decoding that onPause stopped, for the case where the adapter
        // outlives a stop.
        Log.i(TAG, "onStart");
        super.onStart();
        onEvent("activity-photogrid");
        if (mAdapter != null) {
            mAdapter.resume();
        }
    }
    
    /**
     * Keeps the album array, the first visible position and any pending dialog bundle across a
     * configuration change; initNonConfigChangeObject reads them back. "adapter_idx" holds a grid
     * position, not an album index.
     */
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        int selectedPos = 0;
        if (mGridView != null) selectedPos = mGridView.getFirstVisiblePosition();
        RetainObject retain = new RetainObject();
        retain.put("adapter_data", mAlbums);
        retain.put("adapter_idx", selectedPos);
        if (mDialogBundle != null) retain.put("dialog_data", mDialogBundle);
        return retain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        final boolean isLocal = isLocalView();
        final boolean isPicker = isPickAction();
        // Needs both the temp-saved album array and a non-negative "intent_album_index"; without
        // them the screen closes at once.
        mAlbums = (Album[]) ActivityTempSpace.getTempSave("intent_albums");
        int index = getIntent().getIntExtra("intent_album_index", -1);
        if (index < 0 || mAlbums == null) {
            finish();
            return;
        }
        mAlbum = mAlbums[index];
        if (mAlbum == null) {
            finish();
            return;
        }
        // The key ties this screen to its BitmapCacheManager session, which onResume starts.
        mCacheKey = mAlbum.getCacheKey();
        mBitmapCache = BitmapCacheManager.instance();
        setSortType();
        try {
            // A cover that fails to decode leaves mIcon null, so the title and header show no
            // icon.
            mIcon = mAlbum.getCoverBitmap();
        } catch (DecodeFailException e) {
            e.printStackTrace();
        }
        // The start position is consumed here and reset to -1 in the intent, so later reads of the
        // intent do not scroll again.
        mDetailsBackPos = getIntent().getIntExtra("intent_start_view_index", -1);
        getIntent().putExtra("intent_start_view_index", -1);
        
        // Back closes the screen and home returns to the dashboard; pick mode shows no home icon.
        CommonItem title = new CommonItem(R.id.title_bar,
                mAlbum.getName(),
                mBackPrevIconResId,
                isPicker ? 0 : mHomeIconResId,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onEvent("action-photo-back");
                        finish();
                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onEvent("action-photo-home");
                        backToDashboard();
                    }

                });

        // In pick mode both bottom buttons are hidden. Otherwise the left one is the camera and
        // the right one is refresh for non-local views or more for local views.
        CommonItem bottom = new CommonItem(R.id.bottom_bar,
                null,
                isPicker ? 0 : mCameraIconResId, 
                isPicker ? 0 : (!isLocal ? mRefreshIconResId : mMoreIconResId),
                mOnBottomLeftBtnClickListener, mOnBottomRightBtnClickListener);

        setContentView(R.layout.photos_layout, title, bottom);
        
        Log.d(TAG, "get album cover succeed? " + (mIcon != null));
        setTitleIcon(mIcon != null ? mIcon.mBitmap : null);

        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mGridView.setDrawSelectorOnTop(true);
        mGridView.setSelector(R.drawable.grid_selector);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
        mInfo = new Information(this, mHandler);

        // Watches all external image URIs, descendants included, so any MediaStore image change
        // marks the data as stale.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);

        // A restored adapter already shows the retained albums, so a load is only started when
        // nothing was restored.
        if (!initNonConfigChangeObject()) {
            mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
        }
    }

    /**
     * Returns true only if the retained object held an album array; any exception while reading
     * it, such as a wrong cast, counts as not restored and leads to a fresh load.
     */
    private boolean initNonConfigChangeObject() {
        Object obj = getLastNonConfigurationInstance();
        boolean restored = false;
        try {
            if (obj == null) {
                restored = false;
            } else {
                restored = true;
                RetainObject retain = (RetainObject) obj;
                int oldAlbumIdx = (Integer) retain.get("adapter_idx", 0);
                mAlbums = (Album[]) retain.get("adapter_data", null);
                if (mAlbums == null) {
                    restored = false;
                } else {
                    mAdapter = new PhotoAdapter();
                    createHeader();
                    mGridView.setOnScrollListener(mAdapter);
                    mGridView.setAdapter(mAdapter);
                    mGridView.setSelection(oldAlbumIdx);
                    setBotBarImageBtnVisibility(true);
                }
                // The dialog bundle is restored even when the album array is missing.
                mDialogBundle = (Bundle) retain.get("dialog_data", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "restore data from non-config change object occur error", e);
            restored = false;
        }
        return restored;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        // Read before super.onResume(). It keeps the delayed scroll off the first resume, where
        // initUI applies the start position itself.
        boolean isFromOnCreate = mIsStartFromOnCreate;
        super.onResume();
        Log.v(TAG, "start session key " + mCacheKey);
        // The session is started again on every resume with this album's key.
        mBitmapCache.startSession(mCacheKey);
        checkExternalStorageAndFinish();
        // The preference listener is registered only while paused, so it is removed here.
        unregisterSharedPrefListener();
        if (mDetailsBackPos >= 0 && mGridView != null && !isFromOnCreate) {
            Log.v(TAG, "Grid view scroll to " + mDetailsBackPos);
            mHandler.postDelayed(mScrollToPosition, 1000);
        }
        // Nothing changed: refill the worker, resume fetching at the return position or, after 300
        // ms, at the first visible cell, and redraw after 150 ms. Otherwise: reload by diff in 500
        // ms if the data changed, or fully reload if only the sort changed.
        if (!(mSortMethodUpdate) && mAlbum != null && !(mIsDataUpdated)) {
            if (mAdapter != null) {
                mAdapter.refill();
                if (mDetailsBackPos >= 0) {
                    mAdapter.resume(mDetailsBackPos);
                } else if (mGridView != null) {
                    int itemPos = mGridView.getFirstVisiblePosition();
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_RESUME_FETCHER, itemPos, 0), 300);
                }
                mAdapter.normalFileCachePriority();
                mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_ADAPTER, 150);
            }
        } else {
            Log.v(TAG, "Sort or data updated");
            if (mIsDataUpdated && mAlbum != null) {
                mBitmapCache.releaseSessionCache();
                mHandler.sendEmptyMessageDelayed(MSG_SUBTITUDE_ALBUM_AND_ADAPTER, 500);
            } else {
            	mHandler.sendEmptyMessageDelayed(MSG_CREATE_ADAPTER, 500);
            }
            mSortMethodUpdate = false;
            mIsDataUpdated = false;
            // The grid is detached at once so no cell is drawn from the position-keyed cache while
            // the reload is pending.
            mGridView.setAdapter(null);
        }
        mUseNewUIComponent = checkUseNewUiComponent();
        if (mUseNewUIComponent && mQuickContextMenuMgr == null) {
            // The quick context menu manager is created only once, the first time the new UI
            // component is in use.
            mQuickContextMenuMgr = new QuickContextMenuManager(this, this);
        }
        // The scanner check runs on the worker after 500 ms, and polling for a complete cache
        // starts 2 s later.
        mWorkerHandler.sendEmptyMessageDelayed(MSG_CHECK_MEDIA_SCAN, 500);
        mHandler.postDelayed(mTrickyUpdateRunnable, 2000);
    }
    
    /**
     * Runs on the worker: fills mAlbum in mSortType order through the data center, then hands over
     * to the UI thread to build the grid.
     */
    private Runnable mLocalPhotoGetRunnable = new Runnable() {
        
        @Override
        public void run() {
            mDataCenter.getAlbumPhotos(PhotoActivity.this, mAlbum, mSortType);
            mHandler.post(mInitUIRunnable);
        }
    };
    
    /**
     * Runs on the worker. It keeps the previous photo array, reloads, and asks the data center for
     * the index where the two arrays first differ, so the grid opens at the first changed photo.
     */
    private Runnable mLocalAlbumSubtitudeRunnable = new Runnable() {
        
        @Override
        public void run() {
        	Photo[] oldPhotos = mAlbum.getAlbumPhotos();
            mDataCenter.getAlbumPhotos(PhotoActivity.this, mAlbum, mSortType);
            final int position = mDataCenter.diffAlbumUnequalIndex(oldPhotos, mAlbum.getAlbumPhotos());
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    initUI(position);
                }
            });
        }
    };
    
    /**
     * Only posts work to the worker thread; the bottom message says whether the load is waiting on
     * the media scanner.
     */
    private synchronized void createAdapterAndData() {
        showBotBarWaitMsg(!Utils.isMediaScannerScanning(this) ? 
                R.string.bottom_msg_get_photos : R.string.bottom_msg_wait_media_scanner);
        mWorkerHandler.post(mLocalPhotoGetRunnable);
    }
    
    private synchronized void substitudeAlbumAndAdapter() {
        showBotBarWaitMsg(R.string.bottom_msg_get_photos);
        mWorkerHandler.post(mLocalAlbumSubtitudeRunnable);
    }
    
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Pauses fetching and decoding, stops cache polling, and starts listening for preference
        // changes made in other screens.
        if (mAdapter != null) mAdapter.pause();
        mHandler.removeCallbacks(mTrickyUpdateRunnable);
        registerSharedPrefListener();
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        // Resets the cached cell views to their cached bitmaps or the placeholder, and recycles
        // the EXIF bitmaps kept aside by the decoder.
        if (mAdapter != null) mAdapter.release();
    }
    
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Choices are cleared and pending messages and runnables removed first, so nothing posted
        // earlier touches the screen after it is gone; then the observer, the adapter threads, the
        // share dialog and the preference listener are released.
        unCheckedAllItem();
        reomveCallbacks();
        if (mContentObserver != null) getContentResolver().unregisterContentObserver(mContentObserver);
        if (mAdapter != null) {
            mAdapter.stop();
            mAdapter.release();
        }
        if (mSpreadManager != null) mSpreadManager.closeDialog();
        unregisterSharedPrefListener();
    };
    
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public boolean onContextItemSelected (MenuItem item) {
        Log.v(TAG, "onContextItemSelected");
        return super.onContextItemSelected(item);
    }
    
    public boolean onOptionsItemSelected (MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles the standard context menu. The position comes from the AdapterContextMenuInfo of
        // the long-pressed cell, so the menu must have been opened on the grid.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = menuInfo.position;
        if (item.getItemId() == R.id.menu_share) {
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE, new SpreadManager.OnShareItemClickListener() {
                
                @Override
                public void onClick(Intent intent, int shareMode) {
                    mShareIntent = intent;
                    // A chooser entry that targets the built-in uploader opens the upload editor
                    // for this one photo; the Facebook or Picasa code only sets the account type,
                    // and anything else uploads without one.
                    if (isChangeToInnerUploader(intent)) {
                        onEvent("quick-photo-upload");
                        changeToUploader(position, isFacebookUpload(intent) ? 
                                PICK_UPLOAD_FACEBOOK : (isPicasaUpload(intent) ? PICK_UPLOAD_PICASA : PICK_UPLOAD_NORMAL));
                    } else {
                        onEvent("quick-photo-share");
                        singleShare(position);
                    }
                }
            });
        } else if (item.getItemId() == R.id.menu_set_as) {
            showSetasDialog(new SpreadManager.OnShareItemClickListener() {
                
                @Override
                public void onClick(Intent intent, int shareMode) {
                    onEvent("quick-photo-setas");
                    mSetasIntent = intent;
                    startToSetAs(position);
                }
            });
            
        } else if (item.getItemId() == R.id.menu_info) {
            onEvent("quick-photo-info");
            changeToInformation(position, false);
        } else if (item.getItemId() == R.id.menu_show_on_map) {
            onEvent("quick-photo-showonmap");
            changeToMap(position);
            
        } else if (item.getItemId() == R.id.menu_delete) {
            onEvent("quick-photo-delete");
            deleteConfirmDialog(position);
        } else if (item.getItemId() == R.id.menu_rotate) {
            // The rotate parent only opens its submenu; storing the index here makes the left or
            // right item act on the same photo.
            mRotateIndexs = new int[] {position};
        } else if (item.getItemId() == R.id.sub_menu_rotate_left) {
            onEvent("quick-photo-rotate_left");
            mRotateIndexs = new int[] {position};
            preRotatePhoto(-90);
        } else if (item.getItemId() == R.id.sub_menu_rotate_right) {
            onEvent("quick-photo-rotate_right");
            mRotateIndexs = new int[] {position};
            preRotatePhoto(90);
        } else if (item.getItemId() == R.id.menu_recreate) {
            onEvent("quick-photo-recreate");
            forceReCreatePhotoThumb(position);
        } else if (item.getItemId() == R.id.menu_crop) {
            onEvent("quick-photo-crop");
            changeToCrop(position);
        } else if (item.getItemId() == R.id.menu_view) {
            onEvent("quick-photo-view");
            changeToDetailsView(position);
        } else if (item.getItemId() == R.id.menu_rename) {
            onEvent("quick-photo-rename");
            changeToInformation(position, true);
        }
        return true;
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        // Per-photo menus appear only in normal mode and outside a pick request; the system menu
        // is cleared first so only this screen's items remain.
        if (mGridView.getChoiceMode() == GridView.CHOICE_MODE_NONE && !isPickAction()) {
            menu.clear();
            if (mUseNewUIComponent && 
                    mQuickContextMenuMgr != null) {
                if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                    // The quick menu is anchored to the long-pressed cell, not to the grid.
                    v = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                }
                MenuInflater inflater =
                    new QuickContextMenuInflater(PhotoActivity.this);
                int res = 0;
                // Only local views have a quick-menu resource; otherwise no menu is shown.
                if (isLocalView()) res = R.menu.local_photos_menu_single;
                if (res == 0) return;
                menu = new QuickContextMenu(this, menuInfo);
                inflater.inflate(res, menu);
                mQuickContextMenuMgr.show(v, menu);
            } else {
                // Without the quick menu, the options menu is reused and the items that do not
                // apply to a single photo are removed.
                onPrepareOptionsMenu(menu);
                menu.removeItem(R.id.menu_settings);
                menu.removeItem(R.id.menu_upload_list);
                menu.removeItem(R.id.menu_sort);
                menu.removeItem(R.id.menu_account_list);
                menu.removeItem(MENU_ORIENTATION);
            }
            // Each item gets this activity as its click listener, so the selection goes to
            // onMenuItemClick along with its AdapterContextMenuInfo.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns false, so no options menu appears, while a choice mode is active or the screen
        // serves a pick request.
        if (mGridView.getChoiceMode() == GridView.CHOICE_MODE_NONE && 
                !isPickAction()) {
            super.onPrepareOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            if (isLocalView()) {
                inflater.inflate(R.menu.local_photos_menu, menu);
            }
            menu.removeItem(R.id.menu_grid);
            if (isPickAction()) menu.removeItem(R.id.menu_theme_setting);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Options and popup items never have a position, so photo actions first enter single or
        // multi pick mode. Share offers both modes, and the chooser's mode decides which pick mode
        // follows.
        if (item.getItemId() == R.id.menu_share) {
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE | SpreadManager.SHARE_MODE_MULTI, null);
        } else if (item.getItemId() == R.id.menu_set_as) {
            onEvent("menu-photo-setas");
            showSetasDialog(null);
            
        } else if (item.getItemId() == R.id.menu_info) {
            onEvent("menu-photo-info");
            changeToSinglePickMode(PICK_INFO);
        } else if (item.getItemId() == R.id.menu_settings) {
            changeToSetting();
        } else if (item.getItemId() == R.id.menu_show_on_map) {
            onEvent("menu-photo-showonmap");
            changeToSinglePickMode(PICK_SHOW_ON_MAP);
        } else if (item.getItemId() == R.id.menu_upload_list) {
            onEvent("menu-photo-uploadlist");
            changeToUploadList();
        } else if (item.getItemId() == R.id.sub_menu_sort_alphabetical) {
            onEvent("menu-photo-sort_alpha");
            sortPhotos(SortType.SORT_PHOTO_BY_ALPHABETICAL);
        } else if (item.getItemId() == R.id.sub_menu_sort_latest_date) {
            onEvent("menu-photo-sort_latest");
            sortPhotos(SortType.SORT_PHOTO_BY_LATEST);
        } else if (item.getItemId() == R.id.sub_menu_sort_oldest_date) {
            onEvent("menu-photo-sort_oldest");
            sortPhotos(SortType.SORT_PHOTO_BY_OLDEST);
        } else if (item.getItemId() == R.id.menu_account_list) {
            onEvent("menu-photo-account");
            changeToAccountList();
        } else if (item.getItemId() == R.id.menu_delete) {
            onEvent("menu-photo-delete");
            changeToMultiPickMode(PICK_DELETE);
        } else if (item.getItemId() == R.id.sub_menu_rotate_left) {
            onEvent("menu-photo-rotate_left");
            preRotatePhoto(-90);
        } else if (item.getItemId() == R.id.sub_menu_rotate_right) {
            onEvent("menu-photo-rotate_right");
            preRotatePhoto(90);
        } else if (item.getItemId() == R.id.menu_crop) {
            onEvent("menu-photo-crop");
            changeToSinglePickMode(PICK_CROP);
        } else if (item.getItemId() == R.id.sub_menu_slideshow_only) {
            onEvent("menu-photo-slideshow");
            changeToSlideshow(null);
        } else if (item.getItemId() == R.id.sub_menu_slideshow_pick_music) {
            onEvent("menu-photo-slideshow_music");
            pickSlideshowMusic(this, MUSIC_REQUEST);
        } else if (item.getItemId() == R.id.menu_gallery) {
            changeToGallery();
        } else if (item.getItemId() == R.id.menu_popup_slideshow) {
            onEvent("menu-photo-popup-slideshow");
            showDialog(DLG_POPUP_MENU_SLIDESHOW);
        } else if (item.getItemId() == R.id.menu_popup_sort) {
            onEvent("menu-photo-popup-sort");
            showDialog(DLG_POPUP_MENU_SORT);
        } else if (item.getItemId() == R.id.menu_popup_single_share) {
            onEvent("menu-photo-popup-share_single");
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE, null);
        } else if (item.getItemId() == R.id.menu_popup_multi_share) {
            onEvent("menu-photo-popup-share_multi");
            showShareDialog(SpreadManager.SHARE_MODE_MULTI, null);
        } else if (item.getItemId() == R.id.menu_popup_upload_to_fb) {
            onEvent("menu-photo-popup-upload_fb");
            changeToMultiPickMode(PICK_UPLOAD_FACEBOOK);
        } else if (item.getItemId() == R.id.menu_popup_upload_to_picasa) {
            onEvent("menu-photo-popup-upload_picasa");
            changeToMultiPickMode(PICK_UPLOAD_PICASA);
        } else if (item.getItemId() == R.id.menu_popup_upload_to_twitter) {
            onEvent("menu-photo-popup-upload_twitter");
            changeToMultiPickMode(PICK_UPLOAD_TWITTER);
        } else if (item.getItemId() == R.id.menu_popup_upload_to_flickr) {
            onEvent("menu-photo-popup-upload_flickr");
            changeToMultiPickMode(PICK_UPLOAD_FLICKR);
        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    private void preRotatePhoto(int degree) {
        // Example: a context-menu rotate of -90 with an index sends MSG_ROTATE_PHOTO with arg1 -90
        // to the worker. From the options menu there is no index, so multi-pick opens with
        // PICK_ROTATE_LEFT, and any angle other than 90 counts as left.
        if (mRotateIndexs != null) {
            Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO, degree, 0, mRotateIndexs).sendToTarget();
        } else {
            changeToMultiPickMode(degree == 90 ? PICK_ROTATE_RIGHT : PICK_ROTATE_LEFT);
        }
        mRotateIndexs = null;
    }
    
    private void forceReCreatePhotoThumb(int position) {
        // arg1 is the position; the worker handler ignores arg2.
        Message.obtain(mWorkerHandler, MSG_RECREATE_PHOTO_THUMB, position, -1).sendToTarget();
    }
    
    private void sortPhotos(SortType sort) {
        // Picking the current order does nothing. A new order hides the buttons and fully reloads;
        // the preference is not changed.
        if (sort == mSortType) return;
        Log.v(TAG, "Sort Type " + sort);
        mSortType = sort;
        setBotBarImageBtnVisibility(false);
		mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        try {
            // The camera listener gets the first chance at every result. The finally block clears
            // the saved camera path whatever branch runs.
            if (mCameraListener.showOption(this, requestCode, resultCode, data, sCameraTakenSavedPath)) {
                return;
            }
            // Returning from details or information moves the grid back to the reported position.
            // If the data changed, the album saved under "intent_album" by changeToDetailsView is
            // read back in place of mAlbum.
            if (requestCode == REQ_VIEW_PHOTO && resultCode == RESULT_OK && data != null) {
                mDetailsBackPos = data.getIntExtra("intent_start_view_index", -1);
                Log.v(TAG, "onActivityResult, mDetailsBackPos" + mDetailsBackPos);
                if (mIsDataUpdated) {
                    mAlbum = (Album) ActivityTempSpace.getTempSave("intent_album");
                }
                Log.v(TAG, "Send " + "MSG_CHECK_ALBUM_AND_FINISH ");
                mHandler.sendEmptyMessage(MSG_CHECK_ALBUM_AND_FINISH);
            } else if (requestCode == MUSIC_REQUEST && resultCode == RESULT_OK) {
                // The picked music URI is passed to the slideshow as its soundtrack.
                Uri u = data.getData();
                changeToSlideshow(u);
            } else if (requestCode == REQ_EDIT_PHOTO && resultCode == RESULT_OK) {
                // The edited file changed on disk; onResume sees the flag and reloads by diff.
                mIsDataUpdated = true;
            }
        } finally {
            sCameraTakenSavedPath = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves any pick mode and only closes the screen from normal mode.
        if (mGridView.getChoiceMode() != GridView.CHOICE_MODE_NONE) {
            changeToNormalMode();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // For a pick request a tap returns the photo to the caller; otherwise it opens the details
        // view at that position.
        if (isPickAction()) {
            sendPickItemBack(position);
        } else {
            changeToDetailsView(position);
        }
    }
    
    /**
     * Maps the preference string "0" to latest, "1" to oldest and "2" to alphabetical, and any
     * other number to latest. Unparsable text falls to latest through the catch; a missing value
     * leaves mSortType as it was.
     */
    private void setSortType() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String sortOption = pref.getString("photos_sort", null);
        try {
            if (sortOption != null) {
                int value = Integer.parseInt(sortOption);
                mSortType = value == 0 ? SortType.SORT_PHOTO_BY_LATEST : 
                    (value == 1 ? SortType.SORT_PHOTO_BY_OLDEST :
                        (value == 2 ? SortType.SORT_PHOTO_BY_ALPHABETICAL 
                                : SortType.SORT_PHOTO_BY_LATEST));
            }
        } catch (Exception e) {
        	e.printStackTrace();
            mSortType = SortType.SORT_PHOTO_BY_LATEST;
        }
    }
    
    private void registerSharedPrefListener() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    private void unregisterSharedPrefListener() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    /**
     * Expects mShareIntent from the chooser; it adds the single photo's stream URI and MIME type.
     * Choice mode is left even when no photo is found at the index.
     */
    private void singleShare(int index) {
        if (mAlbum != null) {
            Photo p = mAlbum.getPhotoAt(index);
            if (p != null) {
                mShareIntent.putExtra(Intent.EXTRA_STREAM, p.fullSizeImageUri());
                mShareIntent.setType(p.getMimeType());
                startActivity(mShareIntent);
            }
            changeToNormalMode();
        }
    }
    
    /**
     * Shares every checked photo that still has a URI, using a generic image type; nothing starts
     * when none remain.
     */
    private void multiShare() {
        if (mAlbum == null) return;
        ArrayList<Integer> list = getCheckedList();
        if (list == null || list.size() <= 0) return;
        ArrayList<Uri> mUriList = new ArrayList<Uri>();
        Photo p;
        Uri uri;
        Iterator<Integer> itr = list.iterator();
        while (itr.hasNext()) {
            int index = itr.next().intValue();
            p = mAlbum.getPhotoAt(index);
            if (p != null) {
                uri = p.fullSizeImageUri();
                if (uri != null) {
                    mUriList.add(uri);
                }
            }
        }
        if (mUriList.size() > 0) {
            mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
            mShareIntent.setType("image/*");
            startActivity(mShareIntent);
        }
    }
    
    /**
     * The confirm dialog gets the checked count for its message and the positions as an int array.
     * With 3 checked, the message is formatted with 3 and "delete_indexs" holds three positions,
     * which onPrepareDialogGeneric prefers over a single index.
     */
    private void multiDelete() {
        DialogRequest request = new DialogRequest();
        request.type = DLG_CONFIRM_DELETE_PHOTO;
        ArrayList<Integer> list = getCheckedList();
        int[] deletedList = Utils.convertIntegerAryToint(list);
        request.bundle.putString("delete_message",
                getString(R.string.alert_msg_confirm_delete_photos, list.size()));
        request.bundle.putIntArray("delete_indexs", deletedList);
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
    }
    
    /**
     * Despite its name, deletedList holds the checked positions to rotate; they go straight to the
     * worker without a confirm step.
     */
    private void multiRotate(int degree) {
        ArrayList<Integer> list = getCheckedList();
        int[] deletedList = Utils.convertIntegerAryToint(list);
        Message.obtain(mWorkerHandler, MSG_ROTATE_PHOTO, degree, 0, deletedList).sendToTarget();
    }
    
    private void startToSetAs(int index) {
        Photo p = mAlbum.getPhotoAt(index);
        if (p != null) {
            // The photo's rotation travels as an extra with its URI and MIME type; choice mode is
            // left afterwards in every case.
            mSetasIntent.putExtra("photo_degrees", p.getRotation());
            mSetasIntent.setDataAndType(p.fullSizeImageUri(), p.getMimeType());
            startActivity(mSetasIntent);
        }
        changeToNormalMode();
    }
    
    private void createHeader() {
        // Does nothing until the base class has a header. The summary is the localized label
        // followed by the current count.
        if (mHeader != null) {
            if (mIcon != null) mHeader.setIcon(mIcon.mBitmap);
            mHeader.setTitle(mAlbum.getName());
            mHeader.setTime(mAlbum.getStrModifiedTime());
            mHeader.setSummary(getString(R.string.local_header_summary) + mAlbum.getCount());
            mHeader.invalidate();
        }    
    }
    
    private void showShareDialog(int shareMode, SpreadManager.OnShareItemClickListener cb) {
        if (mSpreadManager == null) mSpreadManager = new SpreadManager(this);
        // With no callback given, the choice becomes a pick mode: single or multi by share mode,
        // with PICK_UPLOAD_NORMAL for the built-in uploader and PICK_SHARE for any other target.
        mSpreadManager.showShareChooser(shareMode, 0, 0, cb == null ? new SpreadManager.OnShareItemClickListener() {
            
            @Override
            public void onClick(Intent intent, int shareMode) {
                mShareIntent = intent;
                if (shareMode == SpreadManager.SHARE_MODE_SINGLE) {
                    boolean innerUploader = isChangeToInnerUploader(intent);
                    if (innerUploader) {
                        onEvent("menu-photo-upload");
                    } else {
                        onEvent("menu-photo-share_single");
                    }
                    changeToSinglePickMode(!isChangeToInnerUploader(intent) ? PICK_SHARE : PICK_UPLOAD_NORMAL);
                } else if (shareMode == SpreadManager.SHARE_MODE_MULTI) {
                    boolean innerUploader = isChangeToInnerUploader(intent);
                    if (innerUploader) {
                        onEvent("menu-photo-upload");
                    } else {
                        onEvent("menu-photo-share_multi");
                    }
                    changeToMultiPickMode(!isChangeToInnerUploader(intent) ? PICK_SHARE : PICK_UPLOAD_NORMAL);
                }
            }
        } : cb);
    }
    
    private void showSetasDialog(SpreadManager.OnShareItemClickListener cb) {
        if (mSpreadManager == null) mSpreadManager = new SpreadManager(this);
        // With no callback given, choosing a target enters single pick mode; the tapped photo is
        // then sent to the stored set-as intent.
        mSpreadManager.showSetasChooser(cb == null ? new SpreadManager.OnShareItemClickListener() {
            
            @Override
            public void onClick(Intent intent, int shareMode) {
                mSetasIntent = intent;
                changeToSinglePickMode(PICK_SETAS);
            }
        } : cb);
    }
    
    private void changeToGallery() {
        // Restarts with a copy of this screen's intent carrying the first visible position, then
        // closes itself with a scale-out animation.
        Intent intent = new Intent(getIntent());
        intent.putExtra("intent_start_view_index", mGridView != null ? mGridView.getFirstVisiblePosition() : 0);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.scale_alpha_out, 0);
    }
    
    private void changeToSinglePickMode(int pickOperation) {
        // The screen orientation stays locked until changeToNormalMode releases it.
        lockScreenOrientation();
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        singleChoiceUI(pickOperation);
        mAdapter.notifyDataSetChanged();
    }
    
    private void changeToMultiPickMode(int pickOperation) {
        lockScreenOrientation();
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        multiChoiceUI(pickOperation);
        mAdapter.notifyDataSetChanged();
    }
    
    private void changeToNormalMode() {
        // Unchecking also empties the checked list, so callers must read that list before coming
        // here.
        releaseScreenOrientation();
        mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        unCheckedAllItem();
        normalUI();
        mAdapter.notifyDataSetChanged();
    }
    
    private void sendPickItemBack(int position) {
        // Returns the photo's full-size URI as the picked result and closes the screen.
        Photo p = (Photo) mAdapter.getItem(position);
        Uri u = p.fullSizeImageUri();
        Intent retIntent = new Intent();
        retIntent.setData(u);
        setResult(RESULT_OK, retIntent);
        finish();
    }
    
    private void changeToDetailsView(int position) {
        Intent intent = new Intent();
        intent.setClass(PhotoActivity.this, DetailsActivity.class);
        
        // The album goes through ActivityTempSpace rather than the intent. The file-cache thread
        // drops to the lowest priority while details is in front; onResume restores it.
        ActivityTempSpace.tempSave("intent_album", mAlbum);
        intent.putExtra("intent_start_view_index", position);
        intent.putExtra("sort_type", mSortType.getKey());
        startActivityForResult(intent, REQ_VIEW_PHOTO);
        if (mAdapter != null) mAdapter.lowerFileCachePriority();
    }
    
    private void changeToSetting() {
        Intent intent = new Intent();
        intent.setClass(this, Settings.class);
        // A pick request keeps its action when opening settings.
        String action = getIntent().getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action) 
                || Intent.ACTION_PICK.equals(action)) {
            intent.setAction(action);
        }
        startActivity(intent);
    }
    
    private void changeToSlideshow(Uri musicUri) {
        Intent intent = new Intent();
        intent.setClass(this, SlideshowActivity.class);
        intent.putExtra("play_all", false);
        intent.putExtra("slideshow_music", musicUri);
        // play_all false with this album limits the slideshow to this album; a null music URI
        // means no soundtrack.
        intent.putExtra("intent_album", mAlbum);
        startActivity(intent);
    }
    
    private void changeToInformation(int position, boolean focusEditText) {
        Photo image = (Photo) mAdapter.getItem(position);
        Intent intent = new Intent();
        intent.setClass(this, InformationActivity.class);
        intent.putExtra("focus_input", focusEditText);
        // The photo is handed over through ActivityTempSpace. The result arrives as
        // REQ_VIEW_PHOTO, so the grid returns to the position selected now.
        ActivityTempSpace.tempSave("intent_photo", image);
        mDetailsBackPos = mGridView.getSelectedItemPosition();
        startActivityForResult(intent, REQ_VIEW_PHOTO);
        
    }
    
    private void changeToMap(int position) {
        Photo image = (Photo) mAdapter.getItem(position);
        mInfo.showOnMap(image);
    }
    
    private void changeToUploader(int position, int pickType) {
        Photo photo = mAlbum.getPhotoAt(position);
        if (photo != null) {
            // The photo is wrapped into a one-item UploadAlbum with this album's name and bucket;
            // the cast assumes a local photo.
            UploadPhoto uploadPhoto = new UploadPhoto(position, (LocalPhoto) photo);
            UploadPhoto[] uploadList = new UploadPhoto[] {
                uploadPhoto
            };
            UploadAlbum uploadAlbum = new UploadAlbum(mAlbum.getName(),
                    mAlbum.getBucketId(), uploadList);
            ActivityTempSpace.tempSave("intent_upload_album", uploadAlbum);
            Intent intent = new Intent();
            intent.setClass(this, UploadEditorActivity.class);
            // The four service codes select an "account_type" host; PICK_UPLOAD_NORMAL sends no
            // account type.
            if (pickType == PICK_UPLOAD_FACEBOOK || 
                    pickType == PICK_UPLOAD_PICASA ||
                    pickType == PICK_UPLOAD_TWITTER ||
                    pickType == PICK_UPLOAD_FLICKR) {
                String host = null;
                if (pickType == PICK_UPLOAD_FACEBOOK) {
                    host = "facebook";
                } else if (pickType == PICK_UPLOAD_PICASA) {
                    host = "picasa";
                } else if (pickType == PICK_UPLOAD_TWITTER) {
                    host = "twitter";
                } else if (pickType == PICK_UPLOAD_FLICKR) {
                    host = "flickr";
                }
                if (!TextUtils.isEmpty(host)) intent.putExtra("account_type", host);
            }
            intent.putExtra("from_inner_request", true);
            startActivity(intent);
        }
    }
    
    private void changeToMultiUploader(int pickType) {
        Intent intent = new Intent();
        intent.setClass(this, UploadEditorActivity.class);
        if (pickType == PICK_UPLOAD_FACEBOOK || 
                pickType == PICK_UPLOAD_PICASA ||
                pickType == PICK_UPLOAD_TWITTER || 
                pickType == PICK_UPLOAD_FLICKR) {
            String host = null;
            if (pickType == PICK_UPLOAD_FACEBOOK) {
                host = "facebook";
            } else if (pickType == PICK_UPLOAD_PICASA) {
                host = "picasa";
            } else if (pickType == PICK_UPLOAD_TWITTER) {
                host = "twitter";
            } else if (pickType == PICK_UPLOAD_FLICKR) {
                host = "flickr";
            }
            if (!TextUtils.isEmpty(host)) intent.putExtra("account_type", host);
        }
        // Reads the checked list, which changeToNormalMode clears, so multiChoiceFinish calls this
        // before leaving choice mode. Checked positions with no photo are skipped.
        ArrayList<Integer> list = getCheckedList();
        ArrayList<UploadPhoto> uploadPhotoList = new ArrayList<UploadPhoto>();
        Iterator<Integer> itr = list.iterator();
        while (itr.hasNext()) {
            int index = itr.next().intValue();
            Photo p = mAlbum.getPhotoAt(index);
            if (p != null) {
                uploadPhotoList.add(new UploadPhoto(index, (LocalPhoto) p));
            }
        }
        UploadPhoto[] uploadPhotoAry = new UploadPhoto[uploadPhotoList.size()];
        uploadPhotoList.toArray(uploadPhotoAry);
        UploadAlbum uplaodAlbum = new UploadAlbum(mAlbum.getName(), 
                mAlbum.getBucketId(), 
                uploadPhotoAry);
        ActivityTempSpace.tempSave("intent_upload_album", uplaodAlbum);
        intent.putExtra("from_inner_request", true);
        startActivity(intent);
    }
    
    private void clearChoices() {
        if (mAdapter != null) {
            mAdapter.clearChoice();
        }
    }

    protected void normalUI() {
        super.normalUI();
        // Taps go back to opening photos. When the bottom bar is hidden, its camera and
        // refresh-or-more buttons move to the title bar.
        mGridView.setOnItemClickListener(PhotoActivity.this);
        if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            setTitleBarExtensionLBtn(isPickAction() ? 0 : mCameraIconResId, mOnBottomLeftBtnClickListener);
            setTitleBarExtensionRBtn(!isPickAction() ? 
                    (!isLocalView() ? mRefreshIconResId : 
                        mMoreIconResId) : 0, mOnBottomRightBtnClickListener);
        }
    }
    
    protected void multiChoiceUI() {
        super.multiChoiceUI();
        // With nothing checked the buttons give way to a prompt; otherwise they read cancel and
        // next.
        if (isCheckedListEmpty()) {
            setBotBarImageBtnVisibility(false);
            showBotBarAlertMsg(R.string.bottom_msg_choose_photos);
        } else {
            setBotBarLBtnText(R.string.btn_cancel);
            setBotBarRBtnText(R.string.btn_next);
        }
    }
    
    private void multiChoiceUI(final int pickOperation) {
        multiChoiceUI();
        // Next confirms and the left button cancels; when the bottom bar is hidden, the title-bar
        // cancel and check buttons do the same.
        setBotBarRBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiChoiceFinish(true, pickOperation);
            }
        });
        setBotBarLBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiChoiceFinish(false, pickOperation);
            }});
        if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            setTitleBarExtensionLBtn(mCancelIconResId, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    multiChoiceFinish(false, pickOperation);
                }
            });
            setTitleBarExtensionRBtn(mCheckIconResId, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    multiChoiceFinish(true, pickOperation);
                }
            });
        }
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int choiceMode = mGridView.getChoiceMode();
                if (choiceMode == GridView.CHOICE_MODE_NONE) return;
                if (choiceMode == GridView.CHOICE_MODE_MULTIPLE) {
                    GridImageView image = (GridImageView) v;
                    // A tap toggles both the cell's look and the checked list, then updates the
                    // next label: 0 checked shows plain next, 2 checked shows next with 2.
                    image.setChecked(!image.isChecked());
                    checkOrUnCheckPosition(position);
                    ArrayList<Integer> checked = getCheckedList();
                    int count = checked.size();
                    String s = count <= 0 ? getString(R.string.btn_next) : getString(R.string.btn_next_count, count);
                    setBotBarRBtnText(s);
                    image.invalidate();
                } else if (choiceMode == GridView.CHOICE_MODE_SINGLE) {
                    throw new UnsupportedOperationException("Here is for handle multiple share, unsupported single share");
                }
            }
        });
    }
    
    private void multiChoiceFinish(boolean nextPressed, int pickOperation) {
        // The action runs before changeToNormalMode because the share, upload, delete and rotate
        // paths all read the checked list that it clears. Cancel only leaves choice mode.
        if (nextPressed) {
            if (pickOperation == PICK_SHARE) {
                multiShare();
            } else if (pickOperation == PICK_UPLOAD_NORMAL ||
                    pickOperation == PICK_UPLOAD_FACEBOOK || 
                    pickOperation == PICK_UPLOAD_PICASA ||
                    pickOperation == PICK_UPLOAD_TWITTER ||
                    pickOperation == PICK_UPLOAD_FLICKR) {
                changeToMultiUploader(pickOperation);
            } else if (pickOperation == PICK_DELETE) {
                multiDelete();
            } else if (pickOperation == PICK_ROTATE_LEFT) {
                multiRotate(-90);
            } else if (pickOperation == PICK_ROTATE_RIGHT) {
                multiRotate(90);
            }
        }
        changeToNormalMode();
    }
    
    private void singleChoiceUI(final int pickOperation) {
        super.singleChoiceUI();
        // Single pick finishes on the first tap, so no confirm button is needed.
        setBotBarImageBtnVisibility(false);
        showBotBarAlertMsg(R.string.bottom_msg_choose_photo);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                singleChoiceFinish(pickOperation, pos);
            }
        });
    }
    
    private void singleChoiceFinish(int pickOperation, int pickPos) {
        if (pickOperation == PICK_SHARE) {
            singleShare(pickPos);
        } else if (pickOperation == PICK_SETAS) {
            startToSetAs(pickPos);
        } else if (pickOperation == PICK_INFO) {
            changeToInformation(pickPos, false);
        } else if (pickOperation == PICK_SHOW_ON_MAP) {
            changeToMap(pickPos);
        } else if (pickOperation == PICK_UPLOAD_NORMAL) {
            // Marking the tapped position checked lets the multi-photo uploader, which reads the
            // checked list, upload just that photo.
            checked(pickPos);
            changeToMultiUploader(pickOperation);
        } else if (pickOperation == PICK_DELETE) {
            deleteConfirmDialog(pickPos);
        } else if (pickOperation == PICK_CROP) {
            changeToCrop(pickPos);
        }
        changeToNormalMode();
    }
    
    private void unCheckedAllItem() {
        // Leaving choice mode, unchecking the cached views and clearing the checked list together
        // keep cells and list in agreement.
        if (mGridView != null) mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        clearChoices();
        clearCheckedList();
    }
    
    private void reomveCallbacks() {
        // Drops the UI messages and runnables and the worker posts that could run after destroy.
        mHandler.removeCallbacks(mScrollToPosition);
        mHandler.removeCallbacks(mInitUIRunnable);
        mHandler.removeMessages(MSG_CREATE_ADAPTER);
        mHandler.removeMessages(MSG_NOTIFY_ADAPTER);
        mHandler.removeMessages(MSG_DISMISS_WAIT_DIALOG);
        mHandler.removeMessages(MSG_RE_CREATE_ADAPTER);
        mHandler.removeMessages(MSG_SHOW_WAIT_DIALOG);
        mHandler.removeMessages(MSG_CHECK_ALBUM_AND_FINISH);
        mHandler.removeMessages(MSG_SUBTITUDE_ALBUM_AND_ADAPTER);
        mHandler.removeMessages(MSG_SHOW_MEDIA_SCAN);
        mWorkerHandler.removeCallbacks(mLocalPhotoGetRunnable);
        mWorkerHandler.removeCallbacks(mLocalAlbumSubtitudeRunnable);
        mWorkerHandler.removeMessages(MSG_RECREATE_PHOTO_THUMB);
        mWorkerHandler.removeMessages(MSG_CHECK_MEDIA_SCAN);
    }
    
    protected Dialog onFirstTimeCreateDialog(int id) {
        ProgressDialog progressDialog = null;
        AlertDialog dialog = null;
        // Runs once per dialog id. The confirm dialog starts with an empty message and no-op
        // buttons because onPrepareDialogGeneric sets its text and actions each time it is shown.
        if (id == DLG_WAIT_DELETE_PHOTO || 
                id == DLG_WAIT_ROTATE_PHOTO ||
                id == DLG_WAIT_RECREATE_THUMB) {
            dialog =  progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.alert_msg_wait_for_delete));
        } else if (id == DLG_CONFIRM_DELETE_PHOTO) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_delete)
                   .setNegativeButton(R.string.btn_cancel, null)
                   .setPositiveButton(R.string.btn_ok, null)
                   .setMessage("");
           dialog = builder.create();
        } else if (id == DLG_POPUP_MENU_SLIDESHOW) {
            AlertDialog.Builder popupSlideshowMenu = new AlertDialog.Builder(this);
            ArrayAdapter<String> slideshowOptions = new ArrayAdapter<String>(this, 
                    R.layout.simple_list_item_1, 
                    R.id.text1,
                    new String[] {
                        getString(R.string.menu_slideshow_only),
                        getString(R.string.menu_slideshow_pick_music)
                    });
            popupSlideshowMenu.setAdapter(slideshowOptions, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 starts the slideshow without music; any other row opens the music
                    // picker first.
                    if (which == 0) {
                        changeToSlideshow(null);
                    } else {
                        pickSlideshowMusic(PhotoActivity.this, MUSIC_REQUEST);
                    }
                }
            });
            dialog = popupSlideshowMenu.create();
        } else if (id == DLG_POPUP_MENU_SORT) {
            AlertDialog.Builder popupSortMenu = new AlertDialog.Builder(this);
            ArrayAdapter<String> sortOptions = new ArrayAdapter<String>(this, 
                    R.layout.simple_list_item_1, 
                    R.id.text1,
                    new String[] {
                        getString(R.string.menu_sort_latest_first),
                        getString(R.string.menu_sort_oldest_first),
                        getString(R.string.menu_sort_alphabetical)
                    });
            popupSortMenu.setAdapter(sortOptions, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rows 0, 1 and 2 map to latest, oldest and alphabetical, the same order as
                    // the strings above.
                    if (which == 0) {
                        sortPhotos(SortType.SORT_PHOTO_BY_LATEST);
                    } else if (which == 1) {
                        sortPhotos(SortType.SORT_PHOTO_BY_OLDEST);
                    } else if (which == 2) {
                        sortPhotos(SortType.SORT_PHOTO_BY_ALPHABETICAL);
                    }
                }
            });
            dialog = popupSortMenu.create();
        }
        return dialog;
    }

    protected void onPrepareDialogGeneric(int id, Dialog dialog, Bundle args) {
        // Dialogs prepared without arguments keep whatever they showed last.
        if (args == null) return;
        if (id == DLG_CONFIRM_DELETE_PHOTO) {
            AlertDialog deleteDialog = (AlertDialog) dialog;
            // Both keys are read. A multi delete supplies "delete_indexs" and wins; a single
            // delete supplies only "delete_index", and the array is then null.
            final int position = args.getInt("delete_index");
            final int[] positions = args.getIntArray("delete_indexs");
            String deleteMsg = args.getString("delete_message");
            deleteDialog.setMessage(deleteMsg);
            deleteDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            deleteDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK shows the wait dialog on the UI thread and sends the delete to the
                    // worker, which dismisses the wait dialog when it is done.
                    DialogRequest request = new DialogRequest();
                    request.type = DLG_WAIT_DELETE_PHOTO;
                    Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
                    if (positions != null) {
                        Message.obtain(mWorkerHandler, MSG_DELETE_PHOTOS, positions).sendToTarget();
                    } else {
                        Message.obtain(mWorkerHandler, MSG_DELETE_PHOTO, position, 0).sendToTarget();
                    }
                }
            });
        }
        
    }

    private void deletePhotosProcedure(boolean multiple, int[] deleteList) {
        final boolean useSameAdapter = true;
        int resumePos = 0;
        DialogRequest request = new DialogRequest();
        if (mDataCenter == null || mAlbums == null) {
            Log.e(TAG, "data center not created");
            return;
        }
        // Runs on the worker. Fetching, decoding and file caching are paused before anything is
        // removed, so no task reads a photo while its position is changing.
        lockScreenOrientation();
        if (mAdapter != null) {
            if (useSameAdapter) {
                mAdapter.pause();
            } else {
                mAdapter.stop();
            }
            mAdapter.pauseCache();
        }
        if (deletePhoto(deleteList)) {
            // Decode tasks are found by position, so they must be removed before the album drops
            // those positions.
            if (mAdapter != null) mAdapter.removeFromTaskList(deleteList);
            if (multiple) {
                // Cache entries are keyed by position, so the cache both removes and re-sorts the
                // entries after the deleted ones to match the album.
                mBitmapCache.removeBitmapsFromCacheAndResort(deleteList);
                mAlbum.removePhotos(deleteList);
            } else {
                mBitmapCache.removeBitmapFromCacheAndResort(deleteList[0]);
                mAlbum.removePhoto(deleteList[0]);
            }
            resumePos = deleteList[deleteList.length - 1];
        }
        request.type = DLG_WAIT_DELETE_PHOTO;
        Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
        
        if (mAdapter != null && useSameAdapter) {
            // Fetching restarts from the last scrolled-to position; the UI thread then checks for
            // an empty album and redraws.
            mAdapter.refill();
            mAdapter.resume(mAdapter.getLatestVisiblePosition());
            mAdapter.resumeCache();
        }
        mHandler.sendEmptyMessage(MSG_CHECK_ALBUM_AND_FINISH);
        if (useSameAdapter) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
        } else {
            Message.obtain(mHandler, MSG_RE_CREATE_ADAPTER, resumePos, 0).sendToTarget();
        }
        releaseScreenOrientation();
    }
    
    private boolean deletePhoto(int[] deleteList) {
        boolean deleted = false;
        // Positions with no photo are skipped. A null list returns false, and so does a failure in
        // the data center. Only after a successful delete are the photos' file-cache tasks
        // dropped.
        if (deleteList != null) {
            ArrayList<Photo> photoList = new ArrayList<Photo>();
            int length = deleteList.length;
            for (int i = 0; i < length; i++) {
                int index = deleteList[i];
                Photo p = mAlbum.getPhotoAt(index);
                if (p != null) {
                    photoList.add(p);
                }
            }
            Photo[] photoAry = new Photo[photoList.size()];
            photoList.toArray(photoAry);
            deleted = mDataCenter.deleteAlbumPhotos(this, photoAry);
            if (deleted && mAdapter != null) mAdapter.removeFromFileCacheThread(photoAry);
        }
        return deleted;
    }
    
    private void deleteConfirmDialog(int position) {
        // The confirm message names the photo's title; the dialog shows on the UI thread with the
        // position in its bundle.
        Photo photo = (Photo) mAdapter.getItem(position);
        DialogRequest request = new DialogRequest();
        request.type = DLG_CONFIRM_DELETE_PHOTO;
        request.bundle.putInt("delete_index", position);
        request.bundle.putString("delete_message", 
                getString(R.string.alert_msg_confirm_delete_photo, photo.getTitle()));
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
    }
    
    private void rotatePhotoProcedure(int[] list, int degree) {
        if (mDataCenter == null || mAlbums == null) {
            Log.e(TAG, "data center not created");
            return;
        }
        DialogRequest request = new DialogRequest();
        request.type = DLG_WAIT_ROTATE_PHOTO;
        // The finally block releases the orientation and dismisses the wait dialog even when
        // rotating throws.
        lockScreenOrientation();
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
        try {
            if (mAdapter != null) {
                mAdapter.pause();
                mAdapter.pauseCache();
            }
            if (rotatePhoto(list, degree)) {
                // Rotated photos lose their cached bitmaps so the refetch decodes them again.
                mBitmapCache.removeBitmapFromCache(list);
            }
            if (mAdapter != null) {
                mAdapter.refill();
                mAdapter.resume(mAdapter.getLatestVisiblePosition());
                mAdapter.resumeCache();
            }
            mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
        } finally {
            releaseScreenOrientation();
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
        }
    }
    
    private void recreatePhotoProcedure(int position) {
        if (mDataCenter == null || mAlbums == null) {
            Log.e(TAG, "data center not created");
            return;
        }
        if (position < 0) {
            Log.e(TAG, "recreate position " + position + " is not valide");
            return;
        }
        Photo p = mAlbum.getPhotoAt(position);
        if (p == null) {
            Log.e(TAG, "can not find photo for position " + position + " to recreate thumbnail");
            return;
        }
        DialogRequest request = new DialogRequest();
        request.type = DLG_WAIT_ROTATE_PHOTO;
        // Reuses the rotate wait dialog id, which shares the common wait dialog.
        lockScreenOrientation();
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
        try {
            if (mAdapter != null) {
                mAdapter.pause();
                mAdapter.pauseCache();
            }
            // Only when the photo's cached files were deleted is its bitmap dropped. Fetching then
            // resumes at this position so its thumbnail is rebuilt first.
            if (p.deleteCache()) {
                mBitmapCache.removeBitmapFromCache(position);
            }
            if (mAdapter != null) {
                mAdapter.refill();
                mAdapter.resume(position);
                mAdapter.resumeCache();
            }
            mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
        } finally {
            releaseScreenOrientation();
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
        }
    }
    
    private boolean rotatePhoto(int[] list, int degree) {
        ArrayList<Photo> photoList = new ArrayList<Photo>();
        // Indices with no photo are skipped; the data center's result decides whether the cached
        // bitmaps are dropped.
        for (int index : list) {
            Photo p = mAlbum.getPhotoAt(index);
            if (p != null) {
                photoList.add(p);
            }
        }
        Photo[] photoAry = new Photo[photoList.size()];
        photoList.toArray(photoAry);
        return mDataCenter.rotatePhotos(this, photoAry, degree, true);
    }
    
    protected void changeToCamera() {
        // Photos taken here go into the folder of the album's first photo; the base camera flow is
        // used when there is no photo, no path or no parent folder. The returned path is kept for
        // onActivityResult.
        Photo photo = mAlbum != null ? mAlbum.getPhotoAt(0) : null;
        String path = null;
        if (photo != null) path = photo.getDataPath();
        if (path == null) {
            super.changeToCamera();
        } else {
            File f = new File(path);
            String parentPath = f.getParent();
            if (parentPath == null) {
                super.changeToCamera();
                return;
            }
            sCameraTakenSavedPath = mCameraListener.requestCameraTaken(this, parentPath);
        }
    }
    
    private void changeToCrop(int position) {
        Photo photo = mAlbum.getPhotoAt(position);
        if (photo == null) {
            Log.e(TAG, "changeToCrop: can not find photo for position " + position);
        } else {
            // The crop screen gets the photo's URI and MIME type plus its rotation, so it can show
            // the photo upright.
            Intent intent = new Intent(this, CropImage.class);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            intent.setDataAndType(photo.fullSizeImageUri(), photo.getMimeType());
            intent.putExtra("photo_degrees", photo.getRotation());
            startActivity(intent);
        }
    }

    @Override
    public void onListItemClick(MenuItem item, Intent intent) {
        // Handles quick-menu choices, where the intent is the target already chosen in the menu. A
        // built-in uploader target maps to the Facebook, Picasa, Twitter or Flickr upload code, or
        // to a normal upload.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = menuInfo.position;
        if (item.getItemId() == R.id.menu_share) {
            if (isChangeToInnerUploader(intent)) {
                onEvent(isFacebookUpload(intent) ? "action-photo-quick-menu-facebook" 
                        : (isTwitterUpload(intent) ? "action-photo-quick-menu-twitter" : "action-photo-quick-menu-picasa"));
                changeToUploader(position, 
                        isFacebookUpload(intent) ? PICK_UPLOAD_FACEBOOK : 
                        (isPicasaUpload(intent) ? PICK_UPLOAD_PICASA : 
                            (isTwitterUpload(intent) ? PICK_UPLOAD_TWITTER : 
                                isFlickrUpload(intent) ? PICK_UPLOAD_FLICKR : PICK_UPLOAD_NORMAL)));
            } else {
                onEvent("action-photo-quick-menu-share");
                mShareIntent = intent;
                singleShare(position);
            }
            
        } else if (item.getItemId() == R.id.menu_set_as) {
            onEvent("action-photo-quick-menu-setas");
            mSetasIntent = intent;
            startToSetAs(position);
        } else if (item.getItemId() == R.id.sub_menu_rotate_left) {
            onEvent("action-photo-quick-menu-rotate_left");
            mRotateIndexs = new int[] {position};
            preRotatePhoto(-90);
        } else if (item.getItemId() == R.id.sub_menu_rotate_right) {
            onEvent("action-photo-quick-menu-rotate_right");
            mRotateIndexs = new int[] {position};
            preRotatePhoto(90);
        }
    }
    
    @Override
    protected void mediaScanStart() {
        super.mediaScanStart();
        // While the scanner runs, the buttons are hidden and a wait message is shown.
        setBotBarImageBtnVisibility(false);
        showBotBarWaitMsg(R.string.bottom_msg_wait_media_scanner);
    };
    
    @Override
    protected void mediaScanFinish() {
        super.mediaScanFinish();
        // Photo positions may have shifted after a scan, so the grid is detached, the
        // position-keyed session cache dropped and a full reload started.
        showBotBarWaitMsg(R.string.bottom_msg_wait_for_finish);
        mGridView.setAdapter(null);
        mBitmapCache.releaseSessionCache();
        mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
    };

    /**
     * Adapter and scroll listener for the grid. Bitmaps come from BitmapCacheManager by position,
     * LotsWorker calls onFetch for the positions near the scroll point, and results reach the
     * cells through this adapter's own handler. Each adapter owns a DecodeThread, started in the
     * constructor and ended by stop().
     */
    class PhotoAdapter extends BaseAdapter implements 
            AbsListView.OnScrollListener, LotsWorker.OnFetchListener {
        private static final int POST_BITMAP_TO_VIEW = 200;
        private static final int VIEW_TYPE_IGNORE = -1;
        /**
         * VIEW_TYPE_REUSE recycles convertView; VIEW_TYPE_IGNORE keeps one view per position in
         * mViewCache.
         */
        private static final int VIEW_TYPE_REUSE = 1;
        
        /**
         * mScrollState blocks bitmap updates during a fling. mLastIndex is the first visible
         * position, -1 until the first scroll callback.
         */
        private int mScrollState;
        /**
         * Last count given to the worker, so setCount runs only when the album size changes.
         */
        private int mPrevCount;
        private int mPrevScrollState;
        private int mLastIndex = -1;
        private LotsWorker mWorker;
        private FileCacheThread mCacheStore;
        private SparseArray<GridImageView> mViewCache = new SparseArray<GridImageView>();
        /**
         * Placeholder shown for any position without a live cached bitmap.
         */
        private Bitmap mIcon;
        private int mViewType = VIEW_TYPE_IGNORE;
        private DecodeThread mDecodeThread;
        
        /**
         * Created with the adapter on the UI thread. A post for index 0 redraws the whole grid;
         * any other index sets the bitmap only on a cell still tagged with that index, outside a
         * fling, and only if the bitmap is not recycled.
         */
        private Handler mHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == POST_BITMAP_TO_VIEW) {
                    int index = msg.arg1;
                    if (index == 0) {
                        notifyDataSetChanged();
                    } else {
                        Media media = (Media) msg.obj;
                        GridImageView imageView = getView(index);
                        if (imageView != null) {
                            int position = (Integer) imageView.getTag();
                            if (index == position 
                                    && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING 
                                    && media != null && media.mBitmap != null && !media.mBitmap.isRecycled()) {
                                imageView.setImageBitmap(media.mBitmap);
                                imageView.invalidate();
                            }
                        }
                    }
                }
            }
        };
        
        PhotoAdapter() {
            // The file cache thread is shared through FileCacheThread.instance. Fetching starts as
            // soon as the adapter exists, sized to the album's current count.
            mCacheStore = FileCacheThread.instance(PhotoActivity.this);
            mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_load);
            mWorker = new LotsWorker(mAlbum == null ? 0 : mAlbum.getCount(), 
                    101, this, false, true, 2, 1);
            mWorker.startStraightFetch();
            mDecodeThread = new DecodeThread();
            mDecodeThread.start();
        }
        
        public void lowerFileCachePriority() {
            // Lowest priority is used while the details screen is in front; background priority is
            // the normal level.
            if (mCacheStore != null) {
                mCacheStore.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            }
        }
        
        public void normalFileCachePriority() {
            if (mCacheStore != null) {
                mCacheStore.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
        }
        
        public void clearChoice() {
            // Unchecks only views in mViewCache; the checked list is cleared separately by the
            // activity.
            GridImageView image;
            int count = mViewCache.size();
            for (int i = 0; i < count; i++) {
                int key = mViewCache.keyAt(i);
                image = mViewCache.get(key);
                image.setChecked(false);
            }
        }
        
        public int getLatestVisiblePosition() {
            return mLastIndex;
        }
        
        public int getCount() {
            // Passes album size changes on to the worker so its fetch range follows deletions:
            // going from 20 to 18 photos calls setCount(18) once.
            int count = mAlbum.getCount();
            if (count != mPrevCount && mWorker != null) {
                mWorker.setCount(count);
                mPrevCount = count;
            }
            return count;
        }

        public Object getItem(int position) {
            return mAlbum.getPhotoAt(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
        public int getItemViewType(int position) {
            return mViewType;
        }
        
        private GridImageView getView(int pos) {
            // Guarded by mViewCache's lock, which release also takes while walking the same array.
            synchronized (mViewCache) {
                return mViewCache.get(pos);
            }
        }
        
        private void saveView(int pos, GridImageView view) {
            synchronized (mViewCache) {
                mViewCache.put(pos, view);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            GridImageView image;
            if (mViewType == VIEW_TYPE_REUSE) {
                if (convertView == null) {
                    convertView = image = new GridImageView(PhotoActivity.this);
                } else {
                    image = (GridImageView) convertView;
                }
            } else {
                image = getView(position);
                if (image == null) {
                    convertView = image = new GridImageView(PhotoActivity.this);
                } else {
                    convertView = image;
                }
            }
            // Check marks are shown only in multiple choice mode; single and normal modes always
            // show unchecked cells.
            boolean isCheckMode = mGridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE;
            image.setCheckMode(isCheckMode);
            if (isCheckMode) {
                image.setChecked(isChecked(position));
            } else {
                image.setChecked(false);
            }
            Media b = getMedia(position);
            // When the cached bitmap is missing or recycled, the placeholder is shown until
            // onFetch posts the real one.
            if (b == null || b.isRecycled()) {
                image.setImageBitmap(mIcon);
            } else {
                Photo photo = (Photo) getItem(position);
                Media tmpMedia = getExifMedia(photo);
                // An EXIF thumbnail parked by DecodeThread.saveMedia is recycled once the cell has
                // a higher-ranked cached bitmap to draw instead.
                if (tmpMedia != null && b.mType > tmpMedia.mType) {
                    tmpMedia.recycle();
                }
                image.setImageBitmap(b.mBitmap);
            }
            // Stores the view by position and tags it with the position, so POST_BITMAP_TO_VIEW
            // can find it and confirm it still shows this index.
            saveView(position, image);
            image.setTag(Integer.valueOf(position));
            return convertView;
        }
        
        public Media getMedia(int position) {
            return mBitmapCache.getBitmap(position);
        }
        
        public void saveBitmap(int position, Media b) {
            // A higher-ranked cached bitmap is kept over a lower new one: a cached mini thumbnail
            // is not replaced by a later EXIF thumbnail. Equal types are replaced.
            Media tmpMedia;
            if (mBitmapCache.isKeyInCache(position)) {
                tmpMedia = mBitmapCache.getBitmap(position);
                if (tmpMedia.mType > b.mType) return;
                mBitmapCache.removeBitmapFromCache(position);
            }
            mBitmapCache.saveBitmapToCache(position, b);
        }
        
        public void fetchIndex(int index) {
            if (mWorker != null) {
                mWorker.resumeFetch();
                mWorker.setDynamicFetchIndex(index);            
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                // The first scroll callback starts fetching from the first visible cell; after
                // that, only the position is tracked and fetching is steered from
                // onScrollStateChanged.
                if (mLastIndex == -1) {
                    fetchIndex(firstVisibleItem);
                }
                if (mLastIndex != firstVisibleItem) {
                    mLastIndex = firstVisibleItem;
                }
        }
        
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mPrevScrollState = mScrollState;
            mScrollState = scrollState;
            if (mPrevScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                
            }
            // A fling pauses fetching. Any other state resumes it from the last first-visible
            // position, so cells passed over during the fling are not decoded.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                fetchIndex(mLastIndex);
            } else {
                if (mWorker != null) {
                    mWorker.pauseFetch();
                }
            }
        }
        
        public void release() {
            synchronized (mViewCache) {
                // Puts cached bitmaps, or the placeholder, back on every kept view, then recycles
                // all parked EXIF bitmaps.
                for (int i = 0; i < mViewCache.size(); i++) {
                    Media m = getMedia(mViewCache.keyAt(i));
                    mViewCache.valueAt(i).setImageBitmap(m == null || m.isRecycled() ? mIcon : m.mBitmap);
                }
            }
            releaseExifMediaMap();
        }
        
        public void refill() {
            // Reloads the worker's task container and starts fetching again, so positions whose
            // cache entries were dropped are fetched once more.
            if (mWorker != null) {
                mWorker.refillLotsContainer();
                mWorker.startStraightFetch();
            }
        }
        
        public void resume(int position) {
            if (mWorker != null) {
                mWorker.resumeFetch();
                // A negative position starts fetching from 0.
                mWorker.setDynamicFetchIndex(position < 0 ? 0 : position);
            }
            if (mDecodeThread != null) {
                mDecodeThread.resumeDecode();
            }
        }
        
        public void pause() {
            if (mWorker != null) {
                mWorker.pauseFetch();
            }
            if (mDecodeThread != null) {
                mDecodeThread.pauseDecode();
            }
        }
        
        public void pauseCache() {
            if (mCacheStore != null) {
                mCacheStore.pauseCache();
            }
        }
        
        public void resume() {
            if (mWorker != null) {
                mWorker.resumeFetch();
            }
            if (mDecodeThread != null) {
                mDecodeThread.resumeDecode();
            }
        }
        
        public void resumeCache() {
            if (mCacheStore != null) {
                mCacheStore.resumeCache();
            }
        }
        
        public void stop() {
            // Stops the worker and ends the decode thread's loop; the adapter cannot resume after
            // this.
            if (mWorker != null) {
                mWorker.stopFetch();
            }
            if (mDecodeThread != null) {
                mDecodeThread.stopDecode();
            }
        }
        
        public void removeFromTaskList(int[] photosPos) {
            // Looks photos up by their current positions, so it must run before the album removes
            // them.
            if (mDecodeThread != null) {
                for (int i = 0; i < photosPos.length; i++) {
                    int index = photosPos[i];
                    Photo p = mAlbum.getPhotoAt(index);
                    mDecodeThread.removeFromTask(p);
                }
            }
        }
        
        public void removeFromFileCacheThread(Photo[] photos) {
            if (mCacheStore != null) {
                mCacheStore.removeTask(photos);
            }
        }

        /**
         * Worker callback for position i, returning true once a bitmap is in cache. A cached
         * bitmap ranked above a thumbnail whose mini file is not on disk is queued for the file
         * cache. Otherwise the EXIF thumbnail is tried first and, if found, the decode thread is
         * queued to upgrade it later; without one the mini thumbnail is decoded at once.
         */
        public boolean onFetch(int i) {
            boolean fetched = false;
            Photo photo = (Photo) getItem(i);
            if (photo != null) {
                Media checked = mBitmapCache.getBitmap(i);
                if (checked != null && !checked.isRecycled()) {
                    if (!photo.isCacheFileExist(Media.TYPE_MINI) && (checked.mType > Media.TYPE_THUMB)) {
                        mCacheStore.addTask(checked, photo);
                    }
                    fetched = true;
                } else {
                    Media media = null;
                    try {
                        int preferType = 0;
                        if (preferType == 0) {
                            media = photo.exifThumbBitmap();
                        }
                        if (media == null) {
                            media = photo.miniThumbBitmap();
                        } else if (mDecodeThread != null) {
                            mDecodeThread.addTask(photo);
                        }
                        if (media != null) {
                            // A new bitmap is cached, posted to its cell and queued for writing to
                            // disk. A decode failure leaves fetched false.
                            saveBitmap(i, media);
                            Message msg = Message.obtain(mHandler, POST_BITMAP_TO_VIEW, i, 0, media);
                            msg.sendToTarget();
                            mCacheStore.addTask(media, photo);
                            fetched = true;
                        }
                    } catch (DecodeFailException e) {
                        e.printStackTrace();
                    }
                }
            }
            return fetched;
        }

        /**
         * Nothing is released when the worker drops a position; bitmaps stay in the shared cache.
         */
        public void onRemove(int i) {
            
        }
        
        // Decodes mini thumbnails in the background to replace the EXIF thumbnails shown first
        class DecodeThread extends Thread {
            /**
             * Queue of photos whose EXIF thumbnails await a mini decode; new tasks go to the
             * front, so the most recently fetched photos are handled first.
             */
            private LinkedList<Photo> mTaskList;
            private boolean mDone;
            private boolean mIsPause;
            private static final String TAG = "MiniDecodeThread";
            
            DecodeThread() {
                super("deocde_mini_thread");
                mTaskList = new LinkedList<Photo>();
            }

            public void stopDecode() {
                mDone = true;
                wakeUp();
            }
            
            public void pauseDecode() {
                mIsPause = true;
                wakeUp();
            }
            
            public void resumeDecode() {
                mIsPause = false;
                wakeUp();
            }
            
            public void addTask(Photo photo) {
                // A photo already queued is not added twice; every new task wakes the loop.
                synchronized (mTaskList) {
                    if (mTaskList.contains(photo)) return;
                    mTaskList.addFirst(photo);
                }
                wakeUp();
            }
            
            public boolean removeFromTask(Photo photo) {
                synchronized (mTaskList) {
                    boolean ret = mTaskList.remove(photo);
                    wakeUp();
                    return ret;
                }
            }
            
            public boolean isBitmapDecoded(int position) {
                // A position counts as done once its cached bitmap is at least a mini thumbnail,
                // so repeated tasks for it are skipped.
                synchronized (mBitmapCache) {
                    Media media = mBitmapCache.getBitmap(position);
                    return media != null && (media.mType >= Media.TYPE_MINI);
                }
            }
            
            public void saveMedia(Photo photo, Media newMedia) {
                // The position is found by photo identity at save time, because deletes can shift
                // it while decoding.
                if (newMedia == null || newMedia.mBitmap == null || newMedia.mBitmap.isRecycled()) {
                    Log.e(TAG, "can't save media ");
                    return;
                }
                int position = getPhotoIndexInAlbum(photo);
                Media tmpMedia;
                if (mBitmapCache.isKeyInCache(position)) {
                    tmpMedia = mBitmapCache.getBitmap(position);
                    // A higher-ranked cached bitmap wins. The replaced one goes into mExifMediaMap
                    // instead of being recycled, because a cell may still be drawing it; getView
                    // or release recycles it later.
                    if (tmpMedia.mType > newMedia.mType) return;
                    Log.i(TAG, "save tmp bitmap " + position);
                    saveExifMedia(photo, tmpMedia);
                }
                mBitmapCache.saveBitmapToCache(position, newMedia);
            }
            
            public void wakeUp() {
                // Notifies under this thread's own monitor, the same one run waits on.
                synchronized (this) {
                    notify();
                }
            }

            public void run() {
                // Lowest priority keeps mini decoding behind UI work and the thumbnail fetch.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                while (!mDone) {
                    synchronized (this) {
                        notify();
                        // Waits while the queue is empty or paused. Each wake-up loops back and
                        // re-checks mDone first, so stopDecode ends the thread even while it is
                        // idle.
                        if (mTaskList == null || mTaskList.size() == 0 || mIsPause) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        Photo photo;
                        synchronized (mTaskList) {
                            photo = mTaskList.remove(0);
                        }
                        // A pause that arrives after a task was taken skips that task; it is not
                        // put back in the queue.
                        if (mIsPause) {
                            Log.w(TAG, "decoder is pause");
                            continue;
                        }
                        if (photo == null) {
                            Log.w(TAG, "media request is not valide");
                            continue;
                        }
                        // Photos deleted since they were queued are no longer found and are
                        // skipped.
                        int pos = getPhotoIndexInAlbum(photo);
                        if (pos < 0) {
                            Log.e(TAG, "photo didn't be found");
                            continue;
                        }
                        if (isBitmapDecoded(pos)) continue;
                        Media media = null;
                        try {
                            media = photo.miniThumbBitmap();
                        } catch (DecodeFailException e) {
                            Log.e(TAG, "photo" + photo.getTitle() + " can't be decoded", e);
                            continue;
                        }
                        if (media != null) {
                            saveMedia(photo, media);
                        }
                    }
                }
                
            }
            
        }
        
        public int getPhotoIndexInAlbum(Photo photo) {
            // Linear search by reference equality, not equals; -1 means the photo is no longer in
            // the album.
            int count = mAlbum.getCount();
            Photo compPhoto;
            for (int i = 0; i < count; i++) {
                compPhoto = mAlbum.getPhotoAt(i);
                if (compPhoto == photo) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * EXIF thumbnails displaced from the cache by mini thumbnails, kept until their cells stop
         * drawing them.
         */
        private HashMap<Photo, Media> mExifMediaMap = new HashMap<Photo, Media>();
        
        public void saveExifMedia(Photo p, Media media) {
            synchronized (mExifMediaMap) {
                mExifMediaMap.put(p, media);
            }
        }
        
        public Media getExifMedia(Photo p) {
            synchronized (mExifMediaMap) {
                return mExifMediaMap.get(p);
            }
        }
        
        /**
         * Recycles every parked bitmap and empties the map; the looked-up index is used only in
         * the log line.
         */
        public void releaseExifMediaMap() {
            synchronized (mExifMediaMap) {
                Set<Map.Entry<Photo, Media>> set = mExifMediaMap.entrySet();
                Iterator<Map.Entry<Photo, Media>> itr = set.iterator();
                while (itr.hasNext()) {
                    Map.Entry<Photo, Media> ent = itr.next();
                    Photo photo = ent.getKey();
                    int index = getPhotoIndexInAlbum(photo);
                    Media media = ent.getValue();
                    if (media != null) {
                        Log.v(TAG, "index " + index + " is recycled? " + media.isRecycled() + ", media " + media);
                        media.recycle();
                    }
                }
                mExifMediaMap.clear();
            }
        }
    }

}
