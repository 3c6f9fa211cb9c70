/*
 * Holds an in-memory list of Photo objects for upload: either one UploadPhoto built from a file
 * path, or an array given by the caller. The array is read and replaced only under mLocker, and
 * removePhoto swaps in a shorter array of the same element type. Most other Album members return
 * fixed values or do nothing.
 */
package com.jalmevia.photography.data;

import android.content.Context;
import android.os.Parcel;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

public class UploadAlbum implements Album {

	private Photo[] mPhotos;
	private Object mLocker = new Object();
	private String mAlbumName;
	private String mBucketId;
	
	/**
	 * Wraps one file as a single-photo album named by its path; the bucket id stays null, so
	 * getCacheKey returns 0.
	 */
	public UploadAlbum(String absolutePath) {
		UploadPhoto[] photo = new UploadPhoto[1];
		photo[0] = new UploadPhoto(absolutePath);
		mAlbumName = absolutePath;
		setAlbumPhotos(photo);
	}
	
	public UploadAlbum(String name, String bucketId, Photo[] photos) {
		mAlbumName = name;
		mBucketId = bucketId;
		setAlbumPhotos(photos);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public void setAlbumPhotos(Photo[] photos) {
		synchronized (mLocker) {
			mPhotos = photos;
		}
	}

	@Override
	public Photo[] getAlbumPhotos() {
		synchronized (mLocker) {
			return mPhotos;
		}
	}

	@Override
	public String getName() {
		return mAlbumName;
	}

	@Override
	public int getCount() {
		synchronized (mLocker) {
			return mPhotos != null ? mPhotos.length : 0;
		}
	}

	@Override
	public Photo getPhotoAt(int pos) {
		synchronized (mLocker) {
			// A null array or a position outside 0..length-1 gives null instead of throwing.
			return mPhotos != null && pos >= 0 && pos <= mPhotos.length - 1 ? mPhotos[pos]
					: null;
		}
	}

	@Override
	public long getPublishedTime() {
		return 0;
	}

	@Override
	public long getModifiedTime() {
		return 0;
	}

	@Override
	public String getStrModifiedTime() {
		return null;
	}

	@Override
	public Media getCoverBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public long getCacheKey() {
		// The String hashCode is widened to long, so equal bucket ids give equal keys.
		return mBucketId == null ? 0 : mBucketId.hashCode();
	}

	@Override
	public String getBucketId() {
		return mBucketId;
	}

	@Override
	public void storeAlbumCover(Media bm) {
	}

	@Override
	public String getCoverCachePath() {
		// Always throws, so callers must not ask this album for a cover cache path.
		throw new UnsupportedOperationException();
	}

	@Override
	public void removePhoto(int position) {
		synchronized (mLocker) {
			Log.v("???", "remove index " + position);
			// The listener runs before the assignment, so mPhotos still points at the old array
			// and the new one keeps its runtime type: an UploadPhoto[] stays UploadPhoto[], and
			// any other array becomes UriPhoto[].
			mPhotos = Utils.removeFromArray(mPhotos, position, new Utils.OnInitializeListener<Photo>() {
				@Override
				public Photo[] OnInitialize(int size) {
					return (mPhotos instanceof UploadPhoto[]? (new UploadPhoto[size]): (new UriPhoto[size]));
				}
			});
		}
	}
	
	public void removePhotos(int index, int num) {
		synchronized (mLocker) {
			Utils.removeFromArray(mPhotos, index, num);
		}
	}
	

	@Override
	public void removePhotos(int[] index) {
	}

	@Override
	public void setHidden(boolean hide_or_not) {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isFakeAlbum() {
		return false;
	}

	@Override
	public void setMark(boolean markOrUnmark) {
	}

	@Override
	public boolean isMark() {
		return false;
	}

	@Override
	public int getVideoCount() {
		return 0;
	}

	@Override
	public int getPhotoCount() {
		// Same value as getCount, since getVideoCount is always 0.
		synchronized (mLocker) {
			return mPhotos != null ? mPhotos.length: 0; 
		}
	}

	@Override
	public Media getVideoCoverBitmap(Context context) throws DecodeFailException {
		return null;
	}

	@Override
	public void setTag(String key, Object value) {
	}

	@Override
	public Object getTag(String key) {
		return null;
	}

	@Override
	public void setDeletable(boolean delete) {
		
	}

	@Override
	public void setHideable(boolean hide) {
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	@Override
	public boolean isHideable() {
		return false;
	}
}
