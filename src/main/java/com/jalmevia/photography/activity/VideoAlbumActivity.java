/*
 * Lists the device's video albums in a ListView and folds hidden albums under one special root row
 * that expands in place. Loading starts in createAdapterAndData, which checks the storage state
 * and then posts mLocalAlbumPrepareRunnable to the worker handler. That runnable fills mAlbums,
 * mHiddenAlbums, mHiddenAlbumRoot and mVirtualAlbumCount, then posts mNormalUIRunnable to
 * mHandler, which builds a fresh AlbumsAdapter. Delete, hide and unhide run as worker messages
 * that rewrite those arrays and post footer-refresh and redraw messages back to mHandler. Album
 * covers are decoded on the adapter's DecodeThread into mBitmapCache, which is shared between
 * threads and handed on across rotation.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.BitmapCacheManager;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;
import com.jalmevia.widget.PopupWindow;
import com.jalmevia.widget.ProgressDialog;
import com.jalmevia.widget.QuickContextMenu;
import com.jalmevia.widget.QuickContextMenuInflater;
import com.jalmevia.widget.QuickContextMenuManager;
import com.jalmevia.widget.SpreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Row taps reach the activity through OnWrapperItemClickListener. Items of the standard context
 * menu reach onMenuItemClick, and items of the quick context menu reach onListItemClick.
 */
public class VideoAlbumActivity extends CommonActivity implements MenuItem.OnMenuItemClickListener, QuickContextMenuManager.OnListItemClickListener, OnWrapperItemClickListener {
    private static final String TAG = "VideoAlbumActivity";
    
    private ListView mListView;
    /**
     * Number of rows in mAlbums that come before the spot where expanded hidden albums are spliced
     * in; the hidden root itself counts, at index mVirtualAlbumCount - 1. For example, with a
     * value of 2 and three hidden albums expanded, list positions 2 to 4 show hidden albums. It
     * starts from the loaded set's specialCount, changes by one when the root is added or removed,
     * and drops by one when the camera album is deleted.
     */
    private int mVirtualAlbumCount;
    private AlbumsAdapter mAdapter;
    private Album[] mAlbums;
    private Album[] mHiddenAlbums;
    /**
     * Fake album that stands for the hidden group. removeOrAddHiddenAlbumRoot inserts it into
     * mAlbums or takes it out, depending on the "show_hidden_albums" preference.
     */
    private Album mHiddenAlbumRoot;
    /**
     * Cover images keyed by album. The decode thread writes to it and getView reads it, always
     * under synchronized(mBitmapCache). It is passed through the retained object, so a rotation
     * does not decode the covers again.
     */
    private HashMap<Album, Media> mBitmapCache = new HashMap<Album, Media>();
    private Bitmap mIndicator;
    private Bitmap mExpandIndicator, mCollapseIndicator;
    private Bitmap mCheckBoxOn, mCheckBoxOff;
    private PopupWindow mPopupWindow;
    /**
     * True only from a fresh load requested in onCreate until the following onResume, so that
     * onResume does not redo hidden-root and empty-panel work the pending load will do anyway.
     */
    private boolean mComeFromOnCreate;
    /**
     * Whether hidden albums are spliced into the list. Tapping the fake root row toggles it. It is
     * forced to false when no root was loaded or the hidden-album preference is off.
     */
    private boolean mIsExpandHiddenAlbum;
    private Bitmap mBuddyIcon;
    private Animation mEnterAnim;
    private QuickContextMenuManager mQuickContextMenuMgr;
    
    private SpreadManager mSpreadMgr;
    private Intent mShareIntent;
    /**
     * The pick operation whose choice mode is active, or PICK_NONE in normal mode.
     * isIgnorePickHide and getView read it to decide which rows can be checked.
     */
    private int mPickOperation = PICK_NONE;
    private static final int PICK_NONE = 0;
    private static final int PICK_SHARE = 1;
    private static final int PICK_DELETE = 3;
    private static final int PICK_HIDE = 4;
    /**
     * Albums checked in multi-choice mode. Membership is kept in step with each album's isMark
     * flag by setAlbumMark, and both are cleared by unCheckedAllItem.
     */
    private ArrayList<Album> mCheckedAlbumList = new ArrayList<Album>();
    
    /**
     * Dialog ids for showDialog and dismissDialog, carried to mHandler inside a DialogRequest.
     */
    private static final int DLG_WAIT_DELETE        = 0x00010000;
    private static final int DLG_CONFIRM_DELETE_ALBUM = 0x00020000;
    private static final int DLG_SORT               = 0x00060000;
    private static final int DLG_WAIT_HIDE          = 0x00030000;
    
    /**
     * Key under which mBitmapCache is stored in the retained object and read back in
     * initNonConfigChangeObject.
     */
    private static final String RETAIN_CACHE = "retain_cache";
    
    private DataCenter.SortType mSortType = DataCenter.SortType.SORT_ALBUM_BY_LATEST;
    /**
     * Set when the media content observer fires or the sort preference changes. onResume rebuilds
     * the list when it is set, and the MSG_CREATE_ADAPTER handler clears it before reloading.
     */
    private boolean mIsDataUpdated;
    
    /**
     * Codes handled by mHandler on the UI thread.
     */
    private static final int MSG_NOTIFY_ADAPTER         = 1;
    private static final int MSG_CREATE_ADAPTER         = 2;
    private static final int MSG_FORCE_NOTIFY_CHANGE    = 3;
    private static final int MSG_SHOW_WAIT_DIALOG       = 5;
    private static final int MSG_DISMISS_WAIT_DIALOG    = 6;
    private static final int MSG_SHOW_SD_STAT             = 9;
    private static final int MSG_UPDATE_HEADER_AND_FOOTER = 16;
    private static final int MSG_CHECK_MEDIA_SCAN         = 17;
    private static final int MSG_SHOW_MEDIA_SCAN          = 18;
    private static final int MSG_DISMISS_MEDIA_SCAN       = 19;
    
    /**
     * Codes sent to mWorkerHandler and handled in onHandleWorkerMessage; MSG_CHECK_MEDIA_SCAN goes
     * there as well.
     */
    private static final int MSG_DELETE_ALBUM           = 7;
    private static final int MSG_DELETE_ALBUMS          = 8;
    private static final int MSG_HIDE_ALBUM             = 20;
    private static final int MSG_HIDE_ALBUMS            = 21;
    private static final int MSG_UNHIDE_ALBUM           = 22;
    
