package com.jalmevia.photography.service;

import java.io.File;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.KeyValueSets;
import com.jalmevia.photography.provider.UploadProvider;
import com.jalmevia.photography.receiver.UploadReceiver;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.Constants;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

/**
 * Works the upload queue in UploadProvider, oldest row first, on a thread of its own: each photo is
 * scaled down to its row's long side and posted through the agent of its service. The row's state,
 * current_bytes and total_bytes follow the work as UploadListActivity shows them. Started with an
 * upload_action extra: 1 pause all, 2 resume all, 3 cancel all, 4 cancel the row cancel_item_id,
 * 5 no network, 6 network back; with none (as a retry sends it), it takes the failed rows again too.
 * While it works, one notification tells of the photo under way, then of the queue's end; its tap
 * goes to UploadReceiver, which opens the upload list or, after a failure, retries.
 */
public class UploadService extends Service {
    private static final String TAG = "UploadService";

    static final int STATE_QUEUED = 1;
    static final int STATE_UPLOADING = 2;
    static final int STATE_PAUSE = 3;
    static final int STATE_FILE_NOT_EXIST = 5;
    static final int STATE_NETWORK_FAIL = 7;
    static final int STATE_COMPLETE = Integer.MAX_VALUE;

    private static final int NOTIFICATION_ID = 1;

    private static final String WAITING = "state=? OR state=?";
    private static final String[] WAITING_ARGS = {"0", String.valueOf(STATE_QUEUED)};

    private SparseArray<SocialNetworkAgent> mAgents;
    private Thread mWorker;
    /** Whether a start was asked for while the worker ran. */
    private boolean mRestart;
    private volatile boolean mPaused;
    private volatile boolean mNoNetwork;
    /** Whether the worker has taken a row since it started, and whether one of them failed. */
    private boolean mWorked;
    private boolean mFailed;

    @Override
    public void onCreate() {
        super.onCreate();
        mAgents = SocialNetworkService.createAgents(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? 0 : intent.getIntExtra("upload_action", 0);
        Log.v(TAG, "action " + action);
        ContentResolver resolver = getContentResolver();
        switch (action) {
        case 1:
            mPaused = true;
            setState(WAITING, WAITING_ARGS, STATE_PAUSE);
            break;
        case 2:
            mPaused = false;
            setState("state=?", new String[] {String.valueOf(STATE_PAUSE)}, STATE_QUEUED);
            break;
        case 3:
            resolver.delete(UploadProvider.UPLOAD_URI, "state<>?", new String[] {String.valueOf(STATE_COMPLETE)});
            break;
        case 4:
            if (intent.hasExtra("cancel_item_id")) {
                resolver.delete(ContentUris.withAppendedId(UploadProvider.UPLOAD_URI, intent.getIntExtra("cancel_item_id", -1)), null, null);
            }
            break;
        case 5:
            mNoNetwork = true;
            break;
        case 6:
            mNoNetwork = false;
            // fall through: the failed rows are taken again
        case 0:
            setState("state=? OR state=?", new String[] {String.valueOf(STATE_NETWORK_FAIL), "10"}, STATE_QUEUED);
            break;
        }
        startWorker();
        return START_NOT_STICKY;
    }

    private synchronized void startWorker() {
        mRestart = mWorker != null;
        if (mWorker != null || mPaused || mNoNetwork) {
            return;
        }
        mWorked = false;
        mFailed = false;
        mWorker = new Thread(TAG) {
            @Override
            public void run() {
                try {
                    while (!mPaused && !mNoNetwork && uploadNext()) {
                    }
                    if (mPaused || mNoNetwork) {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                    } else if (mWorked) {
                        showNotification(getString(mFailed ? R.string.notification_upload_fail : R.string.notification_upload_success),
                                mFailed ? Constants.Action.UPLOAD_RETRY : Constants.Action.ENTER_UPLOAD);
                    }
                } finally {
                    synchronized (UploadService.this) {
                        mWorker = null;
                        if (mRestart) {
                            startWorker();
                        }
                    }
                }
            }
        };
        mWorker.start();
    }

    /** Uploads the oldest waiting row; false when there is none. */
    private boolean uploadNext() {
        Cursor c = getContentResolver().query(UploadProvider.UPLOAD_URI, null, WAITING, WAITING_ARGS, "add_time ASC, _id ASC");
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            upload(c);
            return true;
        } finally {
            c.close();
        }
    }

    private void upload(Cursor c) {
        Uri row = ContentUris.withAppendedId(UploadProvider.UPLOAD_URI, c.getLong(c.getColumnIndexOrThrow("_id")));
        String path = c.getString(c.getColumnIndexOrThrow("data"));
        mWorked = true;
        if (path == null || !new File(path).isFile()) {
            mFailed = true;
            update(row, STATE_FILE_NOT_EXIST, null);
            return;
        }
        showNotification(getString(R.string.notification_uploading, c.getString(c.getColumnIndexOrThrow("title"))),
                Constants.Action.ENTER_UPLOAD);
        File scaled = scale(path, c.getInt(c.getColumnIndexOrThrow("long_side")));
        File file = scaled != null ? scaled : new File(path);
        ContentValues progress = new ContentValues();
        progress.put("total_bytes", file.length());
        progress.put("current_bytes", 0);
        update(row, STATE_UPLOADING, progress);

        SocialNetworkAgent agent = mAgents.get(c.getInt(c.getColumnIndexOrThrow("service")));
        // A description the user didn't touch is queued as null; the agents take an empty one.
        String summary = c.getString(c.getColumnIndexOrThrow("summary"));
        Bunch result = agent == null ? null : agent.uploadPhoto(c.getString(c.getColumnIndexOrThrow("uid")),
                c.getString(c.getColumnIndexOrThrow("aid")), c.getString(c.getColumnIndexOrThrow("title")),
                summary == null ? "" : summary, "image/jpeg", file.getPath());
        if (scaled != null) {
            scaled.delete();
        }
        if (result != null && result.getInt("err_code", ErrorCode.ERR_UNKNOW) == ErrorCode.ERR_SUCCESS) {
            ContentValues done = new ContentValues();
            done.put("current_bytes", file.length());
            update(row, STATE_COMPLETE, done);
        } else {
            Log.w(TAG, "upload failed " + (result == null ? null : result.getString("err_msg")));
            mFailed = true;
            update(row, STATE_NETWORK_FAIL, null);
        }
    }

    /** The photo scaled so that its long side is longSide, in the cache; null when it is small enough already. */
    private File scale(String path, int longSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (longSide <= 0 || side <= longSide) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        float ratio = (float) longSide / side;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.round(opts.outWidth * ratio), Math.round(opts.outHeight * ratio), true);
        File out = new File(getCacheDir(), "upload.jpg");
        return Utils.saveBitmapToFile(out.getPath(), small) ? out : null;
    }

    /** Shows the queue's notification with text; its tap sends action to UploadReceiver. */
    private void showNotification(String text, String action) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.notification_upload_title);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(TAG, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent tap = new Intent(action, null, this, UploadReceiver.class)
                .putExtra(KeyValueSets.IntentKey.NOTIFICATION_ID, NOTIFICATION_ID);
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(this, 0, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    private void update(Uri row, int state, ContentValues values) {
        ContentValues cv = values != null ? values : new ContentValues();
        cv.put("state", state);
        getContentResolver().update(row, cv, null, null);
    }

    private void setState(String where, String[] args, int state) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        getContentResolver().update(UploadProvider.UPLOAD_URI, cv, where, args);
    }
}
