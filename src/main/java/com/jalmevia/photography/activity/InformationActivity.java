/*
 * Shows the details of one Photo handed over through ActivityTempSpace under the PHOTO key.
 * Display is delegated to an Information helper, which reports rename requests back through
 * onRename. A rename runs on a background thread behind a non-cancelable wait dialog. It renames
 * the item, writes the new path, title, display name and modified time into MediaStore, and undoes
 * the file rename if that update fails. For videos it can also rename a matching .srt file, then
 * it posts a toast through mHandler, sets a result and finishes. onDestroy interrupts a rename
 * still running, drops the temp-space entry and closes the dialog.
 */
package com.jalmevia.photography.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UriPhoto;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

import java.io.File;

public class InformationActivity extends MapActivity implements Information.OnInfoListener {

    private static final String TAG = "InformationActivity";
    
    /**
     * Dialog id used by showDialog in startRenameThread, by onCreateDialog and by closeWaitDialog.
     */
    private static final int DLG_WAIT = 256;
    
    /**
     * Message code for a toast request; arg1 carries the string resource id to show.
     */
    private static final int MSG_SHOW_TOAST = 512;
    
    private Information mInfo;
    
    private Photo mPhoto;

    /**
     * Set when a rename starts and cleared in that thread's finally block; onDestroy uses it to
     * interrupt a rename that is still running.
     */
    private Thread mRenameThread;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Toast
     * requests posted from the rename thread therefore run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_TOAST) {
                int strId = msg.arg1;
                // A zero or negative arg1 means no message, so nothing is shown.
                if (strId > 0) {
                    Toast.makeText(InformationActivity.this, strId, Toast.LENGTH_LONG).show();
                }
            }
        }
        
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.startSession(this);
        AnalyticsHelper.onEvent("activity-information");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The Photo comes from the shared temp space, not from intent extras. Without it there is
        // nothing to display, so the activity closes before any UI is built.
        mPhoto = (Photo) ActivityTempSpace.getTempSave(KeyValueSets.IntentKey.PHOTO);
        if (mPhoto == null) {
            finish();
            return;
        }
        
        // Only UriPhoto instances are given this activity's ContentResolver.
        if (mPhoto instanceof UriPhoto) {
            Log.i(TAG, "is URI photo");
            ((UriPhoto) mPhoto).setContentResolver(getContentResolver());
        }
        // Defaults to false when the caller did not set the extra.
        boolean makeFocus = getIntent().getBooleanExtra(KeyValueSets.IntentKey.FOCUS_INPUT, false);
        
        // Optional bitmap extra; it is null when the caller supplied none.
        Bitmap icon = (Bitmap) getIntent().getParcelableExtra(KeyValueSets.IntentKey.VIDEO_ICON);
        
        mInfo = new Information(this, mHandler, null);
        
        // A decode failure is only printed, and the activity stays open.
        try {
            mInfo.showInfo(mPhoto, icon, makeFocus, this);
        } catch (DecodeFailException e) {
            e.printStackTrace();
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
        if (mRenameThread != null && mRenameThread.isAlive()) {
            mRenameThread.interrupt();
        }
        // Removes the temp-space entry read in onCreate, so the Photo is not kept after this
        // screen closes.
        ActivityTempSpace.remove(KeyValueSets.IntentKey.PHOTO);
        closeWaitDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is drawn.
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The wait dialog cannot be cancelled, so it stays up until the rename thread dismisses
        // it. Other ids fall through to the default handling.
        if (id == DLG_WAIT) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.alert_msg_please_wait_rename));
            progressDialog.setCancelable(false);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * Swaps the extension after the last dot for ".srt", e.g. "/sdcard/DCIM/clip.mp4" gives
     * "/sdcard/DCIM/clip.srt". A null path, a path with no dot, or one whose only dot is the first
     * character returns null.
     */
    public static File getSubTitlePath(String dataPath) {
        File file = null;
        if (dataPath != null) {
            int index = dataPath.lastIndexOf(".");
            if (index > 0) {
                String dataPathAndFileName = dataPath.substring(0, index);
                if (!TextUtils.isEmpty(dataPathAndFileName)) {
                    file = new File(dataPathAndFileName + ".srt");
                }
            }
        }
        return file;
    }
    
    @Override
    public void onRename(final String oriName, final String newName, final Photo image) {
        // A subtitle rename is requested only for a video whose sidecar .srt exists when onRename
        // is called.
        if (image.isVideo()) {
            File f = getSubTitlePath(image.getDataPath());
            if (f != null && f.exists()) {
                startRenameThread(oriName, newName, image, true);
            } else {
                startRenameThread(oriName, newName, image, false);
            }
        } else {
            startRenameThread(oriName, newName, image, false);
        }
    }

    /**
     * The dialog is shown on the calling thread before the worker starts. The worker owns closing
     * it, setting the result and finishing.
     */
    private void startRenameThread(final String oriName, final String newName, final Photo image, final boolean renameSubtitle) {
        showDialog(DLG_WAIT);
        Thread th = new Thread("rename_thread") {

            @Override
            public void run() {
                boolean error = false;
                try {
                    // Captured before the rename because the rename changes the data path, and the
                    // old path is needed to find the old .srt.
                    String oriDataPath = image.getDataPath();
                    
                    // An empty name skips the rename entirely. A rename that returns false goes to
                    // the same failure branch.
                    if (!TextUtils.isEmpty(newName) && image.rename(newName)) {
                        Uri imgUri = image.fullSizeImageUri();
                        ContentValues values = new ContentValues();
                        
                        // Images and videos use different MediaStore column classes.
                        if (!image.isVideo()) {
                            values.put(Images.ImageColumns.DATA, image.getDataPath());
                            values.put(Images.ImageColumns.TITLE, image.getTitle());
                            values.put(Images.ImageColumns.DISPLAY_NAME, newName);
                            // Divides the millisecond value by 1000 to store seconds, e.g.
                            // 1700000000123 becomes 1700000000.
                            values.put(Images.ImageColumns.DATE_MODIFIED, image.getDateModified()/1000);
                        } else {
                            values.put(MediaStore.Video.VideoColumns.DATA, image.getDataPath());
                            values.put(MediaStore.Video.VideoColumns.TITLE, image.getTitle());
                            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, newName);
                            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, image.getDateModified()/1000);
                        }
                        int rowUpdated = 0;
                        try {
                            // Updates the item's own URI with no selection. Zero rows changed
                            // counts as a failure, as does any exception.
                            rowUpdated = getContentResolver().update(imgUri, values, null, null);
                            if (rowUpdated > 0) {
                                error = false;
                            } else {
                                error = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = true;
                        }
                        if (error) {
                            Log.e(TAG, "rename occur error");
                            mHandler.obtainMessage(MSG_SHOW_TOAST, R.string.toast_msg_rename_fail, 0).sendToTarget();
                            // Renames the file back to its old name so it matches the MediaStore
                            // row, which was not updated.
                            image.rename(oriName);
                        } else {
                            if (renameSubtitle && image.isVideo()) {
                                File captionFile = getSubTitlePath(oriDataPath);
                                // The new subtitle keeps the old directory and takes newName plus
                                // ".srt", e.g. newName "trip" gives "<dir>/trip.srt".
                                if (captionFile.exists()) {
                                    String parentPath = captionFile.getParent();
                                    File newFile = new File(parentPath + File.separatorChar + newName + ".srt");
                                    captionFile.renameTo(newFile);
                                }
                            }
                            mHandler.obtainMessage(MSG_SHOW_TOAST, R.string.toast_msg_rename_success, 0).sendToTarget();
                        }
                    } else {
                        // An empty name gets its own toast; any other refused rename gets the
                        // generic failure toast.
                        mHandler.obtainMessage(MSG_SHOW_TOAST, (!TextUtils.isEmpty(newName) ? R.string.toast_msg_rename_fail : R.string.toast_msg_rename_empty), 0).sendToTarget();
                        error = true;
                    }
                } finally {
                    // Runs on every path, including an exception thrown by rename. It closes the
                    // dialog and clears the thread field before reporting the result.
                    closeWaitDialog();
                    mRenameThread = null;
                    // RESULT_CANCELED follows a failed MediaStore update, an empty name or a
                    // refused rename. Only a completed rename reports RESULT_OK.
                    setResult(error ? RESULT_CANCELED : RESULT_OK);
                    finish();
                }
            }
            
        };
        mRenameThread = th;
        th.start();
    }
    
    /**
     * dismissDialog throws if the dialog was never shown. Catching that lets onDestroy and the
     * rename thread call this without checking first.
     */
    private void closeWaitDialog() {
        try {
            dismissDialog(DLG_WAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
