package com.jalmevia.photography.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Ordered by modification time, newest first.
 */
public class LocalAlbum implements Album, Comparable<LocalAlbum> {

	@SuppressWarnings("unused")
	private static final String TAG = "LocalAlbum";
	private Uri mBaseUri;
	private String mBucketId;
	private String mBucketName;
	private String mCoverPath;
	private String mCacheDir;
	/**
	 * Count used only until mPhotos is set; the count getters prefer the array length when it
	 * exists.
	 */
	private int mPhotoCount;
	private long mModifiedTime;
	private String mStrModifiedTime;
	private Photo[] mPhotos;
	private int mCoverTargetSize;
	private int mCoverWidth;
	private int mCoverHeight;
	/**
	 * Computed once at construction, so later changes to the cover path or time do not move the
	 * cache file.
	 */
	private String mCachePath;
	private String mAlbumDir;
	private static final boolean ISLOCAL = true;
	private static final SimpleDateFormat FORMATER = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Created lazily on the first cover decode and reused by both cover getters.
	 */
	private BitmapFactory.Options mOptions;
	private boolean mIsHiddenFakeFolder;
	private Media mFakeCover;
	private boolean mIsHidden;
	private boolean mIsMark;
	boolean mIsVideoAlbum;
	private Media mVideoCover;
	private HashMap<String, Object> mTagMap;
	private boolean mIsDeltable = true;
	private boolean mIsHideable = true;

	public LocalAlbum() {
		super();
	}

	public LocalAlbum(Uri baseUri, String cacheDir, String bucketName, String bucketId, String coverPath, long lastModifiedDate, int coverWidth, int coverHeight, int photoCount) {
		this.mBaseUri = baseUri;
		this.mCacheDir = cacheDir;
		this.mBucketName = bucketName;
		this.mBucketId = bucketId;
		this.mPhotoCount = photoCount;
		this.mModifiedTime = lastModifiedDate;
		this.mCoverPath = coverPath;
		this.mCoverWidth = coverWidth;
		this.mCoverHeight = coverHeight;
		// The square cover is sized to the larger side, e.g. 200x150 gives 200.
		this.mCoverTargetSize = Math.max(coverWidth, coverHeight);
		// Must run after mCoverPath, mModifiedTime and mCoverTargetSize are set, because the cache
		// file name is derived from them.
		this.mCachePath = getCoverCachePath();
		getAlbumPath(coverPath);
	}

	// Fake album that stands in for the hidden albums
	public LocalAlbum(String bucketName, int hiddenAlbumCount, int coverWidth, int coverHeight, Media fakeCoverRes) {
		this.mIsHiddenFakeFolder = true;
		this.mCacheDir = "";
		this.mBucketName = bucketName;
		this.mBucketId = bucketName;
		this.mPhotoCount = hiddenAlbumCount;
		this.mModifiedTime = 0;
		this.mCoverPath = "";
		this.mCoverWidth = coverWidth;
		this.mCoverHeight = coverHeight;
		this.mCoverTargetSize = Math.max(coverWidth, coverHeight);
		this.mCachePath = "";
		this.mAlbumDir = "";
		this.mFakeCover = fakeCoverRes;
	}

	public LocalAlbum(Uri baseUri, String cacheDir, String bucketName, String bucketId, String coverPath, long lastModifiedDate, int coverWidth, int coverHeight, int photoCount, boolean isVideo, Media vCover) {
		this(baseUri, cacheDir, bucketName, bucketId, coverPath, lastModifiedDate, coverWidth, coverHeight, photoCount);
		mIsVideoAlbum = isVideo;
		mVideoCover = vCover;
	}

	/**
	 * Keeps the directory with its trailing separator, e.g. "/sdcard/DCIM/a.jpg" gives
	 * "/sdcard/DCIM/"; a path with no separator leaves mAlbumDir null.
	 */
	private void getAlbumPath(String path) {
		if (path != null) {
			int index = path.lastIndexOf(File.separator);
			if (index >= 0) {
				try {
					mAlbumDir = path.substring(0, index + 1);
				} catch (Exception e) {
					mAlbumDir = path.substring(0, index);
				}
			}
		}
	}

