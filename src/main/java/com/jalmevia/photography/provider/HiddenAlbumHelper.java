/*
 * Keeps a per-storage-volume list of hidden local albums in the hidden album content provider,
 * storing each as bucket id, bucket name and the hex volume id of external storage. Every public
 * operation first resolves that volume id and gives up when it comes back as the UNRESOLVED
 * marker, so rows are only ever written, deleted or read under a real volume id. Inserts and
 * removals also update the album's own hidden flag, which the insert paths use to skip albums
 * already hidden. The single instance is created on the first call to instance().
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

public class HiddenAlbumHelper {

	private static final String TAG = "HiddenAlbumHelper";
	/**
	 * Marker returned when the volume id cannot be read.
	 */
	private static final String UNRESOLVED = "ffffffff";

	private static HiddenAlbumHelper sInstance;

	public static HiddenAlbumHelper instance() {
		if (sInstance == null) { 
			sInstance = new HiddenAlbumHelper();
		}
		return sInstance;
	}

	/**
	 * Formats the id as unsigned hex, e.g. 0x1A2B becomes 1a2b; any exception yields UNRESOLVED,
	 * and an id of -1 also formats as ffffffff and is treated the same way.
	 */
	private String getFatVolumeId() {
		String volumeId;
		try {
			int id = FatVolumeIdUtils.getVolumeId(Environment.getExternalStorageDirectory().getPath());
			volumeId = Integer.toHexString(id);
		} catch (Exception e) {
			e.printStackTrace();
			
			volumeId = UNRESOLVED;
		}
		return volumeId;
	}

	/**
	 * Returns false for null input, non-local albums, an unresolved volume or a failed insert; an
	 * album already hidden or marked fake returns true without touching the provider.
	 */
	public boolean insertHiddenAlbum(Context context, Album album) {
		boolean result = false;
		if (context != null && album != null) {
			if (album.isLocal()) {
				LocalAlbum localAlbum = (LocalAlbum) album;
				String volumeId = getFatVolumeId();
				if (UNRESOLVED.equals(volumeId)) {
					Log.e(TAG, "volumeId is unresolved");
					return result;
				}
				
				String bucketId = localAlbum.getBucketId();
				String bucketName = localAlbum.getBucketName();
				if (!localAlbum.isHidden() && !localAlbum.isFakeAlbum()) {
					Log.v(TAG, "insert album " + bucketName + " to hidden DB");
					ContentResolver resolver = context.getContentResolver();

					ContentValues values = new ContentValues();
					values.put("bucket_id", bucketId);
					values.put("bucket_name", bucketName);
					values.put("volume_id", volumeId);

					Uri u = resolver.insert(HiddenAlbumProvider.HIDDEN_ALBUM_URI, values);
					// A null Uri means the provider added no row, so the album is not marked
					// hidden.
					if (u == null) {
						Log.w(TAG, "set album " + bucketName + " as hidden album fail");
					} else {
						localAlbum.setHidden(true);
						result =  true;
					}
				} else {
					result = true;
				}
			}
		} else {
			Log.e(TAG, "can't set as hidden album because of ablum is NULL");
		}
		return result;
	}

	/**
	 * Resolves the volume id once, builds rows only for local albums that are neither hidden nor
	 * fake, and writes them in one bulkInsert call.
	 */
	public boolean insertHiddenAlbums(Context context, Album[] albums) {
		if (context != null && albums != null && albums.length > 0) {
			String volumeId = getFatVolumeId();
			if (UNRESOLVED.equals(volumeId)) {
				Log.e(TAG, "volumeId is unresolved");
				return false;
			}
			
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
			for (Album album : albums) {
				if (!album.isHidden() && album.isLocal() && !album.isFakeAlbum()) {
					LocalAlbum localAlbum = (LocalAlbum) album;
					String bucketId = localAlbum.getBucketId();
					String bucketName = localAlbum.getBucketName();
					
					Log.v(TAG, "insert album " + bucketName + " to hidden DB");
					
					ContentValues values = new ContentValues();
					values.put("bucket_id", bucketId);
					values.put("bucket_name", bucketName);
					values.put("volume_id", volumeId);
					
					valuesList.add(values);
				}
			}
			
			ContentValues[] valueArray = new ContentValues[valuesList.size()];
			valuesList.toArray(valueArray);
			
			ContentResolver resolver = context.getContentResolver();
			int num = resolver.bulkInsert(HiddenAlbumProvider.HIDDEN_ALBUM_URI, valueArray);
			// Returns false only when no row at all was reported inserted.
			if (num <= 0) {
				Log.e(TAG, "insert multi albums error");
				return false;
			}
			
			// A partial insert is only logged; the method still goes on to mark albums and return
			// true.
			if (num != valueArray.length) Log.e(TAG, "There must be some thing wrong in insert process");
			
			// Local, non-fake albums are marked hidden once at least one row was inserted.
			for (Album album : albums) {
				if (album.isLocal() && !album.isFakeAlbum()) album.setHidden(true);
			} 
			
			return true;
		} else {
			Log.e(TAG, "insert hidden album error because albums is null");
			return false;
		}
	}

	/**
	 * Returns true only when at least one row was deleted for this volume and bucket; albums that
	 * are not hidden, have no bucket id or are not local return false.
	 */
	public boolean removeAlbumFromHideList(Context context, Album album) {
		boolean result = false;
		if (context != null && album != null && album.isLocal()) {
			LocalAlbum localAlbum = (LocalAlbum) album;
			String volumeId = getFatVolumeId();
			if (UNRESOLVED.equals(volumeId)) {
				Log.e(TAG, "volumeId is unresolved");
				return result;
			}
			
			String bucketId = localAlbum.getBucketId();
			String bucketName = localAlbum.getBucketName();
			if (bucketId != null && localAlbum.isHidden()) {
				ContentResolver resolver = context.getContentResolver();	

				int num = resolver.delete(HiddenAlbumProvider.HIDDEN_ALBUM_URI, "volume_id=?" + " AND " + "bucket_id=?", new String[] { volumeId, bucketId });
				// The in-memory flag is cleared before the delete count is checked, so it ends up
				// false even when no row was removed.
				localAlbum.setHidden(false);
				if (num <= 0) {
					Log.w(TAG, "remove album " + bucketName + " occur error");
				} else {
					result = true;	
				}
			}
		} else {
			Log.e(TAG, "can't remove hidden album because of ablum is NULL");
		}
		return result;
	}

	/**
	 * The volume check here only stops the loop early; each call below resolves the volume again,
	 * and per-album results are not returned.
	 */
	public void removeAlbumsFromHideList(Context context, LocalAlbum[] albums) {
		if (context != null && albums != null && albums.length > 0) {
			String volumeId = getFatVolumeId();
			if (UNRESOLVED.equals(volumeId)) {
				Log.e(TAG, "volumeId is unresolved");
				return;
			}
			
			for (LocalAlbum album : albums) {
				removeAlbumFromHideList(context, album);
			}
		} else {
			Log.e(TAG, "can't remove hidden album because of ablum is NULL");
		}
	}

	/**
	 * Returns only the bucket ids of hidden albums on the current volume, with names logged; null
	 * is returned for an unresolved volume, no cursor, no rows or a failed move to the first row.
	 */
	public String[] getHiddenAlbumList(Context context) {
		Cursor c = null;
		try {
			String volumeId = getFatVolumeId();
			if (UNRESOLVED.equals(volumeId)) {
				Log.e(TAG, "volumeId is unresolved");
				return null;
			}
			
			ContentResolver resolver = context.getContentResolver();	
			c = resolver.query(HiddenAlbumProvider.HIDDEN_ALBUM_URI, new String[] {"bucket_id", "bucket_name"}, "volume_id=?", new String[] {volumeId}, null);
			if (c != null && c.getCount() > 0) {
				int count = c.getCount();
				Log.v(TAG, "hide albums count " + count);
				String[] hideAlbums = new String[count];
				if (!c.moveToFirst()) return null;
				int i = 0;
				do {
					String bucketId = c.getString(c.getColumnIndex("bucket_id"));
					String bucketName = c.getString(c.getColumnIndex("bucket_name"));
					
					hideAlbums[i++] = bucketId;
					Log.v(TAG, "hide album name " + bucketName);
					
				} while (c.moveToNext());
				
				return hideAlbums;
			}
			
		} finally {
			// Runs on every exit, including the early null returns, so the cursor is always closed
			// once opened.
			if (c != null) c.close();
		}
		return null;
	}

}
