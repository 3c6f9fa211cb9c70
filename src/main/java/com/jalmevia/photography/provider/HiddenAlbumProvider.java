/*
 * Stores hidden-album records (bucket name, bucket id, volume id) and a password row in a private
 * SQLite database and serves them to other components through content URIs. A static UriMatcher
 * turns each URI into a collection or single-row code. Every CRUD method switches on that code to
 * pick the table, and for single-row URIs it adds an _ID condition taken from the second path
 * segment. onCreate must run first because it builds the SQLiteOpenHelper that all the methods
 * share. Writes notify observers registered on the URI, and bulkInsert and applyBatch wrap their
 * work in a single transaction.
 */
package com.jalmevia.photography.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.jalmevia.util.Log;

import java.util.ArrayList;

public class HiddenAlbumProvider extends ContentProvider {
    
    private static final String TAG = "HiddenAlbumProvider";
    
    /**
     * Database file used by the public no-argument constructor; the protected constructor supplies
     * its own name, so each provider keeps a separate file.
     */
    private static final String DB_NAME = "hideenitem.db";
    /**
     * Raising this value makes the helper run onUpgrade, and updateDatabase drops both tables
     * there, so stored albums and the password are lost.
     */
    private static final int DB_VERSION = 1;
    
    private static final String TABLE_ALBUM = "albums";
    private static final String TABLE_PASSWORD = "password";
    
    /**
     * getType returns the dir types for collection URIs and the item types for URIs that end in a
     * numeric id.
     */
    private static final String HIDDEN_ALBUM_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.albums";
    private static final String HIDDEN_ALBUM_ID_TYPE = "vnd.android.cursor.item/vnd.jalmevia.albums";
    
    private static final String PASSWORD_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.password";
    private static final String PASSWORD_ID_TYPE = "vnd.android.cursor.item/vnd.jalmevia.password";
    
    /**
     * Because _ID is INTEGER PRIMARY KEY, SQLite assigns the row id that insert returns; all other
     * columns are nullable TEXT, so ids are stored as strings.
     */
    private static final String CREATE_HIDDEN_DB = "CREATE TABLE " + TABLE_ALBUM + " (" + 
    BaseColumns._ID + " INTEGER PRIMARY KEY," + AlbumColumns.BUCKET_NAME + " TEXT," + 
    AlbumColumns.BUCKET_ID + " TEXT," + AlbumColumns.VOLUME_ID + " TEXT);";
    
    /**
     * Because PW is NOT NULL, an insert without a password fails with row id -1, and insert() then
     * returns null.
     */
    private static final String CREATE_PASSWORD_DB = "CREATE TABLE " + TABLE_PASSWORD + " (" +
        BaseColumns._ID  + " INTEGER PRIMARY KEY," + PasswordColumns.PW + " TEXT NOT NULL);";
    
    /**
     * UriMatcher returns NO_MATCH for any other URI, which falls into the default branch of each
     * switch.
     */
    private static final int HIDDEN_ALBUM = 1;
    private static final int HIDDEN_ALBUM_ID = 2;
    private static final int PASSWORD = 3;
    private static final int PASSWORD_ID = 4;

    public static final String AUTHORITY = "com.jalmevia.socialnetwork.hidden";
    /**
     * bulkInsert and applyBatch notify observers on this root rather than on the URI they were
     * given.
     */
    public static final Uri URI =  Uri.parse("content://" + AUTHORITY); 
    
    public static final Uri HIDDEN_ALBUM_URI = Uri.parse("content://" + AUTHORITY + "/albums");
    public static final Uri PASSWORD_URI = Uri.parse("content://" + AUTHORITY + "/password");
    
    /**
     * Static, so every instance and every authority registered by the protected constructor share
     * this one matcher.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        URI_MATCHER.addURI(AUTHORITY, "albums", HIDDEN_ALBUM);
        URI_MATCHER.addURI(AUTHORITY, "albums/#", HIDDEN_ALBUM_ID);
        URI_MATCHER.addURI(AUTHORITY, "password", PASSWORD);
        URI_MATCHER.addURI(AUTHORITY, "password/#", PASSWORD_ID);
    }
    
    /**
     * Null until onCreate; insert, query, update, bulkInsert and applyBatch check for this, delete
     * does not.
     */
    private Helper mHelper;
    
    private final String mDbName;
    
    public HiddenAlbumProvider() {
        mDbName = DB_NAME;
    }
    