	/**
	 * A null array keeps the previous count instead of resetting it to zero.
	 */
	public void setAlbumPhotos(Photo[] photos) {
		mPhotos = photos;
		if (mPhotos != null) {
			mPhotoCount = mPhotos.length;
		}
	}
	
	public Photo[] getAlbumPhotos() {
		return mPhotos;
	}

	public Uri getBaseUri() {
		return mBaseUri;
	}

	public String getBucketId() {
		return mBucketId;
	}

	public String getBucketName() {
		return mBucketName;
	}

	public String getCoverCachePath() {
		// The file name is a CRC-64 of path, time and size joined, so a changed cover, time or
		// size gives a different file and the old one is not read.
		return mCacheDir + File.separator + Utils.crc64Long(mCoverPath + mModifiedTime + mCoverTargetSize);
	}

	public String getName() {
		return mBucketName;
	}

	public int getCount() {
		// Exactly one term is non-zero, chosen by mIsVideoAlbum.
		return getPhotoCount() + getVideoCount();
	}

	public synchronized Photo getPhotoAt(int index) {
		synchronized (this) {
			// Out-of-range indexes or a missing array give null rather than an exception.
			return ((mPhotos != null && index <= mPhotos.length - 1) && index >= 0)? mPhotos[index] : null;
		}
	}

