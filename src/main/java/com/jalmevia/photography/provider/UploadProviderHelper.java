/*
 * Turns photos queued for upload into rows of the upload content provider. An UploadAlbum expands
 * into its photo array, a one-element array goes to the single-photo insert, and longer arrays are
 * gathered into one bulkInsert call. getContentValues builds every row; a photo it rejects is
 * skipped rather than failing the batch, and each row that is kept gets state 1 before insertion.
 * delete passes its selection straight to the same upload URI, and callers share one lazily
 * created instance.
 */
package com.jalmevia.photography.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.photography.data.UploadedData;
import com.jalmevia.photography.data.User;
import com.jalmevia.util.Log;

import java.util.ArrayList;

public class UploadProviderHelper {
	private static final String TAG = null;
	
	private static UploadProviderHelper sInstance;
	
	/**
	 * Creates the shared instance on the first call and hands back that same object afterwards.
	 */
	public static UploadProviderHelper instance() {
		if (sInstance == null)
			sInstance = new UploadProviderHelper();
		return sInstance;
	}
	
	public void insertUpload(Context ctx, UploadAlbum data) {
		if (data == null)
			return;
		
		// The album's count is checked before its photos are fetched, so an album reporting zero
		// or fewer photos inserts nothing.
		int size = data.getCount();
		if (size <= 0)
			return;
		
		Log.v(TAG, "insertUpload " + size);
		insertUpload(ctx, data.getAlbumPhotos());
	}
	
	public void insertUpload(Context ctx, Photo[] data) {
		
		if (data == null || data.length <= 0)
			return;
		
		// A single photo goes through insert instead, which returns the new row's Uri rather than
		// a count.
		if (data.length == 1) {
			insertUpload(ctx, data[0]);
			return;
		}
		
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		
		int length = data.length;		
		for (int i = 0; i < length; i++) {
			Photo photo = data[i];
			if (photo == null)
				continue;
			ContentValues cv = getContentValues(photo);
			// Rejected photos are dropped from the batch: for example, with three photos where one
			// is not UploadedData, bulkInsert receives two rows. If every photo is rejected, an
			// empty array is still passed to bulkInsert.
			if (cv == null)
				continue;
			// getContentValues never sets state, so each insert path adds it here.
			cv.put("state", 1);
			cvList.add(cv);
		}
		
		ContentValues[] cvArray = new ContentValues[cvList.size()];
		cvList.toArray(cvArray);
		int num = ctx.getContentResolver().bulkInsert(UploadProvider.UPLOAD_URI, cvArray);
		Log.v(TAG, "insert num " + num);
	}
	
	public void insertUpload(Context ctx, Photo data) {
		
		if (data == null)
			return;
		
		ContentValues cv = getContentValues(data);
		if (cv == null)
			return;
			
		cv.put("state", 1);
		Uri uri = ctx.getContentResolver().insert(UploadProvider.UPLOAD_URI, cv);
		Log.v(TAG, "inserted uri " + uri);
	}
	
	public void insertUpload(String uid, String aid, int service, String dataPath, String title, String summary, boolean isPublic) {
	}
	
	/**
	 * Returns null when the photo is not UploadedData, when its upload album is not an OnlineAlbum
	 * (a null album fails the instanceof test too), or when the album id, account, user id or data
	 * path is null or the service type is negative. Title and summary may still be null.
	 */
	public ContentValues getContentValues(Photo photo) {
		if (photo == null || !(photo instanceof UploadedData))
			return null;
		
		UploadedData uploadedData = (UploadedData) photo;
		
		Album album = uploadedData.getUploadAlbum();
		
		if (!(album instanceof OnlineAlbum))
			return null;
		
		OnlineAlbum onlineAlbum = (OnlineAlbum) album;
				
		User user = uploadedData.getUploadAccount();
		
		String dataPath = photo.getDataPath();
		String title = uploadedData.getTitle();
		String summary = uploadedData.getDescription();
		int size = uploadedData.getUploadSize();
		// Boolean flags are stored as 1 or 0 in the row.
		int isLike = uploadedData.isPostLike() ? 1 : 0;
		int isPublic = uploadedData.isPublicPhoto() ? 1 : 0;
		
		if (onlineAlbum == null || onlineAlbum.mAlbumId == null
				|| user == null || user.mServiceType < 0 || user.mUserId == null
				|| dataPath == null) {
			Log.e(TAG, "uplaod information is not complete, abort upload");
			return null;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("aid", onlineAlbum.mAlbumId);
		cv.put("service", user.mServiceType);
		cv.put("uid", user.mUserId);
		cv.put("title", title);
		cv.put("summary", summary);
		cv.put("data", dataPath);
		cv.put("long_side", size);
		cv.put("post_like", isLike);
		
		if (uploadedData.isUploadGeo()) {
			float[] latlng = uploadedData.getLatLng();
			// A coordinate pair is written only when both parts are nonzero. For example, (0,
			// 12.5) leaves out both latitude and longitude, so the row carries no location at all.
			if (latlng != null && latlng[0] != 0 && latlng[1] != 0) {
				cv.put("latitude", latlng[0]);
				cv.put("longitude", latlng[1]);
			}
		}
		
		cv.put("is_public", isPublic);
		
		
		return cv;
	}
	
	public void update() {
	}
	
	/**
	 * Returns the row count reported by the content resolver for rows matching the selection.
	 */
	public int delete(Context ctx, String where, String[] whereClause) {
		return ctx.getContentResolver().delete(UploadProvider.UPLOAD_URI, where, whereClause);
	}
}
