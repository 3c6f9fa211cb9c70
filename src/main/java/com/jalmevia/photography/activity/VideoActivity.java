/*
 * Shows one album's videos in a thumbnail grid and handles playing, sharing, deleting, renaming,
 * picking and thumbnail rebuilding for them. Slow work runs through mWorkerHandler and
 * onHandleWorkerMessage, and results come back to the UI thread as mHandler messages or posted
 * runnables; a full load, for example, goes from MSG_CREATE_ADAPTER through mLocalPhotoGetRunnable
 * to initUI. Decoded thumbnails live in mBitmapCache, an LRU keyed by grid position that the inner
 * VideoAdapter fills from its LotsWorker callbacks and that is handed to the next instance on
 * rotation. While the activity is paused, a content observer and a preference listener record that
 * data or sort order changed, and onResume reads those flags to choose a full reload, an in-place
 * album substitution or a plain refresh.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.FileCacheThread;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.DataCenter.SortType;
import com.jalmevia.photography.data.LruCache;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.util.Log;
import com.jalmevia.util.LotsWorker;
import com.jalmevia.util.LotsWorker.OnFetchListener;
import com.jalmevia.util.Utils;
import com.jalmevia.widget.GridImageView;
import com.jalmevia.widget.GridView;
import com.jalmevia.widget.PopupWindow;
import com.jalmevia.widget.ProgressDialog;
import com.jalmevia.widget.QuickContextMenu;
import com.jalmevia.widget.QuickContextMenuInflater;
import com.jalmevia.widget.QuickContextMenuManager;
import com.jalmevia.widget.QuickContextMenuManager.OnListItemClickListener;
import com.jalmevia.widget.SpreadManager;
import com.jalmevia.widget.SpreadManager.OnShareItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoActivity extends CommonActivity implements OnItemClickListener, OnMenuItemClickListener, OnListItemClickListener {

    private static final String TAG = "VideoActivity";
    
    /**
     * Message codes 4, 5, 16, 18 and 22 go to mWorkerHandler and are handled in
     * onHandleWorkerMessage; the rest go to mHandler on the UI thread.
     */
    private static final int MSG_CREATE_ADAPTER = 1;
    private static final int MSG_RE_CREATE_ADAPTER = 2;
    private static final int MSG_NOTIFY_ADAPTER = 3;
    private static final int MSG_DELETE_PHOTO = 4;
    private static final int MSG_DELETE_PHOTOS = 5;
    private static final int MSG_SHOW_WAIT_DIALOG = 6;
    private static final int MSG_DISMISS_WAIT_DIALOG = 7;
    private static final int MSG_CHECK_ALBUM_AND_FINISH = 8;
    private static final int MSG_RECREATE_PHOTO_THUMB = 16;
    private static final int MSG_SUBTITUDE_ALBUM_AND_ADAPTER = 17;
    private static final int MSG_CHECK_MEDIA_SCAN = 18;
    private static final int MSG_SHOW_MEDIA_SCAN = 19;
    private static final int MSG_RESUME_FETCHER = 20;
    private static final int MSG_RE_CREATE_THUMB = 22;
    
    /**
     * Request code for the player started by changeToDetailsView; its result carries the position
     * to scroll back to. The information screen uses the literal 200 instead.
     */
    private static final int REQ_VIEW_VIDEO = 16;
    
    /**
     * Pending operation while in pick mode, passed to singleChoiceFinish or multiChoiceFinish to
     * choose between share, info and delete.
     */
    private static final int PICK_SHARE = 1;
    private static final int PICK_INFO = 3;
    private static final int PICK_DELETE = 8;
    
    /**
     * Dialog ids for showDialog; DLG_WAIT_RECREATE_THUMB is built by the same ProgressDialog
     * branch as DLG_WAIT_DELETE_PHOTO in onFirstTimeCreateDialog.
     */
    private static final int DLG_WAIT_DELETE_PHOTO = 65536;
    private static final int DLG_CONFIRM_DELETE_PHOTO = 131072;
    private static final int DLG_POPUP_MENU_SORT = 393216;
    private static final int DLG_WAIT_RECREATE_THUMB = 262144;
    
    /**
     * Size of mBitmapCache, and also the width of the window of indexes onFetch still processes
     * once the cache is full.
     */
    private static final int CAPACITY = 99;
    
    private GridView mGridView;
    /**
     * Album on screen, taken from mAlbums at the intent index; VideoAdapter reads counts and items
     * from it directly, and reloads refill this same object instead of replacing it.
     */
    private Album mAlbum;
    private Album[] mAlbums;
    /**
     * Album cover decoded in onCreate, used for the title icon and the header icon.
     */
    private Media mIcon;
    private VideoAdapter mAdapter;
    private boolean mUseNewUIComponent;
    private Intent mShareIntent;
    /**
     * Grid position to restore after coming back from another screen; -1 means none. It is set
     * from the intent, from the player's result or by changeToInformation, and reset to -1 once
     * used.
     */
    private int mDetailsBackPos = -1;
    /**
     * Set by the preference listener when photos_sort changes while paused; onResume then does a
     * full reload and clears it.
     */
    private boolean mSortMethodUpdate;
    private SortType mSortType = SortType.SORT_PHOTO_BY_LATEST;
    /**
     * Set by the content observer or mDataUpdateRunnable; onResume then substitutes the album data
     * instead of just refreshing the grid.
     */
    private boolean mIsDataUpdated;
    /**
     * Thumbnails keyed by grid position, at most CAPACITY entries. Because keys are positions,
     * removing or reordering videos makes entries point at the wrong video, which is why
     * deletions, reloads and scans clear it.
     */
    private LruCache<Integer, Media> mBitmapCache; 
    
    private SpreadManager mSpreadManager;
    /**
     * Album cache key, only written in onCreate and logged in onResume.
     */
    private long mCacheKey;
    private QuickContextMenuManager mQuickContextMenuMgr;
    
    /**
     * UI-thread handler that carries out view and dialog work requested from the worker thread and
     * from delayed calls.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
            int msgCode = msg.what;
            
            switch(msgCode) {
            case MSG_CREATE_ADAPTER:
                // Cleared here because the full reload that follows already picks up any change
                // the observer recorded.
                mIsDataUpdated = false;
                createAdapterAndData();
                break;
            case MSG_NOTIFY_ADAPTER:
                createHeader();
                // The header is refreshed first so its video count matches what the grid will
                // show.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;
            case MSG_DISMISS_WAIT_DIALOG:
                // dismissDialog throws IllegalArgumentException when no dialog with that id was
                // shown, and that case is simply ignored.
                if (msg.obj instanceof DialogRequest) {
                    DialogRequest req = (DialogRequest) msg.obj;
                    try {
                        dismissDialog(req.type);
                    } catch (IllegalArgumentException e) {
                    }
                }
                break;
            case MSG_SHOW_WAIT_DIALOG:
                if (msg.obj instanceof DialogRequest) {
                    DialogRequest req = (DialogRequest) msg.obj;
                    try {
                        // Activity.showDialog(int, Bundle) does not exist on older platforms; the
                        // fallback keeps the bundle in mDialogBundle and shows the dialog by id
                        // alone.
                        showDialog(req.type, req.bundle);
                    } catch (NoSuchMethodError e) {
                        Log.w(TAG, "NoSuchMethod Activity.showDialog(int, bundle)");
                        mDialogBundle = req.bundle;
                        showDialog(req.type);
                    }
                }
                break;
            case MSG_CHECK_ALBUM_AND_FINISH:
                // Queued after a deletion: an album left with no videos closes the screen.
                if (mAlbum != null && mAlbum.getVideoCount() <= 0) {
                    Log.v(TAG, "Check MSG_CHECK_ALBUM_AND_FINISH ");
                    finish();
                }
                break;
            case MSG_RE_CREATE_ADAPTER:
                // The old adapter's fetcher is stopped before a new adapter replaces it.
                if (mAdapter != null)
                    mAdapter.stop();
                
                if (mAlbum != null) {
                    
                    int count = mAlbum.getVideoCount();
                    if (count <= 0) {
                        finish();
                        break;
                    }
                    
                    createHeader();
                    
                    int currentPos = msg.arg1;
                    mAdapter = new VideoAdapter();
                    mGridView.setOnScrollListener(mAdapter);
                    mGridView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    
                    // Clamps the position from arg1 to the last item: with 5 videos left and arg1
                    // 7, the grid selects 4.
                    if (currentPos >= count)
                        currentPos = count - 1;
                    
                    mGridView.setSelection(currentPos);
                }
                
                break;
                
            case MSG_SUBTITUDE_ALBUM_AND_ADAPTER:
                mIsDataUpdated = false;
                substitudeAlbumAndAdapter();
                break;
                
            case MSG_SHOW_MEDIA_SCAN:
                mediaScanStart();
                break;
                
            case MSG_RESUME_FETCHER:
                // arg1 is the first visible position captured in onResume; a negative value leaves
                // the fetcher as it is.
                int resumePos = msg.arg1;
                if (mAdapter != null)
                    if (resumePos >= 0)
                        mAdapter.resume(resumePos);
                break;
            }
        }
        
    };
    
    /**
     * Worker-thread step of a full reload: queries the album's videos in the current sort order,
     * then hands control back to initUI on the UI thread through mInitUIRunnable.
     */
    private Runnable mLocalPhotoGetRunnable = new Runnable() {

        @Override
        public void run() {
            mDataCenter.getAlbumVideos(VideoActivity.this, mAlbum, mSortType);
            mHandler.post(mInitUIRunnable);
        }
        
    };
    
    /**
     * Worker-thread refresh after outside changes. The old photo array is kept before reloading so
     * DataCenter can compare old and new arrays, and the index it returns is passed to initUI to
     * select the cell near the change.
     */
    private Runnable mLocalAlbumSubtitudeRunnable = new Runnable() {

        @Override
        public void run() {
            final Photo[] oldPhotos = mAlbum.getAlbumPhotos();
            mDataCenter.getAlbumVideos(VideoActivity.this, mAlbum, mSortType);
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
     * Polls every 2 seconds until mBitmapCache holds at least as many entries as the adapter has
     * items, then requests one header and grid refresh; while the item count is unknown or zero it
     * keeps polling.
     */
    private Runnable mTrickyUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            
            if (mBitmapCache == null)
                return;
            
            int current = mBitmapCache.size();
            int total = -1;
            if (mAdapter != null)
                total = mAdapter.getCount();
            if (total > 0) {
                if (current >= total) {
                    mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
                } else {
                    mHandler.postDelayed(this, 2000);
                }
            } else {
                mHandler.postDelayed(this, 2000);
            }
        }
        
    };
    
    /**
     * Posted from onResume with a 1 second delay; after scrolling it clears mDetailsBackPos so
     * later resumes do not scroll there again.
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
     * Passes mDetailsBackPos to initUI and then clears it, so a reload lands on the cell the user
     * came back to exactly once.
     */
    private Runnable mInitUIRunnable = new Runnable() {

        @Override
        public void run() {
            initUI(mDetailsBackPos);
            mDetailsBackPos = -1;
        }
        
    };
    
    /**
     * Built with mHandler, so onChange runs on the UI thread; it only records the change and
     * leaves the reload to onResume.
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
     * Marks data as changed and, while mCurrentStat is positive, drops the thumbnails and
     * schedules a full reload 500 ms later.
     */
    private Runnable mDataUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            mIsDataUpdated = true;
            if (mCurrentStat > 0) {
                mBitmapCache.clear();
                mHandler.sendEmptyMessageDelayed(MSG_CREATE_ADAPTER, 500);
            }
        }
        
    };
    
    /**
     * Registered in onPause and removed in onResume and onDestroy, so it only hears changes made
     * while another screen, such as Settings, is in front.
     */
    private OnSharedPreferenceChangeListener mPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref,
                String key) {
         
            // OR-ing keeps the flag set if a different key changes later before onResume clears
            // it; setSortType reruns on every key and simply rereads the stored value.
            mSortMethodUpdate |= key != null && key.equals("photos_sort");
            setSortType();
        }
        
    };
    
    private OnClickListener mOnBottomLeftBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            
            onEvent("action-video-camera");
            changeToCamera();
        }
        
    };
    
    /**
     * Chosen once when the activity object is constructed: for local views the button opens a
     * popup of local video actions with the grid item removed; otherwise the click does nothing.
     */
    private OnClickListener mOnBottomRightBtnClickListener = isLocalView() ? new OnClickListener() {

        @Override
        public void onClick(View v) {
            onEvent("action-video-popup");
            PopupWindow window = new PopupWindow(VideoActivity.this);
            QuickContextMenuInflater inflater = new QuickContextMenuInflater(VideoActivity.this);
            QuickContextMenu menu = new QuickContextMenu(VideoActivity.this, null);
            inflater.inflate(R.menu.local_videos_popup_menu, menu);
            menu.removeItem(R.id.menu_grid);
            window.show(v, menu);
        }
        
    } : new OnClickListener() {

        @Override
        public void onClick(View v) {
        }
        
    };
    
    /**
     * Runs on the worker thread behind mWorkerHandler; the jobs here report back through mHandler
     * because views and dialogs must be touched on the UI thread.
     */
    @Override
    protected void onHandleWorkerMessage(Message msg) {
        
        int msgCode = msg.what;
        switch(msgCode) {
        case MSG_RECREATE_PHOTO_THUMB:
            int index = msg.arg1;
            recreatePhotoProcedure(index);
            break;
        case MSG_DELETE_PHOTO:
            
            int deletePosition = msg.arg1;
            Log.e(TAG, "deleted pos " + deletePosition + "");
            // A single delete is wrapped in a one-element list and passed with multiple set to
            // false.
            int[] list = {deletePosition};
            deletePhotosProcedure(false, list);
            break;
        case MSG_DELETE_PHOTOS:
            
            int[] deletedList = null;
            // A missing or wrongly typed payload leaves the list null, which deletePhoto rejects,
            // so nothing is removed.
            if (msg.obj != null && msg.obj instanceof int[]) {
                deletedList = (int[]) msg.obj;
            }
            deletePhotosProcedure(true, deletedList);
            break;
            
        case MSG_CHECK_MEDIA_SCAN:
            // Only a running scan leads to MSG_SHOW_MEDIA_SCAN on the UI thread.
            boolean isMediaScanning = Utils.isMediaScannerScanning(this);
            Log.v(TAG, "isMediaScanning " + isMediaScanning);
            if (isMediaScanning) {
                mHandler.sendEmptyMessage(MSG_SHOW_MEDIA_SCAN);
            }
            
            break;
        case MSG_RE_CREATE_THUMB:
            recreateAllVideoThumb();
            break;
        }
    }
    
    /**
     * Builds a fresh adapter for mAlbum once its data is loaded and, when selectedPos is 0 or
     * more, selects that cell; an album with no videos gets a message instead. Nothing happens
     * once the activity has reached STAT_ON_DESTROY.
     */
    private void initUI(int selectedPos) {
        if (mCurrentStat == STAT_ON_DESTROY) {
            return;
        }
        Photo[] photos = mAlbum.getAlbumPhotos();
        if (photos != null && photos.length > 0) {
            
            createHeader();
            setBotBarImageBtnVisibility(!isPickAction());
            // The old fetcher stops and the cache is emptied because positions in the new data may
            // refer to different videos.
            if (mAdapter != null) {
                mAdapter.stop();
                mBitmapCache.clear();
            }
            
            mAdapter = new VideoAdapter();
            mGridView.setOnScrollListener(mAdapter);
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Fetching starts at the top; the first onScroll moves the fetch index to the first
            // visible cell.
            mAdapter.fetchIndex(0);
            mAdapter.normalFileCachePriority();
            if (selectedPos >= 0)
                mGridView.setSelection(selectedPos);
            hideBotBarMsg();
            
        } else {
            Log.e(TAG, "there is no photos found");
            setBotBarImageBtnVisibility(false);
            showBotBarAlertMsg(R.string.bottom_msg_no_photo);
        }
    }
    

    
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        onEvent("activity-videogrid");
        if (mAdapter != null)
            mAdapter.resume();
    }
    
    /**
     * Hands the album array, first visible position, corrupt positions, a pending dialog bundle
     * and the thumbnail cache to the next instance after a configuration change;
     * initNonConfigChangeObject reads back the same keys.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        
        int selectedPos = 0;
        if (mGridView != null)
            selectedPos = mGridView.getFirstVisiblePosition();
        
        RetainObject retain = new RetainObject();
        retain.put("adapter_data", mAlbums);
        retain.put("adapter_idx", selectedPos);
        
        if (mAdapter != null) {
            ArrayList<Integer> corrupts = mAdapter.getCorruptList();
            if (corrupts != null)
                retain.put("corrupt_list", corrupts);
        }
        
        if (mDialogBundle != null)
            retain.put("dialog_data", mDialogBundle);
        
        if (mBitmapCache != null)
            retain.put("bitmap_cache", mBitmapCache);
        
        return retain;
    }
    
    /**
     * Requires the album array saved under intent_albums and a non-negative intent_album_index,
     * otherwise the activity finishes. After building the views it restores a retained object when
     * there is one, else it starts a full load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        boolean isLocal = isLocalView();
        boolean isPicker = isPickAction();
        mAlbums = (Album[]) ActivityTempSpace.getTempSave("intent_albums");
        
        int index = getIntent().getIntExtra("intent_album_index", -1);
        if (index >= 0 && mAlbums != null) {
            // A null album at that index also ends the activity.
            mAlbum = mAlbums[index];
            if (mAlbum == null) {
                finish();
                return;
            }
            
            mCacheKey = mAlbum.getCacheKey();
            
            // Each Media the cache drops is recycled by this listener, so its bitmap is freed as
            // soon as it leaves the cache.
            mBitmapCache = new LruCache<Integer, Media>(CAPACITY, new LruCache.OnRemoveListener<Integer, Media>() {

                @Override
                public void onRemove(Integer key, Media value) {
                    if (value != null) {
                        Log.i(TAG, "remove index " + key);
                        value.recycle();
                    }
                }
                
            });
            
            setSortType();
            
            
            try {
                mIcon = mAlbum != null ? mAlbum.getCoverBitmap() : null;
            } catch (DecodeFailException e) {
                e.printStackTrace();
            }
            
            // The start index is consumed: resetting the extra to -1 keeps later reads of the
            // intent from reusing it.
            mDetailsBackPos = getIntent().getIntExtra("intent_start_view_index", -1);
            getIntent().putExtra("intent_start_view_index", -1);
            
            CommonItem title = new CommonItem(R.id.title_bar, mAlbum != null ? mAlbum.getName() : getString(R.string.title_video_collection), mBackPrevIconResId, isPicker ? 0 : mHomeIconResId, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onEvent("action-video-back");
                    finish();
                }
                
            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onEvent("action-video-home");
                    backToDashboard();
                }
                
            });
            
            // In pick mode both bottom buttons get no icon; otherwise the left one opens the
            // camera and the right one shows refresh for non-local views or more for local ones.
            CommonItem bottom = new CommonItem(R.id.bottom_bar, null, isPicker ? 0 : mCameraIconResId, isPicker ? 0 : !isLocal ? mRefreshIconResId : mMoreIconResId, mOnBottomLeftBtnClickListener, mOnBottomRightBtnClickListener);
            
            setContentView(R.layout.photos_layout, title, bottom);
            
            Log.d(TAG, "get album cover succeed? " + (mIcon != null));
            setTitleIcon(mIcon != null ? mIcon.mBitmap : null);
            
            mGridView = (GridView) findViewById(R.id.grid_view);
            mGridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
            mGridView.setDrawSelectorOnTop(true);
            mGridView.setSelector(R.drawable.grid_selector);
            mGridView.setOnItemClickListener(this);
            mGridView.setOnCreateContextMenuListener(this);
            
            ContentResolver cr = getContentResolver();
            // Registered here, although onResume removes it straight away; from then on it is
            // active from each onPause to the next onResume.
            cr.registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);

            // A successful restore already built the adapter, so the reload is skipped.
            if (!initNonConfigChangeObject())
                mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
            
        } else {
            finish();
        }
    }
    
    /**
     * Returns true when a retained object with an album array was restored into a new adapter. Any
     * exception while casting or restoring is logged and treated as nothing restored, which makes
     * onCreate load from scratch.
     */
    private boolean initNonConfigChangeObject() {
        boolean isChanged = false;
        
        Object obj = getLastNonConfigurationInstance();
        try {
            isChanged = obj != null;
            if (isChanged) {
                RetainObject retain = (RetainObject) obj;
                // The position falls back to 0 when the key is absent.
                int selectedPos = (Integer) retain.get("adapter_idx", 0);
                mAlbums = (Album[]) retain.get("adapter_data", null);
                mBitmapCache = (LruCache<Integer, Media>) retain.get("bitmap_cache", null);
                // Without an album array, no adapter is built and false is returned, though the
                // dialog bundle below is still restored.
                if (mAlbums == null) {
                    isChanged = false;
                } else {
                    
                    mAdapter = new VideoAdapter();
                    
                    createHeader();
                    mGridView.setOnScrollListener(mAdapter);
                    mGridView.setAdapter(mAdapter);
                    mGridView.setSelection(selectedPos);
                    setBotBarImageBtnVisibility(true);
                    
                    ArrayList<Integer> corrupts 
                        = (ArrayList<Integer>) retain.get("corrupt_list", null);
                    
                    mAdapter.setCorruptList(corrupts);
                }
                
                mDialogBundle = (Bundle) retain.get("dialog_data", null);
            }
        } catch(Exception e) {
            Log.e(TAG, "restore data from non-config change object occur error", e);
            isChanged = false;
        }
        return isChanged;
    }
    
    /**
     * Brings the grid up to date when the activity comes back to the front, based on the flags
     * recorded while it was paused.
     */
    @Override
    protected void onResume() {

        Log.i(TAG, "onResume");
        // Captured before super.onResume(). When set, the delayed scroll below is skipped, since a
        // fresh load passes mDetailsBackPos to initUI itself.
        boolean isFromOnCreate = mIsStartFromOnCreate;
        super.onResume();
        Log.v(TAG, "start session key " + mCacheKey);
        checkExternalStorageAndFinish();
        
        // The listeners are only wanted while paused, so they are removed while this screen is in
        // front.
        unregisterSharedPrefListener();
        if (mContentObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(mContentObserver);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        if (mDetailsBackPos >= 0) {
            if (mGridView != null && !isFromOnCreate) {
                Log.v(TAG, "Grid view scroll to " + mDetailsBackPos);
                mHandler.postDelayed(mScrollToPosition, 1000);
            }
        }
        
        // A sort change or a missing album forces a full reload; a data change with an album
        // forces a substitution that keeps the selection near the changed item. Both run 500 ms
        // later, and the grid is detached from its adapter meanwhile.
        if (mSortMethodUpdate || mAlbum == null || mIsDataUpdated) {
            Log.v(TAG, "Sort or data updated");
            
            if (mIsDataUpdated && mAlbum != null) {
                mBitmapCache.clear();
                mHandler.sendEmptyMessageDelayed(MSG_SUBTITUDE_ALBUM_AND_ADAPTER, 500);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_CREATE_ADAPTER, 500);
            }
            
            mSortMethodUpdate = false;
            mIsDataUpdated = false;
            mGridView.setAdapter(null);
        } else if (mAdapter != null){
            mAdapter.refill();
            if (mDetailsBackPos >= 0)
                mAdapter.resume(mDetailsBackPos);
            else {
                if (mGridView != null) {
                    int itemPos = mGridView.getFirstVisiblePosition();
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_RESUME_FETCHER, itemPos, 0), 300);
                }
            }
            mAdapter.normalFileCachePriority();
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_ADAPTER, 150);
        }
        
        mUseNewUIComponent = checkUseNewUiComponent();
        if (mUseNewUIComponent && mQuickContextMenuMgr == null) {
            mQuickContextMenuMgr = new QuickContextMenuManager(this, this);
        }
        
        // The media-scan check is done on the worker thread.
        mWorkerHandler.sendEmptyMessageDelayed(MSG_CHECK_MEDIA_SCAN, 500);
    }
    
    /**
     * Shows a wait message, worded for a running media scan when one is active, and starts the
     * load on the worker thread.
     */
    private synchronized void createAdapterAndData() {
        
        int msgId = R.string.bottom_msg_get_photos;
        if (Utils.isMediaScannerScanning(this))
            msgId = R.string.bottom_msg_wait_media_scanner;
        showBotBarWaitMsg(msgId);
        mWorkerHandler.post(mLocalPhotoGetRunnable);
    }
    
    /**
     * Same pattern as createAdapterAndData, but for the substitution path that keeps the selection
     * near changed items.
     */
    private synchronized void substitudeAlbumAndAdapter() {
        showBotBarWaitMsg(R.string.bottom_msg_get_photos);
        mWorkerHandler.post(mLocalAlbumSubtitudeRunnable);
    }
    
    /**
     * Pauses fetching and starts listening for preference and media changes that happen while this
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        if (mAdapter != null)
            mAdapter.pause();
        
        registerSharedPrefListener();
        if (mContentObserver != null) {
            ContentResolver cr = getContentResolver();
            cr.registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        }
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        if (mAdapter != null)
            mAdapter.release();
    }
    
    /**
     * Tears down in this order: leave choice mode, drop pending messages and worker tasks, stop
     * observing, stop the adapter, close the share chooser and free the thumbnails.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        unCheckedAllItem();
        reomveCallbacks();
        
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        
        if (mAdapter != null) {
            mAdapter.stop();
            mAdapter.release();
        }
        
        if (mSpreadManager != null)
            mSpreadManager.closeDialog();
        
        // The cache is kept when destruction comes from rotation, because
        // onRetainNonConfigurationInstance handed this same cache to the next instance.
        if (mBitmapCache != null && !mIsOrientationChangeCauseDestroy)
            mBitmapCache.clear();
        
        unregisterSharedPrefListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected");
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Handles items of the grid's context menu, which onCreateContextMenu routes here; the
     * position comes from the menu's AdapterContextMenuInfo. Rename opens the information screen
     * with its input focused.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int position = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
        
        if (item.getItemId() == R.id.menu_share) {
            // Share first lets the user choose a target app; the chosen intent is then filled for
            // the long-pressed video.
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE, new OnShareItemClickListener() {

                @Override
                public void onClick(Intent intent, int shareMode) {
                    mShareIntent = intent;
                    onEvent("quick-video-share");
                    singleShare(position);
                }
                
            });
        } else if (item.getItemId() == R.id.menu_info) {
            onEvent("quick-video-info");
            changeToInformation(position, false);
        } else if (item.getItemId() == R.id.menu_delete) {
            onEvent("quick-video-delete");
            deleteConfirmDialog(position);
        } else if (item.getItemId() == R.id.menu_recreate) {
            onEvent("quick-video-recreate");
            forceReCreatePhotoThumb(position);
        } else if (item.getItemId() == R.id.menu_view) {
            onEvent("quick-video-view");
            changeToDetailsView(position);
        } else if (item.getItemId() == R.id.menu_rename) {
            onEvent("quick-video-rename");
            changeToInformation(position, true);
        }
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, 
            View v, ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        // Context menus appear only in normal mode and when the activity is not answering a pick
        // request.
        if (mGridView.getChoiceMode() == GridView.CHOICE_MODE_NONE && !isPickAction()) {
            menu.clear();
            
            if (mUseNewUIComponent && mQuickContextMenuMgr != null) {
                if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                    // The popup is anchored to the pressed cell rather than to the grid.
                    v = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
                }
                MenuInflater inflater = new QuickContextMenuInflater(this);
                
                int res = 0;
                // Only local views have a quick menu resource; otherwise the method returns and
                // the cleared menu stays empty.
                if (isLocalView())
                    res = R.menu.local_videos_menu_single;
                
                if (res == 0)
                    return;
                
                menu = new QuickContextMenu(this, menuInfo);
                inflater.inflate(res, menu);
                mQuickContextMenuMgr.show(v, menu);
                
            } else {
                // Fallback: reuses the options menu and strips the items that do not concern a
                // single video.
                onPrepareOptionsMenu(menu);
                
                menu.removeItem(R.id.menu_settings);
                menu.removeItem(R.id.menu_upload_list);
                menu.removeItem(R.id.menu_sort);
                menu.removeItem(R.id.menu_account_list);
                menu.removeItem(MENU_ORIENTATION);
            }
            
            // Routes every item of whichever menu was built to onMenuItemClick.
            for ( int i = 0 ; i < menu.size() ; i++) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(this);
            }
        }
    }
    
    /**
     * Returning false hides the options menu while a choice mode is active or the activity is
     * answering a pick request.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        
        boolean ret = false;
        if (mGridView.getChoiceMode() == GridView.CHOICE_MODE_NONE && !isPickAction()) {

            super.onPrepareOptionsMenu(menu);
            
            MenuInflater inflater = getMenuInflater();
            int res = 0;
            if (isLocalView()) {
                res = R.menu.local_videos_menu;
                inflater.inflate(res, menu);
            }
            
            menu.removeItem(R.id.menu_grid);
            
            if (isPickAction())
                menu.removeItem(R.id.menu_theme_setting);
            ret = true;
        }
        
        return ret;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
        // Without a listener, showShareDialog uses its default callback, which enters a pick mode
        // for the chosen share type.
        if (item.getItemId() == R.id.menu_share) {
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE | SpreadManager.SHARE_MODE_MULTI, null);
        } else if (item.getItemId() == R.id.menu_info) {
            onEvent("menu-video-info");
            changeToSinglePickMode(PICK_INFO);
        } else if (item.getItemId() == R.id.menu_settings) {
            changeToSetting();
        } else if (item.getItemId() == R.id.menu_upload_list) {
            onEvent("menu-video-uploadlist");
            changeToUploadList();
        } else if (item.getItemId() == R.id.sub_menu_sort_alphabetical) {
            onEvent("menu-video-sort_alpha");
            sortPhotos(SortType.SORT_PHOTO_BY_ALPHABETICAL);
        } else if (item.getItemId() == R.id.sub_menu_sort_latest_date) {
            onEvent("menu-video-sort_latest");
            sortPhotos(SortType.SORT_PHOTO_BY_LATEST);
        } else if (item.getItemId() == R.id.sub_menu_sort_oldest_date) {
            onEvent("menu-video-sort_oldest");
            sortPhotos(SortType.SORT_PHOTO_BY_OLDEST);
        } else if (item.getItemId() == R.id.menu_account_list) {
            onEvent("menu-video-account");
            changeToAccountList();
        } else if (item.getItemId() == R.id.menu_delete) {
            onEvent("menu-video-delete");
            changeToMultiPickMode(PICK_DELETE);
        } else if (item.getItemId() == R.id.menu_popup_sort) {
            onEvent("menu-video-popup-sort");
            showDialog(DLG_POPUP_MENU_SORT);
        } else if (item.getItemId() == R.id.menu_popup_single_share) {
            onEvent("menu-video-popup-share_single");
            showShareDialog(SpreadManager.SHARE_MODE_SINGLE, null);
        } else if (item.getItemId() == R.id.menu_popup_multi_share) {
            onEvent("menu-video-popup-share_multi");
            showShareDialog(SpreadManager.SHARE_MODE_MULTI, null);
        } else if (item.getItemId() == R.id.menu_recreate_thumb) {
            // The wait dialog is requested on the UI thread before the worker starts deleting
            // thumbnail files; recreateAllVideoThumb dismisses it.
            onEvent("menu-video-recreate_thumb");
            DialogRequest req = new DialogRequest();
            req.type = DLG_WAIT_RECREATE_THUMB;
            mHandler.obtainMessage(MSG_SHOW_WAIT_DIALOG, req).sendToTarget();
            mWorkerHandler.sendEmptyMessage(MSG_RE_CREATE_THUMB);
        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * The work itself runs on the worker thread in recreatePhotoProcedure.
     */
    private void forceReCreatePhotoThumb(int position) {
        Message.obtain(mWorkerHandler, MSG_RECREATE_PHOTO_THUMB, position, -1).sendToTarget();
    }
    
    /**
     * Choosing the current sort does nothing; otherwise the bottom buttons are hidden and the
     * album reloads in the new order.
     */
    private void sortPhotos(SortType sort) {
        if (sort != mSortType) {
           Log.v(TAG, "Sort Type " + sort);
           mSortType = sort;
           setBotBarImageBtnVisibility(false);
           mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        
        try {
            // The saved camera path is handed over and then cleared even if showOption throws, so
            // one capture path is used once.
            mCameraListener.showOption(this, requestCode, resultCode, data, sCameraTakenSavedPath);
        } finally {
            sCameraTakenSavedPath = null;
        }
        
        // Code 200 is the information screen; a result other than RESULT_OK clears mIsDataUpdated
        // so onResume does not treat the album as changed.
        if (requestCode == 200) {
            if (resultCode != RESULT_OK) {
                mIsDataUpdated = false;
            }
        } else if (requestCode == REQ_VIEW_VIDEO) {
            // The player returns the position it ended on, which onResume then scrolls to.
            if (data != null && resultCode == RESULT_OK) {
                mDetailsBackPos = data.getIntExtra("intent_start_view_index", -1);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        if (mGridView.getChoiceMode() != GridView.CHOICE_MODE_NONE)
            changeToNormalMode();
        else
            super.onBackPressed();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long arg3) {
        
        // A pick request returns the tapped video's URI; otherwise the video opens for playback.
        if (isPickAction()) {
            
            sendPickItemBack(position);
        } else {
            changeToDetailsView(position);
        }
    }
    
    /**
     * Maps the photos_sort preference string to a SortType: 0 latest, 1 oldest, 2 alphabetical,
     * any other number latest. A missing value leaves mSortType unchanged and a non-numeric one
     * falls back to latest; for example "1" gives SORT_PHOTO_BY_OLDEST.
     */
    private void setSortType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String sortOption = pref.getString("photos_sort", null);
        try {
            if (sortOption != null) {
                int value = Integer.parseInt(sortOption);
                mSortType = value == 0 ? SortType.SORT_PHOTO_BY_LATEST : 
                        value == 1 ? SortType.SORT_PHOTO_BY_OLDEST :
                        value == 2 ? SortType.SORT_PHOTO_BY_ALPHABETICAL :
                            SortType.SORT_PHOTO_BY_LATEST;
            }
        } catch(Exception e) {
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
     * Needs mShareIntent set by the chooser first. Sends the video's URI and MIME type, then
     * leaves pick mode even when the position holds no video.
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
    
    private void multiShare() {
        if (mAlbum != null) {
            ArrayList<Integer> list = getCheckedList();
            if (list != null && list.size() > 0) {
                ArrayList<Parcelable> mUriList = new ArrayList<Parcelable>();
                Iterator<Integer> itr = list.iterator();
                while(itr.hasNext()) {
                    int index = itr.next();
                    Photo p = mAlbum.getPhotoAt(index);
                    if (p != null) {
                        Uri uri = p.fullSizeImageUri();
                        if (uri != null)
                            mUriList.add(uri);
                    }
                }
                if (mUriList.size() > 0) {
                    mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                    mShareIntent.setType("video/*");
                    startActivity(mShareIntent);
                }
            }
        }
    }
    
    /**
     * Asks to confirm deleting the checked positions; the int array stored under delete_indexs is
     * what makes the dialog's OK button send a multi-delete, and the message includes the count.
     */
    private void multiDelete() {
        DialogRequest request = new DialogRequest();
        request.type = DLG_CONFIRM_DELETE_PHOTO;
        
        ArrayList<Integer> list = getCheckedList();
        int[] deletedList = Utils.convertIntegerAryToint(list);
        request.bundle.putString("delete_message", getString(R.string.alert_msg_confirm_delete_photos, list.size()));
        request.bundle.putIntArray("delete_indexs", deletedList);
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
    }
    
    /**
     * Fills the grid header from mAlbum, with the summary built as the localized prefix followed
     * by the video count. Does nothing while mHeader is null.
     */
    private void createHeader() {
        
        if (mHeader != null) {
            mHeader.setIcon(mIcon != null ? mIcon.mBitmap : null);
            mHeader.setTitle(mAlbum.getName());
            mHeader.setTime(mAlbum.getStrModifiedTime());
            mHeader.setSummary(getString(R.string.local_header_summary) + mAlbum.getVideoCount());
            mHeader.invalidate();
        }
    }
    
    /**
     * The SpreadManager is created once and reused, which also lets onDestroy close its dialog.
     */
    private void showShareDialog(int shareMode, OnShareItemClickListener listener) {
        if (mSpreadManager == null)
            mSpreadManager = new SpreadManager(this);
        
        mSpreadManager.showShareVideoChooser(shareMode, 0, 0, listener != null ? listener : new OnShareItemClickListener() {

            @Override
            public void onClick(Intent intent, int shareMode) {
                
                mShareIntent = intent;
                if (shareMode == SpreadManager.SHARE_MODE_SINGLE) {
                    onEvent("menu-video-share_single");
                    changeToSinglePickMode(PICK_SHARE);
                } else if (shareMode == SpreadManager.SHARE_MODE_MULTI) {
                    onEvent("menu-video-share_multi");
                    changeToMultiPickMode(PICK_SHARE);
                }
            }
            
        });
    }
    
    /**
     * Pick modes lock the orientation so a rotation cannot drop the pending choice;
     * changeToNormalMode releases it.
     */
    private void changeToSinglePickMode(int pickOperation) {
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
    
    /**
     * Returns to browsing: unlocks the orientation, clears checks and, through normalUI, restores
     * the normal click listener.
     */
    private void changeToNormalMode() {
        releaseScreenOrientation();
        mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        unCheckedAllItem();
        normalUI();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Returns the video's full-size URI as the pick result and closes the activity.
     */
    private void sendPickItemBack(int position) {
        Photo p = (Photo) mAdapter.getItem(position);
        Uri u = p.fullSizeImageUri();
        
        Intent retIntent = new Intent();
        retIntent.setData(u);
        
        setResult(RESULT_OK, retIntent);
        finish();
    }
    
    /**
     * Passes the album through ActivityTempSpace along with the start position, sort key and
     * conti_play extras so the player can move through the same list; the result comes back to
     * onActivityResult as REQ_VIEW_VIDEO.
     */
    private void changeToDetailsView(int position) {
        // change to details view
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Photo photo = mAlbum.getPhotoAt(position);
        intent.setDataAndType(photo.fullSizeImageUri(), photo.getMimeType());
        ActivityTempSpace.tempSave("intent_album", mAlbum);
        intent.putExtra("intent_start_view_index", position);
        intent.putExtra("sort_type", mSortType.getKey());
        intent.putExtra("conti_play", true);
        startActivityForResult(intent, REQ_VIEW_VIDEO);
        
        // Thumbnail file caching drops to the lowest priority while the player is in front;
        // onResume and initUI set it back.
        if (mAdapter != null)
            mAdapter.lowerFileCachePriority();
    }
    
    /**
     * Forwards a GET_CONTENT or PICK action so Settings sees the same pick request.
     */
    private void changeToSetting() {
        Intent intent = new Intent();
        intent.setClass(this, Settings.class);
        
        String action = getIntent().getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action))
            intent.setAction(action);
        startActivity(intent);
    }
    
    /**
     * Opens InformationActivity for the video at position with its cached thumbnail, or null when
     * none is cached, and focuses the name field when focusInput is true. The current selection is
     * kept in mDetailsBackPos for scrolling back.
     */
    private void changeToInformation(int position, boolean focusInput) {
        Photo image = (Photo) mAdapter.getItem(position);
        Media media = mBitmapCache.get(position);
        
        Bitmap icon = media != null ? media.mBitmap : null;
        
        Intent intent = new Intent();
        intent.setClass(this, InformationActivity.class);
        intent.putExtra("focus_input", focusInput);
        
        ActivityTempSpace.tempSave("intent_photo", image);
        intent.putExtra("video_icon", icon);
        mDetailsBackPos = mGridView.getSelectedItemPosition();
        startActivityForResult(intent, 200);
    }
    
    private void clearChoices() {
        if (mAdapter != null)
            mAdapter.clearChoice();
    }
    
    /**
     * Restores this activity as the item click handler and, when the bottom bar is hidden, mirrors
     * its camera and more or refresh buttons into the title bar.
     */
    @Override
    protected void normalUI() {
        super.normalUI();
        
        mGridView.setOnItemClickListener(this);
        
        if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            setTitleBarExtensionLBtn(isPickAction() ? 0 : mCameraIconResId, mOnBottomLeftBtnClickListener);
            setTitleBarExtensionRBtn(isPickAction() ? 0 : !isLocalView() ? mRefreshIconResId : mMoreIconResId, mOnBottomRightBtnClickListener);
        }
    }
    
    /**
     * Before anything is checked the bottom buttons are hidden in favour of a prompt; otherwise
     * they read Cancel and Next.
     */
    @Override
    protected void multiChoiceUI() {
        super.multiChoiceUI();
        
        if (isCheckedListEmpty()) {
            setBotBarImageBtnVisibility(false);
            showBotBarAlertMsg(R.string.bottom_msg_choose_photos);
        } else {
            setBotBarLBtnText(R.string.btn_cancel);
            setBotBarRBtnText(R.string.btn_next);
        }
    }
    
    /**
     * Wires both bottom buttons and, when the bottom bar is hidden, title-bar cancel and check
     * buttons to multiChoiceFinish, and swaps in a click listener that toggles checks.
     */
    private void multiChoiceUI(final int pickOperation) {
        
        multiChoiceUI();
        
        setBotBarRBtnListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                multiChoiceFinish(true, pickOperation);
            }
            
        });
        
        setBotBarLBtnListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                multiChoiceFinish(false, pickOperation);
            }
            
        });
        
        if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            setTitleBarExtensionLBtn(mCancelIconResId, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    multiChoiceFinish(false, pickOperation);
                }
                
            });
            
            setTitleBarExtensionRBtn(mCheckIconResId, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    multiChoiceFinish(true, pickOperation);
                }
                
            });
        }
        
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                
                int choiceMode = mGridView.getChoiceMode();
                if (choiceMode != GridView.CHOICE_MODE_NONE) {
                    
                    if (choiceMode == GridView.CHOICE_MODE_MULTIPLE) {
                        
                        // Toggles the cell and the checked list together, then shows the count on
                        // Next; for example three checked items give btn_next_count with 3, while
                        // none gives plain Next.
                        GridImageView image = (GridImageView) v;
                        image.setChecked(!image.isChecked());
                        checkOrUnCheckPosition(position);
                        ArrayList<Integer> checked = getCheckedList();
                        int count = checked.size();
                        String s = count <= 0 ? getString(R.string.btn_next) 
                                              : getString(R.string.btn_next_count, count);
                        setBotBarRBtnText(s);
                        image.invalidate();
                    } else if (choiceMode == GridView.CHOICE_MODE_SINGLE) {
                        // This listener serves multiple choice; single choice installs its own
                        // listener in singleChoiceUI.
                        throw new UnsupportedOperationException("Here is for handle multiple share, unsupported single share");
                    }
                    
                }
                
            }
            
        });
    }
    
    /**
     * Next runs the pending share or delete, while cancel does nothing extra; either way the grid
     * returns to normal mode.
     */
    private void multiChoiceFinish(boolean nextPressed, int pickOperation) {
        
        if (nextPressed) {
            
            if (pickOperation == PICK_SHARE) {
                
                multiShare();
            } else if (pickOperation == PICK_DELETE) {
                
                multiDelete();
            }
        }
        changeToNormalMode();
    }
    
    /**
     * A single tap finishes the pick straight away, so the bottom buttons give way to a prompt.
     */
    private void singleChoiceUI(final int pickOperation) {
        super.singleChoiceUI();
        setBotBarImageBtnVisibility(false);
        showBotBarAlertMsg(R.string.bottom_msg_choose_photo);
        
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos,
                    long id) {
                
                singleChoiceFinish(pickOperation, pos);
            }
            
        });
    }
    
    /**
     * Runs the chosen operation on the tapped position, then returns to normal mode.
     */
    private void singleChoiceFinish(int pickOperation, int pickPos) {
                
        if (pickOperation == PICK_SHARE) {
            singleShare(pickPos);
        } else if (pickOperation == PICK_INFO) {
            changeToInformation(pickPos, false);
        } else if (pickOperation == PICK_DELETE) {
            deleteConfirmDialog(pickPos);
        }
        
        changeToNormalMode();
    }
    
    private void unCheckedAllItem() {
        
        if (mGridView != null) {
            mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        }
        clearChoices();
        clearCheckedList();
    }
    
    /**
     * Drops pending UI messages and worker tasks so nothing queued runs against this activity
     * after onDestroy.
     */
    private void reomveCallbacks() {
        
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
    
    /**
     * Builds each dialog once per id. The delete confirmation gets an empty message and plain
     * buttons here because onPrepareDialogGeneric sets both for every request.
     */
    @Override
    protected Dialog onFirstTimeCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DLG_WAIT_DELETE_PHOTO:
        case DLG_WAIT_RECREATE_THUMB:
            
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.alert_msg_wait_for_delete));
            break;
            
        case DLG_CONFIRM_DELETE_PHOTO:
                
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                .setTitle(R.string.menu_delete)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, null)
                .setMessage("");
            dialog = builder.create();
            break;
        case DLG_POPUP_MENU_SORT:
            
            AlertDialog.Builder popupSortMenu = new AlertDialog.Builder(this);
            
            ArrayAdapter<String> sortOptions = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, new String[] {
                 getString(R.string.menu_sort_latest_first),
                 getString(R.string.menu_sort_oldest_first),
                 getString(R.string.menu_sort_alphabetical)   
            });
            
            // The which index follows the order of the three strings above: 0 latest, 1 oldest, 2
            // alphabetical.
            popupSortMenu.setAdapter(sortOptions, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0)
                        sortPhotos(SortType.SORT_PHOTO_BY_LATEST);
                    else if (which == 1)
                        sortPhotos(SortType.SORT_PHOTO_BY_OLDEST);
                    else if (which == 2)
                        sortPhotos(SortType.SORT_PHOTO_BY_ALPHABETICAL);
                }
                
            });
            
            dialog = popupSortMenu.create();
            break;
        }
        return dialog;
    }
    
    /**
     * Fills the delete confirmation from the request bundle. A bundle from multiDelete carries
     * delete_indexs, so OK sends MSG_DELETE_PHOTOS; one from deleteConfirmDialog lacks it,
     * getIntArray yields null, and OK sends MSG_DELETE_PHOTO with delete_index.
     */
    @Override
    protected void onPrepareDialogGeneric(int id, Dialog dialog, Bundle args) {
        if (args != null) {
            
            if (id == DLG_CONFIRM_DELETE_PHOTO) {
                
                AlertDialog deleteDialog = (AlertDialog) dialog;
                final int position = args.getInt("delete_index");
                final int[] positions = args.getIntArray("delete_indexs");
                String deleteMsg = args.getString("delete_message");
                deleteDialog.setMessage(deleteMsg);
                deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                    
                });
                
                deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        DialogRequest request = new DialogRequest();
                        request.type = DLG_WAIT_DELETE_PHOTO;
                        // The wait dialog is shown on the UI thread, and deletePhotosProcedure
                        // dismisses it when the worker is done.
                        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
                        if (positions != null)
                            Message.obtain(mWorkerHandler, MSG_DELETE_PHOTOS, positions).sendToTarget();
                        else
                            Message.obtain(mWorkerHandler, MSG_DELETE_PHOTO, position, 0).sendToTarget();
                    }
                    
                });
            }
        }
    }
    
    /**
     * Runs on the worker thread: pauses fetching and file caching, deletes the thumbnail files,
     * empties the cache, then restarts fetching from the last first-visible position so thumbnails
     * are produced again.
     */
    private void recreateAllVideoThumb() {
        DialogRequest request = new DialogRequest();
        request.type = DLG_WAIT_RECREATE_THUMB;
        lockScreenOrientation();
        if (mAdapter != null) {
            mAdapter.pause();
            mAdapter.pauseCache();
        }
        
        // the thumbnail files in this folder are hidden ones, named with a leading dot
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM/.thumbnails";
        File f = new File(directoryName);
        if (f.exists()) {
            File[] lists = f.listFiles();
            for (File del : lists) {
                String name = del.getName();
                if (name.startsWith(".")) {
                    boolean deleteResult = del.delete();
                    Log.i(TAG, "delete thumbnail file " + name + ", result " + deleteResult);
                }
            }
        }
        
        // Cached bitmaps would keep showing the old thumbnails, so they are dropped before
        // fetching restarts.
        mBitmapCache.clear();
        Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
        if (mAdapter != null) {
            mAdapter.refill();
            mAdapter.resume(mAdapter.getLatestVisiblePosition());
            mAdapter.resumeCache();
        }
        mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
        releaseScreenOrientation();
    }
    
    /**
     * Worker-thread delete of the listed positions. On success the cache is cleared because
     * removal shifts later positions: after deleting position 3, the video at 4 becomes 3 and the
     * bitmap under key 3 would show the wrong video.
     */
    private void deletePhotosProcedure(boolean multiple, int[] deleteList) {
        // With useSameAdapter true the adapter is paused and reused; the false branches stop it
        // and rebuild it through MSG_RE_CREATE_ADAPTER.
        boolean useSameAdapter = true;
        DialogRequest request = new DialogRequest();
        if (mDataCenter != null && mAlbums != null) {
            lockScreenOrientation();
            if (mAdapter != null) {
                if (useSameAdapter)
                    mAdapter.pause();
                else
                    mAdapter.stop();
                mAdapter.pauseCache();
            }
            
            int resumePos = 0;
            if (deletePhoto(deleteList)) {
                if (multiple) {
                    mBitmapCache.clear();
                    mAlbum.removePhotos(deleteList);
                } else {
                    mBitmapCache.clear();
                    mAlbum.removePhoto(deleteList[0]);
                }
                // The last listed position is the restore point for the rebuild path: with 2, 7
                // and 9 listed it is 9.
                resumePos = deleteList[deleteList.length - 1];
            }
            
            request.type = DLG_WAIT_DELETE_PHOTO;
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
            
            if (mAdapter != null && useSameAdapter) {
                mAdapter.refill();
                mAdapter.resume(mAdapter.getLatestVisiblePosition());
                mAdapter.resumeCache();
            }
            
            // Queued ahead of the refresh so an emptied album closes the screen.
            mHandler.sendEmptyMessage(MSG_CHECK_ALBUM_AND_FINISH);
            if (useSameAdapter)
                mHandler.sendEmptyMessage(MSG_NOTIFY_ADAPTER);
            else
                Message.obtain(mHandler, MSG_RE_CREATE_ADAPTER, resumePos, 0).sendToTarget();
            releaseScreenOrientation();
        } else {
            Log.e(TAG, "data center not created");
        }
    }
    
    /**
     * Resolves positions to videos, skipping empty slots, and deletes them through DataCenter; on
     * success their pending file-cache tasks are dropped. A null list returns false without
     * touching anything.
     */
    private boolean deletePhoto(int[] deleteList) {
        if (deleteList == null)
            return false;
        
        ArrayList<Photo> photoList = new ArrayList<Photo>();
        for (int index : deleteList) {
            Photo p = mAlbum.getPhotoAt(index);
            if (p != null)
                photoList.add(p);
        }
        
        Photo[] photoAry = new Photo[photoList.size()];
        photoList.toArray(photoAry);
        boolean deleted = mDataCenter.deleteAlbumVideos(this, photoAry);
        if (deleted && mAdapter != null)
            mAdapter.removeFromFileCacheThread(photoAry);
        return deleted;
    }
    
    /**
     * Builds the single-delete confirmation with the video's title; only delete_index is set,
     * which the dialog reads as a single delete.
     */
    private void deleteConfirmDialog(int position) {
        Photo photo = (Photo) mAdapter.getItem(position);
        DialogRequest request = new DialogRequest();
        request.type = DLG_CONFIRM_DELETE_PHOTO;
        request.bundle.putInt("delete_index", position);
        request.bundle.putString("delete_message", getString(R.string.alert_msg_confirm_delete_photo, photo.getTitle()));
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
    }
    
    /**
     * Worker-thread rebuild of one thumbnail. When the cache file is deleted the video is flagged
     * to be fetched again and its cached bitmap dropped, then fetching restarts at that position.
     * The finally block unlocks the orientation and dismisses the wait dialog even if a step
     * throws.
     */
    private void recreatePhotoProcedure(int position) {
        if (mDataCenter != null && mAlbums != null) {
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
            request.type = DLG_WAIT_RECREATE_THUMB;
            lockScreenOrientation();
            Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
            try {
                if (mAdapter != null) {
                    mAdapter.pause();
                    mAdapter.pauseCache();
                }
                
                if (p.deleteCache()) {
                    p.setForceRegetNextRound(true);
                    mBitmapCache.remove(position);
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
        } else {
            Log.e(TAG, "data center not created");
        }
    }
    
    /**
     * Records into the folder of the album's first video when its path and parent folder are
     * known, otherwise into the default location; the returned path is kept for onActivityResult.
     */
    @Override
    protected void changeToCamera() {
        String path = null;
        Photo photo = mAlbum != null ? mAlbum.getPhotoAt(0) : null;
        if (photo != null)
            path = photo.getDataPath();
        
        if (path == null) {
            sCameraTakenSavedPath = mCameraListener.requestCameraTakenInVideoMode(this);
        } else {
            // record into the same folder as the album's videos
            File f = new File(path);
            String parentPath = f.getParent();
            if (parentPath == null)
                sCameraTakenSavedPath = mCameraListener.requestCameraTakenInVideoMode(this);
            else
                sCameraTakenSavedPath = mCameraListener.requestCameraTakenInVideoMode(this, parentPath);
        }
    }
    
    /**
     * Grid adapter over mAlbum whose thumbnails come from a LotsWorker calling onFetch per index.
     * Decoded Media goes into mBitmapCache and is pushed to the matching cell through this class's
     * own mHandler, which hides the activity's handler of the same name.
     */
    class VideoAdapter extends BaseAdapter implements OnScrollListener, OnFetchListener {

        /**
         * First visible position from the latest onScroll; -1 until the first scroll event.
         */
        private int mLastIndex = -1;
        private int mScrollState;
        private int mPrevScrollState;
        /**
         * Last view handed out for each position; lets a finished thumbnail reach its cell and
         * lets clearChoice uncheck cells.
         */
        private SparseArray<GridImageView> mViewCache = new SparseArray<GridImageView>();
        /**
         * Positions whose thumbnails could not be produced; they show the loading icon and are not
         * decoded again.
         */
        private ArrayList<Integer> mCorruptIndex = new ArrayList<Integer>();
        
        private FileCacheThread mCacheStore;
        private LotsWorker mWorker;
        private Bitmap mIcon;
        /**
         * IGNORE_ITEM_VIEW_TYPE tells the list not to recycle views, so getView reuses the view
         * saved for the same position instead of convertView.
         */
        private int mViewType = IGNORE_ITEM_VIEW_TYPE;
        
        private static final int VIEW_TYPE_IGNORE = IGNORE_ITEM_VIEW_TYPE;
        private static final int VIEW_TYPE_REUSE = 1;
        private static final int POST_BITMAP_TO_VIEW = 200;
        
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == POST_BITMAP_TO_VIEW) {
                    int index = msg.arg1;
                    if (index == 0) {
                        // refresh the whole grid
                        notifyDataSetChanged();
                    } else {
                        // update only the cell that shows this index
                        Media media = (Media) msg.obj;
                        
                        GridImageView imageView = getView(index);
                        
                        if (imageView != null) {
                            // The tag holds the position last bound to this view; a mismatch means
                            // the view now shows another video, and the bitmap is not applied.
                            int position = (Integer) imageView.getTag();
                            
                            if (index == position) {
                                // Bitmaps arriving during a fling are not drawn; the next getView
                                // shows them from the cache.
                                if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                                    if (media != null && media.mBitmap != null && !media.mBitmap.isRecycled()) {
                                        imageView.setImageBitmap(media.mBitmap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        
        /**
         * Uses the shared FileCacheThread and a worker sized to the album's video count, or 0 when
         * there is no album.
         */
        public VideoAdapter() {
            mCacheStore = FileCacheThread.instance(VideoActivity.this);
            mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_load);
            mWorker = new LotsWorker(mAlbum == null ? 0 : mAlbum.getVideoCount(), 
                    33, 
                    this, false, true, 1, 1);
        }
        
        /**
         * Lowest priority while the player is in front; normalFileCachePriority puts it back to
         * background priority.
         */
        public void lowerFileCachePriority() {
            if (mCacheStore != null)
                mCacheStore.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        }
        
        public void normalFileCachePriority() {
            if (mCacheStore != null)
                mCacheStore.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
        
        /**
         * Only cells recorded in mViewCache are unchecked; unCheckedAllItem clears the checked
         * list itself.
         */
        public void clearChoice() {
            int count = mViewCache.size();
            for (int i=0;i<count;i++) {
                int key = mViewCache.keyAt(i);
                GridImageView view = mViewCache.get(key);
                view.setChecked(false);
            }
        }
        
        public int getLatestVisiblePosition() {
            return mLastIndex;
        }

        @Override
        public int getCount() {
            // Reads the live album, so deletions show up on the next notifyDataSetChanged.
            return mAlbum.getVideoCount();
        }

        @Override
        public Object getItem(int position) {
            return mAlbum.getPhotoAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getItemViewType(int position) {
            return mViewType;
        }
        
        private GridImageView getView(int pos) {
            synchronized(mViewCache) {
                return mViewCache.get(pos);
            }
        }
        
        private void saveView(int pos, GridImageView view) {
            synchronized(mViewCache) {
                mViewCache.put(pos, view);
            }
        }

        /**
         * Binds a cell: the check state follows multiple-choice mode, and the image is the cached
         * thumbnail, or the loading icon for corrupt, uncached or recycled entries. The view is
         * then saved under its position and tagged with it for the bitmap handler.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            GridImageView image;
            
            if (mViewType == VIEW_TYPE_REUSE) {
                if (convertView == null) {
                    image = new GridImageView(VideoActivity.this);
                    convertView = image;
                } else {
                    image = (GridImageView) convertView;
                }
            } else {
                image = getView(position);
                if (image == null) {
                    image = new GridImageView(VideoActivity.this);
                    convertView = image;
                } else {
                    convertView = image;
                }
            }
            
            boolean isCheckMode = mGridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE;
            image.setCheckMode(isCheckMode);
            
            if (isCheckMode)
                image.setChecked(isChecked(position));
            else
                image.setChecked(false);
            
            
            image.setVideoType(true);
            
            if (isInCorruptList(position)) {
                image.setImageBitmap(mIcon);
            } else {
                Media media = getMedia(position);
                if (media != null && !media.isRecycled()) {
                    image.setImageBitmap(media.mBitmap);
                } else {
                    image.setImageBitmap(mIcon);
                }
            }
            
            saveView(position, image);
            
            image.setTag(position);
            
            return convertView;
        }
        
        public Media getMedia(int position) {
            return mBitmapCache.get(position);
        }
        
        /**
         * Null or recycled media is ignored, so a failed decode leaves no entry and the position
         * can be fetched again unless it is marked corrupt.
         */
        public void saveBitmap(int position, Media b) {
            if (b == null || b.isRecycled())
                return;
            
            if (mBitmapCache.containsKey(position)) {
                mBitmapCache.remove(position);
            }
            
            mBitmapCache.put(position, b);
        }

        /**
         * Resumes the worker and points it at index.
         */
        public void fetchIndex(int index) {
            if (mWorker != null) {
                mWorker.resumeFetch();
                mWorker.setDynamicFetchIndex(index);
            }
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            
            // The first scroll event starts fetching at the first visible cell.
            if (mLastIndex == -1)
                fetchIndex(firstVisibleItem);
            
            if (mLastIndex != firstVisibleItem) {
                mLastIndex = firstVisibleItem;
            }
        }
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mPrevScrollState = mScrollState;
            mScrollState = scrollState;
            if (mPrevScrollState == OnScrollListener.SCROLL_STATE_FLING) {
            }
            
            // Flinging pauses decoding; when scrolling settles or stops, fetching resumes from the
            // first visible cell.
            if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                fetchIndex(mLastIndex);
            } else {
                if (mWorker != null)
                    mWorker.pauseFetch();
            }
        }
        
        public void release() {
        }
        
        /**
         * Refills the worker's queue and restarts it; called after deletions, thumbnail rebuilds
         * and on resume.
         */
        public void refill() {
            if (mWorker != null) {
                mWorker.refillLotsContainer();
                mWorker.startStraightFetch();
            }
        }
        
        public void resume(int position) {
            if (mWorker != null) {
                mWorker.resumeFetch();
                // A negative position starts fetching at 0.
                mWorker.setDynamicFetchIndex(position < 0 ? 0 : position);
            }
        }
        
        public void pause() {
            if (mWorker != null)
                mWorker.pauseFetch();
        }
        
        public void pauseCache() {
            if (mCacheStore != null)
                mCacheStore.pauseCache();
        }
        
        public void resume() {
            if (mWorker != null) {
                mWorker.resumeFetch();
            }
        }
        
        public void resumeCache() {
            if (mCacheStore != null)
                mCacheStore.resumeCache();
        }
        
        public void stop() {
            if (mWorker != null)
                mWorker.stopFetch();
        }
        
        public void removeFromFileCacheThread(Photo[] photos) {
            if (mCacheStore != null)
                mCacheStore.removeTask(photos);
        }
        
        /**
         * Negative positions are ignored and a position already listed is not added twice.
         */
        public synchronized void putToCorruptList(int corruptPos) {
            if (corruptPos < 0)
                return;
            synchronized (mCorruptIndex) {
                if (!mCorruptIndex.contains(corruptPos)) {
                    Log.v(TAG, "add to corrupt list " + corruptPos);
                    mCorruptIndex.add(corruptPos);
                }
            }
        }
        
        public synchronized boolean isInCorruptList(int pos) {
            boolean exist = false;
            synchronized (mCorruptIndex) {
                exist = mCorruptIndex.contains(pos);
                if (exist)
                    Log.i(TAG, "pos " + pos + " in corrupt list");
            }
            return exist;
        }
        
        /**
         * Returns the live list, which onRetainNonConfigurationInstance hands to the next
         * instance.
         */
        public synchronized ArrayList<Integer> getCorruptList() {
            synchronized (mCorruptIndex) {
                return mCorruptIndex;
            }
        }
        
        /**
         * A null list keeps the current one.
         */
        public synchronized void setCorruptList(ArrayList<Integer> list) {
            if (list != null)
                synchronized(mCorruptIndex) {
                    mCorruptIndex = list;
                }
        }

        /**
         * Produces the thumbnail for index and returns true when it was handled. With a full
         * cache, indexes outside mLastIndex to mLastIndex + CAPACITY are skipped: with mLastIndex
         * 40 and CAPACITY 99, index 150 returns false while 100 goes ahead. A DecodeFailException
         * also returns false.
         */
        @Override
        public boolean onFetch(int index) {
            Photo photo;
            
            boolean process = false;
            
            if (mBitmapCache.size() >= CAPACITY) {
                if (index < mLastIndex || index > (mLastIndex + CAPACITY))
                    return process;
            }
            
            photo = (Photo) getItem(index);
            if (photo != null) {
                
                Media d = mBitmapCache.get(index);
                // Already cached: this only makes sure a mini cache file is queued for writing.
                if (d != null && !d.isRecycled()) {
                    boolean isCached = photo.isCacheFileExist(Media.TYPE_MINI);
                    if (!isCached) {
                        mCacheStore.addTask(d, photo);
                    }
                    process = true;
                } else {
                    Media media = null;
                    try {
                        // Tries the embedded thumbnail first, then a generated mini video
                        // thumbnail; if both are null the index is marked corrupt so later fetches
                        // skip decoding.
                        if (!isInCorruptList(index)) {
                            media = photo.exifThumbBitmap();
                            
                            if (media == null)
                                media = photo.miniVideoThumbBitmap(VideoActivity.this);
                            
                            if (media == null)
                                putToCorruptList(index);
                        }
                        
                        saveBitmap(index, media);
                        
                        // Sent even for a null result; the handler then changes no image, except
                        // that index 0 refreshes the whole grid.
                        Message msg = Message.obtain(mHandler, POST_BITMAP_TO_VIEW, index, 0, media);
                        msg.sendToTarget();
                        
                        if (media != null && !photo.isCacheFileExist(Media.TYPE_MINI)) {
                            mCacheStore.addTask(media, photo);
                        }
                        
                        process = true;
                    } catch (DecodeFailException e) {
                        e.printStackTrace();
                    }
                }
                
            }
            
            return process;
        }

        @Override
        public void onRemove(int index) {
        }
        
        /**
         * Linear search by identity, not equals; returns -1 when the photo is not in the album.
         */
        public int getPhotoIndexInAlbum(Photo photo) {
            int count = mAlbum.getVideoCount();
            for (int i=0;i<count;i++) {
                Photo compPhoto = mAlbum.getPhotoAt(i);
                if (compPhoto == photo)
                    return i;
            }
            return -1;
        }
    }

    /**
     * Share from the quick context menu arrives with the target intent already chosen, so the
     * long-pressed video is shared directly.
     */
    @Override
    public void onListItemClick(MenuItem item, Intent intent) {
        final int position = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
        
        if (item.getItemId() == R.id.menu_share) {
            onEvent("action-video-quick-menu-share");
            mShareIntent = intent;
            singleShare(position);
        }
    }
    
    /**
     * Hides the bottom buttons and shows a wait message while the media scanner runs.
     */
    @Override
    protected void mediaScanStart() {
        super.mediaScanStart();
        setBotBarImageBtnVisibility(false);
        showBotBarWaitMsg(R.string.bottom_msg_wait_media_scanner);
    }
    
    /**
     * After a scan the grid is detached and the cache emptied, since positions may now refer to
     * different videos, then the album reloads.
     */
    @Override
    protected void mediaScanFinish() {
        super.mediaScanFinish();
        showBotBarWaitMsg(R.string.bottom_msg_wait_for_finish);
        mGridView.setAdapter(null);
        mBitmapCache.clear();
        mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
    }

}
