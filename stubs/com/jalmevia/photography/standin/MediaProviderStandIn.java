/*
 * Stand-in for the platform's media provider (authority "media") as this app knew it, for tests and
 * the start under Robolectric, whose own media provider follows today's MediaStore. On create it
 * indexes the image and video files under external storage (by file extension; folders whose name
 * starts with "." or that hold a .nomedia file are skipped) into SQLite tables with the columns the
 * app reads: bucket_id is the String.hashCode() of the lower-cased folder path and
 * bucket_display_name the folder's name, _size and dates come from the file (date_modified in
 * seconds, datetaken in milliseconds), mime_type from the extension, orientation from a JPEG's EXIF.
 * It serves query (with the "distinct" parameter), insert (bucket computed from _data), update
 * (bucket recomputed when _data changes), delete (the files go with their rows) and openFile for
 * MediaStore.Images.Media, MediaStore.Video.Media and MediaStore.Images.Thumbnails on "external".
 */
package com.jalmevia.photography.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class MediaProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int THUMBNAILS = 5;
    private static final int THUMBNAILS_ID = 6;

    private static final String[] TABLES = { null, "images", "images", "video", "video", "thumbnails", "thumbnails" };

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "external/images/media", IMAGES);
        URI_MATCHER.addURI(AUTHORITY, "external/images/media/#", IMAGES_ID);
        URI_MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        URI_MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        URI_MATCHER.addURI(AUTHORITY, "external/images/thumbnails", THUMBNAILS);
        URI_MATCHER.addURI(AUTHORITY, "external/images/thumbnails/#", THUMBNAILS_ID);
    }

    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, "
            + "_display_name TEXT, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, "
            + "datetaken INTEGER, latitude DOUBLE, longitude DOUBLE, bucket_id TEXT, bucket_display_name TEXT";

    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) makes an in-memory database, so the index lasts only as long
        // as this provider instance, unlike the platform's media provider, which keeps its tables
        // in database files.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ", orientation INTEGER)");
        mDb.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER, resolution TEXT)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, "
                + "kind INTEGER, width INTEGER, height INTEGER)");
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            String mime = mimeType(f.getName());
            if (f.isDirectory()) {
                scan(f);
            } else if (mime != null) {
                boolean image = mime.startsWith("image/");
                mDb.insert(image ? "images" : "video", null, describe(f, mime, image));
            }
        }
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The row the platform's scanner made of a file.
     */
    private static ContentValues describe(File f, String mime, boolean image) {
        ContentValues v = new ContentValues();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        v.put("_data", f.getAbsolutePath());
        v.put("_size", f.length());
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", mime);
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        if (image) {
            v.put("orientation", "image/jpeg".equals(mime) ? exifDegrees(f) : 0);
        }
        putBucket(v, f);
        return v;
    }

    private static int exifDegrees(File f) {
        try {
            switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void putBucket(ContentValues v, File f) {
        File folder = f.getAbsoluteFile().getParentFile();
        v.put("bucket_id", String.valueOf(folder.getPath().toLowerCase().hashCode()));
        v.put("bucket_display_name", folder.getName());
    }

    private static boolean isMedia(int match) {
        return match >= IMAGES && match <= VIDEO_ID;
    }

    /**
     * A row uri narrows the selection to its _id, which ends the arguments (args).
     */
    private static String where(int match, String selection) {
        return match % 2 == 1 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        return match % 2 == 1 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        // An unmatched uri gives null in this stub, whereas the platform's media provider throws
        // for a uri it doesn't know.
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLES[match]);
        qb.setDistinct(uri.getQueryParameter("distinct") != null);
        Cursor c = qb.query(mDb, projection, where(match, selection), args(uri, match, selectionArgs), null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // Only the two directory uris get a type in this stub; the platform's provider also
        // answers a single image or video row with that row's mime type.
        return match == IMAGES ? "vnd.android.cursor.dir/image" : match == VIDEO ? "vnd.android.cursor.dir/video" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        if (match != IMAGES && match != VIDEO && match != THUMBNAILS) {
            return null;
        }
        ContentValues row = new ContentValues();
        String path = values.getAsString("_data");
        if (path != null && match != THUMBNAILS) {
            File f = new File(path);
            String mime = values.getAsString("mime_type");
            row.putAll(describe(f, mime != null ? mime : mimeType(f.getName()), match == IMAGES));
            row.putAll(values);
            putBucket(row, f);
        } else {
            row.putAll(values);
        }
        long id = mDb.insert(TABLES[match], null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        ContentValues row = new ContentValues(values);
        if (isMedia(match)) {
            row.remove("bucket_id");
            row.remove("bucket_display_name");
            if (row.getAsString("_data") != null) {
                putBucket(row, new File(row.getAsString("_data")));
            }
        }
        int count = mDb.update(TABLES[match], row, where(match, selection), args(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        String where = where(match, selection);
        String[] args = args(uri, match, selectionArgs);
        Cursor c = mDb.query(TABLES[match], new String[] { "_data" }, where, args, null, null, null);
        while (c.moveToNext()) {
            if (c.getString(0) != null) {
                new File(c.getString(0)).delete();
            }
        }
        c.close();
        int count = mDb.delete(TABLES[match], where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = URI_MATCHER.match(uri);
        String path = null;
        if (match != UriMatcher.NO_MATCH && match % 2 == 0) {
            Cursor c = mDb.query(TABLES[match], new String[] { "_data" }, where(match, null), args(uri, match, null),
                    null, null, null);
            path = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
