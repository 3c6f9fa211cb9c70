/*
 * Represents a photo known only by a Uri. A media content Uri is queried through the
 * ContentResolver, which fills the LocalPhoto fields including mDataPath. When a data path exists,
 * most decode and metadata calls defer to LocalPhoto. Without one, each call opens the Uri again
 * as a read-only ParcelFileDescriptor through getPFD, reads from it and closes it. Upload settings
 * are held in plain fields, but like, geo and public flags are not stored.
 */
package com.jalmevia.photography.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.Cancelable;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UriPhoto extends LocalPhoto implements UploadedData, Parcelable {

	/**
	 * Column order matters: init reads results by index 0 to 7 in this order.
	 */
	public static final String[] PHOTO_PROJECTION = { "_id", "_data",
		"bucket_id", "_display_name", "title", "mime_type",
		"orientation", "date_modified" };

	private float[] mGeoLoc;
	private User mUploadUser;
	private Album mUploadAlbum;
	private String mDescription;
	private int mLongSide;
	/**
	 * Stays -1 until setPositionInAlbum is called.
	 */
	private int mPositionInAlbum = -1;
	private ContentResolver mContentResolver;

	public static Parcelable.Creator<UriPhoto> CREATOR = new Parcelable.Creator<UriPhoto>() {
		@Override
		public UriPhoto createFromParcel(Parcel in) {
			return new UriPhoto(in);
		}

		@Override
		public UriPhoto[] newArray(int size) {
			return new UriPhoto[size];
		}
	};

	/**
	 * Only the LocalPhoto state comes from the parcel, matching writeToParcel. Upload fields and
	 * mContentResolver are left unset, and setContentResolver can supply a resolver afterwards.
	 */
	public UriPhoto(Parcel in) {
		super(in);
	}

	public UriPhoto(Context context, Uri uri, int rotation) {
		mUri = uri;
		mContentResolver = context.getContentResolver();
		mRotation = rotation;
		
		// Only a Uri whose scheme starts with "content" and whose authority is "media" is queried;
		// any other Uri keeps mDataPath null and uses the descriptor paths.
		if (uri.getScheme().startsWith("content")
				&& uri.getAuthority().equals("media")) {
			final Cursor c = context.getContentResolver().query(mUri,
					PHOTO_PROJECTION, null, null, null);
			init(c);
		}
	}
	
	public UriPhoto(Context context, Uri uri, String cacheDir) {
		mUri = uri;
		mContentResolver = context.getContentResolver();
		mCacheDir = cacheDir;
		
		final String schema = uri.getScheme();
		final String auth = uri.getAuthority();
		
		// Here the test is whether "content" starts with the scheme; Uris that are not queried get
		// their string form as title.
		if ("content".startsWith(schema) && "media".equals(auth)) {
			final Cursor c = context.getContentResolver().query(mUri,
					PHOTO_PROJECTION, null, null, null);
			init(c);
		} else {
			mTitle = mUri.toString();
		}
	}

	private void init(Cursor c) {
		try {
			// A null or empty cursor leaves all fields as they were, and the finally block closes
			// the cursor even if a read throws.
			if (c != null && c.moveToFirst()) {
				mRowId = c.getInt(0);
				mDataPath = c.getString(1);
				mBucketId = c.getString(2);
				mDisplayName = c.getString(3);
				mTitle = c.getString(4);
				mMimeType = c.getString(5);
				mRotation = c.getInt(6);
				// MediaStore stores date_modified in seconds; multiplying by 1000 gives
				// milliseconds, so 1 becomes 1000.
				mModifiedTime = c.getLong(7) * 1000;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	@Override
	public Media exifThumbBitmap() throws DecodeFailException {
		mMiniOptions.inSampleSize = 1;
		// Tries the type-3 cache file first and falls back to the EXIF thumbnail in mDataPath.
		// With no file path it gives null, and callers fall back to miniThumbBitmap.
		String path = getCachePath(Media.TYPE_MINI);
		Media bm = null;
		if (path != null && new File(path).exists()) {
			bm = BitmapUtils.getCachedMedia(path, mMiniOptions, Media.TYPE_MINI);
		}
		if (bm == null && mDataPath != null) {
			bm = BitmapUtils.getExifMedia(mDataPath, mMiniOptions, mRotation);
		}
		return bm;
	}
	
	@Override
	public Media miniThumbBitmap() throws DecodeFailException {
		if (mDataPath != null) {
			return super.miniThumbBitmap();
		} else {
			// With no file path, decodes from the Uri's descriptor with the stored rotation. The
			// finally block closes the descriptor even when decoding throws, and a Uri that can't
			// be opened gives null.
			final ParcelFileDescriptor pfd = getPFD();
			if (pfd == null) {
				closePFD(pfd);
				return null;
			}
			try {
				return BitmapUtils.getMiniThumb(pfd.getFileDescriptor(),
						mMiniOptions, mRotation, 120);
			} finally {
				closePFD(pfd);
			}	
		}
	}

	@Override
	public Media thumbBitmap() throws DecodeFailException {
		if (mDataPath != null) {
			return super.thumbBitmap();
		} else {
			final ParcelFileDescriptor pfd = getPFD();
			if (pfd == null) {
				closePFD(pfd);
				return null;
			}
			try {
				return BitmapUtils.getThumbMedia(pfd.getFileDescriptor(),
						mThumbOptions, mRotation);	
			} finally {
				closePFD(pfd);
			}	
		}
	}

	@Override
	public boolean storeBitmap(Media bm) {
		// Caching needs both a cache directory and a file path; if either is missing, nothing is
		// written and false is returned.
		return mCacheDir == null || mDataPath == null ? false : super
				.storeBitmap(bm);
	}

	@Override
	public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException {
		if (mDataPath != null) {
			return super.fullSizeBitmap(targetWidthOrHeight);
		} else {
			final ParcelFileDescriptor pfd = getPFD();
			if (pfd == null) {
				closePFD(pfd);
				return null;
			}
			try {
				return BitmapUtils.getLargeBitmap(pfd.getFileDescriptor(),
						mThumbOptions, mRotation, targetWidthOrHeight);
			} finally {
				closePFD(pfd);
			}
		}
	}
	
	@Override
	public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(
			int targetWidthOrHeight) {
		return null;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public boolean isCacheFileExist(int type) {
		// A cache file is looked for only when both mDataPath and mCacheDir are set.
		return mDataPath == null || mCacheDir == null ? false : super
				.isCacheFileExist(type);
	}

	@Override
	public long getSize() {
		long size = 0;
		if (mDataPath != null) {
			size = super.getSize();
		} else {
			final ParcelFileDescriptor pfd = getPFD();
			if (pfd != null) {
				// getStatSize returns -1 when the descriptor isn't a regular file, and that value
				// is passed on.
				size = pfd.getStatSize();
				closePFD(pfd);
			} else {
				size = 0;
			}
		}
		return size;
	}

	@Override
	public long getDateTaken() {
		// Without a file path no date is known, so 0 is returned.
		return mDataPath == null ? 0 : super.getDateTaken();
	}

	@Override
	public long getDateModified() {
		return mDataPath == null ? 0 : super.getDateModified();
	}

	@Override
	public long fullSizeImageId() {
		return super.fullSizeImageId();
	}

	@Override
	public Uri fullSizeImageUri() {
		return mUri;
	}

	@Override
	public int getWidth() {
		int w = 0;
		if (mDataPath != null) {
			w = super.getWidth();
		} else {
			// Each call opens the Uri again and decodes bounds only; a Uri that can't be opened
			// gives 0.
			final BitmapFactory.Options opts = snifBitmapOptions();
			w = opts != null ? opts.outWidth : 0;
		}
		return w;
	}

	@Override
	public int getHeight() {
		int h = 0;
		if (mDataPath != null) {
			h = super.getHeight();
		} else {
			final BitmapFactory.Options opts = snifBitmapOptions();
			h = opts != null ? opts.outHeight : 0;
		}
		return h;
	}

	@Override
	public String getMimeType() {
		String m = null;
		if (mDataPath != null) {
			m = super.getMimeType();
		} else {
			final BitmapFactory.Options opts = snifBitmapOptions();
			m = opts != null ? opts.outMimeType : null;
		}
		return m;
	}

	@Override
	public String getDataPath() {
		// Falls back to the Uri's path component, which need not name a file.
		return mDataPath != null ? super.getDataPath() : (mUri != null ? mUri
				.getPath() : null);
	}

	@Override
	public String getTitle() {
		// With no title set, the Uri's string form is returned.
		return mTitle != null ? super.getTitle() : (mUri != null ? mUri
				.toString() : null);
	}

	/**
	 * A "file" Uri is opened directly from its path, and any other scheme goes through
	 * mContentResolver. FileNotFoundException is swallowed and gives null, so every caller checks
	 * for null.
	 */
	private ParcelFileDescriptor getPFD() {
		ParcelFileDescriptor pfd = null;
		try {
			String schema = mUri.getScheme();
			if (schema.equals("file")) {
				String filePath = mUri.getPath();
				File f = new File(filePath);
				pfd = ParcelFileDescriptor
						.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} else {
				pfd = mContentResolver.openFileDescriptor(mUri, "r");
			}
		} catch (FileNotFoundException ex) {
		}
		return pfd;
	}

	private BitmapFactory.Options snifBitmapOptions() {
		final ParcelFileDescriptor input = getPFD();
		if (input == null) {
			return null;
		}
		try {
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			// With inJustDecodeBounds set, BitmapFactory decoding fills only the out fields,
			// without allocating pixel memory.
			opt.inJustDecodeBounds = true;
			BitmapUtils.getDimension(input.getFileDescriptor(), opt);
			return opt;
		} finally {
			closePFD(input);
		}
	}

	/**
	 * Close errors are printed, not rethrown. A null descriptor is ignored, so the null-descriptor
	 * branches can call this too.
	 */
	private void closePFD(ParcelFileDescriptor fd) {
		if (fd != null) {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public void setDescription(String des) {
		mDescription = des;
	}

	@Override
	public void setLatLng(float[] latlong) {
		mGeoLoc = latlong;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public float[] getLatLng() {
		return mGeoLoc;
	}

	@Override
	public void setUploadAccount(User user) {
		mUploadUser = user;
	}

	@Override
	public User getUploadAccount() {
		return mUploadUser;
	}

	@Override
	public void setUploadAlbum(Album album) {
		this.mUploadAlbum = album;
	}

	@Override
	public Album getUploadAlbum() {
		return mUploadAlbum;
	}

	@Override
	public void setUploadSize(int longSide) {
		this.mLongSide = longSide;
	}

	@Override
	public int getUploadSize() {
		return mLongSide;
	}

	@Override
	public int getPositionInAlbum() {
		return mPositionInAlbum;
	}

	@Override
	public void setPositionInAlbum(int pos) {
		mPositionInAlbum = pos;
	}
	
	public void setContentResolver(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	/**
	 * Like, geo and public flags are not kept: the getters return false and the setters ignore
	 * their argument.
	 */
	@Override
	public boolean isPostLike() {
		return false;
	}

	@Override
	public void postLike(boolean post) {
		
	}

	@Override
	public boolean isUploadGeo() {
		return false;
	}

	@Override
	public void uploadGeo(boolean upload) {
		
	}

	@Override
	public boolean isPublicPhoto() {
		return false;
	}

	@Override
	public void setPublicPhoto(boolean is_public) {
	}
}