    private View.OnClickListener mOnBottomLeftBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the statistics event before switching to the camera.
            onEvent("action-videoalbum-camera");
            changeToCamera();
        }       
    };
    
    /**
     * The choice is made once, while the instance is being constructed, because this is a field
     * initializer. Outside the local view the button does nothing; in the local view it opens the
     * popup built from popupMenuRes().
     */
    private View.OnClickListener mOnBottomRightBtnClickListener = !isLocalView()?
            new View.OnClickListener() { // no action outside the local view
                public void onClick(View v) {
                }
    }:new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onEvent("action-videoalbum-popup");
            // The popup is created on first use and reused for every later press.
            if(mPopupWindow == null)
                mPopupWindow = new PopupWindow(VideoAlbumActivity.this);
            
            mPopupWindow.show(v, popupMenuRes()); 
        }
    };
    
    
    /**
     * Created in a field initializer without a Looper, so it is bound to the thread that
     * constructs the activity. The worker code posts every view change through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_NOTIFY_ADAPTER) {
                if(mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            } else if(msg.what == MSG_CREATE_ADAPTER) {
            	// Cleared before the load starts, so a media change that arrives while loading
            	// sets the flag again and causes another rebuild on the next resume.
            	mIsDataUpdated = false;
                createAdapterAndData();
            } else if(msg.what == MSG_FORCE_NOTIFY_CHANGE) {
                if(mAdapter != null)
                    mAdapter.forceDataSetChange();
            }
            else if(msg.what == MSG_SHOW_WAIT_DIALOG) {
                if(msg.obj instanceof DialogRequest) {
                    DialogRequest showReq = (DialogRequest) msg.obj;
                    mDialogBundle = showReq.bundle;
                    // Tries the Bundle overload first. Where that method does not exist it falls
                    // back to the id-only call. mDialogBundle has already been stored, so the
                    // argument bundle stays reachable either way.
                    try {
                        showDialog(showReq.type, mDialogBundle);
                    } catch(NoSuchMethodError e) {
                        Log.w(TAG, "NoSuchMethod Activity.showDialog(int, bundle)");
                        showDialog(showReq.type);
                    }
                }
                
            } else if(msg.what == MSG_DISMISS_WAIT_DIALOG) {
                if(msg.obj instanceof DialogRequest) {
                    DialogRequest dismissReq = (DialogRequest) msg.obj;
                    try {
                        dismissDialog(dismissReq.type);
                    } catch(IllegalArgumentException e) {}
                }
            } else if(msg.what == MSG_SHOW_SD_STAT) {
                SdCardStat stat = (SdCardStat) msg.obj;
                statSdcardMode(stat);
            } else if(msg.what == MSG_UPDATE_HEADER_AND_FOOTER) {
                // Takes the old footer view off the list before createFooter builds one with the
                // current album count.
                if(mListView != null && mFooter != null) {
                    try {
                        mListView.removeFooterView(mFooter);
                    } catch(Exception e) {
                        Log.e(TAG, "remove footer error", e);
                    }
                }
                // A null mAlbums is counted as zero albums.
                createFooter(getString(R.string.footer_msg_albums_count, (mAlbums != null?mAlbums.length:0)));
            } else if (msg.what == MSG_SHOW_MEDIA_SCAN) {
            	mediaScanStart();
            } else if (msg.what == MSG_DISMISS_MEDIA_SCAN) {
            	mediaScanFinish();
            }
        }
    };
    
    /**
     * Runs on the worker thread. A null result from loadAlbums leaves both arrays null and the
     * virtual count at 0. The finally block posts mNormalUIRunnable even if loading throws, so the
     * screen always leaves its loading state, either for the list or for the no-album panel.
     */
    private Runnable mLocalAlbumPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DataCenter.AlbumsInfoSet set = loadAlbums(mSortType);
                mAlbums = set != null?set.albums:null;
                mHiddenAlbums = set != null?set.hiddenAlbums:null;
                mHiddenAlbumRoot = set != null?set.hiddenAlbumRoot:null;
                // With no root loaded there is nothing to expand, so a restored expanded state is
                // dropped.
                if(mHiddenAlbumRoot == null) {
                    mIsExpandHiddenAlbum = false;
                }
                mVirtualAlbumCount = set != null?set.specialCount:0;
            } finally {
                if(mHandler != null)
                    mHandler.post(mNormalUIRunnable);
            }
        }
    };
    
    /**
     * Runs on the UI thread after a load. The hidden-root preference is applied first, so that
     * showHideSdStatScreen sees the final mAlbums length. If there are no albums, the method stops
     * after showing the empty panel.
     */
    private Runnable mNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            removeOrAddHiddenAlbumRoot();
            if(showHideSdStatScreen()) {
                setBotBarImageBtnVisibility(!isPickAction());
                // Stops the old adapter's decode thread before replacing the adapter, so each
                // reload does not leave another running thread behind.
                if(mAdapter != null) {
                    mAdapter.release();
                    mAdapter.stop();
                }
                createFooter(getString(R.string.footer_msg_albums_count, (mAlbums != null?mAlbums.length:0)));
                mAdapter = new AlbumsAdapter();
                mListView.setAdapter(mAdapter);
                mListView.setOnScrollListener(mAdapter);
                mListView.setOnItemClickListener(mAdapter);
                mAdapter.setOnWrapperItemClickListener(VideoAlbumActivity.this);
                if(mFooter != null && mListView != null)
                    mListView.removeFooterView(mFooter);
                if(mEnterAnim != null)
                    mListView.startAnimation(mEnterAnim);
                // A reload always leaves any pick mode and clears the checked albums.
                unCheckedAllItem();
                hideBotBarMsg();
            }
        }
    };
    
    /**
     * Runs on the worker. It re-sorts the current arrays in place instead of reloading: names from
     * keepAtTopNames stay first in mAlbums, and hidden albums are bubble-sorted with the same
     * comparator. A forced redraw then shows the new order through the existing adapter.
     */
    private Runnable mSortRunnable = new Runnable() {
        @Override
        public void run() {
            if(mAlbums != null) {
                mAlbums = mDataCenter.sortAlbumWithConditions(mAlbums, mSortType,
                        keepAtTopNames());
                mDataCenter.sortBubble(mHiddenAlbums, mSortType.comparator());
                // Sent only when mAlbums was non-null.
                mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
            }
        }
    };
    
    
    /**
     * Handles the codes this class posts to mWorkerHandler. Each branch does blocking data work
     * and reports back through mHandler messages.
     */
    @Override
	protected void onHandleWorkerMessage(Message msg) {
    	if (msg.what == MSG_CHECK_MEDIA_SCAN) {
    		// Polled 500 ms after each onResume. Only the start of a scan is reported here;
    		// finishing is reported through MSG_DISMISS_MEDIA_SCAN.
    		boolean isMediaScanning = Utils.isMediaScannerScanning(this);
    		Log.v(TAG, "isMediaScanning " + isMediaScanning);
            if(isMediaScanning) { // waiting for media scanner
                mHandler.sendEmptyMessage(MSG_SHOW_MEDIA_SCAN);
            }
    	} else if (msg.what == MSG_DELETE_ALBUM) {
    		// A single delete is wrapped in a one-element list, so both delete paths share
    		// deleteAlbumsProcedure.
    		Album deleteAlbum = (Album) msg.obj;
    		ArrayList<Album> deleteList = new ArrayList<Album>();
    		deleteList.add(deleteAlbum);
    		deleteAlbumsProcedure(false, deleteList);
    	} else if (msg.what == MSG_DELETE_ALBUMS) {
    		// The list comes from the confirm dialog's OK button when it was opened by
    		// multiDelete.
    		if(msg.obj != null && msg.obj instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Album> deleteAlbums = (ArrayList<Album>) msg.obj;
                deleteAlbumsProcedure(true, deleteAlbums);
            }
    	} else if (msg.what == MSG_HIDE_ALBUM) {
            Album hideAlbum = (Album) msg.obj;
            setAlbumToHide(hideAlbum);
        } else if (msg.what == MSG_HIDE_ALBUMS) {
            if(msg.obj != null && msg.obj instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Album> hideAlbums = (ArrayList<Album>) msg.obj;
                setAlbumsToHide(hideAlbums);
            }
        } else if (msg.what == MSG_UNHIDE_ALBUM) {
            Album unHideAlbum = (Album) msg.obj;
            setAlbumToUnHide(unHideAlbum);
        }
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        
        int selectedPos = 0;
        if(mListView != null) {
            selectedPos = mListView.getSelectedItemPosition();
        }
        
        RetainObject retain = new RetainObject();
        retain.put("adapter_idx", selectedPos);
        retain.put("adapter_data", mAlbums);
        retain.put("hidden_albums", mHiddenAlbums);
        retain.put("is_expand", mIsExpandHiddenAlbum);
        retain.put("hidden_albums_root", mHiddenAlbumRoot);
        retain.put("virtual_album", mVirtualAlbumCount);
        retain.put(RETAIN_CACHE, mBitmapCache);
        
        // Kept only when a dialog argument bundle exists, so a dialog shown with arguments can be
        // prepared again after rotation.
        if(mDialogBundle != null) {
            retain.put("dialog_data", mDialogBundle);
        }
        
        
        return retain;
    }
    
    /**
     * While the media scanner runs, the bottom buttons are hidden and a wait message is shown in
     * their place.
     */
    protected void mediaScanStart() {
    	super.mediaScanStart();
    	
    	setBotBarImageBtnVisibility(false);
        showBotBarWaitMsg(R.string.bottom_msg_wait_media_scanner);  
    }
    
    /**
     * Hides the storage panel and reloads, so albums found by the scan appear in the list.
     */
    protected void mediaScanFinish() {
    	super.mediaScanFinish();
    	
    	showBotBarWaitMsg(R.string.bottom_msg_wait_for_finish);
    	findViewById(R.id.sdcard_state_panel).setVisibility(View.GONE);
        
        createAdapterAndData();
    }
    
    /**
     * Shows the same MOUNTED panel that createAdapterAndData uses whenever the storage state is
     * not MEDIA_MOUNTED.
     */
    protected void unMountExternalStorage() {
    	setBotBarImageBtnVisibility(false);
        statSdcardMode(SdCardStat.MOUNTED);
    }
    
    /**
     * Storage is back, so the panel is hidden and the albums are loaded again.
     */
    protected void mountedExternalStorage() {
        findViewById(R.id.sdcard_state_panel).setVisibility(View.GONE);
        createAdapterAndData();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // statistics
        onEvent("activity-videoalbum");
    }
    
    private boolean mUseNewUIComponent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        if(!checkVersonSupport()) {
            return;
        }
        
        // Both DataCenter calls come before anything that loads albums.
        DataCenter.instance().assignApplicationContext(this);
        DataCenter.instance().onCreate(getApplicationContext());
                
        // The thumbnail range is set from the screen's width and height in pixels.
        BitmapUtils.setThumbRange(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        
        boolean isPicker = isPickAction();
        boolean isLocal = isLocalView();

        loadAnimation();
        
        setSortType();
        
        CommonItem title = new CommonItem(R.id.title_bar, getString(titleRes()), 0, 0, null, null);
        // In a picker the bottom bar shows no image buttons. Otherwise it shows camera on the
        // left, and on the right refresh outside the local view or the more button inside it.
        CommonItem bottom = new CommonItem(R.id.bottom_bar, null, 
                isPicker?0:mCameraIconResId, 
                isPicker?0:(!isLocal?mRefreshIconResId:mMoreIconResId),
                mOnBottomLeftBtnClickListener,
                mOnBottomRightBtnClickListener);
        setContentView(R.layout.albums_layout, title, bottom);


        // notifyForDescendants is true, so a change to any single video item also marks the data
        // as updated. Image changes are watched only when isVideo() is false.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,true, mContentObserver);
        if(!isVideo()) {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,true, mContentObserver);
        }
        
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnCreateContextMenuListener(this);
        mIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
        mExpandIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.hide_album_expand_indicator);
        mCollapseIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.hide_album_collapse_indicator);
        mCheckBoxOn = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bottonless_on);
        mCheckBoxOff = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bottonless_off);
        
        createHeader();
        
        // mComeFromOnCreate is set only on the fresh-load path, so a restored instance gets
        // onResume's usual refresh.
        if(!initNonConfigChangeObject()) {
            mComeFromOnCreate = true;
            mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
        }
        
        checkForShowUpdateLog();
    }
    
    private void loadAnimation() {
        mEnterAnim = AnimationUtils.loadAnimation(this, R.anim.album_list_enter);
    }

	@Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        
        if(!checkVersonSupport()) {
            return;
        }
        
        unregisterSharedPrefListener();
        
        if(mIsDataUpdated) {
            BitmapCacheManager.instance().releaseSessionCache();
            if(mListView != null) {
                if(mFooter != null) {
                    mListView.removeFooterView(mFooter);
                    mFooter = null;
                }
                // Swaps in mEmptyAdapter so that, until the reload finishes, the list does not
                // show rows bound to arrays that are about to be replaced.
                mListView.setAdapter(mEmptyAdapter);
            }
            Log.v(TAG, "onResume send msg MSG_CREATE_ADAPTER");
            mHandler.sendEmptyMessage(MSG_CREATE_ADAPTER);
        }
        
        // Delayed 500 ms, then checked on the worker.
        mWorkerHandler.sendEmptyMessageDelayed(MSG_CHECK_MEDIA_SCAN, 500);
        
        // When no reload is coming, only the hidden-root preference and the empty-panel state are
        // applied again, since either may have changed while the activity was away.
        if(!mComeFromOnCreate && !mIsDataUpdated) {
            removeOrAddHiddenAlbumRoot();
        
            showHideSdStatScreen();
        }
        
        mComeFromOnCreate = false;
        mUseNewUIComponent = checkUseNewUiComponent();
        // The quick context menu manager is created once, and only when the new UI component is in
        // use.
        if(mUseNewUIComponent && mQuickContextMenuMgr == null) {
            mQuickContextMenuMgr = new QuickContextMenuManager(this, this);
        }
    }
    
    /**
     * Returns true only when mAlbums has at least one entry; callers go on to build the adapter
     * only then. Otherwise the buttons are hidden, the NOPHOTO panel is posted to mHandler and the
     * no-album message is shown.
     */
    private boolean showHideSdStatScreen() {
        boolean hasAlbums = false;
        if(mAlbums != null && mAlbums.length > 0) {
            findViewById(R.id.sdcard_state_panel).setVisibility(View.GONE);
            hasAlbums = true; 
        } else {
            Log.e(TAG, "there is no albums found");
            setBotBarImageBtnVisibility(false);
            Message.obtain(mHandler, MSG_SHOW_SD_STAT, SdCardStat.NOPHOTO).sendToTarget();
            showBotBarAlertMsg(R.string.bottom_msg_no_album);
        }
        return hasAlbums;
    }
    
    /**
     * Synchronized on the activity. With the preference off, the root is removed and the group
     * collapsed, and the virtual count drops by one, not below 0, only if the array actually
     * shrank. With it on, the root is inserted only if no album has the same name. The count then
     * rises by one, capped at maxVirtualAlbumCount(); for example 1 becomes 2 when the cap is 2.
     */
    private synchronized void removeOrAddHiddenAlbumRoot() {
        if(mAlbums != null) {
            boolean showHiddenAlbum = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hidden_albums", false);
            if(!showHiddenAlbum) {
                int originalLength = mAlbums.length;
                mAlbums = mDataCenter.removeAlbumFromList(mHiddenAlbumRoot, mAlbums);
                int newLength = mAlbums.length;
                mIsExpandHiddenAlbum = false;
                if(originalLength > newLength) { // hidden root was removed
                    mVirtualAlbumCount = mVirtualAlbumCount - 1 >= 0?mVirtualAlbumCount - 1:0;
                }
            } else {
                if(mHiddenAlbumRoot != null) {
                    boolean canAddHidden = true;
                    for(Album a: mAlbums) {
                        // Albums are compared by name here, not by identity, so a root that is
                        // already present is never inserted a second time.
                        if(mHiddenAlbumRoot.getName().equals(a.getName())) {
                            canAddHidden = false;
                            break;
                        }
                    }
                    if(canAddHidden) {
                        int originalLength = mAlbums.length;
                        mAlbums = mDataCenter.insertAlbumIntoList(mHiddenAlbumRoot, mAlbums, mSortType, 
                                keepAtTopNames());
                        int addedLength = mAlbums.length;
                        if(addedLength > originalLength) { // added hidden album
                            mVirtualAlbumCount = mVirtualAlbumCount + 1 <= maxVirtualAlbumCount()?mVirtualAlbumCount + 1:maxVirtualAlbumCount();
                        }
                    }
                }
            }
            
            // Both the footer count and the redraw go through mHandler, so they happen on the UI
            // thread even when this runs in a worker's follow-up.
            mHandler.sendEmptyMessage(MSG_UPDATE_HEADER_AND_FOOTER);
            
            mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
        }
    }
    
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        
        // Starts watching preferences while other screens, such as settings, are in front.
        registerSharedPrefListener();
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }
    
    /**
     * Pending load and UI runnables are removed first, so none runs against a destroyed activity.
     * The covers are recycled only when the destroy is not caused by an orientation change,
     * because in that case mBitmapCache has been handed to the next instance. Stopping the adapter
     * ends its decode thread.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        
        removeCallbacks();
        unCheckedAllItem();
        
        super.onDestroy();
        
        if(mBuddyIcon != null)
            mBuddyIcon.recycle();
        
        mDataCenter.onDestroy(getApplicationContext());
        if(!mIsOrientationChangeCauseDestroy) {
            releaseBitmapCache();
            BitmapCacheManager.instance().releaseAll();
        }
        
        if(mAdapter != null) {
            mAdapter.release();
            mAdapter.stop();
        }
        
        if(mSpreadMgr != null) {
            mSpreadMgr.closeDialog();
        }
        // Undoes the observer registrations made in onCreate.
        if(mContentObserver != null)
            getContentResolver().unregisterContentObserver(mContentObserver);
        unregisterSharedPrefListener();
        
        ActivityTempSpace.release();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected");
        return super.onContextItemSelected(item);
    }
    
    @SuppressWarnings("unused")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        View v = info.targetView;
        Album album = null;
        ViewHolder holder = null;
        Object tag = v.getTag();
        if(tag != null && tag instanceof ViewHolder) {
            holder = (ViewHolder) tag;
        } else {
            holder = null;
        }
        if(holder != null) {
            album = holder.mUsedAlbum;
        }
        
        if(item.getItemId() == R.id.menu_share) {
            final Album shareAlbum = album;
            showShareDialog(SpreadManager.SHARE_MODE_MULTI, PICK_SHARE, new SpreadManager.OnShareItemClickListener() {
                
                @Override
                public void onClick(Intent intent, int shareMode) {
                    onEvent("quick-videoalbum-share");
                    mShareIntent = intent;
                    singleShare(shareAlbum);
                }
            });
        } else if(item.getItemId() == R.id.menu_delete) {
            onEvent("quick-videoalbum-delete");
            deleteConfirmDialog(album);
        } else if(item.getItemId() == R.id.menu_hide_album) {
            onEvent("quick-videoalbum-hide");
            Message.obtain(mWorkerHandler, MSG_HIDE_ALBUM, album).sendToTarget();
        } else if(item.getItemId() == R.id.menu_unhide_album) {
            onEvent("quick-videoalbum-unhide");
            Message.obtain(mWorkerHandler, MSG_UNHIDE_ALBUM, album).sendToTarget();
        }else if(item.getItemId() == R.id.menu_view) {
            onEvent("quick-videoalbum-view");
            changeToVideoActivity(v, -1);
        }
        return true;
    }
    
    @SuppressWarnings("unused")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if(mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE 
                && !isPickAction()) {
            AdapterView.AdapterContextMenuInfo info = null;
            View targetView = null;
            
            if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                targetView = info.targetView;
            }
            
            if(targetView != null) {
                Album album = null;
                ViewHolder holder = null;
                Object tag = targetView.getTag();
                if(tag != null && tag instanceof ViewHolder) {
                    holder = (ViewHolder) tag;
                } else {
                    holder = null;
                }
                if(holder != null) {
                    album = holder.mUsedAlbum;
                }
                
                if(album != null) {
                    View coverImage = targetView.findViewById(R.id.icon);
                    if(coverImage != null) {
                        targetView = coverImage;
                    }
                    
                    menu.clear();
                    int inflateRes = 0;
                    
                    if(!album.isFakeAlbum()) {
                        if(album.isHidden()) {
                            if(album.isLocal()) {
                                inflateRes = hiddenAlbumMenuRes();
                            }
                        } else {
                            if(album.isLocal()) {
                                inflateRes = albumMenuRes();
                            }
                        }
                        
                        if(inflateRes > 0) {
                            menu.clear();
                            // Quick-menu path: the resource is inflated into a QuickContextMenu,
                            // delete and hide are removed when the album does not allow them, and
                            // the menu is shown anchored to targetView. The system menu stays
                            // cleared.
                            if(mUseNewUIComponent && mQuickContextMenuMgr != null) {
                                MenuInflater inflater = new QuickContextMenuInflater(this);
                                QuickContextMenu newMenu = new QuickContextMenu(this, menuInfo);
                                inflater.inflate(inflateRes, newMenu);
                                // Reassigned so that the camera-bucket pruning and the listener
                                // loop below act on the quick menu.
                                menu = newMenu;
                                if(!album.isDeletable()) {
                                    menu.removeItem(R.id.menu_delete);
                                }
                                if(!album.isHideable()) {
                                    menu.removeItem(R.id.menu_hide_album);
                                }
                            
                                mQuickContextMenuMgr.show(targetView, newMenu);
                            } else {
                                MenuInflater inflater = getMenuInflater();
                                inflater.inflate(inflateRes, menu);
                                // The single-album resource can also carry options-menu entries,
                                // so those are removed from the system context menu.
                                menu.removeItem(R.id.menu_settings);
                                menu.removeItem(R.id.menu_upload_list);
                                menu.removeItem(R.id.menu_sort);
                                menu.removeItem(R.id.menu_account_list);
                                menu.removeItem(MENU_ORIENTATION);
                            }
                            // The camera album never offers hide, on either path.
                            if(DataCenter.CAMERA_IMAGE_BUCKET_ID.equals(album.getBucketId())) {
                                menu.removeItem(R.id.menu_hide_album);
                            }
                            for(int i = 0; i < menu.size(); i++) {
                                MenuItem item = menu.getItem(i);
                                item.setOnMenuItemClickListener(this);
                            }
                        
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        Log.v(TAG, "onPrepareOptionsMenu");
        if(mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            super.onPrepareOptionsMenu(menu);
            
            if(isPickAction()) {
                menu.add(0, R.id.menu_settings, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
                handled = true;
            } else {
                MenuInflater inflater = getMenuInflater();
                int res = optionsMenuRes();
                if(isLocalView()) {
                    inflater.inflate(res, menu);
                }
                if(isPickAction()) {
                    menu.removeItem(R.id.menu_theme_setting);
                }
                handled = true;
            }
        }
        return handled;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId() == R.id.menu_share) {
            showShareDialog(SpreadManager.SHARE_MODE_MULTI, PICK_SHARE, null);
        } else if(item.getItemId() == R.id.menu_settings) {
            onEvent("menu-videoalbum-settings");
            changeToSetting();
        } else if(item.getItemId() == R.id.menu_upload_list) {
            onEvent("menu-videoalbum-uploadlist");
            changeToUploadList();
        } else if(item.getItemId() == R.id.sub_menu_sort_alphabetical) {
            onEvent("menu-videoalbum-sort_alpha");
            sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_ALPHABETICAL);
        } else if(item.getItemId() == R.id.sub_menu_sort_latest_date) {
            onEvent("menu-videoalbum-sort_latest");
            sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_LATEST);
        } else if(item.getItemId() == R.id.sub_menu_sort_oldest_date) {
            onEvent("menu-videoalbum-sort_oldest");
            sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_OLDEST);
        } else if(item.getItemId() == R.id.menu_account_list) {
            onEvent("menu-videoalbum-account");
            changeToAccountList();
        } else if(item.getItemId() == R.id.menu_delete) {
            onEvent("menu-videoalbum-delete");
            changeToMultiPickMode(PICK_DELETE);
        } else if(item.getItemId() == R.id.menu_hide_albums) {
            onEvent("menu-videoalbum-hide");
            changeToMultiPickMode(PICK_HIDE);
        } else if(item.getItemId() == R.id.menu_refresh) {
            // Asks the media scanner to scan the external storage root; media-mounted is a
            // protected broadcast that an app may not send.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(Environment.getExternalStorageDirectory());
            intent.setData(uri);
            sendBroadcast(intent);
        } else if(item.getItemId() == R.id.menu_popup_sort) {
            onEvent("quick-videoalbum-popup-sort");
            showDialog(DLG_SORT);
        }
        
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            changeToNormalMode();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult ");
        try {
	        if(mCameraListener.showOption(this, requestCode, resultCode, data, sCameraTakenSavedPath)) { 
	            return;
	        } else if(requestCode == 8192 && resultCode == RESULT_OK && data != null) {
	            Bundle extra = getIntent().getExtras();
	            String crop = (extra == null ? null : extra.getString("crop"));
	            
                // do crop if requested
                if(crop == null) {
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Uri u = data.getData();
                    if(u != null) {
                        Intent cropIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        cropIntent.setData(u);
                        cropIntent.setClass(this, CropImage.class);
                        cropIntent.putExtras(extra);
                        startActivityForResult(cropIntent, 16384);
                    }
                }
	        } else if(requestCode == 16384 && resultCode == RESULT_OK) {
	            
                setResult(resultCode, data);
                finish();
	        }
        } finally {
            // Cleared in finally, so a saved camera path is never reused by a later result.
            sCameraTakenSavedPath = null;
        }
    }
    
    /**
     * Returns true only when storage is MEDIA_MOUNTED, a retained object exists, and at least one
     * of its album arrays is non-null. In that case the adapter is rebuilt from the retained state
     * and the previous selection is restored. A failed cast or lookup is logged and falls back to
     * a fresh load.
     */
    private boolean initNonConfigChangeObject() {
        boolean useOldData = false;

        String status = Environment.getExternalStorageState();
        boolean noSd = Environment.MEDIA_NOFS.equals(status) || Environment.MEDIA_REMOVED.equals(status);
        // mounted is true whenever the state is anything other than MEDIA_MOUNTED.
        boolean mounted = !Environment.MEDIA_MOUNTED.equals(status);
        
        if(noSd || mounted) {
            return useOldData;
        }

        Object obj = getLastNonConfigurationInstance();
        if(obj != null)
            useOldData = true;

        if(useOldData) {
            try {
                RetainObject retain = (RetainObject) obj;
                int selectedPos = (Integer) retain.get("adapter_idx", 0);
                mAlbums = (Album[]) retain.get("adapter_data", null);
                mHiddenAlbums = (Album[]) retain.get("hidden_albums", null);
                mIsExpandHiddenAlbum = (Boolean) retain.get("is_expand", false);
                mHiddenAlbumRoot = (Album) retain.get("hidden_albums_root", null);
                mVirtualAlbumCount = (Integer) retain.get("virtual_album", 0);
                if(mAlbums == null && mHiddenAlbums == null) {
                    useOldData = false;
                } else {
                    // The cast is not checked; it relies on the map stored by
                    // onRetainNonConfigurationInstance.
                    mBitmapCache = (HashMap<Album, Media>) retain.get(RETAIN_CACHE, new HashMap<Album, Media>());
                    
                    createFooter(getString(R.string.footer_msg_albums_count, (mAlbums != null?mAlbums.length:0)));
                    mAdapter = new AlbumsAdapter();
                    mListView.setAdapter(mAdapter);
                    mListView.setOnScrollListener(mAdapter);
                    mListView.setOnItemClickListener(mAdapter);
                    mAdapter.setOnWrapperItemClickListener(this);
                    if(mFooter != null && mListView != null)
                        mListView.removeFooterView(mFooter);
                    mListView.setSelection(selectedPos);
                    
                    setBotBarImageBtnVisibility(true);
                    
                }
                // The dialog bundle is restored even when the arrays were not, so a dialog that
                // was open can be prepared again.
                mDialogBundle = (Bundle) retain.get("dialog_data", null);
            } catch(Exception e) {
                Log.e(TAG, "restore data from non-config change object occur error", e);
                useOldData = false;
            }
        }
        return useOldData;
    }

    /**
     * Hides the buttons and shows a loading message, then branches on the storage state. No
     * filesystem or removed storage shows NOSDCARD. Any state other than MEDIA_MOUNTED shows
     * MOUNTED. Only a mounted card starts the worker load.
     */
    private void createAdapterAndData() {
        
    	setBotBarImageBtnVisibility(false);
        showBotBarWaitMsg(R.string.bottom_msg_get_albums);
        String status = Environment.getExternalStorageState();
        Log.v(TAG, "status " + status);
        boolean noSd = Environment.MEDIA_NOFS.equals(status) || Environment.MEDIA_REMOVED.equals(status);
        boolean mounted = !Environment.MEDIA_MOUNTED.equals(status);
        
        if(noSd) {
            statSdcardMode(SdCardStat.NOSDCARD);
        } else if(mounted) {
            statSdcardMode(SdCardStat.MOUNTED);
        } else {
            mWorkerHandler.post(mLocalAlbumPrepareRunnable);
        }
    }
    
    /**
     * Reads the string preference "albums_sort": "0" means latest, "1" oldest, "2" alphabetical,
     * and any other number, such as "5", means latest. A missing key keeps the current mSortType.
     * A value that is not a number throws and resets it to latest.
     */
    private void setSortType() {
        String sortOption = PreferenceManager.getDefaultSharedPreferences(this).getString("albums_sort", null);
        try {
            if(sortOption != null) {
                int value = Integer.parseInt(sortOption);
                mSortType = (value == 0?DataCenter.SortType.SORT_ALBUM_BY_LATEST: 
                                (value == 1?DataCenter.SortType.SORT_ALBUM_BY_OLDEST: 
                                    (value == 2?DataCenter.SortType.SORT_ALBUM_BY_ALPHABETICAL:DataCenter.SortType.SORT_ALBUM_BY_LATEST)));
            }
        } catch(Exception e) {
            e.printStackTrace();
            mSortType = DataCenter.SortType.SORT_ALBUM_BY_LATEST;
        }
    }
    
    /**
     * Does nothing for the order already in use. With data loaded, the arrays are re-sorted on the
     * worker. Without data, a full load runs, and it picks up the new mSortType.
     */
    private void sortAlbums(DataCenter.SortType sort) {
        if(sort != mSortType) {
            mSortType = sort;
            Log.v(TAG, "Use sort " + mSortType);
            
        	if(mAlbums != null) {
                mWorkerHandler.post(mSortRunnable);
            } else {
                createAdapterAndData();
            }
        }
    }
    
    /**
     * Paired with unregisterSharedPrefListener in onResume and onDestroy.
     */
    private void registerSharedPrefListener() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    private void unregisterSharedPrefListener() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    /**
     * In portrait, setHeader gets a null container; in landscape it gets R.id.header_view. The
     * header shows the card's available and total sizes. The icon bitmap is kept in mBuddyIcon so
     * onDestroy can recycle it.
     */
    private View createHeader() {
        boolean createHeaderInListView = true;
        int buddyIconRes = R.drawable.local_photo_user_icon;
        String titleText = getString(R.string.dashboard_local_photo);
        String extra = new StringBuilder().append(getString(R.string.header_msg_available_size)).append(Utils.getSystemFormatSize(this, Utils.sdCardAvailableSizeCheck())).toString();
        String summaryText = new StringBuilder().append(getString(R.string.header_msg_total_size)).append(Utils.getSystemFormatSize(this, Utils.sdCardTotalSizeCheck())).toString();
        String updateTime = null;
        
    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            createHeaderInListView = true;
        } else {
            createHeaderInListView = false;
        }
    	
    	mBuddyIcon = BitmapFactory.decodeResource(getResources(), buddyIconRes);
        return (createHeaderInListView ? 
                super.setHeader(null, titleText, summaryText, extra, updateTime, mBuddyIcon)
                : super.setHeader(findViewById(R.id.header_view), titleText, summaryText, extra, updateTime, mBuddyIcon));
    }
    
    /**
     * Needs both the list and the adapter. Screen orientation stays locked until
     * changeToNormalMode releases it, and the adapter redraw shows the selection state.
     */
    private void changeToSinglePickMode(final int pickOperation) { 
        if(mListView != null && mAdapter != null) {
            mPickOperation = pickOperation;
            lockScreenOrientation();
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            singleChoiceUI(pickOperation); 
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same setup as single pick, but in CHOICE_MODE_MULTIPLE, where getView draws checkboxes on
     * the rows that can be picked.
     */
    private void changeToMultiPickMode(final int pickOperation) { 
        if(mListView != null && mAdapter != null) {
            mPickOperation = pickOperation;
            lockScreenOrientation();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            multiChoiceUI(pickOperation); 
            mAdapter.notifyDataSetChanged();
        }
    }
    
    private void changeToSetting() {
        Intent intent = new Intent();
        intent.setClass(this, Settings.class);
        // pass pick actions on to the settings screen
        String action = getIntent().getAction();
        // A pick action is passed on, so the settings screen knows it is part of a pick flow.
        if(Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
            intent.setAction(action);
        }
        startActivity(intent);
    }
    
    /**
     * The SpreadManager is created on first use. The default listener stores the chosen intent and
     * enters multi or single pick mode, depending on the share mode chosen. A caller can supply
     * its own listener to share one known album directly.
     */
    private void showShareDialog(int shareMode, final int pickOperation, SpreadManager.OnShareItemClickListener listener) {
        if(mSpreadMgr == null) {
            mSpreadMgr = new SpreadManager(VideoAlbumActivity.this);
        }
        showShareChooser(mSpreadMgr, shareMode,
                listener == null ? 
                new SpreadManager.OnShareItemClickListener() {
                    
                    @Override
                    public void onClick(Intent intent, int shareMode) {
                        onEvent("menu-videoalbum-share");
                        mShareIntent = intent;
                        if(shareMode == SpreadManager.SHARE_MODE_MULTI) {
                            changeToMultiPickMode(pickOperation);
                        } else if(shareMode == SpreadManager.SHARE_MODE_SINGLE) {
                            changeToSinglePickMode(pickOperation);
                        }
                    }
                }
                : listener);
        
    }
    
    /**
     * Undoes the pick setup: orientation is released, the choice mode reset, checks cleared, and
     * the normal bar restored. mPickOperation is reset last, after the redraw request. mAdapter
     * must be non-null here.
     */
    private void changeToNormalMode() {
        releaseScreenOrientation();
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        unCheckedAllItem();
        normalUI();
        mAdapter.notifyDataSetChanged();
        mPickOperation = PICK_NONE;
    }
    
    @Override
    protected void normalUI() {
        super.normalUI();
        if(mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            setTitleBarExtensionLBtn(isPickAction()?0:mCameraIconResId, mOnBottomLeftBtnClickListener);
            setTitleBarExtensionRBtn(!isPickAction()?(!isLocalView()?mRefreshIconResId:mMoreIconResId):0, mOnBottomRightBtnClickListener);
        }
        mListView.setOnItemClickListener(mAdapter);
        mAdapter.setOnWrapperItemClickListener(this);
    }
    
    @Override
    protected void multiChoiceUI() {
        if(mCheckedAlbumList.isEmpty()) {
            setBotBarBtnVisibility(false, true);
            setBotBarImageBtnVisibility(false);
            showBotBarAlertMsg(R.string.bottom_msg_choose_albums);
        } else {
            hideBotBarMsg();
            setBotBarBtnVisibility(true, true);
            setBotBarLBtnText(R.string.btn_cancel);
            setBotBarRBtnText(R.string.btn_next);
        }
    }
    
    /**
     * Toggles one album. The album's mark flag and its membership in mCheckedAlbumList always
     * change together.
     */
    private void setAlbumMark(Album album) {
        if(album.isMark()) {
            mCheckedAlbumList.remove(album);
            album.setMark(false);
        } else {
            mCheckedAlbumList.add(album);
            album.setMark(true);
        }
    }
    
    /**
     * Wires Next and Cancel, in the bottom bar and, when that bar is hidden, in the title bar, to
     * multiChoiceFinish. Row taps then toggle marks, skipping albums not eligible for the
     * operation. The fake root row still expands and collapses, because the adapter handles fake
     * rows before it calls this listener.
     */
    private void multiChoiceUI(final int pickOperation) {
        multiChoiceUI();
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
            }
        });
        
        if(mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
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
        
        mAdapter.setOnWrapperItemClickListener(new OnWrapperItemClickListener() {
            
            @Override
            public void onGroupItemClickListener(AdapterView<?> parent,
                    View v, int position, int subPosition, long id) {
                general(parent, v, position, subPosition, id);
            }
            
            @Override
            public void onChildItemClickListener(AdapterView<?> parent,
                    View v, int position, int subPosition, long id) {
                general(parent, v, position, subPosition, id);
            }
            
            private void general(AdapterView<?> parent,
                    View v, int position, int subPosition, long id) {
                ViewHolder holder = (ViewHolder) v.getTag();
                Album album = holder.mUsedAlbum;
                if(mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE 
                        && !isIgnorePickHide(album, mPickOperation)) {
                    setAlbumMark(album);
                    multiChoiceUI();
                }
            }
        });
        
    }
    
    /**
     * Only Next runs the operation. Both buttons then return to normal mode, which clears
     * mCheckedAlbumList, so each operation copies the selection first.
     */
    private void multiChoiceFinish(boolean nextPressed, int pickOperation) {
        if(nextPressed) {
            if(pickOperation == PICK_SHARE) {
                multiShare();
            } else if(pickOperation == PICK_DELETE) {
            	multiDelete();
            } else if(pickOperation == PICK_HIDE) {
                multiHide();
            }
        }
        changeToNormalMode();
    }
    
    /**
     * Replaces the list's item-click listener directly. Tapping the fake root toggles the hidden
     * group and stays in single mode; any other row ends the pick.
     */
    private void singleChoiceUI(final int pickOperation) {
        super.singleChoiceUI();
        setBotBarImageBtnVisibility(false);
        showBotBarAlertMsg(R.string.bottom_msg_choose_album);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                ViewHolder holder = null;
                Album album = null;
                if(v.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) v.getTag();
                } else {
                    holder = null;
                }
                if(holder != null) {
                    album = holder.mUsedAlbum;
                }
                if(album.isFakeAlbum()) {
                    mIsExpandHiddenAlbum = !mIsExpandHiddenAlbum;
                    mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
                } else {
                    singleChoiceFinish(pickOperation, album);
                }
            }
        });
    }
    
    /**
     * Only PICK_DELETE leads to an action, the confirm dialog; every operation then returns to
     * normal mode.
     */
    private void singleChoiceFinish(int pickOperation, Album pickedAlbum) {
        
        if(pickOperation == PICK_DELETE) {
        	deleteConfirmDialog(pickedAlbum);
        }
        
        changeToNormalMode();
    }
    
    /**
     * Collecting photo URIs blocks, so it runs on the worker. The chooser is started back on the
     * UI thread. If the album yields no URIs, the intent is started without a stream or type.
     */
    private void singleShare(final Album album) {
        showBotBarWaitMsg(R.string.bottom_msg_wait_collected_data);
        mWorkerHandler.post(new Runnable() {
            
            @Override
            public void run() {
                ArrayList<Parcelable> uriList = new ArrayList<Parcelable>();
                prepareSpreadAlbumData(album, uriList);
                if(uriList != null && uriList.size() > 0) {
                    mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    mShareIntent.setType(isVideo() ? "video/*" : "image/*");
                }
                
                mHandler.post(new Runnable() {
                    public void run() {
                        startActivity(mShareIntent);
                        changeToNormalMode();
                    }
                });
            }
        });
    }
    
    private void multiShare() {
        // use ArrayList instead of CheckedAlbumList. Since CheckedAlbumList will be cleared in changeToNormalMode.
        final ArrayList<Album> shareList = new ArrayList<Album>(mCheckedAlbumList); 
        
        showBotBarWaitMsg(R.string.bottom_msg_wait_collected_data);
        mWorkerHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // If the copied list is empty, nothing is posted and no intent is started.
                if(shareList != null && shareList.size() > 0) {
                    ArrayList<Parcelable> uriList = new ArrayList<Parcelable>();
                    Iterator<Album> itr = shareList.iterator();
                    while(itr.hasNext()) {
                        Album album = itr.next();
                        prepareSpreadAlbumData(album, uriList);
                    }
                    
                    if(uriList != null && uriList.size() > 0) {
                        mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        mShareIntent.setType(isVideo() ? "video/*" : "image/*");
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(mShareIntent);
                            changeToNormalMode();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Loads the album's photos, newest first, into the album, then appends each photo's full-size
     * URI. Null entries are logged and skipped. It blocks, so callers run it on the worker.
     */
    private void prepareSpreadAlbumData(Album album, ArrayList<Parcelable> dataArray) {
        if(album != null) {
            mDataCenter.getAlbumPhotos(this, album, DataCenter.SortType.SORT_PHOTO_BY_LATEST);
            int count = album.getCount();
            for(int i = 0; i < count; i++) {
                Photo photo = album.getPhotoAt(i);
                if(photo == null) {
                    Log.e(TAG, "can't collect photo info because of NULL problem");
                } else {
                    dataArray.add(photo.fullSizeImageUri());
                }
            }
        }
    }
    
    /**
     * Marks are cleared on every checked album before the list is emptied, so no Album object
     * keeps a stale isMark that would show as checked in a later pick.
     */
    private void unCheckedAllItem() {
        if(mListView != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.clearChoices();
            clearCheckedList();
            for(Album a: mCheckedAlbumList) {
                a.setMark(false);
            }
            mCheckedAlbumList.clear();
        }
    }
    
    /**
     * Removes every pending load, scan check and UI callback, so nothing queued runs after
     * destroy.
     */
    private void removeCallbacks() {
        mWorkerHandler.removeCallbacks(mLocalAlbumPrepareRunnable);
        mWorkerHandler.removeMessages(MSG_CHECK_MEDIA_SCAN);
        mHandler.removeCallbacks(mNormalUIRunnable);
        mHandler.removeMessages(MSG_SHOW_MEDIA_SCAN);
        mHandler.removeMessages(MSG_DISMISS_MEDIA_SCAN);
    }
    
    /**
     * Built with mHandler, declared earlier, so onChange runs on the UI thread. It only sets a
     * flag; the reload waits for onResume.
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
    
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Only a change to "albums_sort" marks the data as updated, but the sort type is read
            // again for every key that changes.
            mIsDataUpdated |= key != null && key.equals("albums_sort");
            setSortType();
        }
    };
    
    @Override
    protected void checked(int position) {
        if(mListView != null) {
            mListView.setItemChecked(position, true);
            super.checked(position);
        }
    }
    
    @Override
    protected void unChecked(int position) {
        if(mListView != null) {
            mListView.setItemChecked(position, false);
            super.unChecked(position);
        }
    }
    
    /**
     * Shows the storage-state panel with the icon and message for the given stat, and hides the
     * bottom buttons and messages behind it.
     */
    private void statSdcardMode(SdCardStat stat) {
        View v = findViewById(R.id.sdcard_state_panel);
        v.setVisibility(View.VISIBLE);
        setBotBarImageBtnVisibility(false);
        hideBotBarMsg();
        ImageView icon = (ImageView)findViewById(R.id.sdcard_stat_icon);
        icon.setImageResource(stat.drawable());
        TextView text = (TextView)findViewById(R.id.sdcard_stat_text);
        text.setText(stat.message());
    }

    @Override
    protected Dialog onFirstTimeCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DLG_WAIT_DELETE:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.alert_msg_wait_for_delete));
            break;
        case DLG_CONFIRM_DELETE_ALBUM:
            AlertDialog.Builder builderConfirmDelete = new AlertDialog.Builder(this);
            builderConfirmDelete
                .setTitle(R.string.menu_delete)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, null)
                .setMessage(""); // for onPrepare
            dialog = builderConfirmDelete.create();
            break;
        case DLG_WAIT_HIDE:
            ProgressDialog waitForHideDlg = new ProgressDialog(this);
            waitForHideDlg.setMessage(getString(R.string.alert_msg_wait_for_hide));
            dialog = waitForHideDlg;
            break;
        case DLG_SORT:
            AlertDialog.Builder popupSortMenu = new AlertDialog.Builder(this);
            ArrayAdapter<String> sortOptions = 
                new ArrayAdapter<String>(this, R.layout.simple_list_item_1, 
                        R.id.text1, new String[] { 
                        getString(R.string.menu_sort_latest_first),
                        getString(R.string.menu_sort_oldest_first),
                        getString(R.string.menu_sort_alphabetical)});
            popupSortMenu.setAdapter(sortOptions, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0) {
                        sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_LATEST);
                    } else if(which == 1) {
                        sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_OLDEST);
                    } else if(which == 2) {
                        sortAlbums(DataCenter.SortType.SORT_ALBUM_BY_ALPHABETICAL);
                    }
                }
            });
            dialog = popupSortMenu.create();
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialogGeneric(int id, Dialog dialog, Bundle args) {
        if(args != null) {
            Album album = null;
            ArrayList<Album> deleteAlbum = null;
            switch(id) {
            case DLG_CONFIRM_DELETE_ALBUM:
                AlertDialog deleteDialog = (AlertDialog) dialog;
                album = args.getParcelable("delete_album");
                deleteAlbum = (ArrayList<Album>) args.getSerializable("delete_albums");
                if(deleteAlbum == null && album == null) {
                    Log.e(TAG, "there is no album(s) to be delete, it shouldn't have such mistake");
                }
                deleteDialog.setMessage(deleteAlbum != null?
                        getString(R.string.alert_msg_confirm_delete_albums, deleteAlbum.size()):
                        getString(R.string.alert_msg_confirm_delete_album, (album != null?album.getName():"")));
                final ArrayList<Album> deleteAlbumDefDlg = deleteAlbum;
                final Album albumDefDlg = album;
                deleteDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        
                    }
                });
                deleteDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // OK shows the wait dialog at once. The delete runs on the worker, and
                        // deleteAlbumsProcedure dismisses the dialog.
                        DialogRequest request = new DialogRequest();
                        request.type = DLG_WAIT_DELETE;
                        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
                        
                        if(deleteAlbumDefDlg != null) {
                            Message.obtain(mWorkerHandler, MSG_DELETE_ALBUMS, deleteAlbumDefDlg).sendToTarget();
                        } else {
                            Message.obtain(mWorkerHandler, MSG_DELETE_ALBUM, albumDefDlg).sendToTarget();
                        }
                    }
                });
                break;
            }
        }
    }
    
    
    
    
    /**
     * Runs on the worker. The decoder is paused, which also empties its queue, while albums are
     * deleted. Afterwards the wait dialog is dismissed, the NOPHOTO panel is posted if no albums
     * remain, and the footer and list are refreshed.
     */
    private void deleteAlbumsProcedure(boolean multiple, ArrayList<Album> deleteList) {
        DialogRequest request = new DialogRequest();
        if(mDataCenter != null && mAlbums != null) {
            lockScreenOrientation();
            
            if(mAdapter != null)
                mAdapter.pause();
            
            deleteAlbums(deleteList);
            
            if(mAdapter != null)
                mAdapter.resume();
            
            request.type = DLG_WAIT_DELETE;
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
            
            if(mAlbums == null || mAlbums.length <= 0) {
                Message.obtain(mHandler, MSG_SHOW_SD_STAT, SdCardStat.NOPHOTO).sendToTarget();
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_HEADER_AND_FOOTER);
            mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
            releaseScreenOrientation();
        } else {
            Log.e(TAG, "data center not created");
        }
    }
    
    /**
     * Returns false for a null list or a failed delete. On success, deleting the camera album
     * lowers mVirtualAlbumCount by one; the loop stops at the first camera album, so the count
     * never drops by more than one. Then the deleted albums are removed from the local arrays.
     */
    private boolean deleteAlbums(ArrayList<Album> deleteList) {
        boolean deleteResult = false;
        if(deleteList == null) {
            return deleteResult;
        }
        Album[] albumAry = new Album[deleteList.size()];
        deleteList.toArray(albumAry);
        
        deleteResult = mDataCenter.deleteAlbums(this, albumAry, isVideo());
        Log.v(TAG, "delete result " + deleteResult);
        if(deleteResult) { // delete success
            for(Album a: albumAry) { // check delete camera roll
                if(DataCenter.CAMERA_IMAGE_BUCKET_ID.equals(a.getBucketId())) {
                    mVirtualAlbumCount--;
                    break;
                }
            }
            removeAlbumFromAry(albumAry);
        }
        return deleteResult;
    }
    
    /**
     * Each album is removed from the visible list if it is there, otherwise from the hidden list,
     * and its cached cover entry is dropped. An array is rebuilt only if its size changed; for
     * example, deleting 2 of 5 visible albums makes mAlbums length 3 and leaves mHiddenAlbums as
     * it was.
     */
    private void removeAlbumFromAry(Album[] albums) {
        ArrayList<Album> list = new ArrayList<Album>(Arrays.asList(mAlbums));
        ArrayList<Album> hiddenList = new ArrayList<Album>(Arrays.asList(mHiddenAlbums));
        int oriListSize = list.size();
        int oriHiddenListSize = hiddenList.size();
        for(Album album: albums) {
            if(album != null) {
                if(list.contains(album)) {
                    list.remove(album);
                } else if(hiddenList.contains(album)) {
                    hiddenList.remove(album);
                } else {
                    continue;
                }
                mBitmapCache.remove(album);
            }
        }
        
        int afterListSize = list.size();
        int afterHiddenListSize = hiddenList.size();
        if(oriListSize != afterListSize) {
            mAlbums = new Album[afterListSize];
            list.toArray(mAlbums);
        }
        if(oriHiddenListSize != afterHiddenListSize) {
            mHiddenAlbums = new Album[afterHiddenListSize];
            hiddenList.toArray(mHiddenAlbums);
        }
        Log.d(TAG, "after removed, album count " + mAlbums.length + ", hidden album count " + mHiddenAlbums.length);
    }

    /**
     * The selection is copied into the dialog bundle, because changeToNormalMode clears
     * mCheckedAlbumList right after this call.
     */
    private void multiDelete() {
        DialogRequest request = new DialogRequest();
        request.type = DLG_CONFIRM_DELETE_ALBUM;
        ArrayList<Album> list = new ArrayList<Album>(mCheckedAlbumList);
        request.bundle.putSerializable("delete_albums", list);
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
    }
    
    /**
     * A null album shows no dialog.
     */
    private void deleteConfirmDialog(Album album) {
        if(album != null) {
            DialogRequest request = new DialogRequest();
            request.type = DLG_CONFIRM_DELETE_ALBUM;
            request.bundle.putParcelable("delete_album", album);
            Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
        }
    }
    
    /**
     * The wait dialog is posted before the worker message, so it is up while the albums are
     * hidden; setAlbumsToHide dismisses it.
     */
    private void multiHide() {
        // show wait dialog
        DialogRequest request = new DialogRequest();
        request.type = DLG_WAIT_HIDE;
        ArrayList<Album> list = new ArrayList<Album>(mCheckedAlbumList);
        
        Message.obtain(mHandler, MSG_SHOW_WAIT_DIALOG, request).sendToTarget();
        
        Message.obtain(mWorkerHandler, MSG_HIDE_ALBUMS, list).sendToTarget();
    }
    
    /**
     * If hiding succeeds, the album moves from mAlbums into its sorted place in mHiddenAlbums. Its
     * cached row view is dropped, so getView inflates the hidden-row layout for it next time. The
     * redraw is sent whether or not hiding succeeded.
     */
    private void setAlbumToHide(Album album) {
        if(mDataCenter.hideAlbum(this, album, isVideo())) {
            mAlbums = mDataCenter.removeAlbumFromList(album, mAlbums);
            mHiddenAlbums = mDataCenter.insertAlbumIntoList(album, mHiddenAlbums, mSortType);
            
            mHandler.sendEmptyMessage(MSG_UPDATE_HEADER_AND_FOOTER);
            
            boolean removeViewSuccess = mAdapter.removeView(album);
            Log.i(TAG, "remove view from hidden album list is " + removeViewSuccess);
        }
        mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
    }
    
    /**
     * The reverse of setAlbumToHide. The album goes back into mAlbums with the keep-at-top names
     * respected, and its cached row view is dropped, so it is inflated with the normal layout
     * again.
     */
    private void setAlbumToUnHide(Album album) {
        if(mDataCenter.unHideAlbums(this, album, isVideo())) {
            mHiddenAlbums = mDataCenter.removeAlbumFromList(album, mHiddenAlbums);
            mAlbums = mDataCenter.insertAlbumIntoList(album, mAlbums, mSortType,
                    keepAtTopNames());
            
            mHandler.sendEmptyMessage(MSG_UPDATE_HEADER_AND_FOOTER);
            
            boolean removeViewSuccess = mAdapter.removeView(album);
            Log.i(TAG, "remove view from hidden album list is " + removeViewSuccess);
        }
        mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
    }
    
    /**
     * A null list only dismisses the wait dialog. On success each album leaves mAlbums and the
     * view cache, and then all of them are inserted into mHiddenAlbums in one call. The finally
     * block dismisses the wait dialog even if hiding throws.
     */
    private boolean setAlbumsToHide(ArrayList<Album> list) {
        boolean result = false;
        if(list == null) {
            DialogRequest request = new DialogRequest();
            request.type = DLG_WAIT_HIDE;
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
            return result;
        }
        
        try {
            Album[] albumAry = new Album[list.size()];
            list.toArray(albumAry);
            result = mDataCenter.hideAlbums(this, albumAry, isVideo());
            if(result) {
                for(Album removed: albumAry) {
                    mAlbums = mDataCenter.removeAlbumFromList(removed, mAlbums);
                    boolean removeViewSuccess = mAdapter.removeView(removed);
                    Log.i(TAG, "remove view from hidden album list is " + removeViewSuccess);
                }
                mHiddenAlbums = mDataCenter.insertAlbumsIntoList(albumAry, mHiddenAlbums, mSortType);
                
                mHandler.sendEmptyMessage(MSG_UPDATE_HEADER_AND_FOOTER);
                
                mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
            }
        } finally {
            // cancel wait dialog
            DialogRequest request = new DialogRequest();
            request.type = DLG_WAIT_HIDE;
            Message.obtain(mHandler, MSG_DISMISS_WAIT_DIALOG, request).sendToTarget();
        }
        return result;
    }
    
    @Override
    protected void changeToCamera() {
        if(isVideo()) {
            sCameraTakenSavedPath = mCameraListener.requestCameraTakenInVideoMode(this, null);
        } else {
            super.changeToCamera();
        }
    }
    
    /**
     * Every cached cover is recycled and the map cleared, under the same lock the decode thread
     * uses. Called only when the destroy is not caused by rotation.
     */
    private void releaseBitmapCache() {
        if(mBitmapCache != null) {
            synchronized(mBitmapCache) {
                Set<Map.Entry<Album, Media>> set = mBitmapCache.entrySet();
                Iterator<Map.Entry<Album, Media>> itr = set.iterator();
                while(itr.hasNext()) {
                    Map.Entry<Album, Media> entry = itr.next();
                    Media media = entry.getValue();
                    media.recycle();
                }
                mBitmapCache.clear();
            }
        }
    }
    
    /**
     * Returns true when a row cannot be picked for the current operation. Delete skips albums that
     * are not deletable; hide skips albums that are not hideable or are already hidden. A null
     * album and any other operation are never skipped.
     */
    private boolean isIgnorePickHide(Album album, int currentPickOperation) {
        boolean ignore = false;
        if(album != null) {
            if(currentPickOperation == PICK_DELETE) {
                if(!album.isDeletable()) {
                    ignore = true;
                }
            } else if(currentPickOperation == PICK_HIDE) {
                if(!album.isHideable() || album.isHidden()) {
                    ignore = true;
                }
            }
        }
        return ignore;
    }

    @Override
    public void onListItemClick(MenuItem item, Intent intent) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        View v = info.targetView;
        Album album = null;
        ViewHolder holder = null;
        Object tag = v.getTag();
        if(tag != null && tag instanceof ViewHolder) {
            holder = (ViewHolder) tag;
        } else {
            holder = null;
        }
        if(holder != null) {
            album = holder.mUsedAlbum;
        }
        
        if(item.getItemId() == R.id.menu_share) {
            onEvent("action-videoalbum-quick-menu-share");
            mShareIntent = intent;
            singleShare(album);
        } else if(item.getItemId() == R.id.menu_hide_album) {
            onEvent("action-videoalbum-quick-menu-hide");
            Message.obtain(mWorkerHandler, MSG_HIDE_ALBUM, album).sendToTarget();
        } else if(item.getItemId() == R.id.menu_unhide_album) {
            onEvent("action-videoalbum-quick-menu-unhide");
            Message.obtain(mWorkerHandler, MSG_UNHIDE_ALBUM, album).sendToTarget();
        }
        
    }
    
    @Override
	public void onGroupItemClickListener(AdapterView<?> parent, View v,
			int position, int subPosition, long id) {
    	changeToVideoActivity(v, subPosition);
	}

	@Override
	public void onChildItemClickListener(AdapterView<?> parent, View v,
			int position, int subPosition, long id) {
		changeToVideoActivity(v, subPosition);
	}

	/**
	 * Stored as each row view's tag. mUsedAlbum lets click and menu handlers map a row back to its
	 * album without working out the list position.
	 */
	class ViewHolder {
        TextView title;
        TextView count;
        TextView summary;
        ImageView icon;
        ImageView indicator;
        Album mUsedAlbum;
    }

    /**
     * Maps list positions onto two arrays. With V = mVirtualAlbumCount and H hidden albums
     * expanded, rows 0 to V-1 come from mAlbums, rows V to V+H-1 from mHiddenAlbums, and later
     * rows from mAlbums shifted back by H. For example, V=2, six albums and H=3 give 9 rows;
     * position 3 is hidden[1] and position 6 is mAlbums[3].
     */
    class AlbumsAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
        
        protected static final String TAG = "AlbumsAdapter";
        private int mScrollState;
        private int mPrevScrollState;
        private DecodeThread mDecoder;

        private OnWrapperItemClickListener mOnWrapperItemClickListener;
        
        /**
         * Posted when scrolling stops, so decoding resumes only once the list is idle.
         */
        private Runnable mDecodeWaker = new Runnable() {
            @Override
            public void run() {
                if(mDecoder != null)
                    mDecoder.wakeUp();
            }
        };
        
        /**
         * One view per album, kept whatever convertView is passed, so each album keeps its own
         * row. The decode thread also uses it to find the row whose icon it should update.
         */
        private HashMap<Album, View> mViewCache = new HashMap<Album, View>();
        /**
         * Debounce interval, in milliseconds, for notifyDataSetChanged.
         */
        private static final int FORCE_LAYOUT_INTERVAL = 300;
        
        /**
         * The decode thread starts at construction, so stop() must be called before this adapter
         * is replaced or destroyed.
         */
        public AlbumsAdapter() {
            mDecoder = new DecodeThread();
            mDecoder.start();
            
            forceDataSetChange();
        }
        
        public void setOnWrapperItemClickListener(OnWrapperItemClickListener l) {
            mOnWrapperItemClickListener = l;
        }
        
        @Override
        public int getCount() {
            int count = 0;
            // The hidden albums are counted only when the group is expanded and not empty.
            if(mIsExpandHiddenAlbum && mHiddenAlbums != null && mHiddenAlbums.length > 0) {
                count = (mAlbums == null?0:mAlbums.length) + (mHiddenAlbums == null?0:mHiddenAlbums.length);
            } else {
                count = mAlbums != null?mAlbums.length:0;
            }
            
            return count;
        }
        
        public boolean isGetHiddenItem(int position) {
            // True for positions from mVirtualAlbumCount up to, but not including,
            // mVirtualAlbumCount plus the hidden count, and only while the group is expanded.
            if(mIsExpandHiddenAlbum && mHiddenAlbums != null && mHiddenAlbums.length > 0) {
                int hiddenRangeBegin = mVirtualAlbumCount;
                int hiddenRangeEnd = mVirtualAlbumCount + mHiddenAlbums.length;
                if(position >= hiddenRangeBegin && position < hiddenRangeEnd) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public Object getItem(int position) {
            Album album = null;
            try {
                if(isGetHiddenItem(position)) {
                    int hiddenPos = position - mVirtualAlbumCount;
                    album = mHiddenAlbums[hiddenPos];
                } else {
                    // Positions after the hidden block are shifted back by the hidden count to
                    // index mAlbums.
                    if(mIsExpandHiddenAlbum 
                            && mHiddenAlbums != null 
                            && mHiddenAlbums.length > 0
                            && position > (mVirtualAlbumCount + mHiddenAlbums.length - 1)) {
                        position -= mHiddenAlbums.length;
                    }
                    album = mAlbums != null?mAlbums[position]:null;
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "getItem occur out of bound " + position + "," + " albums len " + (mAlbums == null?0:mAlbums.length) + ", hidden albums len " + (mHiddenAlbums == null?0:mHiddenAlbums.length), e);
            }
            return album;
        }

        @Override
        public long getItemId(int position) {
            long itemId = position;
            if(isGetHiddenItem(position)) {
                int hiddenPos = position - mVirtualAlbumCount;
                itemId = hiddenPos*position;
            }
                
            return itemId;
        }
        
        @Override
        public void notifyDataSetChanged() {
            mHandler.removeMessages(MSG_FORCE_NOTIFY_CHANGE);
            mHandler.sendEmptyMessageDelayed(MSG_FORCE_NOTIFY_CHANGE, FORCE_LAYOUT_INTERVAL);
        }
        
        /**
         * Notifies observers at once, without the delay.
         */
        public void forceDataSetChange() {
            super.notifyDataSetChanged();
        }
        
        @Override
        public int getViewTypeCount() {
            return 3;
        }
        
        @Override
        public int getItemViewType(int position) {
            // 0 marks a hidden row, 1 the root row when expanded, and -1 is
            // AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle ordinary rows.
            return isGetHiddenItem(position)?0:((mIsExpandHiddenAlbum && position == (mVirtualAlbumCount - 1))?1:-1);
        }
        
        private void saveView(Album album, View view) {
            synchronized(mViewCache) {
                mViewCache.put(album, view);
            }
        }
        
        private View getView(Album album) {
            synchronized(mViewCache) {
                return mViewCache.get(album);
            }
        }
        
        public boolean removeView(Album album) {
            synchronized(mViewCache) {
                View removedView = mViewCache.remove(album); 
                return removedView != null;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
        	int layoutId = R.layout.album_list_item;
        	Album album = (Album) getItem(position);
            if(album != null) {
                if(album.isHidden()) {
                    layoutId = R.layout.album_sub_list_item;
                } else if(album.isFakeAlbum()) {
                    layoutId = R.layout.album_fake_list_item;
                } 
            } 
            view = getView(album);
            ViewHolder holder = null;
            
            if(view == null) {
                view = mInflater.inflate(layoutId, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.summary = (TextView) view.findViewById(R.id.summary);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.indicator = (ImageView) view.findViewById(R.id.indicator);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            
            if(album != null) {
                // selection
                if(album.isFakeAlbum()) {
                    if(holder.indicator != null)
                        holder.indicator.setImageBitmap(mIsExpandHiddenAlbum?mExpandIndicator:mCollapseIndicator);
                } else {
                    if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                        if(isIgnorePickHide(album, mPickOperation)) {
                            if(holder.indicator != null)
                                holder.indicator.setImageBitmap(mIndicator);
                        } else {
                            if(holder.indicator != null)
                                holder.indicator.setImageBitmap(album.isMark()?mCheckBoxOn:mCheckBoxOff);
                        }
                    } else {
                        if(holder.indicator != null)
                            holder.indicator.setImageBitmap(mIndicator);
                    }
                }
                
                String title = album.getName();
                if(holder.title != null) holder.title.setText(title);
                
                if(holder.count != null) holder.count.setText(new StringBuilder().append(" (").append(album.isFakeAlbum()?(mHiddenAlbums != null?mHiddenAlbums.length:0):album.getCount()).append(")").toString());
                
                String time = album.getStrModifiedTime();
                // Without a modified time the summary line is hidden instead of left empty.
                if(TextUtils.isEmpty(time)) {
                    if(holder.summary != null) holder.summary.setVisibility(View.GONE);
                } else {
                   if(holder.summary != null) holder.summary.setVisibility(View.VISIBLE);
                   if(holder.summary != null) holder.summary.setText(getString(R.string.title_bar_update_time, time));
                }
    
                Media media = getMedia(album);
                if(media != null) {
                    if(holder.icon != null) holder.icon.setImageBitmap(media.mBitmap);
                } else {
                    if(holder.icon != null) holder.icon.setImageResource(R.drawable.album_load_bkg);
                    mDecoder.addRequest(album);
                }
                
                holder.mUsedAlbum = album;
                // Cached even when the view was reused, so the view-to-album link stays current.
                saveView(album, view);
            }
            return view;
        }
        
        public Media getMedia(Album album) {
            synchronized(mBitmapCache) {
                Media media = mBitmapCache.containsKey(album)?mBitmapCache.get(album):null;
                return media;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mHandler.removeCallbacks(mDecodeWaker);
            mPrevScrollState = mScrollState;
            mScrollState = scrollState;
            if(mPrevScrollState == ListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != mPrevScrollState) {
                mListView.invalidateViews(); // force to redraw
            }
            if(scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE)
                mHandler.post(mDecodeWaker);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ViewHolder holder = (ViewHolder) v.getTag();
            Album album = holder.mUsedAlbum;
            if(album != null) {
                if(album.isFakeAlbum()) {
                    mIsExpandHiddenAlbum = !mIsExpandHiddenAlbum;
                    mHandler.sendEmptyMessage(MSG_FORCE_NOTIFY_CHANGE);
                } else if(album.isHidden()){
                    int index = DataCenter.findAlbumInAlbumAry(album, mHiddenAlbums);
                    if(index >= 0 && mOnWrapperItemClickListener != null)
                        mOnWrapperItemClickListener.onChildItemClickListener(parent, v, position, index, id);
                } else {
                	int index = DataCenter.findAlbumInAlbumAry(album, mAlbums);
                	if(index >= 0 && mOnWrapperItemClickListener != null)
                	    mOnWrapperItemClickListener.onGroupItemClickListener(parent, v, position, index, id);
                }
            }
        }
        
        public void release() {
            
        }
        
        /**
         * Ends the decode thread's loop; a decode already under way finishes first.
         */
        public void stop() {
            if(mDecoder != null)
                mDecoder.stopDecode();
        }
        
        public void pause() {
            // Used while albums are deleted. Pausing also drops every queued request.
            if(mDecoder != null)
                mDecoder.pauseDecode();
        }
        
        public void resume() {
            // Requests dropped by pause are added again when getView next binds those rows.
            if(mDecoder != null)
                mDecoder.resumeDecode();
        }
        
        /**
         * Decodes covers one at a time at background priority. The queue works as last in, first
         * out: addRequest puts each album first, and a repeated request moves to the front, so the
         * rows bound most recently decode first.
         */
        class DecodeThread extends Thread {
            private static final String TAG = "DecodeThread";
            private LinkedList<Album> mTaskList;
            private boolean mDone = false;
            private boolean mIsPause = false;

            public DecodeThread() {
                super("albumcover_decode_thread");
                mTaskList = new LinkedList<Album>();
            }
            
            public void stopDecode() {
                mDone = true;
                wakeUp();
            }
            
            public void pauseDecode() {
                mIsPause = true;
                synchronized(mTaskList) {
                    mTaskList.clear();
                }
                wakeUp();
            }
            
            public void resumeDecode() {
                mIsPause = false;
                wakeUp();
            }
            
            public void addRequest(Album album) {
                synchronized(mTaskList) {
                    // Already cached albums are not queued again.
                    if(isBitmapDecoded(album)) {
                        return;
                    }
                    if(mTaskList.contains(album)) {
                        mTaskList.remove(album);
                    }
                    mTaskList.addFirst(album);
                }
                wakeUp();
            }
            
            /**
             * Wakes the run loop when it is waiting on this monitor.
             */
            public void wakeUp() {
                synchronized(this) {
                    notify();
                }
            }
            
            private boolean isBitmapDecoded(Album album) {
                synchronized(mBitmapCache) {
                    return mBitmapCache.containsKey(album);
                }
            }
            
            /**
             * The cover is stored in the cache and on the album. The row's icon is set directly
             * only when the list is idle; during a scroll, the redraw at the end of a fling or the
             * next getView takes it from the cache.
             */
            public void saveBitmap(final Album album, final Media media) {
                synchronized(mBitmapCache) {
                    mBitmapCache.put(album, media);
                }
                album.storeAlbumCover(media);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            View view = getView(album);
                            if(view != null) {
                                ViewHolder holder = (ViewHolder) view.getTag();
                                if(holder != null) {
                                    holder.icon.setImageBitmap(media.mBitmap);
                                    holder.icon.invalidate();
                                }
                            }
                        }
                    }
                });
            }
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                
                while(!mDone) {
                    Album album = null;
                    synchronized(this) {
                        notify();
                        if(mTaskList != null && mTaskList.size() != 0 && mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && !mIsPause) {
                            synchronized (mTaskList) {
                                album = mTaskList.remove(0);
                            }
                        } else {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if(album != null && !isBitmapDecoded(album) && !mIsPause) {
                        Media media = null;
                        try {
                            media = loadCover(album);
                        } catch (DecodeFailException e) {
                            Log.e(TAG, "album " + album.getName() + " can't be decoded", e);
                            continue;
                        }
                        if(media != null)
                            saveBitmap(album, media);
                    }
                }
            }
        }
    }
    
    /**
     * A position below 0, from the context menu's view item, is looked up in the array that holds
     * the album. The album and that array are passed through ActivityTempSpace, which onDestroy
     * releases. Pick actions start the screen for result under request 8192, which
     * onActivityResult handles.
     */
    private void changeToVideoActivity(View v, int position) {
    	ViewHolder holder = (ViewHolder) v.getTag();
    	if(holder == null) {
    		Log.e(TAG, "can't find matched holder");
    	}
        Album album = holder.mUsedAlbum;
        Intent intent = new Intent();
        intent.setClass(this, albumScreen(album));
        // Hidden albums are looked up in mHiddenAlbums and all others in mAlbums.
        intent.putExtra("intent_album_index", position < 0 ? DataCenter.findAlbumInAlbumAry(album, album.isHidden()?mHiddenAlbums:mAlbums): position);
        ActivityTempSpace.tempSave("intent_album", album);
        ActivityTempSpace.tempSave("intent_albums", album.isHidden()?mHiddenAlbums:mAlbums);
        String action = getIntent().getAction();
        if(Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
            intent.setAction(action);
            startActivityForResult(intent, 8192);
        } else {
            startActivity(intent);
        }
    }

    /*
     * What makes this the video album list. AlbumActivity, the photo album list, overrides them.
     */

    protected boolean isVideo() {
        // Also decides which observers onCreate registers, the MIME type of shares and how the
        // camera is started.
        return true;
    }

    protected int titleRes() {
        return R.string.title_video_collection;
    }

    protected DataCenter.AlbumsInfoSet loadAlbums(DataCenter.SortType sort) {
        // Runs on the worker thread from mLocalAlbumPrepareRunnable.
        return mDataCenter.getVideoAlbumsAndHiddenVideoAlbums(this, sort);
    }

    /** The albums kept at the top when the list is sorted: the camera album and the hidden root. */
    protected String[] keepAtTopNames() {
        // The second entry is null when no hidden root was loaded.
        return new String[] {getString(R.string.camera_bucket_video_name), (mHiddenAlbumRoot != null?mHiddenAlbumRoot.getName():null)};
    }

    protected int maxVirtualAlbumCount() {
        // Upper bound used when adding the hidden root raises mVirtualAlbumCount.
        return DataCenter.VIDEO_COLLECTION_MAX_VIRTUAL_ALBUM_COUNT;
    }

    protected Media loadCover(Album album) throws DecodeFailException {
        // Called on the decode thread, never on the UI thread.
        return album.getVideoCoverBitmap(this);
    }

    /** The screen that a row opens. */
    protected Class<?> albumScreen(Album album) {
        // The screen opened for every album row.
        return VideoActivity.class;
    }

    protected void showShareChooser(SpreadManager spreadMgr, int shareMode, SpreadManager.OnShareItemClickListener listener) {
        // Passes the single and multiple share titles used for video.
        spreadMgr.showShareVideoChooser(shareMode, R.string.single_video_share_title, R.string.multi_video_share_title, listener);
    }

    protected int popupMenuRes() {
        return R.menu.local_albums_video_popup_menu;
    }

    protected int optionsMenuRes() {
        return R.menu.local_albums_video_menu;
    }

    protected int albumMenuRes() {
        return R.menu.local_albums_video_menu_single;
    }

    protected int hiddenAlbumMenuRes() {
        return R.menu.local_albums_video_hide_menu;
    }
}
