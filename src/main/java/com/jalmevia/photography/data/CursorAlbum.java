/*
 * Adapts a media-store images Cursor to the Album interface: the count is the cursor's row count,
 * and getPhotoAt builds a LocalPhoto from the row at a given position. Nearly every other member
 * returns null, 0 or false or does nothing, so the album has no name, bucket, cover, cache key or
 * parcel content. The caller supplies the cursor and must call release to close it; cachePath is
 * passed to each LocalPhoto unchanged.
 */
package com.jalmevia.photography.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.MediaStore.Images;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;

public class CursorAlbum implements Album {
	
	/**
	 * Owned by this album once passed in; its rows must carry every image column read in
	 * getPhotoAt.
	 */
	private Cursor mCursor;
	private String mCachePath;

	public CursorAlbum (Cursor c, String cachePath) {
		mCursor = c;
		mCachePath = cachePath;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public void setAlbumPhotos(Photo[] items) {
	}

	@Override
	public Photo[] getAlbumPhotos() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getBucketId() {
		return null;
	}

	@Override
	public int getCount() {
		// The video count is always 0 here, so this equals the cursor's row count, or 0 with no
		// cursor.
		return getPhotoCount() + getVideoCount();
	}

	@Override
	public Photo getPhotoAt(int position) {
		// moveToPosition fails for an out-of-range position, such as -1 or the row count, and null
		// is returned; on success the cursor stays on that row.
		if (mCursor.moveToPosition(position)) {
			// DATE_MODIFIED is stored in seconds and multiplied by 1000 to give milliseconds, so
			// 1500000000 becomes 1500000000000, while DATE_TAKEN is already in milliseconds and
			// passed as is.
			LocalPhoto p = new LocalPhoto(null, Images.Media.EXTERNAL_CONTENT_URI, mCursor.getInt(mCursor.getColumnIndex(Images.ImageColumns._ID)), mCachePath,
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.TITLE)),
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.DISPLAY_NAME)),
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.DATA)),
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.BUCKET_ID)),
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME)),
					mCursor.getString(mCursor.getColumnIndex(Images.ImageColumns.MIME_TYPE)),
					mCursor.getInt(mCursor.getColumnIndex(Images.ImageColumns.ORIENTATION)),
					mCursor.getLong(mCursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED)) * 1000L,
					mCursor.getLong(mCursor.getColumnIndex(Images.ImageColumns.DATE_TAKEN)));
			return p;
		}
		return null;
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
	public String getCoverCachePath() {
		return null;
	}

	@Override
	public Media getCoverBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public void storeAlbumCover(Media bitmap) {
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public long getCacheKey() {
		return 0;
	}

	@Override
	public void removePhoto(int index) {
	}
	
	@Override
	public void removePhotos(int[] indexs) {
		
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void setHidden(boolean hidden) {
	}
	
	@Override
	public boolean isFakeAlbum() {
		return false;
	}
	
	@Override
	public void setMark(boolean isMark) {
		
	}
	
	@Override
	public boolean isMark() {
		return false;
	}
	
	/**
	 * Closes the cursor, after which getPhotoAt would read a closed cursor, so call this last.
	 */
	public void release() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	@Override
	public int getVideoCount() {
		return 0;
	}

	@Override
	public int getPhotoCount() {
		// A null cursor counts as an empty album.
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public Media getVideoCoverBitmap(Context context) throws DecodeFailException {
		return null;
	}

	@Override
	public void setTag(String tag, Object value) {
	}

	@Override
	public Object getTag(String tag) {
		return null;
	}

	@Override
	public void setDeletable(boolean canDelete) {
		
	}
	
	@Override
	public void setHideable(boolean canHide) {
		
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