    /**
     * For a sibling that keeps its albums on its own authority and in its own database file.
     */
    protected HiddenAlbumProvider(String authority, String dbName) {
        // Only album paths are registered for the extra authority, and they return the same codes,
        // so its URIs reach the album table in that provider's own file; password URIs under it
        // return NO_MATCH.
        URI_MATCHER.addURI(authority, "albums", HIDDEN_ALBUM);
        URI_MATCHER.addURI(authority, "albums/#", HIDDEN_ALBUM_ID);
        mDbName = dbName;
    }
    
    public static class AlbumColumns {
        public static final String _ID = BaseColumns._ID;
        public static final String BUCKET_NAME = "bucket_name";
        public static final String BUCKET_ID = "bucket_id";
        public static final String VOLUME_ID = "volume_id";
    }
    
    public static class PasswordColumns {
        public static final String _ID = BaseColumns._ID;
        public static final String PW = "password";
    }
    
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Returns the number of rows deleted, or 0 when no database can be opened.
        int count = 0;
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db != null) {
            String table;
            switch (match) {
            case HIDDEN_ALBUM:
                table = TABLE_ALBUM;
                break;
            case HIDDEN_ALBUM_ID:
                table = TABLE_ALBUM;
                // For albums/7 the path segments are ["albums", "7"], so get(1) is the row id.
                String id = url.getPathSegments().get(1);
                // The caller's clause is wrapped in parentheses and joined with AND, so an OR
                // inside it cannot reach rows other than the one in the URI: id 7 with
                // "bucket_id=?" becomes "_id=7 AND (bucket_id=?)".
                if (where == null || where.equals("")) {
                    where = BaseColumns._ID + "=" + id;
                } else {
                    where = BaseColumns._ID + "=" + id + " AND (" + where + ")";
                }
                break;
            case PASSWORD:
                table = TABLE_PASSWORD;
                break;
            case PASSWORD_ID:
                table = TABLE_PASSWORD;
                String pid = url.getPathSegments().get(1);
                if (where == null || where.equals("")) {
                    where = BaseColumns._ID + "=" + pid;
                } else {
                    where = BaseColumns._ID + "=" + pid + " AND (" + where + ")";
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
            }
            
            // With a null where clause on a collection URI, SQLite deletes every row of the table.
            count = db.delete(table, where, whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
        }
        return count;
    }

    @Override
    public String getType(Uri url) {
        String contentType;
        int match = URI_MATCHER.match(url); 
        switch (match) {
        case HIDDEN_ALBUM:
            contentType = HIDDEN_ALBUM_TYPE;
            break;
        case HIDDEN_ALBUM_ID:
            contentType = HIDDEN_ALBUM_ID_TYPE;
            break;
        case PASSWORD:
            contentType = PASSWORD_TYPE;
            break;
        case PASSWORD_ID:
            contentType = PASSWORD_ID_TYPE;
            break;
        default:
            throw new IllegalStateException("Unknown URL " + url); 
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        // Result URI is the given URI with the new row id appended, or null on failure or an
        // unsupported code.
        Uri ret = null;
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db;
        long rowId = -1;
        if (mHelper == null) return null;
        db = mHelper.getWritableDatabase();
        if (db == null) return null;
        switch (match) {
        case HIDDEN_ALBUM:
            // Passing BUCKET_NAME as the null-column hack lets an empty ContentValues still insert
            // a row, with bucket_name NULL.
            rowId = db.insert(TABLE_ALBUM, AlbumColumns.BUCKET_NAME, values);
            break;
        case PASSWORD:
            // A single password row is kept: overwrite row 1, insert only if it doesn't exist yet
            Log.v(TAG, "change to update");
            // The update's row count becomes rowId: when row 1 exists it is 1, so the returned URI
            // ends in /1, the row that was updated.
            rowId = update(url, values, BaseColumns._ID + "=?", new String[] {"1"});
            if (rowId <= 0) {
                // Reached when no row has _id 1; on an empty table SQLite gives the first row id
                // 1, so later password inserts take the update path.
                rowId = db.insert(TABLE_PASSWORD, null, values);
            }
            break;
        default:
            throw new UnsupportedOperationException("Invalid URI " + url);
        }
        
        // SQLiteDatabase.insert returns -1 on failure; no notification is sent in that case.
        if (rowId == -1) return null;
        ret = ContentUris.withAppendedId(url, rowId);
        getContext().getContentResolver().notifyChange(ret, null);
        return ret;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened, and its tables created through
        // Helper.onCreate, on the first getReadableDatabase or getWritableDatabase call.
        mHelper = new Helper(getContext(), mDbName, DB_VERSION);
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(url);
        Cursor c = null;
        if (mHelper == null) return c;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        if (db == null) return c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
        case HIDDEN_ALBUM:
            qb.setTables(TABLE_ALBUM);
            break;
        case HIDDEN_ALBUM_ID:
            qb.setTables(TABLE_ALBUM);
            String id = url.getPathSegments().get(1);
            // SQLiteQueryBuilder ANDs this clause with the caller's selection, so the selection
            // can only narrow the single row.
            qb.appendWhere(BaseColumns._ID + "=" + id);
            break;
        case PASSWORD:
            qb.setTables(TABLE_PASSWORD);
            break;
        case PASSWORD_ID:
            qb.setTables(TABLE_PASSWORD);
            String pid = url.getPathSegments().get(1);
            qb.appendWhere(BaseColumns._ID + "=" + pid);
            break;
        default:
            throw new IllegalStateException("Unknown URL: " + url.toString());
        }
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Ties the cursor to this URI, so notifyChange calls from insert, update and delete on
            // it reach the cursor's observers.
            c.setNotificationUri(getContext().getContentResolver(), url);
        }
        return c;
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        // Returns the number of rows changed, -1 before onCreate, or 0 when no database opens;
        // insert's PASSWORD branch relies on this count.
        int ret = 0;
        int match = URI_MATCHER.match(url);
        if (mHelper == null) {
            return -1;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        String table;
        switch (match) {
        case HIDDEN_ALBUM:
            table = TABLE_ALBUM;
            break;
        case HIDDEN_ALBUM_ID:
            table = TABLE_ALBUM;
            String id = url.getPathSegments().get(1);
            if (where == null || where.equals("")) {
                where = BaseColumns._ID + "=" + id;
            } else {
                where = BaseColumns._ID + "=" + id + " AND (" + where + ")";
            }
            break;
        case PASSWORD:
            table = TABLE_PASSWORD;
            break;
        case PASSWORD_ID:
            table = TABLE_PASSWORD;
            String pid = url.getPathSegments().get(1);
            if (where == null || where.equals("")) {
                where = BaseColumns._ID + "=" + pid;
            } else {
                where = BaseColumns._ID + "=" + pid + " AND (" + where + ")";
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
        }
 
        ret = db.update(table, values, where, whereArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(url, null);
        
        return ret;
    }
    
    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        int ret = -1;
        
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db;
        
        // Checked before the helper exists, so password URIs throw even before onCreate.
        if (match != HIDDEN_ALBUM && match != HIDDEN_ALBUM_ID) {
            throw new UnsupportedOperationException("Only hidden album can use bulk insert");
        }
        
        if (mHelper == null) {
            return ret;
        }
        db = mHelper.getWritableDatabase();
        if (db == null) return ret;
        // Each insert call gets its database from the same helper, and therefore the same
        // connection, so every row joins this transaction.
        db.beginTransaction();
        try {
            int len = values.length;
            for (int i = 0; i < len; i++) {
                insert(url, values[i]);
            }
            // Returns the array length, not a count of successful inserts: an insert that returned
            // null still counts.
            ret = len;
            db.setTransactionSuccessful();
        } finally {
            // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back every row from this call.
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
        
        return ret;
    }
    
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] ret = null;
        if (mHelper != null) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The base implementation applies each operation through this provider's insert,
                // update and delete on the same database, so an exception rolls back the whole
                // batch; returns null before onCreate.
                ret = super.applyBatch(operations);
                db.setTransactionSuccessful();
                ContentResolver res = getContext().getContentResolver();
                res.notifyChange(Uri.parse("content://" + AUTHORITY), null);
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }
    
    private class Helper extends SQLiteOpenHelper {

        public Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            updateDatabase(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            updateDatabase(db, oldVersion, newVersion);
        }
        
        /**
         * The version numbers are ignored; both tables are always dropped and recreated, and
         * dropping first keeps CREATE TABLE from failing on an existing table.
         */
        private void updateDatabase(SQLiteDatabase db, int fromVersion, int toVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
            db.execSQL(CREATE_HIDDEN_DB);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PASSWORD);
            db.execSQL(CREATE_PASSWORD_DB);
        }
        
    }

}