	public long getPublishedTime() {
		return 0;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mBaseUri, flags);
		dest.writeString(mCacheDir);
		dest.writeString(mBucketName);
		dest.writeString(mBucketId);
		dest.writeString(mCoverPath);
		dest.writeString(mCachePath);
		dest.writeString(mAlbumDir);
		dest.writeInt(mPhotoCount);
		dest.writeInt(mCoverWidth);
		dest.writeInt(mCoverHeight);
		dest.writeInt(mCoverTargetSize);
		dest.writeLong(mModifiedTime);
		dest.writeParcelableArray(mPhotos, flags);
		dest.writeInt(mIsDeltable? 1 : 0);
		dest.writeInt(mIsHideable? 1 : 0);
		dest.writeInt(mIsHidden? 1 : 0);
		dest.writeInt(mIsHiddenFakeFolder? 1 : 0);
		// The fake cover is written only behind its flag, which the reader checks before reading
		// it.
		if (mIsHiddenFakeFolder) {
			dest.writeParcelable(mFakeCover, flags);
		}
		// A 0/1 presence flag precedes the map so the reader knows whether to read one.
		dest.writeInt(mTagMap == null? 0 : 1);
		if (mTagMap != null) {
			dest.writeMap(mTagMap);
		}
		dest.writeInt(mIsVideoAlbum? 1 : 0);
	}

	public LocalAlbum(Parcel p) {
		mBaseUri = (Uri) p.readParcelable(null);
		mCacheDir = p.readString();
		mBucketName = p.readString();
		mBucketId = p.readString();
		mCoverPath = p.readString();
		mCachePath = p.readString();
		mAlbumDir = p.readString();
		mPhotoCount = p.readInt();
		mCoverWidth = p.readInt();
		mCoverHeight = p.readInt();
		mCoverTargetSize = p.readInt();
		mModifiedTime = p.readLong();
		// Elements are read with the LocalPhoto class loader and then cast to Photo; an empty
		// array leaves mPhotos null rather than zero-length.
		Parcelable[] pas = p.readParcelableArray(LocalPhoto.class.getClassLoader());
		if (pas != null) {
			if (pas.length > 0) {
				mPhotos = new Photo[pas.length];
				for (int i = 0; i < pas.length; i++) {
					mPhotos[i] = (Photo) (pas[i]);
				}
			}
		}
		mIsDeltable = p.readInt() == 1;
		mIsHideable = p.readInt() == 1;
		mIsHidden = p.readInt() == 1;
		mIsHiddenFakeFolder = p.readInt() == 1;
		if (mIsHiddenFakeFolder) {
			mFakeCover = (Media) p.readParcelable(Media.class.getClassLoader());
		}
		int tagMapFlags = p.readInt();
		if (tagMapFlags == 1) {
			mTagMap = new HashMap<String, Object>();
			p.readMap(mTagMap, HashMap.class.getClassLoader());
		}
		mIsVideoAlbum = p.readInt() == 1;
	}

	public static Parcelable.Creator<LocalAlbum> CREATOR = new Parcelable.Creator<LocalAlbum>() {

		public LocalAlbum createFromParcel(Parcel source) {
			return new LocalAlbum(source);
		}

		public LocalAlbum[] newArray(int size) {
			return new LocalAlbum[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public int compareTo(LocalAlbum other) {
		// Returns 1 when the other album is newer, e.g. this=100 and other=200 gives 1, so newer
		// albums sort first.
		return other.mModifiedTime > mModifiedTime? 1 : (other.mModifiedTime < mModifiedTime? -1 : 0);
	}

	public String getStrModifiedTime() {
		if (mStrModifiedTime == null && mModifiedTime > 0) {
			mStrModifiedTime = (FORMATER.format(new Date(mModifiedTime)));
		}
		return mStrModifiedTime;
	}
	
	public Media getCoverBitmap() throws DecodeFailException {
		if (mIsHiddenFakeFolder) {
			return mFakeCover;
		}
		if (mCoverPath == null) {
			return null;
		}
		
		if (mOptions == null) {
			mOptions = new BitmapFactory.Options();
		}
		BitmapFactory.Options tmpOptions = mOptions;
		String cachePath = mCachePath;
		if (cachePath != null) {
			File file = new File(cachePath);
			Media m = null;
			// The cached square file is tried first; a missing file or a null decode falls through
			// to decoding the source.
			if (file.exists()) {
				m = BitmapUtils.getCachedMedia(cachePath, tmpOptions, Media.TYPE_SQUARE);
			}
			if (m != null) {
				return m;
			}
		}
		// Setting this on the shared options also affects later cache reads that reuse mOptions.
		tmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapUtils.getSquareMedia(mCoverPath, tmpOptions, mCoverTargetSize, false); 
	}

	public void storeAlbumCover(Media m) {
		if (m != null && !mIsHiddenFakeFolder) {
			File file = new File(mCachePath);
			// An existing cache file is never overwritten; a failed save is only logged.
			if (!file.exists() && !BitmapUtils.saveMediaToFile(mCachePath, m)) {
				Log.e(TAG, "save bitmap to file " + mCachePath + " fail");
			}
		}
	}

	public boolean isLocal() {
		return ISLOCAL;
	}

	public long getCacheKey() {
		// Equal bucket ids give equal keys; the int hash is widened to long.
		return mBucketId.hashCode();
	}

	public void removePhoto(int id) {
		if (mPhotos != null && mPhotos.length > 0) {
			// The listener supplies a Photo array of the requested size so the generic helper can
			// build its result.
			mPhotos = Utils.removeFromArray(mPhotos, id, new Utils.OnInitializeListener<Photo>() {
				public Photo[] OnInitialize(int size) {
					return new Photo[size];
				}
			});
		}
	}

	public void removePhotos(int[] id) {
		if (id != null && id.length > 0 && mPhotos != null) {
			// Indexes are resolved to Photo objects before anything is removed, so earlier
			// removals cannot shift the meaning of later indexes; out-of-range indexes are
			// skipped.
			ArrayList<Photo> tmp = new ArrayList<Photo>(id.length);
			for (int i : id) {
				if (i >= 0 && i < mPhotos.length) {
					tmp.add(mPhotos[i]);
				}
			}
			ArrayList<Photo> photos = new ArrayList<Photo>(Arrays.asList(mPhotos));
			Iterator<Photo> itr = tmp.iterator();
			while (itr.hasNext()) {
				Photo p = itr.next();
				// A duplicate index resolves to the same photo, and the contains check skips it
				// once it has already been removed.
				if (p != null 
						&& photos.contains(p)) {
					boolean removed = photos.remove(p);
					if (removed) {
						Log.v(TAG, "remove " + p.getTitle());
					}
				}
			}
			// mPhotoCount is not updated here, but the count getters read the new array length.
			mPhotos = new Photo[photos.size()];
			photos.toArray(mPhotos);
			Log.v(TAG, "after removed, data " + mPhotos.length);
		}
	}

	public boolean isHidden() {
		return mIsHidden;
	}
	
	public void setHidden(boolean isHidden) {
		mIsHidden = isHidden;
	}

	public boolean isFakeAlbum() {
		return mIsHiddenFakeFolder;
	}
	
	public void setMark(boolean mark) {
		if (!mIsHiddenFakeFolder) {
			mIsMark = mark;
		}
	}
	
	public boolean isMark() {
		return mIsMark;
	}
	
	public int getVideoCount() {
		// Falls back to mPhotoCount until photos are loaded; non-video albums report zero.
		return mIsVideoAlbum? (mPhotos != null ? mPhotos.length : mPhotoCount) : 0;
	}
	
	public int getPhotoCount() {
		return !mIsVideoAlbum? (mPhotos != null? mPhotos.length : mPhotoCount) : 0;
	}

	public Media getVideoCoverBitmap(Context context) throws DecodeFailException {
		if (!mIsVideoAlbum) {
			return null;
		}
		// Tries three sources in turn: the cover held in memory, the cache file, then a
		// media-store thumbnail.
		if (mVideoCover != null) {
			return mVideoCover;
		}
		
		if (mCachePath != null) {
			File file = new File(mCachePath);
			Media m = null;
			if (file.exists()) {
				m = BitmapUtils.getCachedMedia(mCachePath, mOptions, Media.TYPE_SQUARE);
			}
			// A cached bitmap counts only if it is present and not recycled.
			if (m != null && m.mBitmap != null && !m.mBitmap.isRecycled()) {
				mVideoCover = m;
				return m;
			}
		}
		
		
		Bitmap bm = null;
		// Finds video rows whose data path equals the cover path, then fetches micro thumbnails
		// until one comes back non-null or the rows run out.
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, DataCenter.VIDEO_PROJECTION, "(" + MediaStore.Video.Media.DATA +"=?)", new String[]{mCoverPath}, null);
		try {
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				do {
					long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
					Log.i(TAG, "video output is " + (bm != null? bm.getWidth() : 0) + ", " + (bm != null? bm.getHeight() : 0));
				} while (bm == null && cursor.moveToNext()); 
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure while reading the cursor or fetching a thumbnail is rethrown as a
			// DecodeFailException; the finally block still closes the cursor.
			throw new DecodeFailException("decode video bitmap error", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Media m = null;
		// The result is kept in memory only and is not written to the cache file here.
		if (bm != null) {
			m = new Media(bm, Media.TYPE_SQUARE);
			mVideoCover = m;
		}
		return m;
	}

	public void setTag(String key, Object value) {
		// A null value or an empty key is ignored, so entries cannot be cleared through this
		// method; the map is created on the first valid put.
		if (value != null && !TextUtils.isEmpty(key)) {
			if (mTagMap == null) {
				mTagMap = new HashMap<String, Object>();
			}
			mTagMap.put(key, value);
		}
	}


	public Object getTag(String key) {
		// An empty key, or no tags yet, gives null without touching the map.
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		if (mTagMap == null || mTagMap.size() <= 0) {
			return null;
		}
		return mTagMap.get(key);
	}
	
	public void setDeletable(boolean isEnable) {
		// Both flags default to true and are carried through the parcel.
		mIsDeltable = isEnable;
	}
	
	public void setHideable(boolean isEnable) {
		mIsHideable = isEnable;
	}
	
	public boolean isDeletable() {
		return mIsDeltable;
	}
	
	public boolean isHideable() {
		return mIsHideable;
	}
}
