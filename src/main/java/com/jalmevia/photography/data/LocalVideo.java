/*
 * Represents one locally stored video from a media-store row, supporting only a small thumbnail:
 * miniVideoThumbBitmap reads a cached frame or grabs one through BitmapUtils, and storeBitmap
 * writes frames to the single cache file getCachePath derives. A one-shot force flag set by
 * setForceRegetNextRound makes the next thumbnail request skip the cache and is cleared by that
 * request. All other image decodes return null, rotation is fixed at 0, and width, height and size
 * are never read from the file. Instances travel as Parcelables.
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
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;

public class LocalVideo implements Photo {
	
	private static final String TAG = null;
	
	public static Parcelable.Creator<LocalVideo> CREATOR = new Parcelable.Creator<LocalVideo>() {

		@Override
		public LocalVideo createFromParcel(Parcel source) {
			return new LocalVideo(source);
		}

		@Override
		public LocalVideo[] newArray(int size) {
			return new LocalVideo[size];
		}
	};
	
	/**
	 * Reads in the order writeToParcel writes, with duration last; album and force flag are not
	 * carried, so an unparcelled video has a null album and the flag false.
	 */
	public LocalVideo(Parcel parcel) {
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
		mModifiedTime = parcel.readLong();
		mTakenTime = parcel.readLong();
		mFileSize = parcel.readLong();
		mDuration = parcel.readLong();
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
	protected long mModifiedTime;
	protected long mTakenTime;
	protected long mFileSize;
	protected long mDuration;

	/**
	 * One options instance for every decode of this video; getThumbOptions exposes it and
	 * cancelThumbDecode signals it.
	 */
	private BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	/**
	 * When true, the next miniVideoThumbBitmap call bypasses the cache; that call clears it.
	 */
	private boolean mIsForceGet;

	public LocalVideo(LocalAlbum album, 
			Uri uri, 
			int rowId, 
			String cacheDir, 
			String title, 
			String displayName, 
			String dataPath, 
			String bucketId, 
			String bucketName, 
			String mimeType, 
			long size, 
			long modifiedTime, 
			long takenTime, 
			long duration, String resolution) {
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
		this.mFileSize = size;
		this.mDuration = duration;
		// Expects WIDTHxHEIGHT, so 1920x1080 gives width 1920 and height 1080. A malformed value
		// has its stack trace printed: 1920 alone sets width 1920 and leaves height 0, a
		// non-number leaves both 0. A null resolution leaves both 0 until setWidth and setHeight.
		if (resolution != null) {
			String[] res = resolution.split("x");
			try {
				this.mWidth = Integer.parseInt(res[0]);
				this.mHeight = Integer.parseInt(res[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies metadata but not the force flag, which starts false, and gets its own decode options.
	 */
	public LocalVideo(LocalVideo copy) {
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
		this.mDuration = copy.mDuration;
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
		dest.writeLong(mModifiedTime);
		dest.writeLong(mTakenTime);
		dest.writeLong(mFileSize);
		dest.writeLong(mDuration);
	}

	@Override
	public Media exifThumbBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public Media miniThumbBitmap() throws DecodeFailException {
		return null;
	}
	
	@Override
	public Media miniVideoThumbBitmap(Context context) throws DecodeFailException {
		Media bitmap = null;

		mOptions.inSampleSize = 1;
		if (!mIsForceGet) {
			String path = getCachePath(Media.TYPE_MINI);
			if (path == null) {
				Log.e(TAG, "can't generate minithumb cache path");
			}
			if (mOptions.mCancel) {
				Log.e(TAG, "mini BitmapOption cancel to decode");
			}
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			if (path != null) {
				File cacheFile = new File(path);
				if (cacheFile.exists()) {
					bitmap = BitmapUtils.getVideoCacheMedia(path, mOptions, Media.TYPE_MINI);
				}
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}
		bitmap = BitmapUtils.getVideoFrame(
				context, 
				mUri, 
				mRowId, 
				mDataPath, 
				mOptions, 
				mIsForceGet);
		mIsForceGet = false;
		return bitmap;
	}
	
	@Override
	public Media thumbBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public boolean storeBitmap(Media bitmap) {
		if (bitmap == null)
			return false;
		String path = getCachePath(bitmap.mType);
		return BitmapUtils.saveMediaToFile(path, bitmap);
	}

	@Override
	public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException {
		return null;
	}

	@Override
	public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(int targetWidthOrHeight) {
		return null;
	}

	public boolean isLocal() {
		return true;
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
	public Album getAlbum() {
		return mAlbum;
	}

	@Override
	public long getSize() {
		return mFileSize;
	}

	@Override
	public long getDateTaken() {
		return mTakenTime;
	}

	@Override
	public long getDateModified() {
		return mModifiedTime;
	}

	@Override
	public long fullSizeImageId() {
		return mRowId;
	}

	@Override
	public Uri fullSizeImageUri() {
		return ContentUris.withAppendedId(mUri, mRowId);
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public BitmapFactory.Options getMiniOptions() {
		return null;
	}

	@Override
	public BitmapFactory.Options getThumbOptions() {
		return mOptions;
	}

	@Override
	public BitmapFactory.Options getLargeOptions() {
		return null;
	}

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public String getDataPath() {
		return mDataPath;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public void cancelThumbDecode() {
		if (mOptions != null) {
			mOptions.requestCancelDecode();
		}
	}

	@Override
	public String getCachePath(int type) {
		String nameParams = "thumb";
		
		String root = mCacheDir + File.separator + "video" + File.separator + nameParams;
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
				Utils.crc64Long(mDataPath + mModifiedTime + 0 + nameParams);
	}

	@Override
	public int getRotation() {
		return 0;
	}

	/**
	 * Ignored; rotation stays 0, which is also the fixed part of the cache key.
	 */
	@Override
	public void setRotation(int rotation) {
	}

	@Override
	public boolean deleteCache() {
		if (isCacheFileExist(Media.TYPE_MINI)) {
			File cache = new File(getCachePath(Media.TYPE_MINI));
			return cache.delete();
		} else {
			return true;
		}
	}

	@Override
	public float[] getLatLng() {
		return null;
	}

	@Override
	public int getPositionInAlbum() {
		return 0;
	}

	@Override
	public void setPositionInAlbum(int position) {
		
	}

	public long getDuration() {
		return mDuration;
	}

	@Override
	public boolean isVideo() {
		return true;
	}
	
	public void setWidth(int w) {
		mWidth = w;
	}
	
	public void setHeight(int h) {
		mHeight = h;
	}

	@Override
	public boolean rename(String newName) {
		boolean result = false;
		String oriFileName = getTitle();
		if (!newName.equals(oriFileName)) {
			String path = getDataPath();
			Log.v(TAG, "data path " + path);
			File dataPath = new File(path);
			String tail = Util.getFileExtension(path, true);
			if (TextUtils.isEmpty(tail)) {
				tail = "";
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
		mIsForceGet = isForceRegetNextRound;
	}
}
