/*
 * Exposes six SQLite tables (friends, albums, photos, comments, cache, users) through one content
 * authority, where a URI names either a whole table or a single row by numeric _id. Each query,
 * insert, update and delete matches the URI to a code and calls checkMatchToUserDB. For users
 * URIs, that call sets UserManager's active user to USERS_DB_NAME. acquireDBHelper then picks or
 * creates the SQLiteOpenHelper keyed by that active user, so the database file touched depends on
 * that shared state. A broadcast receiver tracks external storage mounting in mCanCacheStore,
 * which gates inserts into the cache table. Creating or upgrading a database drops and rebuilds
 * its tables: the users database holds only the users table, and every other database holds the
 * other five.
 */
package com.jalmevia.photography.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import com.jalmevia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * No database is opened when the provider starts; each request opens, or reuses, the helper for
 * the current active user on demand.
 */
public class SocialNetworkProvider extends ContentProvider {
    
    /**
     * The public URIs below and every pattern in URI_MATCHER are built from this value, so
     * changing it changes every URI the provider answers to.
     */
    public static final String AUTHORITY = "com.jalmevia.socialnetwork";
    /**
     * Used only to build the authority-wide URI that applyBatch and bulkInsert notify; its value
     * is the same scheme as ContentResolver.SCHEME_CONTENT.
     */
    private static final String SCHEMA = "content";
    
    /**
     * File name of the database that holds only the users table. checkMatchToUserDB makes it the
     * active user, and SocialNetworkDBHelper compares its own name to it to choose which schema to
     * build.
     */
    public static final String USERS_DB_NAME = "JalmeViaSocialUser.db";
    
    private static final String TABLE_NAME_FRIENDS = "friends";
    private static final String TABLE_NAME_ALBUMS = "albums";
    private static final String TABLE_NAME_PHOTOS = "photos";
    private static final String TABLE_NAME_COMMENTS = "comments";
    private static final String TABLE_NAME_CACHE = "cache";
    private static final String TABLE_NAME_USERS = "users";
    
