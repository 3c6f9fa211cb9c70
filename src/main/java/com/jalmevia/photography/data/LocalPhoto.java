/*
 * Represents one locally stored image from a media-store row, holding its metadata and producing
 * decoded bitmaps at three sizes through BitmapUtils. Mini and exif thumbnails are looked up first
 * in a per-photo cache file, whose path getCachePath derives from the data path, modified time and
 * rotation, and fall back to decoding the image file. Thumb and full-size decodes go straight to
 * the file. Each size has its own BitmapFactory.Options, so cancelThumbDecode signals only the
 * thumb decode, and getWidth/getHeight reuse the mini options to read bounds lazily. Instances
 * travel as Parcelables and sort newest-taken first.
 */
package com.jalmevia.photography.data;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.Cancelable;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;

public class LocalPhoto implements Photo, Comparable<LocalPhoto> {
	
	private static final String TAG = "LocalPhoto";
	
	public static Parcelable.Creator<LocalPhoto> CREATOR = new Parcelable.Creator<LocalPhoto>() {

		@Override
		public LocalPhoto createFromParcel(Parcel source) {
			return new LocalPhoto(source);
		}

		@Override
		public LocalPhoto[] newArray(int size) {
			return new LocalPhoto[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later value. The album and the three option sets are not in the parcel, so an
	 * unparcelled photo has a null album and fresh options.
	 */
	public LocalPhoto(Parcel parcel) {
		mUri = parcel.readParcelable(null);
		mCacheDir = parcel.readString();
		mTitle = parcel.readString();
		mDisplayName = parcel.readString();
		mDataPath = parcel.readString();
		mBucketId = parcel.readString();
		mBucketName = parcel.readString();
		mMimeType = parcel.readString();
		mRowId = parcel.readInt();
		mWidth = parcel.readInt();
		mHeight = parcel.readInt();
		mRotation = parcel.readInt();
		mModifiedTime = parcel.readLong();
		mTakenTime = parcel.readLong();
		mFileSize = parcel.readLong();
	}

	protected LocalAlbum mAlbum;
	protected Uri mUri;
	protected String mCacheDir;
	protected String mTitle;
	protected String mDisplayName;
	protected String mDataPath;
	protected String mBucketId;
	protected String mBucketName;
	protected String mMimeType;
	protected int mRowId;
	protected int mWidth;
	protected int mHeight;
	protected int mRotation;
	protected long mModifiedTime;
	protected long mTakenTime;
	protected long mFileSize;

	protected BitmapFactory.Options mMiniOptions = new BitmapFactory.Options();

	protected BitmapFactory.Options mThumbOptions = new BitmapFactory.Options();

	protected BitmapFactory.Options mLargeOptions = new BitmapFactory.Options();

	

	public LocalPhoto() {
	}

	public LocalPhoto(LocalAlbum album, Uri uri, int rowId, String cacheDir, String title, String displayName, String dataPath, String bucketId, String bucketName, String mimeType, int rotation, long modifiedTime, long takenTime) {
		this.mUri = uri;
		this.mAlbum = album;
		this.mRowId = rowId;
		this.mCacheDir = cacheDir;
		this.mTitle = title;
		this.mDisplayName = displayName;
		this.mDataPath = dataPath;
		this.mBucketId = bucketId;
		this.mBucketName = bucketName;
		this.mMimeType = mimeType;
		this.mModifiedTime = modifiedTime;
		this.mTakenTime = takenTime;
        this.mRotation = rotation;
		
	}
	
	/**
	 * Copies metadata only; field initializers give the copy its own decode options, so a cancel
	 * request on one instance does not reach the other.
	 */
	public LocalPhoto(LocalPhoto copy) {
		this.mUri = copy.mUri;
		this.mAlbum = copy.mAlbum;
		this.mCacheDir = copy.mCacheDir;
		this.mTitle = copy.mTitle;
		this.mDisplayName = copy.mDisplayName;
		this.mDataPath = copy.mDataPath;
		this.mBucketId = copy.mBucketId;
		this.mBucketName = copy.mBucketName;
		this.mMimeType = copy.mMimeType;
		this.mRowId = copy.mRowId;
		this.mWidth = copy.mWidth;
		this.mHeight = copy.mHeight;
		this.mModifiedTime = copy.mModifiedTime;
		this.mTakenTime = copy.mTakenTime;
		this.mFileSize = copy.mFileSize;
		this.mRotation = copy.mRotation;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public long fullSizeImageId() {
		return mRowId;
	}

	/**
	 * Appends mRowId to the collection URI, so a base ending in /images with row 42 gives one
	 * ending in /images/42.
	 */
	public Uri fullSizeImageUri() {
		return ContentUris.withAppendedId(mUri, mRowId);
	}
	
	public LocalAlbum getAlbum() {
		return mAlbum;
	}

	public long getDateTaken() {
		return mTakenTime;
	}

	public long getDateModified() {
		return mModifiedTime;
	}

	/**
	 * Saves to the cache file chosen by the media's own type, where the thumbnail getters later
	 * look; null media returns false.
	 */
	public boolean storeBitmap(Media bitmap) {
		if (bitmap == null)
			return false;
		String path = getCachePath(bitmap.mType);
		return BitmapUtils.saveMediaToFile(path, bitmap);
	}

	/**
	 * Uses the cached mini thumbnail unless no cache file exists, the cache read gives null, or
	 * the cached bitmap is recycled; only then is the image file decoded. A null cache path is
	 * logged and just skips the lookup.
	 */
	public Media miniThumbBitmap() throws DecodeFailException {
		Media bitmap = null;

		mMiniOptions.inSampleSize = 1;
		String path = getCachePath(Media.TYPE_MINI);
		if (path == null) {
			Log.e(TAG, "can't generate minithumb cache path");
		}
		if (mMiniOptions.mCancel) {
			Log.e(TAG, "mini BitmapOption cancel to decode");
		}
		mMiniOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		if (path != null) {
			File cacheFile = new File(path);
			if (cacheFile.exists()) {
				bitmap = BitmapUtils.getCachedMedia(path, mMiniOptions, Media.TYPE_MINI);
			}
		}
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapUtils.getMiniThumb(mDataPath, mMiniOptions, mRotation, 120);
		}
		return bitmap;
	}

	@Override
	public Media thumbBitmap() throws DecodeFailException {
		// Decodes straight from the image file with no cache lookup; mThumbOptions is the instance
		// cancelThumbDecode signals.
		mThumbOptions.inSampleSize = 1;
		if (mThumbOptions.mCancel) {
			Log.e(TAG, "thumb BitmapOption is cancel");
		}

		return BitmapUtils.getThumbMedia(mDataPath, mThumbOptions, mRotation);
	}

	@Override
	public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException {
		Log.v(TAG, "DECODE LARGE BITMAP");
		mLargeOptions.inSampleSize = 1;
		if (mLargeOptions.mCancel) {
			Log.e(TAG, "large BitmapOption is cancel to decode");
		}
		mLargeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Media bitmap = BitmapUtils.getLargeBitmap(
				mDataPath, 
				mLargeOptions, 
				mRotation, 
				targetWidthOrHeight);
		
		// A null from BitmapUtils is logged and passed on, so callers must handle both null and
		// DecodeFailException.
		if (bitmap == null) {
			Log.e(TAG, "decode large bitmap fail");
			return null;
		} else {
			Log.w(TAG, "decode large bitmap " + bitmap);
		}
		return bitmap;
	}

	@Override
	public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(int targetWidthOrHeight) {
		return null;
	}

	public boolean isLocal() {
		return true;
	}

	@Override
	public String getDataPath() {
		return mDataPath;
	}

	@Override
	public long getSize() {
		if (mFileSize > 0) {
			return mFileSize;
		}
		
		if (!TextUtils.isEmpty(mDataPath)) {
			File file = new File(mDataPath);
			if (file.exists()) {
				mFileSize = file.length();
			} else {
				mFileSize = 0;
			}
		}
		
		return mFileSize;
	}

	@Override
	public int getWidth() {
		if (mWidth <= 0) {
			getWidthAndHeight();
		}
		return mWidth;
	}

	@Override
	public int getHeight() {
		if (mHeight <= 0) {
			getWidthAndHeight();
		}
		return mHeight;
	}

	/**
	 * Reads only bounds into mMiniOptions, then resets inJustDecodeBounds because the mini and
	 * exif thumbnail decodes reuse these options and would otherwise ask for bounds without
	 * pixels. A non-positive result makes the next getter read again.
	 */
	private void getWidthAndHeight() {
		mMiniOptions.inJustDecodeBounds = true;
		BitmapUtils.getDimension(mDataPath, mMiniOptions);
		mMiniOptions.inJustDecodeBounds = false;
		mWidth = mMiniOptions.outWidth;
		mHeight = mMiniOptions.outHeight;
	}

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		dest.writeString(mCacheDir);
		dest.writeString(mTitle);
		dest.writeString(mDisplayName);
		dest.writeString(mDataPath);
		dest.writeString(mBucketId);
		dest.writeString(mBucketName);
		dest.writeString(mMimeType);
		dest.writeInt(mRowId);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeInt(mRotation);
		dest.writeLong(mModifiedTime);
		dest.writeLong(mTakenTime);
		dest.writeLong(mFileSize);
	}

	@Override
	public int compareTo(LocalPhoto another) {
		if (another.mTakenTime > mTakenTime) {
			return 1;
		} else if (another.mTakenTime < mTakenTime) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Builds a type-named folder under mCacheDir (mini, thumb, large, or other), created on
	 * demand, plus a name from Utils.crc64Long over data path, modified time, rotation and folder
	 * name; a mini thumb of /sd/a.jpg modified at 500 with rotation 90 hashes /sd/a.jpg50090mini.
	 * A rename or rotation change points to a new file, leaving the old one unless deleteCache
	 * runs first. Returns null only when the folder cannot be created.
	 */
	public String getCachePath(int type) {
		String nameParams = "other";
		if (type == Media.TYPE_MINI) {
			nameParams = "mini";
		} else if (type == Media.TYPE_THUMB) {
			nameParams = "thumb";
		} else if (type == Media.TYPE_LARGE) {
			nameParams = "large";
		}
		
		String root = mCacheDir + File.separator + nameParams;
		File file = new File(root);
		if (!file.exists()) {
			boolean isSucceed = file.mkdirs();
			if (!isSucceed) {
				Log.e(TAG, "create root folder for cache type " + type + " occur error! path " + root);
				return null;
			}
		}
		
		return root + 
				File.separator + 
				Utils.crc64Long(mDataPath + mModifiedTime + mRotation + nameParams);
	}

	@Override
	public Media exifThumbBitmap() throws DecodeFailException {
		Media bitmap = null;

		mMiniOptions.inSampleSize = 1;
		String path = getCachePath(Media.TYPE_MINI);
		if (path != null) {
			File cacheFile = new File(path);
			if (cacheFile.exists()) {
				bitmap = BitmapUtils.getCachedMedia(path, mMiniOptions, Media.TYPE_MINI);
			}
		}
		if (bitmap == null) {
			bitmap = BitmapUtils.getExifMedia(mDataPath, mMiniOptions, mRotation);
		}
		return bitmap;
	}

	@Override
	public void cancelThumbDecode() {
		if (mThumbOptions != null)
			mThumbOptions.requestCancelDecode();
	}

	@Override
	public BitmapFactory.Options getThumbOptions() {
		return mThumbOptions;
	}

	@Override
	public BitmapFactory.Options getLargeOptions() {
		return mLargeOptions;
	}

	@Override
	public boolean isCacheFileExist(int type) {
		String path = getCachePath(type);
		File cacheFile = null;
		if (!TextUtils.isEmpty(path)) {
			cacheFile = new File(path);
		}
		return cacheFile == null ? false : cacheFile.exists();
	}

	@Override
	public BitmapFactory.Options getMiniOptions() {
		return mMiniOptions;
	}

	@Override
	public int getRotation() {
		return mRotation;
	}

	@Override
	public void setRotation(int rotation) {
		mRotation = rotation;
	}

	@Override
	public boolean deleteCache() {
		deleteCache(3);
		deleteCache(2);
		return deleteCache(5);
	}

	/**
	 * An absent file, or one whose path cannot be built, counts as deleted and gives true.
	 */
	private boolean deleteCache(int type) {
		if (isCacheFileExist(type)) {
			String path = getCachePath(type);
			File cacheFile = new File(path);
			return cacheFile.delete();
		} else {
			return true;
		}
	}

	@Override
	public float[] getLatLng() {
		// unavailable
		return null;
	}

	@Override
	public int getPositionInAlbum() {
		// unavailable
		return -1;
	}

	@Override
	public void setPositionInAlbum(int position) {
		// unavailable
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public Media miniVideoThumbBitmap(Context context)
			throws DecodeFailException {
		// Not support
		return null;
	}

	@Override
	public boolean rename(String newName) {
		boolean result = false;
		String oriFileName = getTitle();
		if (!newName.equals(oriFileName)) {
			String path = getDataPath();
			Log.v(TAG, "data path " + path);
			File dataPath = new File(path);
			int last = path.lastIndexOf('.');
			String tail = ".jpg";
			if (last > 0) {
				tail = path.substring(last, path.length());
				Log.v(TAG, "extension " + tail);
			}
			String leading = dataPath.getParent();
			Log.v(TAG, "parentPath " + leading);
			File newNameFilePath = new File(leading + File.separatorChar + newName + tail);
			Log.v(TAG, "new name file is " + newNameFilePath.getAbsolutePath());
			if (!newNameFilePath.exists() && dataPath.renameTo(newNameFilePath)) {
				mTitle = newName;
				mDataPath = newNameFilePath.getAbsolutePath();
				mDisplayName = newName;
				mModifiedTime = System.currentTimeMillis();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void setForceRegetNextRound(boolean isForceRegetNextRound) {
	}
}
