/*
 * Stores the upload queue in one SQLite table and serves it through a content provider. The
 * helper's database is created on first access and, on any version change, dropped and rebuilt
 * empty. whereOf and argsOf translate a row uri into an _id condition for query, update and
 * delete. A successful insert stamps add_time, notifies the uri and starts UploadService.
 * bulkInsert runs the single inserts inside one transaction.
 */
package com.jalmevia.photography.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.jalmevia.photography.service.UploadService;

/**
 * The upload queue: one row a photo to upload, for every account (rows carry their uid). Rows are
 * written by UploadProviderHelper, listed by UploadListActivity newest first and worked by
 * UploadService, which an insert starts. add_time (milliseconds) is filled on insert, and every
 * change notifies the uri, which the upload list watches.
 */
public class UploadProvider extends ContentProvider {
    
    private static final String DB_NAME = "upload.db";
    /**
     * Raising this version runs onUpgrade, which drops the table and every queued row in it.
     */
    private static final int DB_VERSION = 1;
    
    private static final String TABLE_UPLOAD = "uploads";
    
    private static final String UPLOAD_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.uploads";
    private static final String UPLOAD_ID_TYPE = "vnd.android.cursor.item/vnd.jalmevia.uploads";
    
    private static final String CREATE_UPLOAD_DB = "CREATE TABLE " + TABLE_UPLOAD + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY," + "aid TEXT," + "service INTEGER," + "uid TEXT,"
            + "title TEXT," + "summary TEXT," + "data TEXT," + "long_side INTEGER," + "post_like INTEGER,"
            + "latitude REAL," + "longitude REAL," + "is_public INTEGER," + "state INTEGER,"
            + "current_bytes INTEGER," + "total_bytes INTEGER," + "add_time INTEGER);";
    
    private static final int UPLOAD = 1;
    private static final int UPLOAD_ID = 2;
    
    public static final String AUTHORITY = "com.jalmevia.socialnetwork.upload";
    
    public static final Uri UPLOAD_URI = Uri.parse("content://" + AUTHORITY + "/uploads");
    
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        URI_MATCHER.addURI(AUTHORITY, "uploads", UPLOAD);
        // '#' matches only a numeric segment, so uploads/abc matches neither pattern.
        URI_MATCHER.addURI(AUTHORITY, "uploads/#", UPLOAD_ID);
    }
    
    private SQLiteOpenHelper mHelper;
    
    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_UPLOAD_DB);
            }
            
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration: the old table is discarded and recreated empty.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
                onCreate(db);
            }
        };
        return true;
    }
    
    /**
     * A row uri narrows the selection to its _id, which ends the arguments (argsOf).
     */
    private String whereOf(Uri url, String where) {
        switch (URI_MATCHER.match(url)) {
        case UPLOAD:
            return where;
        case UPLOAD_ID:
            // concatenateWhere places the id clause last, e.g. "uid=?" becomes "(uid=?) AND
            // (_id=?)", and argsOf appends the id in that final position; a null where gives just
            // "_id=?".
            return DatabaseUtils.concatenateWhere(where, BaseColumns._ID + "=?");
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
        }
    }
    
    private String[] argsOf(Uri url, String[] whereArgs) {
        // For uploads/7 with arguments ["u1"], this gives ["u1", "7"], matching the order whereOf
        // built.
        return URI_MATCHER.match(url) != UPLOAD_ID ? whereArgs
                : DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { url.getLastPathSegment() });
    }
    
    @Override
    public String getType(Uri url) {
        // Any uri that is not a row uri, even an unmatched one, reports the directory type.
        return URI_MATCHER.match(url) == UPLOAD_ID ? UPLOAD_ID_TYPE : UPLOAD_TYPE;
    }
    
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE_UPLOAD, projection, whereOf(url, selection),
                argsOf(url, selectionArgs), null, null, sortOrder);
        // Watching the requested uri lets insert, update and delete, which notify that same uri,
        // refresh the cursor.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }
    
    @Override
    public Uri insert(Uri url, ContentValues values) {
        // Inserting into a row uri is rejected; only the collection uri assigns new ids.
        if (URI_MATCHER.match(url) != UPLOAD) {
            throw new UnsupportedOperationException("Invalid URI " + url);
        }
        // Copying keeps the caller's values unchanged, and the put below overrides any add_time
        // the caller supplied.
        ContentValues row = new ContentValues(values);
        row.put("add_time", System.currentTimeMillis());
        long rowId = mHelper.getWritableDatabase().insert(TABLE_UPLOAD, null, row);
        // A failed insert returns null before the notify and the service start.
        if (rowId == -1) return null;
        getContext().getContentResolver().notifyChange(url, null);
        getContext().startService(new Intent(getContext(), UploadService.class));
        return ContentUris.withAppendedId(url, rowId);
    }
    
    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // insert uses the same helper database, so each row joins this transaction and is
                // committed or rolled back with the rest.
                insert(url, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The service may have looked before the rows were committed.
        getContext().startService(new Intent(getContext(), UploadService.class));
        // The count is the number of values given, including any whose insert returned null.
        return values.length;
    }
    
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE_UPLOAD, values, whereOf(url, where), argsOf(url, whereArgs));
        // Notifies even when no row changed, so observers requery after every update call.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
    
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // A row uri deletes at most one row; the collection uri with a null where deletes the
        // whole queue.
        int count = mHelper.getWritableDatabase().delete(TABLE_UPLOAD, whereOf(url, where), argsOf(url, whereArgs));
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
