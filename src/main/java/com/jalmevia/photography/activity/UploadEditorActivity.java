/*
 * Lets the user review a batch of photos before upload, edit each photo's title, description,
 * location and like, geo and privacy flags, then pick an account and an online album and queue the
 * batch. initNonConfigChangeObject finds the UploadAlbum, from the retained instance, a temp-space
 * entry or share-intent streams, and onCreate builds the form, dialogs and thumbnail gallery
 * around it. onResume posts account loading to mWorkerHandler, and the album runnables fill
 * mAlbumsForCurrUser and tell the UI thread, through mHandler messages, to refresh the spinners.
 * The account, album and user fields are written on the worker thread and read on the UI thread.
 * The form always shows mCurrEditImage: saveEditedImage must run before the current photo changes
 * and restoreEditedImage after, and mStartUploadRunnable stamps every photo and hands the album to
 * UploadProviderHelper.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.FileCacheThread;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.login.FBLoginActivity;
import com.jalmevia.photography.activity.login.FlickrLoginActivity;
import com.jalmevia.photography.activity.login.PicasaLoginActivity;
import com.jalmevia.photography.activity.login.TwitterLoginActivity;
import com.jalmevia.photography.data.BitmapCacheManager;
import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.data.DataCenterException;
import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.photography.data.UploadedData;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.SocialNetworkProvider;
import com.jalmevia.photography.provider.UploadProviderHelper;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.util.Log;
import com.jalmevia.util.LotsWorker;
import com.jalmevia.util.LotsWorker.OnFetchListener;
import com.jalmevia.util.Utils;
import com.jalmevia.widget.GridImageView;
import com.jalmevia.widget.PopupWindow;
import com.jalmevia.widget.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;

public class UploadEditorActivity extends CommonActivity {
    
    private static final String TAG = "UploadEditorActivity";
    /**
     * Bit flags carried in msg.arg1 of MSG_ENABLED_SOMETHING and MSG_DISABLED_SOMETHING; mHandler
     * tests each bit on its own, so arg1 = CANCEL_BTN | UPLOAD_BTN = 3 switches both bottom-bar
     * buttons, while 2 touches only the upload button.
     */
    private static int CANCEL_BTN = 1;
    private static int UPLOAD_BTN = 1 << 1;
    /**
     * Item ids for the gallery's context menu, added by UploadAdapter.onCreateContextMenu and
     * dispatched in onMenuItemSelected, where MENU_REMOVE_ID also needs the position from
     * AdapterContextMenuInfo.
     */
    private static final int MENU_VIEW_ID = 4;
    private static final int MENU_REMOVE_ID = 1;
    private static final int MENU_EDIT_LOCATION = 6;
    /**
     * Message codes for the activity's mHandler, which runs on the UI thread; worker runnables use
     * these codes to reach views and dialogs instead of touching them directly.
     */
    private static final int MSG_UPDATE_USER_SPINNER = 1;
    private static final int MSG_UPDATE_ALBUM_SPINNER = 2;
    private static final int MSG_HIDE_BOT_BAR_MSG = 3;
    private static final int MSG_SHOW_ALERT_MSG = 4;
    private static final int MSG_SHOW_WAIT_MSG = 5;
    private static final int MSG_ENABLED_SOMETHING = 7;
    private static final int MSG_DISABLED_SOMETHING = 8;
    /**
     * Unlike the other MSG_ codes this one is sent to mWorkerHandler and handled in
     * onHandleWorkerMessage, so album creation runs off the UI thread.
     */
    private static final int MSG_CREATE_ALBUM = 6;
    private static final int MSG_FINISH = 9;
    private static final int MSG_SHOW_CREATE_ACCOUNT_DLG = 16;
    private static final int MSG_CLOSE_PREPARE_UPLOAD_DLG = 17;
    private static final int MSG_RELOGIN = 18;
    private static final int MSG_SET_TITLE = 19;
    private static final int MSG_CHANGE_TO_FACEBOOK_LOGIN = 20;
    private static final int MSG_CHANGE_TO_PICASA_LOGIN = 21;
    private static final int MSG_CHANGE_TO_TWITTER_LOGIN = 23;
    private static final int MSG_CHANGE_TO_FLICKR_LOGIN = 24;
    private static final int MSG_SET_TITLE_ICON = 22;
    /**
     * Request codes for the login screens started with startActivityForResult; onActivityResult
     * compares them to decide which service name to store in the "account_type" extra.
     */
    private static final int REQ_RELOGIN = 0x03000000;
    private static final int REQ_PICASA_LOGIN = 0x02000000;
    private static final int REQ_FACEBOOK_LOGIN = 0x01000000;
    private static final int REQ_TWITTER_LOGIN = 0x04000000;
    private static final int REQ_FLICKR_LOGIN = 0x05000000;
    /**
     * Added by the activity's onCreateContextMenu for the location views, and only when the
     * current photo has a usable latitude and longitude.
     */
    private static final int MENU_ITEM_SHOW_ON_MAP = 0x03;
    /**
     * Length cap for the description while a Twitter account is chosen, and the base of the
     * remaining-characters label: 19 typed characters show 100.
     */
    private static final int mTwitterInputMaxCount = 119;
    /**
     * Values stored in mState: album creation sets STAT_NEW_ALBUM and the upload button sets
     * STAT_UPLOAD.
     */
    private static final int STAT_NORMAL = 0;
    private static final int STAT_UPLOAD = 1;
    private static final int STAT_NEW_ALBUM = 2;
    private static final int STAT_CHANGE_ACCOUNT = 2;
    
    /**
     * Photo whose values the form fields show; any change of this field must be preceded by
     * saveEditedImage on the old photo, or the unsaved edits are lost.
     */
    private Photo mCurrEditImage;
    /**
     * Photos queued for upload; the adapter, the upload runnable and the retained instance all
     * read this one object, so a removal in the gallery also removes the photo from the upload.
     */
    private UploadAlbum mAlbum;
    
    /**
     * Set only when the photos do not come from a camera file; onCreate starts a session keyed by
     * the album's cache key and onDestroy releases it for share intents.
     */
    private BitmapCacheManager mBitmapCache;
    private UploadAdapter mAdapter;
    /**
     * Gallery position of the edited photo; restored from "adapter_idx" after rotation, handed to
     * setSelection in createGallery and updated on each selection.
     */
    private int mCurrentSelected;
    /**
     * True when the intent carries "intent_file"; the adapter then keeps one bitmap in
     * mFromCameraBitmap for every position instead of using mBitmapCache.
     */
    private boolean mFromCamera;
    private EditText mTitleEdit;
    private EditText mDescEdit;
    /**
     * The account and album spinners live in mAccountChooserInnerView, not in the activity layout,
     * so they exist and keep their selection even before the chooser dialog is first shown;
     * mStartUploadRunnable reads their positions.
     */
    private Spinner mDialogAlbumChooser;
    private Button mLocationOption;
    private EditText mLocationInput;
    private ProgressDialog mUploadPrepareDialog;
    private AlertDialog mNewAlbumDialog;
    private CheckBox mPublicCheck;
    private CheckBox mPrivateCheck;
    /**
     * Raw preference value of the form "<name>@<service type>"; the loading runnables split it on
     * '@' to find the default account.
     */
    private String mDefaultUploadAccountName;
    /**
     * Account matched as the default by a loading runnable; setAccountSpinner preselects it when
     * no index was retained across rotation.
     */
    private User mUploaderDefaultUser;
    private String mDefaultPrivacy;
    /**
     * 0 means public and 1 private; setPrivacy maps a stored default of "0" to 0 and any other
     * non-null value to 1, and the two checkboxes mirror it.
     */
    private int mPrivacy = 0;
    private AlertDialog mLeaveToHomeDialog;
    private AlertDialog mLeaveToPrevDialog;
    private AlertDialog mCreateAccountDialog;
    private int mState = STAT_NORMAL;
    /**
     * Lets mAllUserLoadedRunnable show the login prompt when no accounts exist; cleared when state
     * is restored after rotation and set again on each pause, so the prompt is not repeated for
     * the same screen after a rotation.
     */
    private boolean mShowCreateDialog = true;
    /**
     * Spinner positions saved in onRetainNonConfigurationInstance; -1 means none. A value of 0 or
     * more overrides the default-account match when users are loaded and selects that album when
     * the spinner is filled.
     */
    private int mAccountIndexBeforeChangeOri = -1;
    private int mAlbumIndexBeforeChangeOri = -1;
    private Gallery mGallery;
    private ArrayAdapter<String> mAlbumAdapter;
    private Spinner mDialogAccountChooser;
    /**
     * Account currently chosen; the ContentObserver clears it and mAllUsers when the users
     * provider changes, which makes the next onResume reload everything.
     */
    private UserWrapper mUser;
    private UserWrapper[] mAllUsers;
    private AlertDialog mAccountChooserDialog;
    private View mAccountChooserInnerView;
    private ToggleButton mLikeButton;
    private CheckBox mEnableGeo;
    /**
     * Becomes true only when MSG_HIDE_BOT_BAR_MSG is handled, and onPrepareOptionsMenu uses it to
     * enable the create-album item.
     */
    private boolean mCanCreateAlbum;
    private String mPicasaUploadSize;
    /**
     * Long sides parsed by loadPreference; they stay 0 when parsing fails, and getUploadLongSide
     * then falls back to 1024.
     */
    private int mPicasaUploadLongSide;
    private CheckBox mEnablePhotoPrivacy;
    private String mFacebookUploadSize;
    private int mFacebookUploadLongSide;
    private String mFlickrUploadSize;
    private int mFlickrUploadLongSide;
    /**
     * Albums of mUser that allow upload, filtered by excluseAlbumsCanNotUpload;
     * mStartUploadRunnable indexes this array with the album spinner's selected position.
     */
    private OnlineAlbum[] mAlbumsForCurrUser;
    private String mTwitterUploadSize;
    private int mTwitterUploadLongSide;
    private ScrollView mScrollView;
    /**
     * Preference that defaults to true; when true, the loading runnables sync albums online before
     * using stored data.
     */
    private boolean mSyncLatestData;

    
    /**
     * Carries the create-album dialog input from the UI thread to onHandleWorkerMessage as the obj
     * of MSG_CREATE_ALBUM.
     */
    private class NewAlbumInfo {
        String title;
        String summary;
        boolean isPublic;
        
        NewAlbumInfo(String t, String s, boolean p) {
            this.title = t;
            this.summary = s;
            this.isPublic = p;
        }
    }
    
    /**
     * Pairs an account with mIsChecked, which becomes true once its albums loaded without error;
     * the latest-data runnable then reads stored albums instead of syncing, and refresh or album
     * creation set it false to force a sync.
     */
    class UserWrapper {
        User mUser;
        boolean mIsChecked;
        
        UserWrapper (User u) {
            mUser = u;
            mIsChecked = false;
        }
    }
    
    /**
     * Gallery cell that keeps a fixed height from resources and takes its width from the bitmap's
     * aspect ratio.
     */
    class ImageViewEx extends ImageView {
        
        private float mTarget;
        private Bitmap mBitmap;

        public ImageViewEx(Context context) {
            super(context);
            init(context);
        }

        public ImageViewEx(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }
        
        private void init(Context c) {
            mTarget = c.getResources().getDimensionPixelSize(R.dimen.uploader_gallery_layout_height);
        }

        @Override
        public void setImageBitmap(Bitmap b) {
            // Needs a non-null bitmap because its size is read. With mTarget 120 and an 800x600
            // bitmap, scale = 600 / 120 = 5, so the cell becomes 160x120; a 600x800 bitmap gives
            // scale 6.67 and a 90x120 cell.
            super.setImageBitmap(b);
            mBitmap = b;
            int width = b.getWidth();
            int height = b.getHeight();
            float scale = height / mTarget;
            int newWidth = (int) (width / scale);
            int newHeight = (int) mTarget;
            
            setLayoutParams(new Gallery.LayoutParams(newWidth, newHeight));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                super.onDraw(canvas);
            }
        }
        
    }
    
    class UploadImageView extends GridImageView {

        public UploadImageView(Context context) {
            super(context);
        }

        public UploadImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public UploadImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Reads the dimension first and assigns sGridSize after super.init(), so this value
         * replaces whatever the parent's init set.
         */
        @Override
        protected void init() {
            int target = getResources().getDimensionPixelSize(R.dimen.uploader_gallery_image_width);
            super.init();
            sGridSize = target;
        }
    }
    
    /**
     * Feeds the gallery: LotsWorker calls onFetch to decode mini thumbnails, which are stored by
     * saveBitmap and pushed to the visible cell through mHandler. The adapter also handles
     * selection, which saves and restores the form, and the context menu and taps on the selected
     * cell.
     */
    class UploadAdapter extends BaseAdapter implements OnScrollListener, OnFetchListener, 
    OnItemSelectedListener, OnCreateContextMenuListener, OnItemClickListener {
        
        private static final int STORE_MINI_THUMB = 100;
        /**
         * Last view bound to each position. Gallery cells are reused, so the handler checks the
         * view's tag before drawing a fetched bitmap into it.
         */
        private SparseArray<ImageView> mViewCache = new SparseArray<ImageView>();
        private FileCacheThread mCacheStore;
        private Media mFromCameraBitmap;
        /**
         * Guards every read and removal of mAlbum made through this adapter, because onFetch reads
         * photos from the fetch worker while removeFrom changes the album on the UI thread.
         */
        private Object mLock = new Object();
        private LotsWorker mWorker;
        private int mScrollState;
        private int mPrevScrollState;
        /**
         * Saves the form into the previous photo before createBitmapAndImage moves mCurrEditImage
         * to the newly selected position; in the reverse order the old photo's edits would be lost
         * and the new photo's values written back over themselves.
         */
        private Runnable mPhotoRunnable = new Runnable() {

            @Override
            public void run() {
                if (mScrollView != null) {
                    mScrollView.smoothScrollTo(0, 0);
                }
                saveEditedImage(mCurrEditImage);
                createBitmapAndImage(mCurrentSelected);
            }
            
        };
        
        /**
         * Restarts fetching and points it at the newly selected position so thumbnails near the
         * selection are decoded first.
         */
        private Runnable mDynamicFetchRunnable = new Runnable() {

            @Override
            public void run() {
                mWorker.resumeFetch();
                mWorker.setDynamicFetchIndex(mCurrentSelected);
            }
            
        };
        /**
         * First visible position last seen by onScroll, -1 until the first call; the fetch index
         * resumes from here after a fling.
         */
        int lastIndex = -1;
        
        /**
         * Requires mAlbum to be set, since getCount() sizes the worker; createGallery checks that.
         * Field initializers such as mHandler and mIcon run before this body, so the worker's
         * first callbacks find them ready.
         */
        UploadAdapter() {
            mWorker = new LotsWorker(getCount(), 101, this, true, true, 2, 0);
            mWorker.startStraightFetch();
            mCacheStore = FileCacheThread.instance(UploadEditorActivity.this);
        }
        
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the UI thread. Index 0 redraws the whole gallery; any other index draws
                // only the cached view whose tag still equals that index, so a reused cell showing
                // another position keeps its image.
                if (msg.what == STORE_MINI_THUMB) {
                    int index = msg.arg1;
                    if (index == 0) {
                        notifyDataSetChanged();
                    } else {
                        Media b = (Media) msg.obj;
                        ImageView imageView = getView(index);
                        if (imageView != null) {
                            int position = (Integer) imageView.getTag();
                            if (index == position) {
                                if (b != null) {
                                    imageView.setImageBitmap(b.mBitmap);
                                }
                            }
                        }
                    }
                } 
            }
        };

        private Bitmap mIcon = BitmapFactory.decodeResource(
                UploadEditorActivity.this.getResources(),
                R.drawable.photo_load); 

        @Override
        public int getCount() {
            synchronized (mLock) {
                return mAlbum.getCount();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (mLock) {
                return mAlbum.getPhotoAt(position);
            }
        }
        
        /**
         * Clamps the position to the shortened album: removing index 2 of 3 leaves a count of 2,
         * so position becomes 1. If the removed photo was being edited, the photo that takes over
         * becomes the edited one. The remove item is offered only when more than one photo exists,
         * so the album never becomes empty here.
         */
        public void removeFrom(int position) {
            boolean editedRemoved;
            synchronized (mLock) {
                editedRemoved = mAlbum.getPhotoAt(position) == mCurrEditImage;
                mAlbum.removePhoto(position);
                int newCount = mAlbum.getCount();
                if (position >= newCount) {
                    position--;
                }
                if (position < 0) {
                    position = 0;
                }
                if (editedRemoved) {
                    mCurrEditImage = mAlbum.getPhotoAt(position);
                }
            }
            // The fields still show the removed photo; the next save would write them into the
            // photo that takes its place.
            if (editedRemoved) {
                restoreEditedImage(mCurrEditImage);
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }
        
        @Override
        public int getItemViewType(int position) {
            return -1;
        }
        
        private ImageView getView(int pos) {
            synchronized (mViewCache) {
                return mViewCache.get(pos);
            }
        }
        
        private void saveView(int pos, ImageView view) {
            synchronized (mViewCache) {
                mViewCache.put(pos, view);
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ImageViewEx image;
            if (convertView == null) {
                image = new ImageViewEx(UploadEditorActivity.this);
                convertView = image;
            } else {
                image = (ImageViewEx) convertView;
            }
            
            Media b = getMedia(pos);
            if (b == null || b.isRecycled()) {
                image.setImageBitmap(mIcon);
            } else {
                image.setImageBitmap(b.mBitmap);
            }
            saveView(pos, image);
            image.setTag(pos);
            
            return convertView;
        }
        
        /**
         * The cache key is the photo's position in its source album when that is 0 or more,
         * otherwise the gallery position; a photo shown at gallery slot 1 with album position 7
         * uses key 7, so its key follows the photo rather than the slot.
         */
        public Media getMedia(int position) {
            Media media = null;
            if (mFromCamera) {
                media = mFromCameraBitmap;
            } else {
                if (mBitmapCache != null) {
                    Photo photo = (Photo) getItem(position);
                    int positionInAlbum = photo.getPositionInAlbum();
                    if (photo != null) {
                        media = mBitmapCache.getBitmap(positionInAlbum >= 0 ? positionInAlbum: position);
                    }
                }
            }
            return media;
        }
        
        /**
         * Uses the same key rule as getMedia so a stored bitmap is found again; in camera mode
         * every position shares the single camera bitmap.
         */
        public void saveBitmap(int position, Media b) {
            if (mFromCamera) {
                mFromCameraBitmap = b;
            } else {
                if (mBitmapCache != null) {
                    Photo photo = (Photo) getItem(position);
                    if (photo != null) {
                        int positionInAlbum = photo.getPositionInAlbum();
                        mBitmapCache.saveBitmapToCache(positionInAlbum >= 0 ? positionInAlbum: position, b);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (lastIndex != firstVisibleItem) {
                lastIndex = firstVisibleItem;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mPrevScrollState = mScrollState;
            mScrollState = scrollState;
            
            if (mPrevScrollState == OnScrollListener.SCROLL_STATE_FLING) {
            }
            
            // stop fetching thumbnails while flinging
            if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                mWorker.resumeFetch();
                mWorker.setDynamicFetchIndex(lastIndex);
            } else {
                mWorker.pauseFetch();
            }
        }
        
        public void release() {
        }
        
        public void refill() {
            if (mWorker != null) {
                mWorker.refillLotsContainer();
                mWorker.startStraightFetch();
            }
        }
        
        public void setScrollPosition(int position) {
            if (mWorker != null) {
                mWorker.resumeFetch();
            }
            mWorker.setDynamicFetchIndex(position);
        }
        
        public void pause() {
            if (mWorker != null) {
                mWorker.pauseFetch();
            }
        }
        
        public void resume() {
            if (mWorker != null) {
                mWorker.resumeFetch();
            }
        }
        
        /**
         * Called from onDestroy; after the camera bitmap is recycled, getView and ImageViewEx
         * treat it as missing and draw nothing from it.
         */
        public void stop() {
            if (mWorker != null) {
                mWorker.stopFetch();
            }
            
            if (mFromCameraBitmap != null) {
                mFromCameraBitmap.recycle();
            }
        }

        @Override
        public boolean onFetch(int index) {
            Photo photo = (Photo) getItem(index);
            if (photo != null) {
                Media b = getMedia(index);
                if (b == null || b.isRecycled()) {
                    int askedWith = 0;
                    b = null;
                    try {
                        if (askedWith == 0) {
                            b = photo.miniThumbBitmap();
                        }
                        saveBitmap(index, b);
                        
                        Message msg = Message.obtain(mHandler, STORE_MINI_THUMB, index, askedWith, b);
                        msg.sendToTarget();
                        
                        if (mCacheStore != null) {
                            mCacheStore.addTask(b, photo);
                        }
                    } catch (DecodeFailException e) {
                        e.printStackTrace();
                        return false;
                    }
                } 
                return true;
            }
            return false;
        }

        @Override
        public void onRemove(int index) {
            
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            mHandler.removeCallbacks(mPhotoRunnable);
            mHandler.removeCallbacks(mDynamicFetchRunnable);
            mCurrentSelected = pos;
            mHandler.post(mPhotoRunnable);
            mHandler.post(mDynamicFetchRunnable);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View arg1,
                ContextMenuInfo menuInfo) {
            menu.clear();
            menu.add(0, MENU_VIEW_ID, 0, R.string.menu_view);
            if (getCount() > 1) {
                menu.add(0, MENU_REMOVE_ID, 0, R.string.menu_remove);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            if (mCurrentSelected == pos) {
                openContextMenu(v);
            }
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        Log.i("UploadEditorActivity", "onRestart");
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        saveEditedImage(mCurrEditImage);
        int scrollPos;
        if (mGallery != null) {
            scrollPos = mGallery.getSelectedItemPosition();
        } else {
            scrollPos = 0;
        }
        RetainObject retain;
        if (mAlbum == null) {
            retain = null;
        } else {
            retain = new RetainObject();
            retain.put("adapter_data", mAlbum);
            retain.put("adapter_idx", scrollPos);
            retain.put("current_account", mUser);
            retain.put("all_user", mAllUsers);
            if (mDialogAccountChooser != null) {
                retain.put("retain_account_index", mDialogAccountChooser.getSelectedItemPosition());
            }
            if (mDialogAlbumChooser != null) {
                retain.put("retain_album_index", mDialogAlbumChooser.getSelectedItemPosition());
            }
        }
        return retain;
    }

    @Override
    protected void onStart() {
        super.onStart();
        onEvent("activity-uploader");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("UploadEditorActivity", "onCreate");
        super.onCreate(savedInstanceState);
        
        boolean contentAvailable = initNonConfigChangeObject();
        if (contentAvailable) {
            getWindow().setBackgroundDrawableResource(R.color.white);
            
            if (!mFromCamera) {
                mBitmapCache = BitmapCacheManager.instance();
                mBitmapCache.startSession(mAlbum.getCacheKey());
            } 
            
            // The home icon asks before leaving to the dashboard; the more icon opens a popup
            // built from upload_editor_menu.
            CommonItem title = new CommonItem(R.id.title_bar, 
                    getString(R.string.title_uploader), mHomeIconResId, 
                    mMoreIconResId, 
                    new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLeaveToHomeDialog();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEvent("action-uploader-popup");
                    new PopupWindow(UploadEditorActivity.this).show(v, R.menu.upload_editor_menu);
                }
            });
            CommonItem bottom = new CommonItem(R.id.bottom_bar,null, 0, 0, null, null);
            // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            setContentView(R.layout.upload_editor_layout, title, bottom);
            // Inflated apart from the activity layout so the spinners can be found and given
            // listeners before the account chooser dialog is ever built.
            mAccountChooserInnerView = mInflater.inflate(R.layout.account_chooser_layout, null);
            if (mBottomBar != null) {
                mBottomBar.setVisibility(View.VISIBLE);
            }
            if (mTitleBarLayoutRes == R.layout.action_bar_layout) {
                if (mTitleBar != null) {
                    mTitleBar.setLeftButtonVisible(View.GONE);
                }
            }
            
            // Without a visible bottom bar the upload and cancel actions move to the title bar, so
            // both layouts keep the same two actions.
            if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
                // no visible bottom bar, put the upload and cancel buttons on the title bar
                setTitleBarLBtnVisible(false);
                setTitleBarExtensionRBtn(mCheckIconResId, mStartUploadListener);
                setTitleBarExtensionLBtn(mCancelIconResId, new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showLeaveToPrevDialog();
                    }
                });
            }
            
            prepareDialog();
            
            mTitleEdit = (EditText) findViewById(R.id.input_title);
            if (mAccountChooserInnerView != null) {
                mDialogAlbumChooser = (Spinner) mAccountChooserInnerView.findViewById(R.id.choose_albums);
                mDialogAccountChooser = (Spinner) mAccountChooserInnerView.findViewById(R.id.choose_account);
            }
            mLocationOption = (Button) findViewById(R.id.location_option);
            mDescEdit = (EditText) findViewById(R.id.input_desc);
            mGallery = (Gallery) findViewById(R.id.uploaded_gallery);
            mScrollView = (ScrollView) findViewById(R.id.upload_scroller);
            mLocationInput = (EditText) findViewById(R.id.input_location);
            if (mDialogAccountChooser != null) {
                mDialogAccountChooser.setOnItemSelectedListener(mOnAlbumAccountChooseListener);
            }
            mLocationOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContextMenu(v);
                }
            });
            
            setBotBarLBtnText(R.string.uploader_button_cancel);
            setBotBarLBtnListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLeaveToPrevDialog();
                }
            });
            setBotBarRBtnText(R.string.uploader_button_upload);
            setBotBarRBtnListener(mStartUploadListener);
            setBotBarBtnVisibility(true, false);
            // With no known accounts the upload button starts disabled; accounts are known here
            // only when they were retained across rotation.
            if (mAllUsers == null || mAllUsers.length <= 0) {
                setBotBarRBtnEnabled(false);
            }
            
            // The form first shows photo 0; createGallery then selects mCurrentSelected, and the
            // resulting selection posts mPhotoRunnable, which switches to the retained photo after
            // a rotation.
            createBitmapAndImage(0);
            createGallery();
            
            hideIme();
            mCanCreateAlbum = false;
            // The waiting message appears here only when accounts are already known; otherwise
            // onResume decides which loader runs.
            if (Utils.isNetworkAvailable(this) && 
                    (mAllUsers != null && mAllUsers.length > 0)) {
                Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_user_and_album, 0).sendToTarget();
            }
            // Long presses on the location views build their menu in the activity's
            // onCreateContextMenu, and plain clicks open the same menu.
            registerForContextMenu(mLocationInput);
            registerForContextMenu(mLocationOption);
            mLocationInput.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openContextMenu(mLocationInput);
                }
                
            });
            mLikeButton = (ToggleButton) findViewById(R.id.like_btn);
            mEnableGeo = (CheckBox) findViewById(R.id.enable_location);
            // The location input and its option button follow this checkbox, so they can only be
            // used while geo upload is on.
            mEnableGeo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    View v = findViewById(R.id.location_option);
                    if (v != null) {
                        v.setEnabled(isChecked);
                    }
                    v = findViewById(R.id.input_location);
                    if (v != null) {
                        v.setEnabled(isChecked);
                    }
                }
            });
            // The privacy description is enabled only while the public-photo checkbox is checked.
            mEnablePhotoPrivacy = (CheckBox) findViewById(R.id.enable_public);
            mEnablePhotoPrivacy.setOnCheckedChangeListener(new OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    View v = findViewById(R.id.photo_privacy_desc);
                    if (v != null) {
                        v.setEnabled(isChecked);
                    }
                }
            });
        } else {
            finish();
        }
    }
    
    /**
     * Listener of the account spinner. Reselecting the current wrapper, as happens when
     * setSelection repeats the current account, does nothing. Otherwise the new account becomes
     * mUser, each UploadedData gets the new account and loses its album, the form is rearranged
     * for the new service and albums are reloaded on the worker.
     */
    private OnItemSelectedListener mOnAlbumAccountChooseListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos,
                long id) {
            Log.v(TAG, "selected pos " + pos);
            if (parent == mDialogAccountChooser) {
                if (mAllUsers[pos] == mUser) {
                    return;
                }
                mUser = mAllUsers[pos];
                Log.v(TAG, "change to choose " + mUser.mUser.mUserName);
                Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_user_and_album, 0).sendToTarget();
                mCanCreateAlbum = false;
                
                // Each photo's album is cleared because the previously chosen album belongs to the
                // old account.
                Photo[] photos = mAlbum.getAlbumPhotos();
                for (Photo p : photos) {
                    if (p instanceof UploadedData) {
                        ((UploadedData) p).setUploadAccount(mUser.mUser);
                        ((UploadedData) p).setUploadAlbum(null);
                    }
                }
                changeUI(mUser.mUser);
                mWorkerHandler.post(mSetAlbumSpinnerUseLatestDataFirstRunnable);
            }
            
        }
        

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
        
    };
    
    /**
     * Rearranges the form for the account's service. Picasa and Flickr show title, location and a
     * description capped at 2000 characters, Flickr also showing photo privacy; Facebook hides
     * title and location, makes the description 1.5 times taller and shows the like button;
     * Twitter hides the title and caps the description at mTwitterInputMaxCount with a live
     * counter. Another service type changes no field; the title text and icon are always set
     * through mHandler.
     */
    protected void changeUI(User user) {
        int serviceType = user.mServiceType;
        if (ServiceEnum.PICASA.type() == serviceType) {
            View v = findViewById(R.id.input_tag_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_tag);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_title_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_title);
            if (v != null) {
                v.setEnabled(true);
                v.setVisibility(View.VISIBLE);
                EditText edit = (EditText) v;
                edit.setError(null, null);
            }
            
            v = findViewById(R.id.input_location_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_location_container);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                int heightPixel = getResources().getDimensionPixelSize(R.dimen.uploader_text_editDesc_height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.height = heightPixel;
                // Passing a new params object to setLayoutParams makes the view lay itself out
                // again with the changed height.
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                v.setLayoutParams(newParams);
                
                EditText generalInput = (EditText) v;
                // The Twitter branch keeps its counter watcher in the view's tag; removing it here
                // stops the counter from running for other services.
                TextWatcher watcher = (TextWatcher) generalInput.getTag();
                if (watcher != null) {
                    generalInput.removeTextChangedListener(watcher);
                }
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(2000);
                generalInput.setFilters(FilterArray);
            }
            
            v = findViewById(R.id.left_text);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.like_btn);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.photo_privacy_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_photo_privacy);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else if (ServiceEnum.FACEBOOK.type() == serviceType) {
            View v = findViewById(R.id.input_title);
            if (v != null) {
                v.setEnabled(false);
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_title_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_location_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_location_container);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_desc_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                int heightPixel = getResources().getDimensionPixelSize(R.dimen.uploader_text_editDesc_height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                // With a resource height of 100 px the description becomes 150 px tall for
                // Facebook.
                params.height = (int) (heightPixel * 1.5);
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                v.setLayoutParams(newParams);
                
                EditText generalInput = (EditText) v;
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(2000);
                generalInput.setFilters(FilterArray);
                
                TextWatcher watcher = (TextWatcher) generalInput.getTag();
                if (watcher != null) {
                    generalInput.removeTextChangedListener(watcher);
                }
            }
            
            v = findViewById(R.id.left_text);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.like_btn);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.photo_privacy_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_photo_privacy);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else if (ServiceEnum.TWITTER.type() == serviceType) {
            View v = findViewById(R.id.input_title);
            if (v != null) {
                v.setEnabled(false);
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_title_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_location_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_location_container);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            final TextView leftText = (TextView) findViewById(R.id.left_text);
            leftText.setText(String.valueOf(mTwitterInputMaxCount));
            leftText.setVisibility(View.VISIBLE);
            
            v = findViewById(R.id.input_desc);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                EditText twitterInput = (EditText) v;
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(mTwitterInputMaxCount);
                twitterInput.setFilters(filterArray);
                
                // keeps the remaining character count up to date
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.i(TAG, "text change " + s);
                        if (s != null) {
                            leftText.setText(String.valueOf(mTwitterInputMaxCount - s.length()));
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    
                };
                // The tag holds the watcher from an earlier call, so switching to Twitter
                // repeatedly replaces the watcher instead of stacking several.
                TextWatcher prevWatcher = (TextWatcher) twitterInput.getTag();
                if (prevWatcher != null) {
                    twitterInput.removeTextChangedListener(prevWatcher);
                }
                twitterInput.addTextChangedListener(watcher);
                twitterInput.setTag(watcher);
                
                int heightPixel = getResources().getDimensionPixelSize(R.dimen.uploader_text_editDesc_height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.height = heightPixel;
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                v.setLayoutParams(newParams);
            }
            
            v = findViewById(R.id.like_btn);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.photo_privacy_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_photo_privacy);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else if (ServiceEnum.FLICKR.type() == serviceType) {
            View v = findViewById(R.id.input_tag_title);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_tag);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.input_title_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_title);
            if (v != null) {
                v.setEnabled(true);
                v.setVisibility(View.VISIBLE);
                EditText edit = (EditText) v;
                edit.setError(null, null);
            }
            
            v = findViewById(R.id.input_location_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_location_container);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_desc);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                int heightPixel = getResources().getDimensionPixelSize(R.dimen.uploader_text_editDesc_height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.height = heightPixel;
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
                v.setLayoutParams(newParams);
                
                EditText generalInput = (EditText) v;
                TextWatcher watcher = (TextWatcher) generalInput.getTag();
                if (watcher != null) {
                    generalInput.removeTextChangedListener(watcher);
                }
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(2000);
                generalInput.setFilters(FilterArray);
            }
            
            v = findViewById(R.id.left_text);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.like_btn);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            
            v = findViewById(R.id.photo_privacy_title);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            
            v = findViewById(R.id.input_photo_privacy);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        
        // The title uses the nickname, or the user name when the nickname is empty, in parentheses
        // after the uploader title.
        Message.obtain(mHandler, MSG_SET_TITLE, getString(R.string.title_uploader) + " (" 
                + (TextUtils.isEmpty(user.mNickName) ? user.mUserName : user.mNickName) + ")").sendToTarget();
        Message.obtain(mHandler, MSG_SET_TITLE_ICON, user.mServiceType, -1).sendToTarget();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        menu.clear();
        Photo photo = mCurrEditImage;
        if (photo != null) {
            menu.clearHeader();
            float[] latlng = photo.getLatLng();
            if ((latlng != null) &&
                    (latlng[0] != 0f && latlng[1] != 0f)
                            && (latlng[0] != 255f && latlng[1] != 255f)) {
                menu.add(0, MENU_ITEM_SHOW_ON_MAP, 0, R.string.menu_show_on_map);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(TAG, "onContextItemSelected");
        if (item.getItemId() == MENU_ITEM_SHOW_ON_MAP) {
            changeToGoogleMap();
        } else if (item.getItemId() == MENU_EDIT_LOCATION) {
            promotFullVerAvailDlg(R.string.func_edit_photo_location);
        }
        return true;
    }

    @Override
    protected void onResume() {
        Log.i("UploadEditorActivity", "onResume");
        super.onResume();
        if (mObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(mObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (checkNetwork()) {
            if (mAllUsers != null && mAllUsers.length > 0) {
                mWorkerHandler.post(mOldUserDataLoadedRunnable);
            } else {
                mWorkerHandler.post(mAllUserLoadedRunnable);
            }
        }
    }
    
    @Override
    protected void onPause() {
        Log.i("UploadEditorActivity", "onPause");
        super.onPause();
        mShowCreateDialog = true;
        if (mObserver != null) {
            try {
                getContentResolver().registerContentObserver(SocialNetworkProvider.USERS_URI, true, mObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onStop() {
        Log.i("UploadEditorActivity", "onStop");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i("UploadEditorActivity", "onDestroy");
        super.onDestroy();
        if (mObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(mObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mAdapter != null) {
            mAdapter.stop();
        }
        Intent request = getIntent();
        String action = request.getAction();
        boolean isRequestFromOther = Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!isRequestFromOther) {
            ActivityTempSpace.remove("intent_upload_album");
        } else {
            if (mBitmapCache != null) {
                mBitmapCache.releaseSessionCache();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        if (mLeaveToPrevDialog == null) {
            mLeaveToPrevDialog = getLeaveToPrevDialog();
        }
        mLeaveToPrevDialog.show();
    }
    
    /**
     * Finds the photos to upload in order: the retained instance, then the "intent_upload_album"
     * temp entry for in-app requests, then the EXTRA_STREAM of a share intent. Returns false when
     * no album results or the album has no photos, in which case onCreate finishes.
     */
    private boolean initNonConfigChangeObject() {
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("intent_file");
        mFromCamera = filePath != null;
        Object obj = getLastNonConfigurationInstance();
        
        String action = intent.getAction();
        boolean isRequestFromOther = Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action);
        
        // Restore failures, such as a wrong cast, are caught and fall back to the fresh-start
        // path.
        boolean useOldData = obj != null;
        if (useOldData) {
            try {
                RetainObject retain = (RetainObject) obj;
                mAlbum = (UploadAlbum) retain.get("adapter_data", null);
                if (mAlbum == null) {
                    useOldData = false;
                } else {
                    mShowCreateDialog = false;
                    mCurrentSelected = (Integer) retain.get("adapter_idx", 0);
                    mAccountIndexBeforeChangeOri = (Integer) retain.get("retain_account_index", -1);
                    mAlbumIndexBeforeChangeOri = (Integer) retain.get("retain_album_index", -1);
                    mUser = (UserWrapper) retain.get("current_account", null);
                    mAllUsers = (UserWrapper[]) retain.get("all_user", null);
                }
            } catch (Exception e) {
                Log.e(TAG, "restore data from non-config change object occur error", e);
                useOldData = false;
            }
        }
        if (!useOldData) {
            if (!isRequestFromOther) {
                mAlbum = (UploadAlbum) ActivityTempSpace.getTempSave("intent_upload_album");
            }
        }
        
        boolean contentAvailable = true;
        // A single shared stream must pass allowToSend or the activity reports it and stops;
        // multiple streams are turned into an album as a list.
        if (filePath == null && mAlbum == null) {
            Log.e(TAG, "There is no upload album or path assigned");
            Bundle extras = intent.getExtras();
            if (isRequestFromOther) {
                contentAvailable = extras.containsKey(Intent.EXTRA_STREAM);
                if (contentAvailable) {
                    if (Intent.ACTION_SEND.equals(action)) {
                        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        if (!allowToSend(uri)) {
                            contentAvailable = false;
                            notAllowPreviewPhoto();
                            return contentAvailable;
                        }
                        ArrayList<Uri> singleUri = new ArrayList<Uri>();
                        singleUri.add(uri);
                        mAlbum = mDataCenter.getUriPhotoAlbum(this, singleUri);
                    } else {
                        ArrayList<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                        mAlbum = mDataCenter.getUriPhotoAlbum(this, uris);
                    }
                }
            } else {
                contentAvailable = false;
            }
        } else {
            // An album without photos counts as no content.
            Log.v(TAG, "photo count " + mAlbum.getCount());
            Photo[] photos = mAlbum.getAlbumPhotos();
            if (photos == null || photos.length <= 0) {
                Log.e(TAG, "There is no upload photo in upload album");
                contentAvailable = false;
            } else {
                contentAvailable = true;
            }
        }
        return contentAvailable;
    }

    @Override
    protected void generalOnScreenBackPressed() {
        onBackPressed();
    }
    
    /**
     * Shows the network dialog and returns false when no network is available; callers skip their
     * network work then.
     */
    private boolean checkNetwork() {
        if (!Utils.isNetworkAvailable(this)) {
            Utils.showNetworkUnavailableDialog(this,
                    android.R.drawable.ic_dialog_alert,
                    R.string.alert_title_connection_error,
                    R.string.msg_network_unavailable,
                    R.string.network_dialog_btn_settings,
                    R.string.network_dialog_btn_cancel,
                    null,
                    null);
            return false;
        }
        return true;
    }
    
    /**
     * Reads upload preferences. Each size preference is an index into a resource array whose entry
     * begins with the long side: index "0" with entry "800 px" gives 800. Without a stored index
     * Picasa, Facebook and Twitter use entry 1 and Flickr entry 0; a failed parse leaves the
     * previous value.
     */
    private void loadPreference() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mDefaultUploadAccountName = pref.getString("upload_default_account_v2", null);
        mDefaultPrivacy = pref.getString("upload_default_privacy", null);
        
        mPicasaUploadSize = pref.getString("picasa_default_size", null);
        mFlickrUploadSize = pref.getString("flickr_default_size", null);
        mFacebookUploadSize = pref.getString("facebook_default_size", null);
        mSyncLatestData = pref.getBoolean("always_sync_latest_data", true);
        mTwitterUploadSize = pref.getString("twitter_default_size", null);
        
        // size entries start with the long side in pixels, followed by a space
        String[] picasaSizeAry = getResources().getStringArray(R.array.default_picasa_upload_size_key);
        try {
            String picasaUploadSize;
            if (mPicasaUploadSize != null) {
                int picasaUploadSizeIndex = Integer.parseInt(mPicasaUploadSize);
                picasaUploadSize = picasaSizeAry[picasaUploadSizeIndex];
            } else {
                picasaUploadSize = picasaSizeAry[1];
            }
            int index = picasaUploadSize.indexOf(" ");
            mPicasaUploadLongSide = Integer.parseInt(picasaUploadSize.substring(0, index));
        } catch (Exception e) {
            Log.e(TAG, "load preference error", e);
        }
        
        String[] facebookSizeAry = getResources().getStringArray(R.array.default_facebook_upload_size_key);
        try{
            String facebookUploadSize;
            if (mFacebookUploadSize != null) {
                int facebookUploadSizeIndex = Integer.parseInt(mFacebookUploadSize);
                facebookUploadSize = facebookSizeAry[facebookUploadSizeIndex];
            } else {
                facebookUploadSize = facebookSizeAry[1];
            }
            int index = facebookUploadSize.indexOf(" ");
            mFacebookUploadLongSide = Integer.parseInt(facebookUploadSize.substring(0, index));
        } catch (Exception e) {
            Log.e(TAG, "load preference error", e);
        }
        
        String[] twitterSizeAry = getResources().getStringArray(R.array.default_twitter_upload_size_key);
        try{
            String twitterUploadSize;
            if (mTwitterUploadSize != null)  {
                int twitterUploadSizeIndex = Integer.parseInt(mTwitterUploadSize);
                twitterUploadSize = twitterSizeAry[twitterUploadSizeIndex];
            } else {
                twitterUploadSize = twitterSizeAry[1];
            }
            int index = twitterUploadSize.indexOf(" ");
            mTwitterUploadLongSide = Integer.parseInt(twitterUploadSize.substring(0, index));
        } catch (Exception e) {
            Log.e(TAG, "load preference error", e);
        }
        
        
        String[] flickrSizeAry = getResources().getStringArray(R.array.default_flickr_upload_size_key);
        try {
            String flickrUploadSize;
            if (mFlickrUploadSize != null) {
                int flickrUploadSizeIndex = Integer.parseInt(mFlickrUploadSize);
                flickrUploadSize = flickrSizeAry[flickrUploadSizeIndex];
            } else {
                flickrUploadSize = flickrSizeAry[0];
            }
            int index = flickrUploadSize.indexOf(" ");
            mFlickrUploadLongSide = Integer.parseInt(flickrUploadSize.substring(0, index));
        } catch (Exception e) {
            Log.e(TAG, "load preference error", e);
        }
        
        Log.v(TAG, "default upload account " + mDefaultUploadAccountName);
    }
    
    /**
     * Only the upload-prepare dialog is closed here.
     */
    private void closeAllDialog() {
        if (mUploadPrepareDialog != null) {
            mUploadPrepareDialog.dismiss();
        }
    }
    
    /**
     * Builds the create-album and login-prompt dialogs. Callers rebuild them before showing the
     * create-album dialog, so mPublicCheck and mPrivateCheck always refer to the checkboxes of the
     * dialog on screen and pick up the current privacy default.
     */
    private void prepareDialog() {
        mUploadPrepareDialog = new ProgressDialog(this);
        mUploadPrepareDialog.setMessage(getString(R.string.msg_wait_upload_prepare));
        
        if (mInflater == null) {
            mInflater = LayoutInflater.from(this);
        }
        final View inflatView = mInflater.inflate(R.layout.create_new_album_layout, null, false);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_create_album)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setView(inflatView)
        .setNegativeButton(R.string.btn_cancel, null)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText title = (EditText) inflatView.findViewById(R.id.new_album_name);
                EditText summary = (EditText) inflatView.findViewById(R.id.new_album_summary);
                String newAlbumtitle = title.getText().toString();
                String newAlbumSummary = summary.getText().toString();
                // An empty title creates nothing; the fields are cleared only when an album is
                // actually requested.
                if (!TextUtils.isEmpty(newAlbumtitle)) {
                    title.setText("");
                    summary.setText("");
                    dialog.dismiss();
                    createNewAlbum(newAlbumtitle,
                            newAlbumSummary,
                            mPublicCheck.isChecked());
                }
            }
        });
        mNewAlbumDialog = builder.create();
        
        mPublicCheck = (CheckBox) inflatView.findViewById(R.id.privacy_public_check);
        mPrivateCheck = (CheckBox) inflatView.findViewById(R.id.privacy_private_check);
        setPrivacy();
        
        AlertDialog.Builder createAccountBuilder = new AlertDialog.Builder(this);
        createAccountBuilder.setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.alert_title_login_account)
        .setMessage(R.string.alert_msg_login_account)
        .setNegativeButton(R.string.btn_cancel, null)
        .setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeToLogin();
                
            }
        });
        mCreateAccountDialog = createAccountBuilder.create();
    }
    
    /**
     * Shared Yes/No warning for both leave dialogs; the callers pass no negative listener, so No
     * only closes the dialog.
     */
    private AlertDialog creatLeaveDialogCommonPart (
            DialogInterface.OnClickListener negativeListener, 
            DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_warning)
        .setIcon(R.drawable.ssl_icon)
        .setMessage(R.string.uploader_drop)
        .setNegativeButton(R.string.btn_no, negativeListener)
        .setPositiveButton(R.string.btn_yes, positiveListener);
        return builder.create();
    }
    
    private AlertDialog getLeaveToPrevDialog() {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RESULT_CANCELED tells the caller nothing was queued.
                setResult(RESULT_CANCELED);
                UploadEditorActivity.this.finish();
            }
        };
        
        return creatLeaveDialogCommonPart(null, positiveListener);
    }
    
    private AlertDialog getLeaveToHomeDialog() {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backToDashboard();
            }
        };
        
        return creatLeaveDialogCommonPart(null, positiveListener);
    }
    
    private void showLeaveToPrevDialog() {
        if (mLeaveToPrevDialog == null) {
            mLeaveToPrevDialog = getLeaveToPrevDialog();
        }
        mLeaveToPrevDialog.show();
    }
    
    private void showLeaveToHomeDialog() {
        if (mLeaveToHomeDialog == null) {
            mLeaveToHomeDialog = getLeaveToHomeDialog();
        }
        mLeaveToHomeDialog.show();
    }
    
    /**
     * The adapter is every listener of the gallery. With callbacks off during flings, selection,
     * and with it the save/restore of the form, happens only once the gallery settles.
     */
    private void createGallery() {
        if (mAlbum != null) {
            mAdapter = new UploadAdapter();
            mGallery.setAdapter(mAdapter);
            mGallery.setOnItemSelectedListener(mAdapter);
            mGallery.setCallbackDuringFling(false);
            mGallery.setOnCreateContextMenuListener(mAdapter);
            mGallery.setSelection(mCurrentSelected);
            mGallery.setOnItemClickListener(mAdapter);
        }
    }
    
    /**
     * Builds "<display name> (<service name>)" labels, leaving out the parentheses when the
     * service name is empty. Selection order: retained index, then the default user matched by
     * display name and service type, else 0; the title and icon follow that account.
     */
    private void setAccountSpinner() {
        String defaultUploadUserName;
        if (mUploaderDefaultUser != null) {
            defaultUploadUserName = TextUtils.isEmpty(mUploaderDefaultUser.mNickName) ? 
                    mUploaderDefaultUser.mUserName : mUploaderDefaultUser.mNickName;
        } else {
            defaultUploadUserName = null;
        }
        
        int defaultUploadUserServiceType;
        if (mUploaderDefaultUser != null) {
            defaultUploadUserServiceType = mUploaderDefaultUser.mServiceType;
        } else {
            defaultUploadUserServiceType = -1;
        }
        
        String[] accountNames = new String[mAllUsers.length];
        int defaultUploadUserIndex = -1;
        for (int i = 0; i < accountNames.length; i++) {
            String userName = TextUtils.isEmpty(mAllUsers[i].mUser.mNickName) ? 
                    mAllUsers[i].mUser.mUserName : mAllUsers[i].mUser.mNickName;
            int serviceType = mAllUsers[i].mUser.mServiceType;
            if (!TextUtils.isEmpty(defaultUploadUserName) && defaultUploadUserServiceType >= 0) {
                if (defaultUploadUserName.equals(userName)) {
                    if (defaultUploadUserServiceType == serviceType) {
                        defaultUploadUserIndex = i;
                    }
                }
            }
            String serviceName = ServiceEnum.getServiceName(mAllUsers[i].mUser.mServiceType);
            accountNames[i] = userName + (TextUtils.isEmpty(serviceName) ? "" : " (" + serviceName + ")");
        }
        
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, accountNames);
        accountAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDialogAccountChooser.setAdapter(accountAdapter);
        if (mAccountIndexBeforeChangeOri >= 0) {
            mDialogAccountChooser.setSelection(mAccountIndexBeforeChangeOri);
            Message.obtain(mHandler, MSG_SET_TITLE, getString(R.string.title_uploader)
                    + accountNames[mAccountIndexBeforeChangeOri]).sendToTarget();
            Message.obtain(mHandler, MSG_SET_TITLE_ICON, 
                    mAllUsers[mAccountIndexBeforeChangeOri].mUser.mServiceType, -1).sendToTarget();
        } else if (mUploaderDefaultUser != null && defaultUploadUserIndex >= 0) {
            mDialogAccountChooser.setSelection(defaultUploadUserIndex < 0 ? 0 : defaultUploadUserIndex);
            Message.obtain(mHandler, MSG_SET_TITLE, getString(R.string.title_uploader)
                    + accountNames[defaultUploadUserIndex < 0 ? 0 : defaultUploadUserIndex]).sendToTarget();
            Message.obtain(mHandler, MSG_SET_TITLE_ICON, 
                    mAllUsers[defaultUploadUserIndex < 0 ? 0 : defaultUploadUserIndex].mUser.mServiceType, -1).sendToTarget();
        } else {
            mDialogAccountChooser.setSelection(0);
            Message.obtain(mHandler, MSG_SET_TITLE, getString(R.string.title_uploader)
                    + accountNames[0]).sendToTarget();
            Message.obtain(mHandler, MSG_SET_TITLE_ICON, 
                    mAllUsers[0].mUser.mServiceType, -1).sendToTarget();
        }
    }
    
    /**
     * With no albums the spinner gets an empty adapter, so its selected position is invalid and
     * mStartUploadRunnable stops at its bounds check. Titles show the photo count when it is 0 or
     * more, like "Trips (12)"; a count of -1, as placeholder albums have, shows the title only,
     * and albums without a title are skipped.
     */
    private void setAlbumSpinner() {
        if (mAlbumsForCurrUser == null || mAlbumsForCurrUser.length <= 0) {
            Log.e(TAG, "There is no albums for current user");
            ArrayList<String> albumsName = new ArrayList<String>();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, albumsName);
            mDialogAlbumChooser.setAdapter(adapter);
            return;
        }
        
        ArrayList<String> albumsName = new ArrayList<String>();
        for(OnlineAlbum album : mAlbumsForCurrUser) {
            if (album != null && album.mTitle != null) {
                if (album.mNumPhotos < 0) {
                    albumsName.add(album.mTitle);
                } else {
                    albumsName.add(album.mTitle + " (" + album.mNumPhotos + ")");
                }
            }
        }
        mAlbumAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, albumsName);
        mAlbumAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mDialogAlbumChooser.setAdapter(mAlbumAdapter);
        
        mDialogAlbumChooser.setSelection(mAlbumIndexBeforeChangeOri >= 0 ? mAlbumIndexBeforeChangeOri : 0);
    }
    
    /**
     * The two checkboxes work as a radio pair: clicking either sets mPrivacy and checkPrivacy
     * redraws both from it.
     */
    private void setPrivacy() {
        mPublicCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPrivacy = 0;
                checkPrivacy();
            }
        });
        mPrivateCheck.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                mPrivacy = 1;
                checkPrivacy();
                
            }
        });
        if (mDefaultPrivacy != null) {
            mPrivacy = mDefaultPrivacy.equals("0") ? 0: 1;
        }
        checkPrivacy();
    }
    
    private void checkPrivacy() {
        mPublicCheck.setChecked(mPrivacy == 0);
        mPrivateCheck.setChecked(mPrivacy != 0);
    }
    
    private void hideIme() {
    }
    
    /**
     * Writes the form into the photo; needs the views from onCreate and does nothing for photos
     * that are not UploadedData. The like flag is saved only while the like button is visible, as
     * with Facebook. Location text "25.03 121.56" becomes {25.03, 121.56}; text that does not
     * parse, such as the no-location hint, leaves the stored location unchanged.
     */
    private void saveEditedImage(Photo image) {
        if (image != null && mTitleEdit != null && 
                mPublicCheck != null && mDescEdit != null) {
            if (image instanceof UploadedData) {
                UploadedData upload = (UploadedData) image;
                String title = mTitleEdit.getEditableText().toString();
                String desc = mDescEdit.getEditableText().toString();
                if (title != null) {
                    upload.setTitle(title);
                }
                upload.setDescription(desc);
                if (mLikeButton != null && mLikeButton.getVisibility() == View.VISIBLE) {
                    boolean checked = mLikeButton.isChecked(); 
                    upload.postLike(checked);
                }
                if (mEnableGeo != null) {
                    boolean enable = mEnableGeo.isChecked();
                    upload.uploadGeo(enable);
                }
                if (mEnablePhotoPrivacy != null) {
                    boolean enable = mEnablePhotoPrivacy.isChecked();
                    upload.setPublicPhoto(enable);
                }
                
                // location text is "<lat> <lng>"
                String location = mLocationInput.getEditableText().toString();
                if (location != null) {
                    try {
                        String[] strLatlng = location.split(" ");
                        if (strLatlng != null && strLatlng.length >= 2) {
                            float lat = Float.parseFloat(strLatlng[0]);
                            float lng = Float.parseFloat(strLatlng[1]);
                            upload.setLatLng(new float[] {lat, lng});
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "parse location occur error");
                    }
                }
            }
        }
    }
    
    /**
     * Loads a photo's saved values into the form and, for Twitter, recomputes the counter from the
     * description length.
     */
    private void restoreEditedImage(Photo image) {
        if (image != null && mTitleEdit != null && 
                mDescEdit != null) {
            if (image instanceof UploadedData) {
                UploadedData upload = (UploadedData) image;
                String title = upload.getTitle();
                String desc = upload.getDescription();
                if (title != null) {
                    mTitleEdit.setText(title);
                }
                if (desc != null) {
                    mDescEdit.setText(desc);
                    
                    final TextView leftText = (TextView) findViewById(R.id.left_text);
                    if (leftText != null) {
                        if (leftText.getVisibility() == View.VISIBLE) {
                            int size = desc.length();
                            leftText.setText(String.valueOf(mTwitterInputMaxCount - size));
                        }
                    }
                }
                // With no stored location the photo's EXIF GPS data is read; if there is none or
                // reading fails the array stays {0, 0}, which shows the no-location hint. Storing
                // the result means the EXIF is read only once per photo.
                float[] latlng = upload.getLatLng();
                if (latlng == null) {
                    String path = image.getDataPath();
                    latlng = new float[2];
                    ExifInterface exif;
                    try {
                        exif = new ExifInterface(path);
                        exif.getLatLong(latlng);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    upload.setLatLng(latlng);
                }
                mLocationInput.setText((latlng != null && latlng[0] != 0 && latlng[0] != 255
                        && latlng[1] != 0 && latlng[1] != 255) ? 
                            latlng[0] + " " + latlng[1] : getText(R.string.upload_hint_text_no_location));        
                
                if (mLikeButton != null && mLikeButton.getVisibility() == View.VISIBLE) {
                    boolean checked = upload.isPostLike();
                    mLikeButton.setChecked(checked);
                }
                if (mEnableGeo != null) {
                    boolean enable = upload.isUploadGeo();
                    mEnableGeo.setChecked(enable);
                }
                if (mEnablePhotoPrivacy != null) {
                    boolean enable = upload.isPublicPhoto();
                    mEnablePhotoPrivacy.setChecked(enable);
                }
            }
        }
    }
    
    /**
     * Makes the photo at this position the edited one and fills the form from it; the caller must
     * already have saved the previous photo.
     */
    private void createBitmapAndImage(int position) {
        Photo image = mAlbum.getPhotoAt(position);
        mCurrEditImage = image;
        restoreEditedImage(mCurrEditImage);
    }
    
    /**
     * Disables album creation until the worker reports back, shows a waiting message and hands the
     * input to onHandleWorkerMessage.
     */
    private void createNewAlbum(String title, String summary, boolean isPublic) {
        Log.v(TAG, "createNewAlbum title " + title + ", summary " + summary + ", isPublic " + isPublic);
        mState = STAT_NEW_ALBUM;
        mCanCreateAlbum = false;
        Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_wait_create_album, 0).sendToTarget();
        Message.obtain(mWorkerHandler, MSG_CREATE_ALBUM, new NewAlbumInfo(title, 
                summary, 
                isPublic)).sendToTarget();
    }
    
    /**
     * Created with the activity on the UI thread; worker runnables reach views and dialogs only
     * through these messages. It must be declared before mObserver, which is built with it.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            boolean enable;
            if (msg.what == MSG_UPDATE_USER_SPINNER) {
                setAccountSpinner();
                
            } else if (msg.what == MSG_UPDATE_ALBUM_SPINNER) {
                setAlbumSpinner();
                
            } else if (msg.what == MSG_ENABLED_SOMETHING ||
                    msg.what == MSG_DISABLED_SOMETHING) {
                int selectToHide = msg.arg1;
                enable = msg.what == MSG_ENABLED_SOMETHING;
                if ((CANCEL_BTN & selectToHide) != 0) {
                    setBotBarLBtnEnabled(enable);
                }
                if ((UPLOAD_BTN & selectToHide) != 0) {
                    setBotBarRBtnEnabled(enable);
                }
                
            } else if (msg.what == MSG_HIDE_BOT_BAR_MSG) {
                // Ending a bottom-bar message also allows album creation; showAutoClosedAlertMsg
                // schedules this message, so every auto-closed alert ends this way.
                mCanCreateAlbum = true;
                hideBotBarMsg();
                setBotBarBtnVisibility(true, true);
                
            } else if (msg.what == MSG_SHOW_WAIT_MSG) {
                int msgId = msg.arg1;
                showBotBarWaitMsg(msgId);
                
            } else if (msg.what == MSG_SHOW_ALERT_MSG) {
                int msgId = msg.arg1;
                showBotBarAlertMsg(msgId);
                
            } else if (msg.what == MSG_FINISH) {
                closeAllDialog();
                setResult(RESULT_OK);
                finish();
            } else if (msg.what == MSG_SHOW_CREATE_ACCOUNT_DLG) {
                mCreateAccountDialog.show();
            } else if (msg.what == MSG_CLOSE_PREPARE_UPLOAD_DLG) {
                closeAllDialog();
            } else if (msg.what == MSG_RELOGIN) {
                UserWrapper wrapper = (UserWrapper) msg.obj;
                relogin(wrapper);
            } else if (msg.what == MSG_SET_TITLE) {
                String titleMessage = (String) msg.obj;
                setTitle(titleMessage);
            } else if (msg.what == MSG_CHANGE_TO_FACEBOOK_LOGIN) {
                // The "account_type" extra is dropped before login; onActivityResult puts it back
                // only when login succeeds, so a cancelled login does not pin the service for the
                // next load.
                getIntent().removeExtra("account_type");
                Intent intent = new Intent(UploadEditorActivity.this, FBLoginActivity.class);
                startActivityForResult(intent, REQ_FACEBOOK_LOGIN);
            } else if (msg.what == MSG_CHANGE_TO_PICASA_LOGIN) {
                getIntent().removeExtra("account_type");
                Intent intent = new Intent(UploadEditorActivity.this, PicasaLoginActivity.class);
                startActivityForResult(intent, REQ_PICASA_LOGIN);
            } else if (msg.what == MSG_CHANGE_TO_TWITTER_LOGIN) {
                getIntent().removeExtra("account_type");
                Intent intent = new Intent(UploadEditorActivity.this, TwitterLoginActivity.class);
                startActivityForResult(intent, REQ_TWITTER_LOGIN);
            } else if (msg.what == MSG_CHANGE_TO_FLICKR_LOGIN) {
                getIntent().removeExtra("account_type");
                Intent intent = new Intent(UploadEditorActivity.this, FlickrLoginActivity.class);
                startActivityForResult(intent, REQ_FLICKR_LOGIN);
            } else if (msg.what == MSG_SET_TITLE_ICON) {
                // Puts the service's small icon on the title bar, when one exists, and makes it
                // open the account and album chooser.
                int serviceType = msg.arg1;
                if (mTitleBar != null) {
                    ImageButton btn = mTitleBar.getClickableIcon();
                    if (btn != null) {
                        btn.setScaleType(ScaleType.CENTER);
                        int drawable = ServiceEnum.getSmallIcon(serviceType);
                        if (drawable != 0) {
                            btn.setImageResource(drawable);
                        }
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(mGeneralAccountChooserRunnable);
                    }
                }
            }
        }
    };
    
    /**
     * Callbacks arrive through mHandler. Clearing both fields makes the next onResume run
     * mAllUserLoadedRunnable instead of reusing stale accounts.
     */
    ContentObserver mObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            Log.v(TAG, "user data has been modified, set it null and reload it");
            mAllUsers = null;
            mUser = null;
        }
    };
    
    /**
     * Only sends messages, so worker runnables may call it; the alert is replaced by the normal
     * bar 2.5 seconds later.
     */
    private void showAutoClosedAlertMsg(int msgId) {
        Message msg = Message.obtain(mHandler, MSG_SHOW_ALERT_MSG, msgId, 0);
        msg.sendToTarget();
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_BOT_BAR_MSG, 2500);
    }
    
    /**
     * Uses the same absent-location test as the context menu and shows a toast instead of opening
     * the map.
     */
    private void changeToGoogleMap() {
        Photo photo = mCurrEditImage;
        if (photo != null) {
            float[] latlng = photo.getLatLng();
            if ((latlng == null) || 
                    (latlng[0] == 0f || latlng[1] == 0f)
                    || (latlng[0] == 255f || latlng[1] == 255f)) {
                Toast.makeText(this, R.string.toast_msg_no_latlng, Toast.LENGTH_LONG).show();
                return;
            }
            Information.changeToGoogleMap(this, latlng);
        }
    }
    
    private void changeToPreference() {
        Intent intent = new Intent(this, Settings.class);
        intent.putExtra("from_uploader", true);
        this.startActivity(intent);
    }
    
    @Override
    protected void onHandleWorkerMessage(Message msg) {
        if (msg.what == MSG_CREATE_ALBUM) {
            NewAlbumInfo albumInfo = (NewAlbumInfo) msg.obj;
            OnlineAlbum createdAlbum = null;
            boolean isFail = false;
            if (mDataCenter == null) {
                mDataCenter = DataCenter.instance();
            }
            try {
                createdAlbum = mDataCenter.createAlbum(mUser.mUser.mServiceType,
                        this,
                        mUser.mUser.mUserId,
                        albumInfo.title,
                        albumInfo.summary,
                        albumInfo.isPublic);
            } catch (DataCenterException e) {
                Log.e(TAG, e.getMessage());
                isFail = true;
                if(checkNeedToRelogin(e)) {
                    return;
                }
            }
            if (!isFail && createdAlbum != null) {
                showAutoClosedAlertMsg(R.string.bottom_msg_create_new_album_success);
                // Clearing the checked flag forces the next album load to sync online.
                mUser.mIsChecked = false;
                mAlbumIndexBeforeChangeOri = 0;
                if (mUser.mUser.mServiceType != ServiceEnum.FLICKR.type()) {
                    mWorkerHandler.post(mSetAlbumSpinnerUseLatestDataFirstRunnable);
                } else {
                    // With 3 albums the new array holds 4: the created album at 0 and the old ones
                    // at 1 to 3. This list does not pass through excluseAlbumsCanNotUpload.
                    OnlineAlbum[] newAlbums = new OnlineAlbum[mAlbumsForCurrUser.length + 1];
                    newAlbums[0] = createdAlbum;
                    if (mAlbumsForCurrUser.length > 0) {
                        System.arraycopy(mAlbumsForCurrUser, 0, 
                                newAlbums, 1, mAlbumsForCurrUser.length);
                    }
                    mAlbumsForCurrUser = newAlbums;
                    mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
                }
            } else {
                try {
                    dismissDialog(DLG_SHOW_WAIT);
                } catch (Exception e) {
                }
                showAutoClosedAlertMsg(R.string.bottom_msg_create_new_album_fail);
            }
        }
    }
    
    /**
     * Runs on the worker thread. An "account_type" extra names a service: the last account of that
     * service becomes the default, and when there is none the matching login screen opens and
     * loading stops. Otherwise the default comes from the preference, matched by display name and
     * service type. On success it fills the account spinner, rearranges the form and starts album
     * loading.
     */
    private Runnable mAllUserLoadedRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "load user");
            loadPreference();
            boolean isDirectPointUploadAccount = false;
            int directType = -1;
            String strAccountType = getIntent().getStringExtra("account_type");
            if ("facebook".equals(strAccountType)) {
                directType = ServiceEnum.FACEBOOK.type();
                isDirectPointUploadAccount = true;
            } else if ("picasa".equals(strAccountType)) {
                directType = ServiceEnum.PICASA.type();
                isDirectPointUploadAccount = true;
            } else if ("twitter".equals(strAccountType)) {
                directType = ServiceEnum.TWITTER.type();
                isDirectPointUploadAccount = true;
            } else if ("flickr".equals(strAccountType)) {
                directType = ServiceEnum.FLICKR.type();
                isDirectPointUploadAccount = true;
            }
            User[] allUsers = UserManager.instance().getUser(UploadEditorActivity.this);
            
            if (allUsers != null && allUsers.length > 0) {
                // default account preference is stored as "<name>@<service type>"
                String defaultUploadAccountName = null;
                int defaultUploadAccountType = -1;
                if (mDefaultUploadAccountName != null) {
                    try {
                        String[] splitResult = mDefaultUploadAccountName.split("@");
                        if (splitResult != null && splitResult.length == 2) {
                            defaultUploadAccountName = splitResult[0];
                            defaultUploadAccountType = Integer.parseInt(splitResult[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                int count = allUsers.length;
                UserWrapper[] allUserWrappers = new UserWrapper[count];
                int defaultAccountIndex = 0;
                for (int i = 0; i < count; i++) {
                    allUserWrappers[i] = new UserWrapper(allUsers[i]);
                    if (isDirectPointUploadAccount && directType >= 0) {
                        if (allUsers[i].mServiceType == directType) {
                            mUploaderDefaultUser = allUsers[i];
                            defaultAccountIndex = i;
                        }
                    } else {
                        String s = TextUtils.isEmpty(allUsers[i].mNickName) ? allUsers[i].mUserName : allUsers[i].mNickName; 
                        if (defaultUploadAccountName != null &&
                                defaultUploadAccountType >= 0) {
                            if (s.equals(defaultUploadAccountName)) {
                                if (allUsers[i].mServiceType == defaultUploadAccountType) {
                                    defaultAccountIndex = i;
                                    mUploaderDefaultUser = allUsers[i];
                                }
                            }
                        }
                    }
                }
                if (mUploaderDefaultUser == null) {
                    Log.w(TAG, "there is no defaul user");
                    if (isDirectPointUploadAccount) {
                        int msgId = -1;
                        if (directType == ServiceEnum.FACEBOOK.type()) {
                            msgId = MSG_CHANGE_TO_FACEBOOK_LOGIN;
                        } else if (directType == ServiceEnum.PICASA.type()) {
                            msgId = MSG_CHANGE_TO_PICASA_LOGIN;
                        } else if (directType == ServiceEnum.TWITTER.type()) {
                            msgId = MSG_CHANGE_TO_TWITTER_LOGIN;
                        } else if (directType == ServiceEnum.FLICKR.type()) {
                            msgId = MSG_CHANGE_TO_FLICKR_LOGIN;
                        }
                        if (msgId >= 0) {
                            mHandler.sendEmptyMessage(msgId);
                        }
                        return;
                    }
                }
                // mAllUsers is published before MSG_UPDATE_USER_SPINNER is sent because
                // setAccountSpinner reads it on the UI thread; a retained spinner index wins over
                // the default.
                mAllUsers = allUserWrappers;
                if (mAccountIndexBeforeChangeOri >= 0) {
                    defaultAccountIndex = mAccountIndexBeforeChangeOri;
                }
                
                mHandler.sendEmptyMessage(MSG_UPDATE_USER_SPINNER);
                mUser = mAllUsers[defaultAccountIndex];
                if (mUser == null) {
                    Log.e(TAG, "can't find default User");
                    return;
                }
                
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeUI(mUser.mUser);
                    }
                });
                Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_user_and_album, 0).sendToTarget();
                
                // The preference decides whether stored albums or a fresh online sync come first.
                if (!mSyncLatestData) {
                    mWorkerHandler.post(mSetAlbumSpinnerUseOldDataFirstRunnable);
                } else {
                    mWorkerHandler.post(mSetAlbumSpinnerUseLatestDataFirstRunnable);
                }
            } else {
                // With no accounts a directed request goes to that service's login; otherwise the
                // login prompt appears unless suppressed after rotation. mAllUsers is left null,
                // so the upload button reports that no account exists.
                Log.e(TAG, "There is no user account has been set");
                showAutoClosedAlertMsg(R.string.bottom_msg_no_account);
                
                if (isDirectPointUploadAccount) {
                    int msgId = -1;
                    if (directType == ServiceEnum.FACEBOOK.type()) {
                        msgId = MSG_CHANGE_TO_FACEBOOK_LOGIN;
                    } else if (directType == ServiceEnum.PICASA.type()) {
                        msgId = MSG_CHANGE_TO_PICASA_LOGIN;
                    } else if (directType == ServiceEnum.TWITTER.type()) {
                        msgId = MSG_CHANGE_TO_TWITTER_LOGIN;
                    } else if (directType == ServiceEnum.FLICKR.type()) {
                        msgId = MSG_CHANGE_TO_FLICKR_LOGIN;
                    }
                    if (msgId >= 0) {
                        mHandler.sendEmptyMessage(msgId);
                        return;
                    }
                } else {
                    if (mShowCreateDialog) {
                        mHandler.sendEmptyMessage(MSG_SHOW_CREATE_ACCOUNT_DLG);
                    }
                }
                Message.obtain(mHandler, MSG_SET_TITLE, getString(R.string.title_uploader)).sendToTarget();
                mAllUsers = null;
            }
        }
        
    };
    
    /**
     * Used when accounts were retained across rotation; onResume posts it only for a non-empty
     * list, so the exception marks a wrong call. It keeps an existing mUser, so the preference
     * picks an account only when none is chosen.
     */
    private Runnable mOldUserDataLoadedRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAllUsers == null || mAllUsers.length <= 0) {
                throw new RuntimeException("please change to call mAllUserLoadedRunnable");
            }
            loadPreference();
            String defaultUploadAccountName = null;
            int defaultUploadAccountType = -1;
            if (mDefaultUploadAccountName != null) {
                try {
                    String[] splitResult = mDefaultUploadAccountName.split("@");
                    if (splitResult != null && splitResult.length == 2) {
                        defaultUploadAccountName = splitResult[0];
                        defaultUploadAccountType = Integer.parseInt(splitResult[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int defaultAccountIndex = 0;
            int count = mAllUsers.length;
            for (int i = 0; i < count; i++) {
                String s = TextUtils.isEmpty(mAllUsers[i].mUser.mNickName) ? mAllUsers[i].mUser.mUserName : mAllUsers[i].mUser.mNickName; 
                if (defaultUploadAccountName != null &&
                        defaultUploadAccountType >= 0) {
                    if (s.equals(defaultUploadAccountName)) {
                        if (mAllUsers[i].mUser.mServiceType == defaultUploadAccountType) {
                            defaultAccountIndex = i;
                            mUploaderDefaultUser = mAllUsers[i].mUser;
                        }
                    }
                }
            }
            if (mUploaderDefaultUser == null) {
                Log.w(TAG, "there is no defaul user");
            }
            if (mAccountIndexBeforeChangeOri >= 0) {
                defaultAccountIndex = mAccountIndexBeforeChangeOri;
            }
            
            mHandler.sendEmptyMessage(MSG_UPDATE_USER_SPINNER);
            if (mUser == null) {
                mUser = mAllUsers[defaultAccountIndex];
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeUI(mUser.mUser);
                }
            });
            Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_user_and_album, 0).sendToTarget();
            
            if (!mSyncLatestData) {
                mWorkerHandler.post(mSetAlbumSpinnerUseOldDataFirstRunnable);
            } else {
                mWorkerHandler.post(mSetAlbumSpinnerUseLatestDataFirstRunnable);
            }
        }
        
    };
    
    /**
     * Reads stored albums and syncs online only when none are stored. A Twitter account without
     * albums gets one placeholder; Flickr always gets a placeholder appended, so 2 albums become 3
     * with the placeholder at index 2. Albums that refuse uploads are then removed.
     */
    private Runnable mSetAlbumSpinnerUseOldDataFirstRunnable = new Runnable() {

        @Override
        public void run() {
            if (mUser == null) {
                Log.e(TAG, "There is no choosed user, can't get albums");
                return;
            }
            boolean isFail = false;
            UserManager.instance().setActiveUser(mUser.mUser.mUserId);
            try {
                mAlbumsForCurrUser = mDataCenter.getHistoricalOnlineAlbums(UploadEditorActivity.this, mUser.mUser.mUserId);
                if (mAlbumsForCurrUser == null || mAlbumsForCurrUser.length <= 0) {
                    mAlbumsForCurrUser = mDataCenter.syncOnlineAlbums(mUser.mUser.mServiceType,
                            UploadEditorActivity.this,
                            mUser.mUser.mUserId,
                            true);
                }
                if (mAlbumsForCurrUser == null && mUser.mUser.mServiceType == ServiceEnum.TWITTER.type()) {
                    mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.twitter_default_album);
                }
                // Flickr always gets an extra default album at the end
                if (mUser.mUser.mServiceType == ServiceEnum.FLICKR.type()) {
                    if (mAlbumsForCurrUser != null && mAlbumsForCurrUser.length > 0) {
                        OnlineAlbum[] newAry = new OnlineAlbum[mAlbumsForCurrUser.length + 1];
                        OnlineAlbum[] fakeAlbumsAry = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                        newAry[mAlbumsForCurrUser.length] = fakeAlbumsAry[0];
                        System.arraycopy(mAlbumsForCurrUser, 0, newAry, 0, mAlbumsForCurrUser.length);
                        mAlbumsForCurrUser = newAry;
                    } else {
                        mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                    }
                }
                // Returns null for null or empty input, and an empty array when every album
                // refuses uploads, which leads to the no-album message below.
                mAlbumsForCurrUser = excluseAlbumsCanNotUpload(mAlbumsForCurrUser);
            } catch (DataCenterException e) {
                e.printStackTrace();
                int errCode = e.getErrorCode();
                // After a SERVICE_NOT_ESTABLISH error the data center is recreated and this
                // runnable runs again a second later; this run still goes on to report the
                // failure.
                if (errCode == DataCenterException.SERVICE_NOT_ESTABLISH) {
                    mDataCenter.onCreate(UploadEditorActivity.this);
                    mWorkerHandler.postDelayed(this, 1000);
                }
                
                if (checkNeedToRelogin(e)) {
                    return;
                }
                
                isFail = true;
                // ERR_NO_ALBUMS is not shown as a failure. It is handled as the no-albums case,
                // with mAlbumsForCurrUser cleared.
                if (errCode == ErrorCode.ERR_NO_ALBUMS) {
                    isFail = false;
                    mAlbumsForCurrUser = null;
                }
            }
            
            // A failure shows get_albums_fail, a null list shows toast_msg_no_albums and an empty
            // one bottom_msg_no_album; only a non-empty list marks the account checked and ends
            // the waiting message.
            if (isFail || mAlbumsForCurrUser == null || mAlbumsForCurrUser.length <= 0) {
                int strResId;
                if (isFail) {
                    strResId = R.string.bottom_msg_get_albums_fail;
                } else if (!isFail && mAlbumsForCurrUser == null){
                    strResId = R.string.toast_msg_no_albums;
                } else {
                    strResId = R.string.bottom_msg_no_album;
                }
                showAutoClosedAlertMsg(strResId);
                mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
            } else {
                mUser.mIsChecked = true;
                mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
                mHandler.sendEmptyMessage(MSG_HIDE_BOT_BAR_MSG);
            }
        }
        
    };
    
    /**
     * Same steps as the old-data-first runnable, but it syncs online until the account is marked
     * checked and reads stored albums afterwards; refresh and album creation clear the mark to
     * force a new sync.
     */
    private Runnable mSetAlbumSpinnerUseLatestDataFirstRunnable = new Runnable() {

        @Override
        public void run() {
            if (mUser == null) {
                Log.e(TAG, "There is no choosed user, can't get albums");
                return;
            }
            boolean isFail = false;
            UserManager.instance().setActiveUser(mUser.mUser.mUserId);
            try {
                if (!mUser.mIsChecked) {
                    mAlbumsForCurrUser = mDataCenter.syncOnlineAlbums(mUser.mUser.mServiceType,
                            UploadEditorActivity.this,
                            mUser.mUser.mUserId,
                            true);
                } else {
                    mAlbumsForCurrUser = mDataCenter.getHistoricalOnlineAlbums(UploadEditorActivity.this, mUser.mUser.mUserId);
                }
                if (mAlbumsForCurrUser == null && mUser.mUser.mServiceType == ServiceEnum.TWITTER.type()) {
                    mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.twitter_default_album);
                }
                if (mUser.mUser.mServiceType == ServiceEnum.FLICKR.type()) {
                    if (mAlbumsForCurrUser != null && mAlbumsForCurrUser.length > 0) {
                        OnlineAlbum[] newAry = new OnlineAlbum[mAlbumsForCurrUser.length + 1];
                        OnlineAlbum[] fakeAlbumsAry = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                        newAry[mAlbumsForCurrUser.length] = fakeAlbumsAry[0];
                        System.arraycopy(mAlbumsForCurrUser, 0, newAry, 0, mAlbumsForCurrUser.length);
                        mAlbumsForCurrUser = newAry;
                    } else {
                        mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                    }
                }
                mAlbumsForCurrUser = excluseAlbumsCanNotUpload(mAlbumsForCurrUser);
            } catch (DataCenterException e) {
                Log.e(TAG, e.getMessage());
                int errCode = e.getErrorCode();
                if (errCode == DataCenterException.SERVICE_NOT_ESTABLISH) {
                    mDataCenter.onCreate(UploadEditorActivity.this);
                    mWorkerHandler.postDelayed(this, 1000);
                }
                if(checkNeedToRelogin(e)) {
                    return;
                }
                
                isFail = true;
                if (errCode == ErrorCode.ERR_NO_ALBUMS) {
                    isFail = false;
                    mAlbumsForCurrUser = null;
                }
            }
            
            if (isFail || mAlbumsForCurrUser == null || mAlbumsForCurrUser.length <= 0) {
                int strResId;
                if (isFail) {
                    strResId = R.string.bottom_msg_get_albums_fail;
                } else if (!isFail && mAlbumsForCurrUser == null) {
                    strResId = R.string.toast_msg_no_albums;
                } else {
                    strResId = R.string.bottom_msg_no_album;
                }
                showAutoClosedAlertMsg(strResId);
                mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
            } else {
                mUser.mIsChecked = true;
                mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
                mHandler.sendEmptyMessage(MSG_HIDE_BOT_BAR_MSG);
            }
        }
        
    };
    
    /**
     * Checks network, then account, then albums. Only the current photo's form still needs saving,
     * because the others were saved when the selection changed. The buttons are disabled and the
     * prepare dialog stays up until MSG_FINISH or MSG_CLOSE_PREPARE_UPLOAD_DLG arrives.
     */
    private OnClickListener mStartUploadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkNetwork()) {
                if (mUser == null || mAllUsers == null || mAllUsers.length <= 0) {
                    showAutoClosedAlertMsg(R.string.bottom_msg_no_account);
                } else if (mAlbumsForCurrUser == null ||
                        mAlbumsForCurrUser.length <= 0) {
                    showAutoClosedAlertMsg(R.string.bottom_msg_no_album);
                } else {
                    mState = STAT_UPLOAD;
                    saveEditedImage(mCurrEditImage);
                    setBotBarBtnEnabled(false);
                    mUploadPrepareDialog.show();
                    if (mUser != null) {
                        int type = mUser.mUser.mServiceType;
                        onEvent(type == ServiceEnum.FACEBOOK.type() ? "upload-to-facebook" :
                            type == ServiceEnum.PICASA.type() ? "upload-to-picasa" :
                                    type == ServiceEnum.TWITTER.type() ? "upload-to-twitter" : "upload-to-flickr");
                    }
                    mWorkerHandler.post(mStartUploadRunnable);
                }
            }
        }
    };
    
    /**
     * Runs on the worker thread and reads both spinner positions, which must lie within mAllUsers
     * and mAlbumsForCurrUser. The albums are synced again and filtered like the loaders do; the
     * chosen album must still be present by mAlbumId.
     */
    private Runnable mStartUploadRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAlbum == null) {
                return;
            }
            int userIndex = mDialogAccountChooser.getSelectedItemPosition();
            int albumIndex = mDialogAlbumChooser.getSelectedItemPosition();
            if (userIndex < 0 || userIndex > mAllUsers.length - 1 || 
                    (albumIndex < 0 || albumIndex > mAlbumsForCurrUser.length - 1)) {
                Log.e(TAG, "user index " + userIndex + ", album index " + albumIndex + " out of bound");
                return;
            }
            
            User user = mAllUsers[userIndex].mUser;
            OnlineAlbum curDefaultAlbum = mAlbumsForCurrUser[albumIndex];
            Log.v(TAG, "user " + user.mUserName + " are going to upload to album " 
                    + curDefaultAlbum.mTitle + " summary " + curDefaultAlbum.mSummary);
            UserManager.instance().setActiveUser(user.mUserId);
            // re-sync to make sure the chosen album still exists online
            try {
                mAlbumsForCurrUser = mDataCenter.syncOnlineAlbums(user.mServiceType, UploadEditorActivity.this, user.mUserId, true);
                if (mUser.mUser.mServiceType == ServiceEnum.FLICKR.type()) {
                    if (mAlbumsForCurrUser != null && mAlbumsForCurrUser.length > 0) {
                        OnlineAlbum[] newAry = new OnlineAlbum[mAlbumsForCurrUser.length + 1];
                        OnlineAlbum[] fakeAlbumsAry = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                        newAry[mAlbumsForCurrUser.length] = fakeAlbumsAry[0];
                        System.arraycopy(mAlbumsForCurrUser, 0, newAry, 0, mAlbumsForCurrUser.length);
                        mAlbumsForCurrUser = newAry;
                    } else {
                        mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.flickr_default_album);
                    }
                }
                mAlbumsForCurrUser = excluseAlbumsCanNotUpload(mAlbumsForCurrUser);
            } catch (DataCenterException e) {
                e.printStackTrace();
                // When a relogin was started, the relogin path handles the screen; otherwise the
                // dialog closes and the missing-album alert appears.
                if (!checkNeedToRelogin(e)) {
                    mHandler.sendEmptyMessage(MSG_CLOSE_PREPARE_UPLOAD_DLG);
                    showAutoClosedAlertMsg(R.string.bottom_msg_can_not_find_match_album);
                }
                return;
            }
            
            // Placeholder albums keep an empty id, so a chosen Twitter or Flickr placeholder
            // matches the rebuilt placeholder here.
            if (mAlbumsForCurrUser == null && mUser.mUser.mServiceType == ServiceEnum.TWITTER.type()) {
                mAlbumsForCurrUser = createEmptyAlbum(mUser.mUser, R.string.twitter_default_album);
            }
            
            boolean finded = false;
            if (mAlbumsForCurrUser != null) {
                for (OnlineAlbum a: mAlbumsForCurrUser) {
                    if (a.mAlbumId.equals(curDefaultAlbum.mAlbumId)) {
                        finded = true;
                        break;
                    }
                }
            }
            if (!finded) {
                Log.e(TAG, "Can't find matched albums, can't upload");
                mHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_SPINNER);
                mHandler.sendEmptyMessage(MSG_CLOSE_PREPARE_UPLOAD_DLG);
                showAutoClosedAlertMsg(R.string.bottom_msg_can_not_find_match_album);
                return;
            }
            
            // Every UploadedData gets the album, the account and the long side for its service; a
            // photo with geo upload off has its location cleared before insertion.
            Photo[] photos = mAlbum.getAlbumPhotos();
            for (Photo p : photos) {
                if (p instanceof UploadedData) {
                    ((UploadedData) p).setUploadAlbum(curDefaultAlbum);
                    ((UploadedData) p).setUploadAccount(user);
                    ((UploadedData) p).setUploadSize(getUploadLongSide(user.mServiceType));
                    if (!((UploadedData) p).isUploadGeo()) {
                        ((UploadedData) p).setLatLng(null);
                    }
                }
            }
            UploadProviderHelper helper = UploadProviderHelper.instance();
            helper.insertUpload(UploadEditorActivity.this, mAlbum);
            mHandler.sendEmptyMessage(MSG_FINISH);
        }
        
    };
    
    /**
     * Closes the chooser, deletes the stored account and opens its login screen with REQ_RELOGIN;
     * only Picasa, Facebook and Twitter accounts are handled.
     */
    private void relogin(UserWrapper userWrapper) {

        if (mAccountChooserDialog != null) {
            if (mAccountChooserDialog.isShowing()) {
                mAccountChooserDialog.dismiss();
            }
        }
        
        User user = userWrapper.mUser;
        
        if(user.mServiceType == ServiceEnum.PICASA.type()) {
            UserManager.instance().deleteUserAndInfo(this, user, true);
            
            Intent intent = new Intent();
            intent.setClass(this, PicasaLoginActivity.class);
            startActivityForResult(intent, REQ_RELOGIN);
        } else if (user.mServiceType == ServiceEnum.FACEBOOK.type()) {
            UserManager.instance().deleteUserAndInfo(this, user, true);
            
            Intent intent = new Intent();
            intent.setClass(this, FBLoginActivity.class);
            startActivityForResult(intent, REQ_RELOGIN);
        } else if (user.mServiceType == ServiceEnum.TWITTER.type()) {
            UserManager.instance().deleteUserAndInfo(this, user, true);
            
            Intent intent = new Intent();
            intent.setClass(this, TwitterLoginActivity.class);
            startActivityForResult(intent, REQ_RELOGIN);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_RELOGIN && resultCode == RESULT_OK) {
            
        } else if (requestCode == REQ_FACEBOOK_LOGIN && resultCode == RESULT_OK) {
            getIntent().putExtra("account_type", "facebook");
        } else if (requestCode == REQ_PICASA_LOGIN && resultCode == RESULT_OK) {
            getIntent().putExtra("account_type", "picasa");
        } else if (requestCode == REQ_TWITTER_LOGIN && resultCode == RESULT_OK) {
            getIntent().putExtra("account_type", "twitter");
        } else if (requestCode == REQ_FLICKR_LOGIN && resultCode == RESULT_OK) {
            getIntent().putExtra("account_type", "flickr");
        }
    }
    
    /**
     * Builds one uploadable placeholder album for Twitter or Flickr, with an empty id and a count
     * of -1 so the spinner shows only its title; other services get null.
     */
    private OnlineAlbum[] createEmptyAlbum(User user, int albumTitle) {
        OnlineAlbum[] albums = null;
        if (user.mServiceType == ServiceEnum.TWITTER.type() ||
                user.mServiceType == ServiceEnum.FLICKR.type()) {
            albums = new OnlineAlbum[1];
            AlbumEntry entry = new AlbumEntry();
            entry.mAlbumId = "";
            entry.mCanUpload = true;
            entry.mNumPhotos = -1;
            entry.mTitle = getString(albumTitle);
            entry.mUserId = user.mUserId;
            albums[0] = new OnlineAlbum(entry);
        }
        return albums;
    }
    
    /**
     * Keeps only albums whose mCanUpload is set, in their original order.
     */
    private OnlineAlbum[] excluseAlbumsCanNotUpload(OnlineAlbum[] albums) {
        if (albums != null && albums.length > 0) {
            ArrayList<OnlineAlbum> list = new ArrayList<OnlineAlbum>();
            for (OnlineAlbum album : albums) {
                if (album.mCanUpload) {
                    list.add(album);
                }
            }
            
            OnlineAlbum[] ret = new OnlineAlbum[list.size()];
            list.toArray(ret);
            return ret;
        }
        return null;
    }
    
    /**
     * ERR_CHANGED_PASSWORD, ERR_USER_LOGOUT and ERR_CANNOT_EXTEND_ACCESS_TOKEN show the
     * session-expired text, and ERR_APP_NOT_AUTHORIZED the not-authorized text; both then start a
     * relogin of mUser.
     */
    private boolean checkNeedToRelogin(DataCenterException e) {
        // Returns true when a relogin was started. Every other code is left to the caller.
        boolean ret = true;
        int errCode = e.getErrorCode();
        if (errCode == ErrorCode.ERR_CHANGED_PASSWORD || 
                errCode == ErrorCode.ERR_USER_LOGOUT || 
                errCode == ErrorCode.ERR_CANNOT_EXTEND_ACCESS_TOKEN) {
            sendReLoginMessage(mUser, getString(R.string.toast_msg_session_has_been_expired, 
                    ServiceEnum.getServiceName(mUser.mUser.mServiceType)));
        } else if (errCode == ErrorCode.ERR_APP_NOT_AUTHORIZED) {
            sendReLoginMessage(mUser, getString(R.string.toast_msg_app_not_authorized, 
                    ServiceEnum.getServiceName(mUser.mUser.mServiceType)));
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * The toast appears first, and the relogin itself runs on the UI thread through MSG_RELOGIN
     * with the wrapper as obj.
     */
    private void sendReLoginMessage(UserWrapper userWrapper, String notifyText) {
        if (!TextUtils.isEmpty(notifyText)) {
            Toast.makeText(this, notifyText, Toast.LENGTH_LONG).show();
        }
        Message.obtain(mHandler, MSG_RELOGIN, userWrapper).sendToTarget();
    }
    
    /**
     * Unknown service types and long sides of 0 or less both fall back to 1024, so a size
     * preference that failed to parse uploads at 1024.
     */
    private int getUploadLongSide(int type) {
        int longSide;
        if (type == ServiceEnum.PICASA.type()) {
            longSide = mPicasaUploadLongSide;
        } else if (type == ServiceEnum.FACEBOOK.type()) {
            longSide = mFacebookUploadLongSide;
        } else if (type == ServiceEnum.TWITTER.type()) {
            longSide = mTwitterUploadLongSide;
        } else if (type == ServiceEnum.FLICKR.type()) {
            longSide = mFlickrUploadLongSide;
        } else {
            longSide = 1024;
        }
        if (longSide <= 0) {
            longSide = 1024;
        }
        return longSide;
    }
    
    /**
     * The chooser dialog is built once and reused, so the create-album button exists only if there
     * were no albums when it was first built. Without accounts the login prompt appears instead,
     * or the login screen when no prompt exists.
     */
    private OnClickListener mGeneralAccountChooserRunnable = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mAccountChooserDialog == null && mAccountChooserInnerView != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UploadEditorActivity.this);
                builder.setTitle(R.string.alert_title_choose_account_album)
                .setView(mAccountChooserInnerView)
                .setNeutralButton(R.string.btn_ok, null);
                if (mAlbumsForCurrUser == null || mAlbumsForCurrUser.length <= 0) {
                    builder.setNegativeButton(R.string.btn_create_album, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            prepareDialog();
                            if (mNewAlbumDialog != null) {
                                mNewAlbumDialog.show();
                            }
                        }
                    });
                }
                mAccountChooserDialog = builder.create();
            }
            if (mAllUsers != null && mAllUsers.length > 0) {
                mAccountChooserDialog.show();
            } else {
                if (mCreateAccountDialog != null) {
                    mCreateAccountDialog.show();
                } else {
                    changeToLogin(); 
                }
            }
        }
        
    };
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upload_editor_menu, menu);
        
        MenuItem item = menu.findItem(R.id.menu_create_album);
        item.setEnabled(mCanCreateAlbum && (mAllUsers != null && mAllUsers.length > 0));
        item = menu.findItem(R.id.menu_choose_account);
        item.setEnabled((mAllUsers != null && mAllUsers.length > 0));
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int position = -1;
        ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo != null && 
                (menuInfo instanceof AdapterContextMenuInfo)) {
            position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
        }
        Log.i(TAG, "onMenuItemSelected " + position);
        if (item.getItemId() == MENU_REMOVE_ID) {
            onEvent("menu-uploader-remove");
            if (position >= 0) {
                mAdapter.removeFrom(position);
            }
        } else if (item.getItemId() == R.id.menu_create_album) {
            onEvent("menu-uploader-new");
            if (!checkNetwork()) {
                return true;
            }
            if (mUser != null && mUser.mUser.mServiceType == ServiceEnum.TWITTER.type()) {
                showAutoClosedAlertMsg(R.string.bottom_bar_msg_twitter_not_support_create_album);
                return true;
            }
            if (mUser != null && mUser.mUser.mServiceType == ServiceEnum.FLICKR.type()) {
                showAutoClosedAlertMsg(R.string.bottom_bar_msg_flickr_not_support_create_album);
                return true;
            }
            prepareDialog();
            mNewAlbumDialog.show();
        } else if (item.getItemId() == MENU_ITEM_SHOW_ON_MAP) {
            Photo photo = mCurrEditImage;
            if (photo == null) {
                return true;
            }
            float[] latlng = photo.getLatLng();
            if ((latlng == null) || 
                    (latlng[0] == 0f || latlng[1] == 0f)
                    || (latlng[0] == 255f || latlng[1] == 255f)) {
                return true;
            }
            Information.changeToGoogleMap(this, latlng);
        } else if (item.getItemId() == MENU_VIEW_ID) {
            onEvent("menu-uploader-preview");
            Photo photo = mCurrEditImage;
            Intent intent = new Intent();
            intent.setClass(this, DetailsActivity.class);
            intent.putExtra("intent_preview_req", true);
            intent.putExtra("intent_file", photo.getDataPath());
            UploadAlbum album = new UploadAlbum(photo.getDataPath());
            ActivityTempSpace.tempSave("intent_album", album);
            this.startActivity(intent);
        } else if (item.getItemId() == R.id.menu_login) {
            onEvent("menu-uploader-login");
            changeToLogin();
        } else if (item.getItemId() == MENU_ITEM_SHOW_ON_MAP) {
            changeToGoogleMap();
        } else if (item.getItemId() == MENU_EDIT_LOCATION) {
            promotFullVerAvailDlg(R.string.func_edit_photo_location);
        } else if (item.getItemId() == R.id.menu_refresh) {
            onEvent("menu-uploader-refresh");
            Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_user_and_album, 0).sendToTarget();
            if (mUser != null) {
                mUser.mIsChecked = false;
            }
            if (checkNetwork()) {
                mWorkerHandler.post(mSetAlbumSpinnerUseLatestDataFirstRunnable);
            }
        } else if (item.getItemId() == R.id.menu_settings) {
            onEvent("menu-upload-settings");
            changeToPreference();
        } else if (item.getItemId() == R.id.menu_choose_account) {
            onEvent("menu-upload-chooseaccount");
            if (mGeneralAccountChooserRunnable != null) {
                mGeneralAccountChooserRunnable.onClick(null);
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

}
