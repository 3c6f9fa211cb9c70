/*
 * Marks local albums as hidden, unhides them, and lists hidden bucket ids by writing to and
 * reading from the hidden video album content URI with HiddenAlbumProvider's album column names.
 * Each public method first reads the external storage FAT volume id as a hex string and gives up
 * if it can't be resolved, so every row and lookup is scoped to the current volume. Successful
 * changes are mirrored in each album's hidden flag. One shared instance comes from instance(), and
 * it keeps no other state.
 */
package com.jalmevia.photography.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.LocalAlbum;
import com.jalmevia.util.FatVolumeIdUtils;
import com.jalmevia.util.Log;

import java.util.ArrayList;

public class HiddenVideoAlbumHelper {
    
    private static final String TAG = "HiddenAlbumHelper";
    
    /**
     * Returned by getFatVolumeId on failure; an id whose hex form equals this string is handled
     * the same as a failure.
     */
    private static final String UNRESOLVED = "ffffffff";
    
    private static HiddenVideoAlbumHelper sInstance;
    
    /**
     * Created on the first call and reused after that.
     */
    public static HiddenVideoAlbumHelper instance() {
        if (sInstance == null) {
            sInstance = new HiddenVideoAlbumHelper();
        }
        return sInstance;
    }

    /**
     * Converts the int id with Integer.toHexString, which gives lowercase digits without leading
     * zeros, e.g. 255 becomes "ff"; any exception leaves UNRESOLVED.
     */
    private String getFatVolumeId() {
        String volumeId = UNRESOLVED;
        try {
            int id = FatVolumeIdUtils.getVolumeId(Environment.getExternalStorageDirectory().getPath());
            
            volumeId = Integer.toHexString(id);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return volumeId;
    }
    
    /**
     * Returns true when a row was inserted or the album was already hidden or fake; returns false
     * for null input, non-local albums, an unresolved volume or a failed insert.
     */
    public boolean insertHiddenVideoAlbum(Context context, Album album) {
        boolean result = false;
        if (context == null || album == null) {
            Log.e(TAG, "can't set as hidden album because of ablum is NULL");
            return result;
        }
        if (album.isLocal()) {
            // The cast relies on isLocal() being true only for LocalAlbum instances.
            LocalAlbum localAlbum = (LocalAlbum) album;
            
            String volumeId = getFatVolumeId();
            if (UNRESOLVED.equals(volumeId)) {
                Log.e(TAG, "volumeId is unresolved");
                return result;
            }
            
            String bucketId = localAlbum.getBucketId();
            String bucketName = localAlbum.getBucketName();
            
            // Counts as success without touching the database, so the result doesn't show whether
            // a row was written.
            if (localAlbum.isHidden() || localAlbum.isFakeAlbum()) {
                result = true;
                return result;
            }
            Log.v(TAG, "insert album " + bucketName + " to hidden DB");
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(HiddenAlbumProvider.AlbumColumns.BUCKET_ID, bucketId);
            values.put(HiddenAlbumProvider.AlbumColumns.BUCKET_NAME, bucketName);
            values.put(HiddenAlbumProvider.AlbumColumns.VOLUME_ID, volumeId);
            Uri u = resolver.insert(HiddenVideoAlbumProvider.HIDDEN_VIDEO_ALBUM_URI, values);
            if (u == null) {
                Log.w(TAG, "set album " + bucketName + " as hidden album fail");
            } else {
                result = true;
                // The flag is set only after the provider returns a row URI.
                localAlbum.setHidden(true);
            }
            
        }
        return result;
    }
    
    public boolean insertHiddenVideoAlbums(Context context, Album[] albums) {
        boolean result = false;
        if (context == null || albums == null || albums.length <= 0) {
            Log.e(TAG, "insert hidden album error because albums is null");
            return result;
        }
        
        String volumeId = getFatVolumeId();
        if (UNRESOLVED.equals(volumeId)) {
            Log.e(TAG, "volumeId is unresolved");
            return result;
        }
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (Album album : albums) {
            // Albums that are hidden, non-local or fake add no row; if all are filtered out the
            // array is empty, and the result depends on bulkInsert still returning a positive
            // count.
            if (!album.isHidden() && album.isLocal() && !album.isFakeAlbum()) {
                LocalAlbum localAlbum = (LocalAlbum) album;
                String bucketId = localAlbum.getBucketId();
                String bucketName = localAlbum.getBucketName();
                Log.v(TAG, "insert album " + bucketName + " to hidden DB");
                ContentValues v = new ContentValues();
                v.put(HiddenAlbumProvider.AlbumColumns.BUCKET_ID, bucketId);
                v.put(HiddenAlbumProvider.AlbumColumns.BUCKET_NAME, bucketName);
                v.put(HiddenAlbumProvider.AlbumColumns.VOLUME_ID, volumeId);
                values.add(v);
            }
        }
        
        ContentValues[] valueArray = new ContentValues[values.size()];
        values.toArray(valueArray);
        
        int num = context.getContentResolver().bulkInsert(HiddenVideoAlbumProvider.HIDDEN_VIDEO_ALBUM_URI, valueArray);
        if (num <= 0) {
            Log.e(TAG, "insert multi albums error");
        } else {
            result = true;
            // A partial count is only logged; the result stays true.
            if (num != valueArray.length) {
                Log.e(TAG, "There must be some thing wrong in insert process");
            }
            // Every local, non-fake album is flagged hidden, including those already hidden and
            // those whose rows may not have been written.
            for (Album album : albums) {
                if (album.isLocal() && !album.isFakeAlbum()) album.setHidden(true);
            }
            
        }
        
        return result;
    }
    
    public boolean removeVideoAlbumFromHideList(Context context, Album album) {
        boolean result = false;
        if (context == null || album == null || !album.isLocal()) {
            Log.e(TAG, "can't remove hidden album because of ablum is NULL");
            return result;
        }
        LocalAlbum localAlbum = (LocalAlbum) album;
        
        String volumeId = getFatVolumeId();
        if (UNRESOLVED.equals(volumeId)) {
            Log.e(TAG, "volumeId is unresolved");
            return result;
        }
        
        String bucketId = localAlbum.getBucketId();
        String bucketName = localAlbum.getBucketName();
        
        // A null bucket id could not match the delete's bucket_id argument, so the method returns
        // false without changes.
        if (bucketId == null) return result;
        if (!localAlbum.isHidden()) {
            return result;
        }
        
        ContentResolver resolver = context.getContentResolver();
        // Matches both volume and bucket, so the same bucket id hidden on another volume keeps its
        // row.
        int num = resolver.delete(HiddenVideoAlbumProvider.HIDDEN_VIDEO_ALBUM_URI, HiddenAlbumProvider.AlbumColumns.VOLUME_ID + "=? AND " + HiddenAlbumProvider.AlbumColumns.BUCKET_ID + "=?", new String[] {volumeId, bucketId});
        // Cleared before checking the count, so when nothing was deleted the album shows as not
        // hidden but the result is false.
        localAlbum.setHidden(false);
        if (num <= 0) {
            Log.w(TAG, "remove album " + bucketName + " occur error");
        } else {
            result = true;
        }
        
        return result;
    }
    
    public void removeVideoAlbumsFromHideList(Context context, LocalAlbum[] album) {
        if (context == null || album == null || album.length <= 0) {
            Log.e(TAG, "can't remove hidden album because of ablum is NULL");
            return;
        }
        
        // Checked once here, and then again by each per-album call; individual results are
        // ignored.
        String volumeId = getFatVolumeId();
        if (UNRESOLVED.equals(volumeId)) {
            Log.e(TAG, "volumeId is unresolved");
            return;
        }
        
        for (LocalAlbum a : album) {
            removeVideoAlbumFromHideList(context, a);
        }
    }
    
    /**
     * Returns the hidden bucket ids for the current volume in cursor order, or null when the
     * volume is unresolved, the query gives no cursor, or no rows match.
     */
    public String[] getHiddenVideoAlbumList(Context context) {
        String[] hiddenId = null;
        String volumeId = getFatVolumeId();
        if (UNRESOLVED.equals(volumeId)) {
            Log.e(TAG, "volumeId is unresolved");
            return hiddenId;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(HiddenVideoAlbumProvider.HIDDEN_VIDEO_ALBUM_URI, new String[] {HiddenAlbumProvider.AlbumColumns.BUCKET_ID, HiddenAlbumProvider.AlbumColumns.BUCKET_NAME}, HiddenAlbumProvider.AlbumColumns.VOLUME_ID + "=?", new String[] {volumeId}, null);
            if (c == null || c.getCount() <= 0) return hiddenId;
            hiddenId = new String[c.getCount()];
            Log.v(TAG, "hide albums count " + c.getCount());
            int i = 0;
            if (!c.moveToFirst()) return null;
            do {
                String hiddenAlbumBucketId = c.getString(c.getColumnIndex(HiddenAlbumProvider.AlbumColumns.BUCKET_ID));
                String hiddenBucketName = c.getString(c.getColumnIndex(HiddenAlbumProvider.AlbumColumns.BUCKET_NAME));
                hiddenId[i++] = hiddenAlbumBucketId;
                Log.v(TAG, "hide album name " + hiddenBucketName);
            } while(c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return hiddenId;
    }

}