    public static final Uri USERS_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_USERS);
    public static final Uri FRIENDS_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_FRIENDS);
    public static final Uri ALBUMS_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_ALBUMS);
    public static final Uri PHOTOS_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_PHOTOS);
    public static final Uri COMMENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_COMMENTS);
    public static final Uri CACHE_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME_CACHE);
    
    /**
     * Passed to every helper. preCondition rejects any other target version, and raising this
     * value makes onUpgrade drop and recreate the tables, discarding stored rows.
     */
    private static final int DB_VERSION = 5;
    
    /**
     * _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id. That is the value insert
     * appends to returned URIs and the value item URIs match against.
     */
    private static final String SQL_CREATE_TABLE_FRIENDS = "CREATE TABLE " + TABLE_NAME_FRIENDS + " (" +
			Columns.Friends.ID + " INTEGER PRIMARY KEY," +
			Columns.Friends.USER_ID + " TEXT NOT NULL," +
			Columns.Friends.SERVICE + " INTEGER NOT NULL," +
			Columns.Friends.USER_NAME + " TEXT NOT NULL," +
			Columns.Friends.NICK_NAME + " TEXT," +
			Columns.Friends.DATE_UPDATE + " INTEGER," +
			Columns.Friends.ETAG + " TEXT," +
			Columns.Friends.LAST_CHECK + " INTEGER DEFAULT 0," +
			Columns.Friends.BUDDY_ICON_URL + " TEXT" +
			");";
    
    /**
     * aid is a TEXT column separate from the local _id key; item URIs address only _id, so finding
     * an album by aid needs a selection on a table URI.
     */
    private static final String SQL_CREATE_TABLE_ALBUMS = "CREATE TABLE " + TABLE_NAME_ALBUMS + " (" +
    		Columns.Albums.ID + " INTEGER PRIMARY KEY," +
    		Columns.Albums.ALBUM_ID + " TEXT NOT NULL," +
    		Columns.Albums.USER_ID + " TEXT NOT NULL," +
    		Columns.Albums.SERVICE + " INTEGER NOT NULL," +
    		Columns.Albums.TITLE + " TEXT NOT NULL," +
    		Columns.Albums.DESC + " TEXT," +
    		Columns.Albums.COUNT + " INTEGER DEFAULT 0," +
    		Columns.Albums.LOCATION + " TEXT," +
    		Columns.Albums.MODIFIED_TIME + " INTEGER," +
    		Columns.Albums.PUBLISHED_TIME + " INTEGER," +
    		Columns.Albums.COVER_URL + " TEXT," +
    		Columns.Albums.ETAG + " TEXT," +
    		Columns.Albums.CAN_UPLOAD + " INTEGER DEFAULT 0," +
    		Columns.Albums.LAST_CHECK + " INTEGER DEFAULT 0" +
    		");";
    
    /**
     * Here aid and pid are declared INTEGER, while the comments table declares them TEXT, so
     * SQLite stores integer-looking text written to these columns with integer affinity.
     */
    private static final String SQL_CREATE_TABLE_PHOTOS = "CREATE TABLE " + TABLE_NAME_PHOTOS + " (" +
    		Columns.Photos.ID + " INTEGER PRIMARY KEY," +
    		Columns.Photos.ALBUM_ID + " INTEGER NOT NULL," +
    		Columns.Photos.PHOTO_ID + " INTEGER NOT NULL," +
    		Columns.Photos.USER_ID + " TEXT NOT NULL," +
    		Columns.Photos.SERVICE + " INTEGER NOT NULL," +
    		Columns.Photos.TITLE + " TEXT NOT NULL," +
    		Columns.Photos.DESC + " TEXT," +
    		Columns.Photos.WIDTH + " INTEGER DEFAULT 0," +
    		Columns.Photos.HEIGHT + " INTEGER DEFAULT 0," +
    		Columns.Photos.FILE_SIZE + " INTEGER," +
    		Columns.Photos.MODIFIED_TIME + " INTEGER," +
    		Columns.Photos.PUBLISHED_TIME + " INTEGER," +
    		Columns.Photos.TAKEN_TIME + " INTEGER," +
    		Columns.Photos.LOCATION + " TEXT," +
    		Columns.Photos.LAT + " DOUBLE," +
    		Columns.Photos.LON + " DOUBLE," +
    		Columns.Photos.COMMENT_COUNT + " INTEGER DEFAULT 0," +
    		Columns.Photos.COMMENT_ENABLED + " INTEGER DEFAULT 0," +
    		Columns.Photos.LICENSE + " INTEGER DEFAULT 0," +
    		Columns.Photos.MINI_URL + " TEXT," +
    		Columns.Photos.THUMB_URL + " TEXT," +
    		Columns.Photos.LARGE_URL + " TEXT," +
    		Columns.Photos.SOURCE_URL + " TEXT," +
    		Columns.Photos.MIME_TYPE + " TEXT," +
    		Columns.Photos.ETAG + " TEXT," +
    		Columns.Photos.LAST_CHECK + " INTEGER DEFAULT 0" +
    		");";
    
    /**
     * pid is required and aid is optional, so a comment row can exist without an album reference.
     */
    private static final String SQL_CREATE_TABLE_COMMENTS = "CREATE TABLE " + TABLE_NAME_COMMENTS + " (" +
    		Columns.Comments.ID + " INTEGER PRIMARY KEY," +
    		Columns.Comments.USER_ID + " TEXT NOT NULL," +
    		Columns.Comments.ALBUM_ID + " TEXT," +
    		Columns.Comments.PHOTO_ID + " TEXT NOT NULL," +
    		Columns.Comments.SERVICE + " INTEGER NOT NULL," +
    		Columns.Comments.CONTENT + " TEXT," +
    		Columns.Comments.POSTER_NAME + " TEXT," +
    		Columns.Comments.POSTER_NICK_NAME + " TEXT," +
    		Columns.Comments.PUBLISHED_TIME + " INTEGER DEFAULT 0," +
    		Columns.Comments.BUDDY_ICON_URL + " TEXT," +
    		Columns.Comments.POSTER_URL + " TEXT," +
    		Columns.Comments.ETAG + " TEXT," +
    		Columns.Comments.LAST_CHECK + " INTEGER DEFAULT 0" +
    		");";
    
    /**
     * _data is NOT NULL. An insert whose values omit it fails, and db.insert reports that failure
     * as -1.
     */
    private static final String SQL_CREATE_TABLE_CACHE = "CREATE TABLE " + TABLE_NAME_CACHE + " (" +
    		Columns.Cache.ID + " INTEGER PRIMARY KEY," +
    		Columns.Cache.USER_ID + " TEXT NOT NULL," +
    		Columns.Cache.ALBUM_ID + " INTEGER NOT NULL," +
    		Columns.Cache.PHOTO_ID + " INTEGER," +
    		Columns.Cache.SERVICE + " INTEGER NOT NULL, " +
    		Columns.Cache.CACHE_TYPE + " INTEGER NOT NULL," +
    		Columns.Cache.DATA + " TEXT NOT NULL" +
    		");";
    
    /**
     * Repeats the friends columns and adds four more, matching Columns.Users, which extends
     * Columns.Friends.
     */
    private static final String SQL_CREATE_TABLE_USERS = "CREATE TABLE " + TABLE_NAME_USERS + " (" +
			Columns.Users.ID + " INTEGER PRIMARY KEY," +
			Columns.Users.USER_ID + " TEXT NOT NULL," +
			Columns.Users.SERVICE + " INTEGER NOT NULL," +
			Columns.Users.USER_NAME + " TEXT NOT NULL," +
			Columns.Users.NICK_NAME + " TEXT," +
			Columns.Users.DATE_UPDATE + " INTEGER," +
			Columns.Users.ETAG + " TEXT," +
			Columns.Users.LAST_CHECK + " INTEGER DEFAULT 0," +
			Columns.Users.BUDDY_ICON_URL + " TEXT," +
			Columns.Users.PASS_WORD + " TEXT," +
			Columns.Users.AUTH_TIME + " INTEGER," +
			Columns.Users.TOKEN + " TEXT," +
			Columns.Users.TOKEN_SECRET + " TEXT" +
			");";
    
    /**
     * Odd codes address a whole table and the even code after each addresses one row of that table
     * by _id; every switch in this class branches on these values.
     */
    private static final int FRIEND = 1;
    private static final int FRIEND_ID = 2;
    private static final int ALBUM = 3;
    private static final int ALBUM_ID = 4;
    private static final int PHOTO = 5;
    private static final int PHOTO_ID = 6;
    private static final int COMMENT = 7;
    private static final int COMMENT_ID = 8;
    private static final int CACHE = 9;
    private static final int CACHE_ID = 10;
    private static final int USER = 11;
    private static final int USER_ID = 12;
    
    /**
     * Returned by getType: "dir" types for whole tables and "item" types for single rows, except
     * CACHE_ID, which reports image/jpeg.
     */
    private static final String FRIEND_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.friend";
    private static final String FRIEND_ID_CONTENT_TYPE = "vnd.android.cursor.item/vnd.jalmevia.friend";
    private static final String ALBUM_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.album";
    private static final String ALBUM_ID_CONTENT_TYPE = "vnd.android.cursor.item/vnd.jalmevia.album";
    private static final String PHOTO_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.photo";
    private static final String PHOTO_ID_CONTENT_TYPE = "vnd.android.cursor.item/vnd.jalmevia.photo";
    private static final String COMMENT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.comment";
    private static final String COMMENT_ID_CONTENT_TYPE = "vnd.android.cursor.item/vnd.jalmevia.comment";
    private static final String CACHE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.cache";
    private static final String CACHE_ID_CONTENT_TYPE = "image/jpeg";
    private static final String USER_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalmevia.user";
    private static final String USER_ID_CONTENT_TYPE = "vnd.android.cursor.item/vnd.jalmevia.user";
    
    private static final UriMatcher URI_MATCHER;
    private static final String TAG = "SocialNetworkProvider";
    /**
     * Starts true and is set from hasStorage in onCreate, then flipped by mUnmountReceiver. Only
     * the CACHE branch of insert reads it.
     */
    private boolean mCanCacheStore = true;
    /**
     * Maps an active-user name to its helper. It is created lazily in acquireDBHelper and entries
     * are never removed, so each distinct name keeps its helper for the provider's lifetime.
     */
    private HashMap<String, SocialNetworkDBHelper> mDBHelpers;
    
    static {
    	// The "#" pattern matches only a numeric segment, so an item URI such as photos/abc gives
    	// NO_MATCH and the switches throw; the path segment later spliced into where clauses is
    	// therefore always digits.
    	URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_FRIENDS, FRIEND);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_FRIENDS + "/#", FRIEND_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_ALBUMS, ALBUM);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_ALBUMS + "/#", ALBUM_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_PHOTOS, PHOTO);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_PHOTOS + "/#", PHOTO_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_COMMENTS, COMMENT);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_COMMENTS + "/#", COMMENT_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_CACHE, CACHE);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_CACHE + "/#", CACHE_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_USERS, USER);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_USERS + "/#", USER_ID);
    }
    
	/**
	 * Only delegates to the base class, which records the context and provider info before
	 * onCreate runs.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
    	Log.v(TAG, "onCreate");
    	// Media broadcasts carry a file: data URI, and a filter with no data scheme matches only
    	// intents that have no data, so addDataScheme("file") is what lets these actions reach the
    	// receiver.
    	IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mUnmountReceiver, iFilter);
        // Reads the current storage state once so cache inserts are gated correctly before any
        // media broadcast arrives.
        mCanCacheStore = hasStorage();
		// Returning true reports a successful start even though no database has been opened yet;
		// database errors surface later, on the first request.
		return true;
	}
	
	/**
	 * Synchronized so two binder threads asking for the same new name cannot each create a helper
	 * and overwrite each other's map entry. Returns null when UserManager has no active user, and
	 * callers turn that into -1 or null. Constructing a helper does not open the file; that
	 * happens at the first getWritableDatabase or getReadableDatabase.
	 */
	private synchronized SocialNetworkDBHelper acquireDBHelper() {
        String name = UserManager.instance().getActiveUser();
        if (name == null) {
            Log.e(TAG, "can't find active account because it's no name of DB");
            return null;
        }
        if (mDBHelpers == null) {
            mDBHelpers = new HashMap<String, SocialNetworkDBHelper>();
        }
        SocialNetworkDBHelper dbHelper;
        if (mDBHelpers.containsKey(name)) {
            dbHelper = mDBHelpers.get(name);
        } else {
            dbHelper = new SocialNetworkDBHelper(getContext(), name, DB_VERSION);
            mDBHelpers.put(name, dbHelper);
        }
        return dbHelper;
    }
	
	/**
	 * Only two actions change state: MEDIA_EJECT disables cache inserts and MEDIA_MOUNTED
	 * re-enables them, while the scanner actions are only logged. Cache rows already stored are
	 * left untouched.
	 */
	private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
	    		Log.i(TAG, "sdcard eject ");
	    		mCanCacheStore = false;
	    	} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) { 
				Log.i(TAG, "sdcard start scan ");
	    	} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) { 
				Log.i(TAG, "sdcard end scan");
	    	} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Log.i(TAG, "sdcard mounted");
				mCanCacheStore = true;
	    	}
	    }
	};
	
	/**
	 * Only MEDIA_MOUNTED counts as available, so states such as MEDIA_MOUNTED_READ_ONLY or
	 * MEDIA_SHARED return false and block cache inserts.
	 */
	public boolean hasStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Log.v(TAG, "delete " + uri);
		int count;
    	// Matching happens before checkMatchToUserDB and acquireDBHelper because the match code
    	// decides whether the active user is switched first; for users URIs, the helper returned
    	// is the one for USERS_DB_NAME.
    	int match = URI_MATCHER.match(uri);
    	checkMatchToUserDB(match);
    	
    	SQLiteOpenHelper dbHelper = acquireDBHelper();
        if (dbHelper == null) {
            // -1 signals that no active user was set, as distinct from 0 rows deleted.
            return -1;
        }
    	
    	// On first use this creates the database file or runs onUpgrade, which can drop and
    	// rebuild all tables before the delete runs.
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if (db != null) {
	    	
	    	String tableName;
	    	switch (match) {
	    	case FRIEND:
	    		tableName = TABLE_NAME_FRIENDS;
	    		break;
	    	case FRIEND_ID:
	    		tableName = TABLE_NAME_FRIENDS;
	    		// The row id comes from segment 1, and the caller's clause is wrapped in
	    		// parentheses so an OR inside it cannot reach other rows. For example, friends/5
	    		// with where "etag=?" becomes "_id=5 AND (etag=?)".
	    		String fid = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Friends.ID + "=" + fid;
	    		} else {
	    			where = Columns.Friends.ID + "=" + fid + " AND (" + where + ")";
	    		}
	    		break;
	    	case ALBUM:
	    		tableName = TABLE_NAME_ALBUMS;
	    		break;
	    	case ALBUM_ID:
	    		tableName = TABLE_NAME_ALBUMS;
	    		String aid = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Albums.ID + "=" + aid;
	    		} else {
	    			where = Columns.Albums.ID + "=" + aid + " AND (" + where + ")";
	    		}
	    		break;
	    	case PHOTO:
	    		tableName = TABLE_NAME_PHOTOS;
	    		break;
	    	case PHOTO_ID:
	    		tableName = TABLE_NAME_PHOTOS;
	    		String pid = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Photos.ID + "=" + pid;
	    		} else {
	    			where = Columns.Photos.ID + "=" + pid + " AND (" + where + ")";
	    		}
	    		break;
	    	case COMMENT:
	    		tableName = TABLE_NAME_COMMENTS;
	    		break;
	    	case COMMENT_ID:
	    		tableName = TABLE_NAME_COMMENTS;
	    		String cid = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Comments.ID + "=" + cid;
	    		} else {
	    			where = Columns.Comments.ID + "=" + cid + " AND (" + where + ")";
	    		}
	    		break;
	    	case CACHE:
	    		tableName = TABLE_NAME_CACHE;
	    		break;
	    	case CACHE_ID:
	    		tableName = TABLE_NAME_CACHE;
	    		String cache_id = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Cache.ID + "=" + cache_id;
	    		} else {
	    			where = Columns.Cache.ID + "=" + cache_id + " AND (" + where + ")";
	    		}
	    		break;
	    	case USER:
	    		tableName = TABLE_NAME_USERS;
	    		break;
	    	case USER_ID:
	    		tableName = TABLE_NAME_USERS;
	    		String uid = uri.getPathSegments().get(1);
	    		if (where == null || where.equals("")) {
	    			where = Columns.Users.ID + "=" + uid;
	    		} else {
	    			where = Columns.Users.ID + "=" + uid + " AND (" + where + ")";
	    		}
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Unknown URI " + uri);
	    	}
	    	// A null where deletes every row of the table, and SQLiteDatabase.delete then still
	    	// returns the number removed. The notification goes to the exact URI given, even when
	    	// zero rows were deleted.
	    	count = db.delete(tableName, where, whereArgs);
	    	getContext().getContentResolver().notifyChange(uri, null);
		} else {
			count = 0;
		}
        return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// An unmatched URI throws IllegalStateException here instead of returning null as getType
		// may.
		switch (URI_MATCHER.match(uri)) {
        case FRIEND:
        	type = FRIEND_CONTENT_TYPE;
        	break;
        case FRIEND_ID:
        	type = FRIEND_ID_CONTENT_TYPE;
        	break;
        case ALBUM:
        	type = ALBUM_CONTENT_TYPE;
        	break;
        case ALBUM_ID:
        	type = ALBUM_ID_CONTENT_TYPE;
        	break;
        case PHOTO:
        	type = PHOTO_CONTENT_TYPE;
        	break;
        case PHOTO_ID:
            type = PHOTO_ID_CONTENT_TYPE;
            break;
        case COMMENT:
        	type = COMMENT_CONTENT_TYPE;
        	break;
        case COMMENT_ID:
        	type = COMMENT_ID_CONTENT_TYPE;
        	break;
        case CACHE:
        	type = CACHE_CONTENT_TYPE;
        	break;
        case CACHE_ID:
            type = CACHE_ID_CONTENT_TYPE;
            break;
        case USER:
            type = USER_CONTENT_TYPE;
            break;
        case USER_ID:
            type = USER_ID_CONTENT_TYPE;
            break;
        default:
            throw new IllegalStateException("Unknown URL");
        }
		return type;
	}
	
	 @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
		 
		 // The transaction is opened on the database of the current active user; when no active
		 // user is set, the whole batch is skipped and null is returned.
		 SQLiteOpenHelper dbHelper = acquireDBHelper();
	     if (dbHelper == null) {
	            return null;
	     }
		 
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentProviderResult[] res = null;
        // super.applyBatch runs each operation through this provider's insert, update or delete on
        // the same thread. Writes that resolve to this same database join this transaction, so if
        // any operation throws, setTransactionSuccessful is skipped and endTransaction rolls them
        // all back.
        db.beginTransaction();
        try {
            res = super.applyBatch(operations);
            db.setTransactionSuccessful();
            ContentResolver cResolver = getContext().getContentResolver();
            // One authority-wide notification is sent for the whole batch, in addition to the
            // per-call notifications sent by insert, update and delete.
            cResolver.notifyChange(Uri.parse(SCHEMA + "://" + AUTHORITY), null);
        } finally {
            db.endTransaction();
        }
        return res;
    }
	 
	 @Override
	 public int bulkInsert(Uri uri, ContentValues[] values) {
		 // Counts only rows whose insert returned a URI, so the result can be lower than
		 // values.length. For example, three values where the second omits a NOT NULL column
		 // return 2, and those two rows are committed.
		 int numInserted = 0;
		 SQLiteOpenHelper dbHelper = acquireDBHelper();
	     if (dbHelper == null) {
	          return -1;
	     }
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 if (db != null) {
			 
			 // Each insert opens its own writable database through acquireDBHelper. Inserts
			 // hitting the same database join this outer transaction on this thread, so the rows
			 // commit together instead of once per row.
			 db.beginTransaction();
			 try {
		            int len = values.length;
		             
		            for (int i = 0; i < len; i++) {
		                // insert throws for item URIs and unknown URIs, which skips
		                // setTransactionSuccessful and rolls back every row added so far; a failed
		                // row that returns null does not.
		                if (insert(uri, values[i]) != null) {
		                    numInserted++;
		                }
		            }
		            db.setTransactionSuccessful();
		        } finally {
		            db.endTransaction();
		        }
			 
			    // Runs only after the transaction ends normally, because an exception from the
			    // loop leaves the method before this point.
			    ContentResolver cResolver = getContext().getContentResolver();
	            cResolver.notifyChange(Uri.parse(SCHEMA + "://" + AUTHORITY), null);
		 }
		 return numInserted;
	 }

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri returl;
		long rowId;
    	// Only the six table codes are accepted; item URIs fall to the default branch and throw
    	// UnsupportedOperationException.
    	int match = URI_MATCHER.match(uri);
    	checkMatchToUserDB(match);
    	SQLiteOpenHelper dbHelper = acquireDBHelper();
        if (dbHelper == null) {
            return null;
        }
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if (db == null) {
    		return null;
    	}
    	
    	switch (match) {
    	case FRIEND:
    		// The second argument is SQLite's nullColumnHack, used only when values is empty. For
    		// friends, albums, photos and users that column is NOT NULL, so an empty insert still
    		// fails and returns -1.
    		rowId = db.insert(TABLE_NAME_FRIENDS, Columns.Friends.USER_NAME, values);
    		break;
    	case ALBUM:
    		rowId = db.insert(TABLE_NAME_ALBUMS, Columns.Albums.TITLE, values);
    		break;
    	case PHOTO:
    		rowId = db.insert(TABLE_NAME_PHOTOS, Columns.Photos.TITLE, values);
    		break;
    	case COMMENT:
    		rowId = db.insert(TABLE_NAME_COMMENTS, Columns.Comments.POSTER_NAME, values);
    		break;
    	case CACHE:
    	    // While storage is unmounted, cache rows are refused without touching the database,
    	    // and insert returns null.
    	    if (mCanCacheStore) {
                rowId = db.insert(TABLE_NAME_CACHE, Columns.Cache.DATA, values);
            } else {
                rowId = -1;
            }
    		break;
        case USER:
            rowId = db.insert(TABLE_NAME_USERS, Columns.Users.USER_NAME, values);
            break;
    	default:
    		throw new UnsupportedOperationException("Invalid URI " + uri);
    	}
    	// SQLiteDatabase.insert returns -1 when SQLite rejects the row, for example a missing NOT
    	// NULL column. The caller then gets null and no notification is sent.
    	if (rowId == -1) {
    		returl = null;
    	} else {
    		returl = ContentUris.withAppendedId(uri, rowId);
        	final ContentResolver cr = getContext().getContentResolver();
            cr.notifyChange(returl, null);
    	}
        return returl;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
    	int match = URI_MATCHER.match(uri);
    	checkMatchToUserDB(match);
    	SQLiteOpenHelper dbHelper = acquireDBHelper();
        if (dbHelper == null) {
            return null;
        }
    	// A readable database is requested, but it still creates or upgrades the file on first
    	// access, just as the writable one does.
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	if (db == null) return null;
    	
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	switch (match) {
        case FRIEND:
            qb.setTables(TABLE_NAME_FRIENDS);
            break;
        case FRIEND_ID:
            qb.setTables(TABLE_NAME_FRIENDS);
            // appendWhere is combined with the caller's selection by AND inside
            // SQLiteQueryBuilder, so a row URI never returns rows other than that _id.
            qb.appendWhere(Columns.Friends.ID + "=" + uri.getPathSegments().get(1));
            Log.d(TAG, "id = " + uri.getPathSegments().get(1));
            break;
        case ALBUM:
            qb.setTables(TABLE_NAME_ALBUMS);
            break;
        case ALBUM_ID:
            qb.setTables(TABLE_NAME_ALBUMS);
            qb.appendWhere(Columns.Albums.ID + "=" + uri.getPathSegments().get(1));
            Log.d(TAG, "id = " + uri.getPathSegments().get(1));
            break;
        case PHOTO:
        	qb.setTables(TABLE_NAME_PHOTOS);
        	break;
        case PHOTO_ID:
        	qb.setTables(TABLE_NAME_PHOTOS);
        	qb.appendWhere(Columns.Photos.ID + "=" + uri.getPathSegments().get(1));
            Log.d(TAG, "id = " + uri.getPathSegments().get(1));
        	break;
        case COMMENT:
        	qb.setTables(TABLE_NAME_COMMENTS);
        	break;
        case COMMENT_ID:
        	qb.setTables(TABLE_NAME_COMMENTS);
        	qb.appendWhere(Columns.Comments.ID + "=" + uri.getPathSegments().get(1));
            Log.d(TAG, "id = " + uri.getPathSegments().get(1));
        	break;
        case CACHE:
        	qb.setTables(TABLE_NAME_CACHE);
        	break;
        case CACHE_ID:
        	qb.setTables(TABLE_NAME_CACHE);
        	qb.appendWhere(Columns.Cache.ID + "=" + uri.getPathSegments().get(1));
            Log.d(TAG, "id = " + uri.getPathSegments().get(1));
        	break;
        case USER:
            qb.setTables(TABLE_NAME_USERS);
            break;
        case USER_ID:
            qb.setTables(TABLE_NAME_USERS);
            qb.appendWhere(Columns.Users.ID + "=" + uri.getPathSegments().get(1));
            break;
        default:
            // Unknown URIs throw IllegalStateException here, while delete and update throw
            // IllegalArgumentException and insert throws UnsupportedOperationException.
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
    	
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (ret != null) {
		        // The cursor watches this URI and its descendants, so a query on PHOTOS_URI is
		        // notified when insert notifies a URI such as photos/42.
		        ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
    	int match = URI_MATCHER.match(uri);
    	checkMatchToUserDB(match);
    	SQLiteOpenHelper dbHelper = acquireDBHelper();
        if (dbHelper == null) {
            // As in delete, -1 means no active user, and 0 means the database could not be
            // obtained.
            return -1;
        }
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if (db == null) {
    		return 0;
    	}
    	String table = null;
    	switch (match) {
    	case FRIEND:
    		table = TABLE_NAME_FRIENDS;
    		break;
    	case FRIEND_ID:
    		table = TABLE_NAME_FRIENDS;
    		String fid = uri.getPathSegments().get(1);
    		// Same combination as in delete: the caller's clause is parenthesized and ANDed with
    		// the row id from segment 1.
    		if (where == null || where.equals("")) {
    			where = Columns.Friends.ID + "=" + fid;
    		} else {
    			where = Columns.Friends.ID + "=" + fid + " AND (" + where + ")";
    		}
    		break;
    	case ALBUM:
    		table = TABLE_NAME_ALBUMS;
    		break;
    	case ALBUM_ID:
    		table = TABLE_NAME_ALBUMS;
    		String aid = uri.getPathSegments().get(1);
    		if (where == null || where.equals("")) {
    			where = Columns.Albums.ID + "=" + aid;
    		} else {
    			where = Columns.Albums.ID + "=" + aid + " AND (" + where + ")";
    		}
    		break;
    	case PHOTO:
    		table = TABLE_NAME_PHOTOS;
    		break;
    	case PHOTO_ID:
    		table = TABLE_NAME_PHOTOS;
    		String pid = uri.getPathSegments().get(1);
    		if (where == null || where.equals("")) {
    			where = Columns.Photos.ID + "=" + pid;
    		} else {
    			where = Columns.Photos.ID + "=" + pid + " AND (" + where + ")";
    		}
    		break;
    	case COMMENT:
    		table = TABLE_NAME_COMMENTS;
    		break;
    	case COMMENT_ID:
    		table = TABLE_NAME_COMMENTS;
    		String cid = uri.getPathSegments().get(1);
    		if (where == null || where.equals("")) {
    			where = Columns.Comments.ID + "=" + cid;
    		} else {
    			where = Columns.Comments.ID + "=" + cid + " AND (" + where + ")";
    		}
    		break;
    	case CACHE:
    		table = TABLE_NAME_CACHE;
    		break;
    	case CACHE_ID:
    		table = TABLE_NAME_CACHE;
    		String cache_id = uri.getPathSegments().get(1);
    		if (where == null || where.equals("")) {
    			where = Columns.Cache.ID + "=" + cache_id;
    		} else {
    			where = Columns.Cache.ID + "=" + cache_id + " AND (" + where + ")";
    		}
    		break;
    	case USER:
    	    table = TABLE_NAME_USERS;
    	    break;
        case USER_ID:
            table = TABLE_NAME_USERS;
            String user_id = uri.getPathSegments().get(1);
            if (where == null || where.equals("")) {
                where = Columns.Users.ID + "=" + user_id;
            } else {
                where = Columns.Users.ID + "=" + user_id + " AND (" + where + ")";
            }
            break;
    	default:
    		throw new IllegalArgumentException("Unknown URI " + uri);
    	}
    	if (table != null) {
    		// A null where updates every row in the table; the notification is sent to the given
    		// URI whether or not any row changed.
    		count = db.update(table, values, where, whereArgs);
    		getContext().getContentResolver().notifyChange(uri, null);
    	} else {
    		count = 0;
    	}
        return count;
	}
	
    /**
     * Switches the active DB to the users DB when the match is the users table.
     * @param match result of matching the Uri
     */
    private void checkMatchToUserDB(int match) {
        // The switch stays in place after this call returns, so later requests for any table also
        // resolve to USERS_DB_NAME until the active user is changed again through UserManager.
        if (match == USER || match == USER_ID) {
            UserManager.instance().setActiveUser(USERS_DB_NAME);
        }
    }
    
	/**
	 * Column names shared by the CREATE TABLE statements above and by callers that build
	 * ContentValues and projections; BaseColumn adds _id, uid, service and etag to every table
	 * class.
	 */
	public static final class Columns {
		
	    public interface BaseColumn {
	        /**
	         * Using BaseColumns._ID, which is "_id", gives every table the key column that Android
	         * cursor adapters require.
	         */
	        public static final String ID = BaseColumns._ID;
	        public static final String USER_ID = "uid";
	        public static final String SERVICE = "service";
	        public static final String ETAG = "etag";
	    }
		
		public class Friends implements BaseColumn {
			public static final String USER_NAME = "user_name";
			public static final String NICK_NAME = "nick_name";
			public static final String DATE_UPDATE = "date_update";
			public static final String LAST_CHECK = "last_check_time";
			public static final String BUDDY_ICON_URL = "buddy_icon_url";
		}
		
		public class Photos implements BaseColumn {
			public static final String ALBUM_ID = "aid";
			public static final String PHOTO_ID = "pid";
			public static final String TITLE = "title";
			public static final String DESC = "desc";
			public static final String WIDTH = "width";
			public static final String HEIGHT = "height";
			public static final String FILE_SIZE = "file_size";
			public static final String MODIFIED_TIME = "modified_time";
			public static final String PUBLISHED_TIME = "published_time";
			public static final String TAKEN_TIME = "taken_time";
			public static final String LOCATION = "location";
			public static final String LAT = "latitude";
			public static final String LON = "longitude";
			public static final String COMMENT_COUNT = "comment_count";
			public static final String COMMENT_ENABLED = "comment_enabled";
			public static final String LICENSE = "license";
			public static final String LAST_CHECK = "last_check_time";
			public static final String MINI_URL = "mini_url";
			public static final String THUMB_URL = "thumb_url";
			/**
			 * The constant name and the column name differ, so SQL and ContentValues must use the
			 * constant rather than a name derived from it.
			 */
			public static final String LARGE_URL = "screenail_url";
			public static final String SOURCE_URL = "source_url";
			public static final String MIME_TYPE = "mime_type";
		}
		
		public class Albums implements BaseColumn {
			public static final String ALBUM_ID = "aid";
			public static final String TITLE = "title";
			public static final String DESC = "desc";
			public static final String COUNT = "count";
			public static final String LOCATION = "location";
			public static final String MODIFIED_TIME = "modified_time";
			public static final String PUBLISHED_TIME = "published_time";
			public static final String COVER_URL = "cover_url";
			public static final String CAN_UPLOAD = "can_upload";
			public static final String LAST_CHECK = "last_check_time";
		}
		
        /**
         * Inherits every Friends and BaseColumn constant, which is why the users table declares
         * the same columns as friends plus these four.
         */
        public class Users extends Friends {
            public static final String PASS_WORD = "password";
            public static final String AUTH_TIME = "auth_time";
            public static final String TOKEN = "token";
            public static final String TOKEN_SECRET = "token_secret";
        }
        
		public class Comments implements BaseColumn {
			public static final String ALBUM_ID = "aid";
			public static final String PHOTO_ID = "pid";
			public static final String CONTENT = "content";
			public static final String POSTER_NAME = "poster_name";
			public static final String POSTER_NICK_NAME = "poster_nick_name";
			public static final String PUBLISHED_TIME = "published_time";
			public static final String LAST_CHECK = "last_check_time";
			public static final String BUDDY_ICON_URL = "buddy_icon_url";
			public static final String POSTER_URL = "poster_url";
		}
		
		public class Cache implements BaseColumn {
			public static final String CACHE_TYPE = "cache_type";
			/**
			 * Declared NOT NULL in the cache schema, and insert passes it as the nullColumnHack,
			 * so an insert with empty values fails instead of adding a row.
			 */
			public static final String DATA = "_data";
			public static final String ALBUM_ID = "aid";
			public static final String PHOTO_ID = "pid";
		}
				
	}
	
	/**
	 * One instance exists per database name through mDBHelpers; mName decides whether the users
	 * schema or the five-table schema is built.
	 */
	private final class SocialNetworkDBHelper extends SQLiteOpenHelper {
		private static final String TAG = "SocialNetworkDBHelper";
		private String mName;
		
		public SocialNetworkDBHelper(Context context, String name, int version) {
			super(context, name, null, version);
			mName = name;
			Log.v(TAG, "SocialNetworkDBHelper init " + name);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "onCreate");
			if (USERS_DB_NAME.equals(mName)) {
			    updateUserDatabase(db, 0, DB_VERSION);
			} else {
			    updateDatabase(db, 0, DB_VERSION);
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "onUpgrade");
            if (USERS_DB_NAME.equals(mName)) {
                updateUserDatabase(db, oldVersion, newVersion);
            } else {
                updateDatabase(db, oldVersion, newVersion);
            }
		}
		
		/**
		 * Accepts only upgrades that end at DB_VERSION. With DB_VERSION 5, old 4 to new 5 passes,
		 * while a target of 6, or old 6 to new 5, throws IllegalArgumentException and the database
		 * is not opened.
		 */
		private void preCondition(int oldVersion, int newVersion) {
			if (newVersion != DB_VERSION) {
                Log.e(TAG, "Illegal update request. Got " + newVersion + ", expected " + DB_VERSION );
                throw new IllegalArgumentException();
            } else if (oldVersion > newVersion) {
                Log.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion
                    + ". Did you forget to wipe data?");
                throw new IllegalArgumentException();
            }
		}
		
		/**
		 * Ignores oldVersion apart from the check; the users table is always dropped and rebuilt
		 * empty.
		 */
		private void updateUserDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		    preCondition(oldVersion, newVersion);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERS);
		    db.execSQL(SQL_CREATE_TABLE_USERS);
		}
		
		private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		    preCondition(oldVersion, newVersion);
            
            // Each DROP uses IF EXISTS, so the same sequence works both on a new file from
            // onCreate and on an existing file from onUpgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FRIENDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTOS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ALBUMS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_COMMENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CACHE);
            // These two triggers are removed by name if present; the statements that follow create
            // only tables, so no trigger exists after this method runs.
            db.execSQL("DROP TRIGGER IF EXISTS album_cache_clean_up");
            db.execSQL("DROP TRIGGER IF EXISTS photo_cache_clean_up");
            
            db.execSQL(SQL_CREATE_TABLE_FRIENDS);
            db.execSQL(SQL_CREATE_TABLE_ALBUMS);
            db.execSQL(SQL_CREATE_TABLE_PHOTOS);
            db.execSQL(SQL_CREATE_TABLE_COMMENTS);
            db.execSQL(SQL_CREATE_TABLE_CACHE);
		}
	}

}
