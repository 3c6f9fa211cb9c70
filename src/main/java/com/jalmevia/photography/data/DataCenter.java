/*
 * Turns the device media store into album and photo objects and forwards account and online-album
 * calls to a bound social network service. Album listings query distinct buckets, look up each
 * bucket's files for a count and a sample path, drop repeats, sort, and put the camera, video and
 * hidden-root entries at the head of the list. Other methods change the media store and the
 * matching in-memory arrays: they rotate, delete in batches and insert a saved bitmap with EXIF
 * tags. Service calls work only after onCreate has bound the service and onServiceConnected has
 * stored the binder, and login results come back through a binder listener that saves the user
 * first.
 */
package com.jalmevia.photography.data;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.provider.HiddenAlbumHelper;
import com.jalmevia.photography.provider.HiddenVideoAlbumHelper;
import com.jalmevia.photography.provider.SocialNetworkProviderHelper;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.photography.service.OnAuthenticateServiceListener;
import com.jalmevia.photography.service.SocialNetworkBinder;
import com.jalmevia.photography.service.SocialNetworkService;
import com.jalmevia.socialnetwork.util.TextUtils;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Lazily created singleton that doubles as the ServiceConnection, so binding and unbinding always
 * pass this same object.
 */
public class DataCenter implements ServiceConnection{
	protected static final String TAG = "DataCenter";
	
	/**
	 * Set by assignApplicationContext and read by the login success callback when saving the user,
	 * so it must be assigned before a login completes.
	 */
	private Context mApplicationContext;
	
	/**
	 * Columns read for each photo by getAlbumPhotos and getAllPhotos; values are fetched by column
	 * name, so the order here does not matter.
	 */
	public static final String[] PHOTO_PROJECTION = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.BUCKET_ID,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.MIME_TYPE,
		MediaStore.Images.ImageColumns.DATE_TAKEN,
		MediaStore.Images.ImageColumns.ORIENTATION,
		MediaStore.Images.ImageColumns.DATE_MODIFIED
    };
	
	/**
	 * Columns read for each video by getAlbumVideos, including size, duration and resolution,
	 * which the image projection lacks.
	 */
	public static final String[] VIDEO_PROJECTION = new String[] {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.DATA,
		MediaStore.Video.VideoColumns.BUCKET_ID,
		MediaStore.Video.VideoColumns.DISPLAY_NAME,
		MediaStore.Video.VideoColumns.TITLE,
		MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Video.VideoColumns.MIME_TYPE,
		MediaStore.Video.VideoColumns.DATE_TAKEN,
		MediaStore.Video.VideoColumns.DATE_MODIFIED,
		MediaStore.Video.VideoColumns.DURATION,
		MediaStore.Video.VideoColumns.SIZE,
		MediaStore.Video.VideoColumns.RESOLUTION
    };
	
	/**
	 * Each constant pairs a comparator class for sorting in memory with an optional SQL ORDER BY
	 * clause, a name string and an integer key; the album kinds have no clause and are only sorted
	 * in memory.
	 */
	public enum SortType {
		/**
		 * These constants refer to the outer SORT_TYPE_KEY values before their declaration; that
		 * compiles because they are compile-time constants that are inlined.
		 */
		SORT_ALBUM_BY_ALPHABETICAL(SortUtil.SortAlbum.SortAlbumByAlphabetical.class, null, "album_alphabetical", SORT_TYPE_KEY_ALBUM_ALPHABETICAL),
		SORT_ALBUM_BY_LATEST(SortUtil.SortAlbum.SortAlbumByLatestFirst.class, null, "album_latest_first", SORT_TYPE_KEY_ALBUM_LATEST),
		SORT_ALBUM_BY_OLDEST(SortUtil.SortAlbum.SortAlbumByOldestFirst.class, null, "album_oldest_first", SORT_TYPE_KEY_ALBUM_OLDEST),
		/**
		 * The photo kinds also give a clause that the query helpers pass as the provider's
		 * sortOrder, for example "datetaken DESC" for latest first.
		 */
		SORT_PHOTO_BY_ALPHABETICAL(SortUtil.SortPhoto.SortPhotoByAlphabetical.class, "title ASC", "photo_alphabetical", SORT_TYPE_KEY_PHOTO_ALPHABETICAL),
		SORT_PHOTO_BY_LATEST(SortUtil.SortPhoto.SortPhotoByLatestFirst.class, "datetaken DESC", "photo_latest_first", SORT_TYPE_KEY_PHOTO_LATEST),
		SORT_PHOTO_BY_OLDEST(SortUtil.SortPhoto.SortPhotoByOldestFirst.class, "datetaken ASC", "photo_oldest_first", SORT_TYPE_KEY_PHOTO_OLDEST);
		
		/**
		 * Comparator class to instantiate by reflection; it needs an accessible no-argument
		 * constructor.
		 */
		private Class<? extends SortUtil.ComparatorEx> mComparator;
		private String mSort;
		private String mName;
		private int mKey;
		
		SortType(Class<? extends SortUtil.ComparatorEx> clazz, String sort, String name, int typeKey) {
			mComparator = clazz;
			mSort = sort;
			mName = name;
			mKey = typeKey;
		}
		
		/**
		 * Builds a new comparator on every call and returns null if the class cannot be
		 * instantiated; Collections.sort treats a null comparator as natural ordering.
		 */
		public SortUtil.ComparatorEx comparator() {
			try {
				return (mComparator != null ? mComparator.newInstance() : null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Null for the album kinds; queryPhotoBucket, queryVideoBucket and getAllPhotos then fall
		 * back to date taken ascending.
		 */
		public String sort() {
			return mSort;
		}
		
		/**
		 * Matches the SORT_TYPE_KEY constants, so getSortTypeByKey(t.getKey()) returns t for every
		 * constant.
		 */
		public int getKey() {
			return mKey;
		}
		
		/**
		 * Returns the short name rather than the constant name, for example "photo_latest_first"
		 * for SORT_PHOTO_BY_LATEST.
		 */
		public String toString() {
			return mName;
		}
	};
	
	/**
	 * Keys 0 to 5, one for each SortType; getSortTypeByKey maps them back.
	 */
	public static final int SORT_TYPE_KEY_ALBUM_ALPHABETICAL = 0;
	
	public static final int SORT_TYPE_KEY_ALBUM_LATEST = 1;
	
	public static final int SORT_TYPE_KEY_ALBUM_OLDEST = 2;
	
	public static final int SORT_TYPE_KEY_PHOTO_ALPHABETICAL = 3;

	public static final int SORT_TYPE_KEY_PHOTO_LATEST = 4;
	
	public static final int SORT_TYPE_KEY_PHOTO_OLDEST = 5;
	
	/**
	 * Three is the most head entries getAlbumsAndHiddenAlbums can insert (camera, video, hidden
	 * root); the video listing inserts at most two (camera, hidden root).
	 */
	public static final int PHOTO_COLLECTION_MAX_VIRTUAL_ALBUM_COUNT = 3;
	public static final int VIDEO_COLLECTION_MAX_VIRTUAL_ALBUM_COUNT = 2;
	
	/**
	 * Any key outside 0 to 5, such as -1 or 6, falls to the default case and returns null.
	 */
	public static SortType getSortTypeByKey(int key) {
		SortType ret = null;
		switch (key) {
		case SORT_TYPE_KEY_ALBUM_ALPHABETICAL:
			ret = SortType.SORT_ALBUM_BY_ALPHABETICAL;
			break;
		case SORT_TYPE_KEY_ALBUM_LATEST:
			ret = SortType.SORT_ALBUM_BY_LATEST;
			break;
		case SORT_TYPE_KEY_ALBUM_OLDEST:
			ret = SortType.SORT_ALBUM_BY_OLDEST;
			break;
		case SORT_TYPE_KEY_PHOTO_ALPHABETICAL:
			ret = SortType.SORT_PHOTO_BY_ALPHABETICAL;
			break;
		case SORT_TYPE_KEY_PHOTO_LATEST:
			ret = SortType.SORT_PHOTO_BY_LATEST;
			break;
		case SORT_TYPE_KEY_PHOTO_OLDEST:
			ret = SortType.SORT_PHOTO_BY_OLDEST;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Only the bucket columns are fetched, so with the distinct parameter the provider can return
	 * one row per folder; the listing loops still guard against repeated ids.
	 */
	public static final String[] PHOTO_ALBUM_UNIQUE_PROJECTION = new String[] {
		MediaStore.Images.Media.BUCKET_ID,
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };
	
	public static final String[] VIDEO_ALBUM_UNIQUE_PROJECTION = new String[] {
		MediaStore.Video.VideoColumns.BUCKET_ID,
		MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
    };
	
	/**
	 * Only the file path column, enough to count a bucket's files and take the first row's path.
	 */
	public static final String[] DISTINCT_DATA = new String[] { MediaStore.Images.ImageColumns.DATA };
	public static final String[] VIDEO_DISTINCT_DATA = new String[] { MediaStore.Video.VideoColumns.DATA };
	/**
	 * Computed once when the class loads: the external storage root plus /DCIM/Camera, or
	 * /DCIM/100MEDIA on SDK levels below 8.
	 */
	public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString()
            + (Build.VERSION.SDK_INT < 8 ? "/DCIM/100MEDIA" : "/DCIM/Camera");
    /**
     * Bucket ids here are derived as the media store derives BUCKET_ID, so an equality test on the
     * id recognizes the camera folder.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID =
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);
    /**
     * Folder id for files stored directly in the storage root, shown under the other_bucket_name
     * label.
     */
    public static final String OTHER_BUCKET_NAME = Environment.getExternalStorageDirectory().getPath();
    public static final String OTHER_BUCKET_ID = getBucketId(OTHER_BUCKET_NAME);
    
    /**
     * Cleared by onDestroy, so the next instance() call builds a fresh object with no binder and
     * no context.
     */
    private static DataCenter sInstance;
    
    /**
     * Lowercases the folder path and takes its String hashCode as decimal text, so the id can be
     * negative, for example "-1234567890".
     */
    public static String getBucketId(String bucketPath) {
        return String.valueOf(bucketPath.toLowerCase().hashCode());
    }
    
    /**
     * Created on the first call and reused afterwards; there is no locking.
     */
    public static DataCenter instance() {
    	if (sInstance == null) {
    		sInstance = new DataCenter();
    	}
    	return sInstance;
    }
    
    /**
     * Only logs the camera folder path; the context and the service are attached later.
     */
    private DataCenter() {
    	Log.i(TAG, "Camera path is " + CAMERA_IMAGE_BUCKET_NAME);
    }
    
    /**
     * Keeps the application context, which lives as long as the process, instead of the component
     * that was passed in.
     */
    public void assignApplicationContext(Context context) {
    	mApplicationContext = context.getApplicationContext();
    }
    
    /**
     * Wraps a list of content Uris into an UploadAlbum with no name or bucket id. Each UriPhoto
     * gets its list index as its position and the same cache folder; a null list gives an empty
     * album.
     */
    public UploadAlbum getUriPhotoAlbum(Context context, ArrayList<Uri> ary) {
    	File cacheFile;
    	String cacheDir = null;
		try {
			// getExternalCacheDir exists only from API level 8; on older platforms the call throws
			// NoSuchMethodError and the catch builds a hidden .jalmevia/local folder under the
			// storage root instead.
			cacheFile = context.getExternalCacheDir();
			cacheDir = cacheFile + File.separator + "local";
		} catch (NoSuchMethodError e){
			Log.w(TAG, "NoSuchMethod context.getExternalCacheDir()");
			File startPath = Environment.getExternalStorageDirectory();
    		Log.v(TAG, "external storage " + startPath);
    		cacheDir = startPath.getPath() + File.separator + ".jalmevia" + File.separator + "local";
		}
		
		// A failure to create the folder is only logged; the photos still receive the path.
		if (!TextUtils.isEmpty(cacheDir)) {
			File cDir = new File(cacheDir);
			if (!cDir.exists()) {
				if (!cDir.mkdirs()) {
					Log.e(TAG, "can't create cache dir " + cacheDir);
				}
			}
		}

  	    ArrayList<UriPhoto> photos = new ArrayList<UriPhoto>();
  	    
  	    if (ary != null) {
  	    	int i = 0;
  	    	for (Uri u : ary) {
  	    		UriPhoto photo = new UriPhoto(context, u, cacheDir);
  	    		photo.setPositionInAlbum(i++);
  	    		photos.add(photo);
  	    	}
  	    }
  	    
  	    UriPhoto[] photoAry = new UriPhoto[photos.size()];
  	    photos.toArray(photoAry);
  	    
    	return new UploadAlbum(null, null, photoAry);
    }
    
    /**
     * Returns the internal cache folder plus "local", creating it if needed, or null if it cannot
     * be created; callers pass the result straight to LocalAlbum.
     */
    private String getCachePath(Context context) {
    	File cacheFile = context.getCacheDir();
		String cacheDir = cacheFile.getAbsolutePath() + File.separator + "local";
		File cDir = new File(cacheDir);
		if (!cDir.exists()) {
			if (!cDir.mkdirs()) {
				Log.e(TAG, "can't create cache dir " + cacheDir);
				cacheDir = null;
			}
		}
		return cacheDir;
    }
    
    /**
     * Builds the full photo album list. It goes from distinct bucket rows, to a per-bucket query
     * for the count and first path, to a normalized folder path for dropping repeats, then a
     * modification time, a name, and a split into camera, hidden and normal albums. The two lists
     * are sorted before the special entries are inserted at the front, so those entries never take
     * part in sorting.
     */
    public AlbumsInfoSet getAlbumsAndHiddenAlbums(Context context, SortType sort) {
    	// The "distinct" query parameter asks the media provider for distinct rows of the
    	// projected columns.
    	Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    	Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), imagesUri, PHOTO_ALBUM_UNIQUE_PROJECTION, null, null, null);
    	
    	// Used below only as a gate: folder times are read only while this cache directory exists.
    	File cacheFile = context.getCacheDir();
    	String cacheDir = getCachePath(context);
    	
    	HiddenAlbumHelper helper = HiddenAlbumHelper.instance();
    	// Bucket ids the user has hidden; the result may be null, which isHiddenBucket treats as
    	// an empty list.
    	String[] assistList = helper.getHiddenAlbumList(context);
    	
    	int width = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_height);
    	
		ArrayList<LocalAlbum> albums = new ArrayList<LocalAlbum>();
		ArrayList<LocalAlbum> hiddenAlbums = new ArrayList<LocalAlbum>();
		LocalAlbum cameraAlbum = null;
		int specialAlbumCount = 0;
		
		// bucketList holds bucket ids already turned into albums; safeList holds normalized folder
		// paths, so two ids that reach the same folder produce one album.
		ArrayList<String> bucketList = new ArrayList<String>();
		ArrayList<String> safeList = new ArrayList<String>();
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
	    		if (bucketList.contains(bucketId)) {
	    			Log.w(TAG, "bucket " + bucketId + " duplicated");
	    			// In a do-while, continue jumps to the moveToNext() condition, so the loop
	    			// still advances to the next bucket row.
	    			continue;
	    		}
	    		
	    		// No SortType is given, so rows come back by date taken ascending and path is the
	    		// earliest-taken photo in the bucket.
	    		Cursor tCursor = queryPhotoBucket(context, DISTINCT_DATA, bucketId, null);
	    		// A bucket whose query returns no rows is closed and dropped here, so it yields no
	    		// album.
	    		if (tCursor != null && !tCursor.moveToFirst()) {
	    			tCursor.close();
	    			tCursor = null;
	    		}
	    		if (tCursor != null) {
	    			int photoCount = tCursor.getCount();
	    			String path = tCursor.getString(tCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	    			tCursor.close();
	    			if (path != null) {
	    				// A path with no separator is skipped without being added to bucketList.
	    				int id = path.lastIndexOf(File.separatorChar);
	    		    	if (id != -1) {
	    		    		String tmpPath = path.substring(0, id);        // --- storage/...
	    		    		// Strips any mount prefix before "/sdcard", so "/mnt/sdcard/Pictures"
	    		    		// becomes "/sdcard/Pictures"; a path that already starts with
	    		    		// "/sdcard" has index 0 and is left unchanged.
	    		    		int sdcardInd = tmpPath.indexOf("/sdcard");
	    		    		if (sdcardInd > 0) {
	    		    			tmpPath = tmpPath.substring(sdcardInd, tmpPath.length());
				    		}
	    		    		
	    		    		// A folder already taken by an earlier bucket is skipped, and this
	    		    		// bucket id is not recorded.
	    		    		if (safeList.contains(tmpPath)) {
	    		    			Log.w(TAG, "path " + tmpPath + ", already exist");
	    		    			continue;
	    		    		}
	    		    		
	    		    		safeList.add(tmpPath);
	    		    		
	    		    		// -1 marks the bucket to be skipped. File.lastModified returns 0 for a
	    		    		// missing path, so a shortened "/sdcard" path that does not exist
	    		    		// gives 0 and falls through to the photo file's own time.
	    		    		long lastModifiedTime = -1;
	    		    		File tmpFile = new File(tmpPath);
	    		    		// If the app cache directory does not exist as a directory, the time
	    		    		// stays -1 and the bucket is skipped by the next test.
	    		    		if (cacheFile.exists() && cacheFile.isDirectory()) {
	    		    			lastModifiedTime = tmpFile.lastModified();
	    		    		}
	    		    		if (lastModifiedTime < 0) {
	    		    			continue;
	    		    		}
	    		    		
	    		    		
	    		    		// When neither the folder nor the photo file reports a time, the album
	    		    		// keeps 0 rather than being skipped.
	    		    		if (lastModifiedTime == 0) {
	    		    			tmpFile = new File(path);
	    		    			long tmpTime = tmpFile.lastModified();
	    		    			lastModifiedTime = (tmpTime > 0 ? tmpTime : 0);
	    		    		}
	    		    		
	    		    		String albumName = null;
	    		    		// The camera folder gets a localized photo label, the storage root
	    		    		// gets the "other" label, and any other bucket uses the name the media
	    		    		// store gives it.
	    		    		boolean isCamera = bucketId.equals(CAMERA_IMAGE_BUCKET_ID);
	    		    		if (isCamera) {
	    		    			albumName = context.getString(R.string.camera_bucket_photo_name);
	    		    		} else if (bucketId.equals(OTHER_BUCKET_ID)) {
	    		    			albumName = context.getString(R.string.other_bucket_name);
	    		    		} else {
	    		    			albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
	    		    		}
	    	        		
	    					LocalAlbum bucket = new LocalAlbum(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    							cacheDir, albumName, bucketId, path, lastModifiedTime, width, height, photoCount);
	    					// The camera album is held apart from both lists: it is neither sorted
	    					// nor checked against the hidden list, and it is inserted at the front
	    					// later.
	    					if (isCamera) {
	    						cameraAlbum = bucket;
	    					} else {
	    						if (isHiddenBucket(bucketId, assistList)) {
	    							bucket.setHidden(true);
	    							hiddenAlbums.add(bucket);
	    						} else {
	    							albums.add(bucket);
	    						}
	    					}
	    					bucketList.add(bucketId);
	    		    	}
	    			}
	    		}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		// A null SortType means LocalAlbum's natural ordering through Collections.sort(list);
		// otherwise the SortType comparator is used on both lists.
		boolean defaultSort = (sort == null);
		if (sort != null) {
			Collections.sort(albums, sort.comparator());
			Collections.sort(hiddenAlbums, sort.comparator());
		}
		
		if (defaultSort) {
			Collections.sort(albums);
			Collections.sort(hiddenAlbums);
		}
		
		// specialAlbumCount is the next head index. With a camera album, videos and the hidden
		// root, the order is camera 0, video 1, hidden 2 and specialCount ends at 3; with no
		// camera and no videos, the hidden root sits at 0 and specialCount is 1.
		if (cameraAlbum != null) {
    		albums.add(specialAlbumCount++, cameraAlbum);
    		cameraAlbum.setDeletable(false);
    		cameraAlbum.setHideable(false);
		}
		
		// loadCover is false, so no thumbnail is decoded; the album is listed only if it reports
		// videos, but it is returned in videoRoot either way.
		LocalAlbum videoAlbum = (LocalAlbum) getVideoAlbum(context, R.string.title_video_collection, false);
		if (videoAlbum != null && videoAlbum.getVideoCount() > 0) {
			albums.add(specialAlbumCount++, videoAlbum);
			videoAlbum.setDeletable(false);
    		videoAlbum.setHideable(false);
		}
		
		// The hidden-albums entry is always added; it carries the hidden album count and cannot be
		// deleted or hidden.
		LocalAlbum hiddenAlbum = new LocalAlbum(context.getString(R.string.hidden_albums), hiddenAlbums.size(), width, height, null);
		hiddenAlbum.setDeletable(false);
		hiddenAlbum.setHideable(false);
		albums.add(specialAlbumCount++, hiddenAlbum);
		
		// The returned arrays are snapshots of the lists, and albums already include the special
		// entries at the front.
		LocalAlbum[] albumsAry = new LocalAlbum[albums.size()];
		albums.toArray(albumsAry);
		
		LocalAlbum[] hiddenAlbumsAry = new LocalAlbum[hiddenAlbums.size()];
		hiddenAlbums.toArray(hiddenAlbumsAry);
		
		AlbumsInfoSet set = new AlbumsInfoSet();
		set.albums = albumsAry;
		set.hiddenAlbums = hiddenAlbumsAry;
		set.hiddenAlbumRoot = hiddenAlbum;
		set.videoRoot = videoAlbum;
		set.specialCount = specialAlbumCount;
    	return set;
    }
    
    /**
     * Builds one album spanning every video in the store. With loadCover it tries thumbnails in
     * query order until one decodes, so path and time come from the row that gave the cover, or
     * from the last row if none did. Without loadCover only the first row is read and the size
     * options stay at their default zero values. A folder time of 0 or less is replaced by the
     * current time.
     */
    public Album getVideoAlbum(Context context, int title, boolean loadCover) {
    	Album album = null;
    	Cursor cursor = null;
    	String cacheDir = getCachePath(context);
    	try {
    		// A null projection returns all columns, so DATA and _ID are both available.
    		cursor = MediaStore.Video.query(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    		
    		if (cursor != null && cursor.getCount() > 0) {
    			boolean moved = cursor.moveToFirst();
    			if (!moved) {
    				// Returning inside try still runs the finally block, which closes the cursor.
    				return null;
    			}
    			
    			Bitmap video = null;
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			String path = null;
    			long lastModifiedTime = 0;
    			do {
    				path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
    				long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
    				
    				// Time of the parent folder; -1 or 0 here ends up as the current time when the
    				// album is built.
    				lastModifiedTime = getLastModifiedTime(path);
    				
    				if (loadCover) {
    					video = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
	        					id,
	        					MediaStore.Images.Thumbnails.MICRO_KIND,
	        					opts);
    					Log.i(TAG, "video output is " + (video != null ? video.getWidth() : 0) + ", " 
        						+ (video != null ? video.getHeight() : 0));
    				}
    				if (!loadCover) {
    					break;
    				}
    			} while (video == null && cursor.moveToNext());
    			
    			Media media = null;
    			// A recycled bitmap is not wrapped, so the album then has no cover media.
    			if (video != null && !video.isRecycled()) {
    				media = new Media(video, Media.TYPE_SQUARE);
    			}
    			// The bucket id is the hash of the text "video" rather than a folder id, and the
    			// count is every video row in the store.
    			album = new LocalAlbum(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
    					cacheDir, context.getString(title), String.valueOf("video".hashCode()), path, lastModifiedTime <= 0 ? System.currentTimeMillis() : lastModifiedTime, opts.outWidth, opts.outHeight, cursor.getCount(), true, media);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return album;
    }
    
    /**
     * Video version of getAlbumsAndHiddenAlbums with the same bucket, folder and time filtering.
     * It does not insert a video collection entry, so the head holds at most the camera album and
     * the hidden root, and videoRoot is left null.
     */
    public AlbumsInfoSet getVideoAlbumsAndHiddenVideoAlbums(Context context, SortType sort) {
    	Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    	// Queried straight through the ContentResolver; the distinct parameter and the two bucket
    	// columns work as in the photo listing.
    	Cursor cursor = context.getContentResolver().query(videoUri, VIDEO_ALBUM_UNIQUE_PROJECTION, null, null, null);
    	
    	File cacheFile = context.getCacheDir();
    	String cacheDir = getCachePath(context);
    	
    	HiddenVideoAlbumHelper helper = HiddenVideoAlbumHelper.instance();
    	String[] assistList = helper.getHiddenVideoAlbumList(context);
    	
    	int width = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_width);
    	int height = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_height);
    	
		ArrayList<LocalAlbum> albums = new ArrayList<LocalAlbum>();
		ArrayList<LocalAlbum> hiddenAlbums = new ArrayList<LocalAlbum>();
		LocalAlbum cameraAlbum = null;
		int specialAlbumCount = 0;
		
		ArrayList<String> bucketList = new ArrayList<String>();
		ArrayList<String> safeList = new ArrayList<String>();
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
	    		if (bucketList.contains(bucketId)) {
	    			Log.w(TAG, "bucket " + bucketId + " duplicated");
	    			continue;
	    		}
	    		
	    		// The bucket id is never empty here, so queryVideoBucket keeps its filter.
	    		Cursor tCursor = queryVideoBucket(context, VIDEO_DISTINCT_DATA, bucketId, null);
	    		if (tCursor != null && !tCursor.moveToFirst()) {
	    			tCursor.close();
	    			tCursor = null;
	    		}
	    		if (tCursor != null) {
	    			int count = tCursor.getCount();
	    			String path = tCursor.getString(tCursor.getColumnIndex(MediaStore.Video.Media.DATA));
	    			tCursor.close();
	    			if (path != null) {
	    				int id = path.lastIndexOf(File.separatorChar);
	    		    	if (id != -1) {
	    		    		String tmpPath = path.substring(0, id);        // --- storage/...
	    		    		int sdcardInd = tmpPath.indexOf("/sdcard");
	    		    		if (sdcardInd > 0) {
	    		    			tmpPath = tmpPath.substring(sdcardInd, tmpPath.length());
				    		}
	    		    		
	    		    		if (safeList.contains(tmpPath)) {
	    		    			Log.w(TAG, "path " + tmpPath + ", already exist");
	    		    			continue;
	    		    		}
	    		    		
	    		    		safeList.add(tmpPath);
	    		    		
	    		    		long lastModifiedTime = -1;
	    		    		File tmpFile = new File(tmpPath);
	    		    		if (cacheFile.exists() && cacheFile.isDirectory()) {
	    		    			lastModifiedTime = tmpFile.lastModified();
	    		    		}
	    		    		
	    		    		// As in the photo listing, a time left at -1 by the cache-directory
	    		    		// gate skips the bucket.
	    		    		if (lastModifiedTime < 0) {
	    		    			continue;
	    		    		}
	    		    		
	    		    		if (lastModifiedTime == 0) {
	    		    			tmpFile = new File(path);
	    		    			long tmpTime = tmpFile.lastModified();
	    		    			lastModifiedTime = (tmpTime > 0 ? tmpTime : 0);
	    		    		}
	    		    		
	    		    		String bucketName = null;
	    		    		boolean isCamera = bucketId.equals(CAMERA_IMAGE_BUCKET_ID);
	    		    		if (isCamera) {
	    		    			// The camera folder uses the video label here, not the photo
	    		    			// label.
	    		    			bucketName = context.getString(R.string.camera_bucket_video_name);
	    		    		} else if (bucketId.equals(OTHER_BUCKET_ID)) {
	    		    			bucketName = context.getString(R.string.other_bucket_name);
	    		    		} else {
	    		    			bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
	    		    		}
	    	        		
	    		    		// The trailing true marks the album as a video album, which makes
	    		    		// getAlbumPhotos route it to getAlbumVideos; the null is the cover
	    		    		// media.
	    		    		LocalAlbum bucket = new LocalAlbum(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
	    		    				cacheDir, bucketName, bucketId, path, lastModifiedTime, width, height, count, true, null);
	    					if (isCamera) {
	    						cameraAlbum = bucket;
	    					} else {
	    						if (isHiddenBucket(bucketId, assistList)) {
	    							bucket.setHidden(true);
	    							hiddenAlbums.add(bucket);
	    						} else {
	    							albums.add(bucket);
	    						}
	    					}
	    					bucketList.add(bucketId);
	    		    	}
	    			}
	    		}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		boolean defaultSort = (sort == null);
		if (sort != null) {
			Collections.sort(albums, sort.comparator());
			Collections.sort(hiddenAlbums, sort.comparator());
		}
		
		if (defaultSort) {
			Collections.sort(albums);
			Collections.sort(hiddenAlbums);
		}
		
		if (cameraAlbum != null) {
    		albums.add(specialAlbumCount++, cameraAlbum);
    		cameraAlbum.setDeletable(false);
    		cameraAlbum.setHideable(false);
		}
		
		// With no camera album the hidden root is at index 0 and specialCount ends at 1; with a
		// camera album it ends at 2.
		LocalAlbum hiddenAlbum = new LocalAlbum(context.getString(R.string.hidden_video_albums), hiddenAlbums.size(), width, height, null);
		albums.add(specialAlbumCount++, hiddenAlbum);
		hiddenAlbum.setDeletable(false);
		hiddenAlbum.setHideable(false);
		
		LocalAlbum[] albumsAry = new LocalAlbum[albums.size()];
		albums.toArray(albumsAry);
		
		LocalAlbum[] hiddenAlbumsAry = new LocalAlbum[hiddenAlbums.size()];
		hiddenAlbums.toArray(hiddenAlbumsAry);
		
		AlbumsInfoSet set = new AlbumsInfoSet();
		set.albums = albumsAry;
		set.hiddenAlbums = hiddenAlbumsAry;
		set.hiddenAlbumRoot = hiddenAlbum;
		set.specialCount = specialAlbumCount;
    	return set;
    }
    
    /**
     * Linear search with exact string equality; a null bucket id or a null list gives false.
     */
    private boolean isHiddenBucket(String bucketId, String[] assistList) {
    	boolean result = false;
    	if (bucketId != null && assistList != null) {
    		for (String s : assistList) {
    			if (s.equals(bucketId)) {
    				result = true;
    				break;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Simpler photo listing that returns only albums, without hidden filtering, the "other" label
     * or folder path checks. A bucket is skipped when getLastModifiedTime finds no parent folder.
     * Returns null when there are no rows or the cache folder cannot be made; otherwise the camera
     * album, if any, is placed at index 0 after sorting.
     */
    public LocalAlbum[] getAlbums(Context context, SortType sort) {
    	Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    	Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), imagesUri, PHOTO_ALBUM_UNIQUE_PROJECTION, null, null, null);
    	LocalAlbum[] albumsAry = null;
    	if (cursor != null && cursor.moveToFirst()) {
    		int count = cursor.getCount();
    		Log.v(TAG, "count " + count);
    		
    		File cacheFile = context.getCacheDir();
    		String cacheDir = cacheFile.getAbsolutePath() + File.separator + "local";
    		File cDir = new File(cacheDir);
    		if (!cDir.exists()) {
    			if (!cDir.mkdirs()) {
    				Log.e(TAG, "can't create cache dir " + cacheDir);
    				// The outer cursor is still open at this return.
    				return null;
    			}
    		}

    		int width = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_width);
    		int height = context.getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_height);
    		
    		ArrayList<LocalAlbum> albumsList = new ArrayList<LocalAlbum>();
    		LocalAlbum cameraAlbum = null;
    		ArrayList<String> bucketList = new ArrayList<String>();
    		do {
    			String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
	    		if (bucketList.contains(bucketId)) {
	    			Log.w(TAG, "bucket " + bucketId + " duplicated");
	    			continue;
	    		}
	    		
	    		// Ordered by date taken ascending, so path is the earliest-taken photo, as in
	    		// getAlbumsAndHiddenAlbums.
	    		Cursor tCursor = queryPhotoBucket(context, DISTINCT_DATA, bucketId, null);
	    		if (tCursor != null && tCursor.moveToFirst()) {
	    			int photoCount = tCursor.getCount();
	    			String path = tCursor.getString(tCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	    			tCursor.close();
	    			if (path != null) {
	    				long lastModifiedTime = getLastModifiedTime(path);
	    				// -1 means the photo's parent folder is missing or is not a directory.
	    				if (lastModifiedTime < 0) {
	    					continue;
	    				}
	    				
	    				String albumName = null;
	    				boolean isCamera = bucketId.equals(CAMERA_IMAGE_BUCKET_ID);
	    				if (isCamera) {
	    					albumName = context.getString(R.string.camera_bucket_photo_name);
	    				} else {
	    					albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
	    				}
	    		    	
	    				LocalAlbum bucket = new LocalAlbum(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	    						cacheDir, albumName, bucketId, path, lastModifiedTime, width, height, photoCount);
	    				if (isCamera) {
	    		    		cameraAlbum = bucket;
	    				} else {
	    		    		albumsList.add(bucket);
	    				}
	    		    	bucketList.add(bucketId); 
	    			}
	    		}
    		} while (cursor.moveToNext());
    		
    		cursor.close();
    		
    		boolean defaultSort = (sort == null);
    		
    		// Same rule as the other listings: the SortType comparator when given, otherwise
    		// natural ordering.
    		if (sort != null) {
    			Collections.sort(albumsList, sort.comparator());
    		}
    		
    		if (defaultSort) {
    			Collections.sort(albumsList);
    		}
    		
    		if (cameraAlbum != null) {
    			albumsList.add(0, cameraAlbum);
    		}
        	
        	albumsAry = new LocalAlbum[albumsList.size()];
	        albumsList.toArray(albumsAry);
    	}
    	return albumsAry;
    }
    
    /**
     * Returns one album over every photo outside the hidden buckets. Each hidden id becomes a
     * clause joined with AND, for example ids 12 and -34 give "(bucket_id<>12) AND
     * (bucket_id<>-34)". A null or empty list leaves the selection null, which matches every
     * photo.
     */
    public Album getAllPhotos(Context context, SortType sort) {
    	HiddenAlbumHelper helper = HiddenAlbumHelper.instance();
    	String[] assistList = helper.getHiddenAlbumList(context);
    	String where = null;
    	if (assistList != null) {
    		int len = assistList.length;
    		for (int i = 0 ; i < len ; i++) {
    			if (i == 0) {
    				where = "(" + MediaStore.Images.ImageColumns.BUCKET_ID + "<>" + assistList[i] + ")";
    			} else {
    				where += " AND " + "(" + MediaStore.Images.ImageColumns.BUCKET_ID + "<>" + assistList[i] + ")";
    			}
    		}
    	}
    	
    	Log.v(TAG, "where " + where);
    	
    	// The sort clause comes from the SortType when it has one, otherwise date taken ascending.
    	Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), 
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_PROJECTION, where, null, 
    			(sort != null && sort.sort() != null ? sort.sort() : MediaStore.Images.Media.DATE_TAKEN + " ASC"));
    	
    	File cacheFile = context.getCacheDir();
		String cacheDir = cacheFile.getAbsolutePath() + File.separator + "local";
		
		// The cursor is not closed here; a non-empty cursor is handed open to CursorAlbum, and an
		// empty result returns null.
		CursorAlbum albumsAry = null;
    	if (cursor != null && cursor.getCount() > 0) {
    		albumsAry = new CursorAlbum(cursor, cacheDir);
    	}
    	return albumsAry;
    }
    
    /**
     * Returns the modification time of the file's parent folder. For example, "/sdcard/DCIM/a.jpg"
     * checks "/sdcard/DCIM". A path with no separator gives 0, and a parent that is missing or is
     * not a directory gives -1.
     */
    private long getLastModifiedTime(String path) {
    	long lastModified = -1;
    	int id = path.lastIndexOf(File.separatorChar);
    	if (id == -1) {
    		lastModified = 0;
    	} else {
    		String tmpPath = path.substring(0, id);
    		File tmpFile = new File(tmpPath);
    		if (tmpFile.exists() && tmpFile.isDirectory()) {
    			lastModified = tmpFile.lastModified();
	    	} else {
	    		lastModified = -1;
	    	}
    	}
    	return lastModified;
    }
    
    /**
     * Sorts the album's photo array in place with the bubble sort and writes it back; the same
     * album object is returned.
     */
    public Album sortAlbumPhotos(Album album, SortType sort) {
    	Photo[] photos = album.getAlbumPhotos();
    	sortBubble(photos, sort.comparator());
    	album.setAlbumPhotos(photos);
    	return album;
    }
    
	/**
	 * Repeats passes that swap adjacent pairs whose comparison is positive, until a full pass
	 * makes no swap. Example: [3,1,2] becomes [1,2,3] in the first pass and the second pass
	 * confirms it. Only strictly greater pairs are swapped, so equal elements keep their order.
	 * Cost is quadratic in the array length, and a non-null fromWhere selects the three-argument
	 * compare.
	 */
	public void sortBubble(Object[] x, SortUtil.ComparatorEx c, Object fromWhere) {
		if (x == null) {
			return;
		}
		
		boolean bTranspose = true;
		while (bTranspose) {
			bTranspose = false;
			for (int j = 0; j < x.length - 1; j++) {
		        boolean pass = false;
		        if (fromWhere != null) {
		        	pass = (c.compare(x[j], x[j + 1], fromWhere) > 0);
		        } else {
		        	pass = (c.compare(x[j], x[j + 1]) > 0);
		        }
		        if (pass) {
			      Object temp = x[j];
			      x[j] = x[j + 1];
			      x[j + 1] = temp;
			      bTranspose = true;
			    }
			}
		}
	}
	
	/**
	 * Same sort with no extra context, using the two-argument compare.
	 */
	public void sortBubble(Object[] x, SortUtil.ComparatorEx c) {
		sortBubble(x, c, null);
	}
	
	/**
	 * Adds rotateDegrees to each photo's rotation and writes the result to the media store, and
	 * for JPEGs also to the file's EXIF orientation tag. A row update that changes nothing marks
	 * the result false but the loop continues; an exception stops the remaining photos and also
	 * returns false. The in-memory rotation is set before the database write, so it changes even
	 * when the write fails.
	 */
	public boolean rotatePhotos(Context context, Photo[] photos, int rotateDegrees, boolean isClearCache) {
		boolean success = false;
		if (photos != null && context != null) {
			success = true;
			try {
				for (int i = 0; i < photos.length; i++) {
					Photo p = photos[i];
					int curRot = p.getRotation();
					int updateDegree = curRot + rotateDegrees;
					// One wrap each way handles sums from -360 to 720. Examples: 0 - 90 = -90
					// becomes 270, 270 + 180 = 450 becomes 90, and 270 + 90 = 360 becomes 0.
					if (updateDegree < 0) {
						updateDegree += 360;
					}
					if (updateDegree > 360) {
						updateDegree -= 360;
					}
					if (updateDegree == 360) {
						updateDegree = 0;
					}
					
					Log.v(TAG, "rotate photo " + p.getTitle() + " with degrees " + updateDegree);
					
					p.setRotation(updateDegree);
        		
					Uri updatedUri = p.fullSizeImageUri();
	        		
					ContentValues value = new ContentValues();
	        		value.put(MediaStore.Images.ImageColumns.ORIENTATION, updateDegree);
	        		
	        		// fullSizeImageUri addresses the photo's own row, so the update needs no
	        		// selection.
	        		int updateRowCount = context.getContentResolver().update(updatedUri, value, null, null);
	        		
	        		if (updateRowCount <= 0) {
	        			Log.e(TAG, "update photo " + p.getTitle() + ", update uri " + updatedUri + " fail");
	        			success = false;
	        		}

	        		String mimeType = p.getMimeType();
	        		if (JPEG_MIME_TYPE.equals(mimeType)) {
	        			// EXIF stores a code rather than degrees: 90, 180 and 270 map to the
	        			// rotate codes and every other value maps to normal.
	        			int degree = getExifOrientationTagVaule(updateDegree);
	        			String filePath = p.getDataPath();
	        			ExifInterface exif = new ExifInterface(filePath);
	        			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(degree));
	        			exif.saveAttributes();
	        		}
	        		
					// Cached renderings made at the old angle are dropped when requested.
					if (isClearCache) {
						p.deleteCache();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "update rotation degrees to database occurs error", e);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Returns the first index where the two arrays hold photos with different ids. Past the end of
	 * an array the id is -1 for old and -2 for new, so a length difference always counts as a
	 * mismatch. Examples: ids [5,6,7] against [5,8] give 1, and [5,6] against [5,6,9] give 2.
	 * Identical arrays return 0, the same value as a mismatch at index 0.
	 */
	public int diffAlbumUnequalIndex(Photo[] oldAlbumPhotos, Photo[] newAlbumPhotos) {
		int ret = 0;
		int oldAlbumCount = oldAlbumPhotos.length;
		int newAlbumCount = newAlbumPhotos.length;
		int baseCount = Math.max(oldAlbumCount, newAlbumCount);
		for (int i = 0 ; i < baseCount ; i++) {
			Photo old = (i < oldAlbumCount ? oldAlbumPhotos[i] : null);
			Photo now = (i < newAlbumCount ? newAlbumPhotos[i] : null);
			long oldPhotoId = (old != null ? old.fullSizeImageId() : -1);
			long newPhotoId = (now != null ? now.fullSizeImageId() : -2);
			if (oldPhotoId != newPhotoId) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	private static final String JPEG_MIME_TYPE = "image/jpeg";
	
	/**
	 * Any input other than 90, 180 or 270, including 0 and negative values, returns
	 * ORIENTATION_NORMAL.
	 */
	private int getExifOrientationTagVaule(int degree) {
		if (degree == 90) {
    		degree = ExifInterface.ORIENTATION_ROTATE_90;
    	} else if (degree == 180) {
    		degree = ExifInterface.ORIENTATION_ROTATE_180;
    	} else if (degree == 270) {
    		degree = ExifInterface.ORIENTATION_ROTATE_270;
    	} else {
    		degree = ExifInterface.ORIENTATION_NORMAL;
    	}
		return degree;
	}
	
	/**
	 * Binds the bucket id as a selection argument and falls back to date taken ascending when the
	 * SortType gives no clause.
	 */
	private Cursor queryPhotoBucket(Context context, String[] columns, String bucketId, SortType sort) {
		return MediaStore.Images.Media.query(context.getContentResolver(), 
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "(" + MediaStore.Images.Media.BUCKET_ID + "=?)", new String[] { bucketId }, 
    			(sort != null && sort.sort() != null ? sort.sort() : MediaStore.Images.Media.DATE_TAKEN + " ASC"));
	}
	
	/**
	 * A null or empty bucket id drops the selection, so the cursor covers every video;
	 * getAlbumVideos relies on this when getAll is true.
	 */
	private Cursor queryVideoBucket(Context context, String[] columns, String bucketId, SortType sort) {
		return context.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
						columns, 
						(TextUtils.isEmpty(bucketId) ? null : "(" + MediaStore.Video.Media.BUCKET_ID + "=?)"), 
								(TextUtils.isEmpty(bucketId) ? null : new String[] { bucketId }), 
								(sort != null && sort.sort() != null ? sort.sort() : MediaStore.Video.Media.DATE_TAKEN + " ASC"));
	}
	
	/**
	 * Fills a local album with one LocalPhoto per row of its bucket and returns the same object.
	 * It returns null for a null or non-local album, for a bucket with no rows, or when the cache
	 * folder cannot be created. Video albums go to getAlbumVideos instead.
	 */
	public Album getAlbumPhotos(Context context, Album album, SortType sort) {
		if (album != null && album.isLocal()) {
    		LocalAlbum data = (LocalAlbum)album;
    		if (data.mIsVideoAlbum) {
    			return getAlbumVideos(context, album, sort);
    		}
    		
    		data.getCount();
    		
    		Cursor cursor = queryPhotoBucket(context, PHOTO_PROJECTION, data.getBucketId(), sort);
    		if (cursor != null && cursor.moveToFirst()) {
    			int count = cursor.getCount();
    			Log.v(TAG, "count " + count);
    			
    			ArrayList<LocalPhoto> localPhotos = new ArrayList<LocalPhoto>();
    			
    			File cacheFile = null;
    			String cacheDir = null;
    			try {
    				// Same cache folder choice as getUriPhotoAlbum, with the storage-root fallback
    				// when getExternalCacheDir is not available.
    				cacheFile = context.getExternalCacheDir();
    				cacheDir = cacheFile + File.separator + "local";
    	    	} catch (NoSuchMethodError e){
    	    		Log.w(TAG, "NoSuchMethod context.getExternalCacheDir()");
    	    		File startPath = Environment.getExternalStorageDirectory();
    	    		Log.v(TAG, "external storage " + startPath);
    	    		cacheDir = startPath.getPath() + File.separator + ".jalmevia" + File.separator + "local";
    			}
    	    	
    			File cDir = new File(cacheDir);
        		if (!cDir.exists()) {
        			if (!cDir.mkdirs()) {
        				Log.e(TAG, "can't create cache dir " + cacheDir);
        				// The cursor is closed before this early return.
        				cursor.close();
        				return null;
        			}
        		}
        		
    			do {
    				// DATE_MODIFIED is stored in seconds and multiplied by 1000 to get
    				// milliseconds, while DATE_TAKEN is already in milliseconds.
    				LocalPhoto photo = new LocalPhoto(data, data.getBaseUri(), 
    						cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)), 
    						cacheDir, 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)), 
    						cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)), 
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)) * 1000, 
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));
    		    		
    				localPhotos.add(photo);
    			} while (cursor.moveToNext());
    			cursor.close();
    			
    			LocalPhoto[] photoAry = new LocalPhoto[localPhotos.size()];
    			localPhotos.toArray(photoAry);
    			// The photo array replaces the album's contents rather than being merged with
    			// them.
    			album.setAlbumPhotos(photoAry);
    		} else {
    			if (cursor != null) {
    				cursor.close();
    			}
    			album = null;
    		}
    	} else {
    		album = null;
    	}
		return album;
	}
	
	public Album getAlbumVideos(Context context, Album album, SortType sort) {
		return getAlbumVideos(context, album, sort, false);
	}
	
	/**
	 * Same as getAlbumPhotos for videos. With getAll set, the bucket filter is dropped and every
	 * video in the store is attached to this album.
	 */
	public Album getAlbumVideos(Context context, Album album, SortType sort, boolean getAll) {
		if (album != null && album.isLocal()) {
    		LocalAlbum data = (LocalAlbum)album;
    		
    		data.getCount();
    		
    		Cursor cursor = queryVideoBucket(context, VIDEO_PROJECTION, (getAll ? null : data.getBucketId()), sort);
    		if (cursor != null && cursor.moveToFirst()) {
    			int count = cursor.getCount();
    			Log.v(TAG, "count " + count);
    			
    			ArrayList<LocalVideo> localVideos = new ArrayList<LocalVideo>();
    			
    			File cacheFile = null;
    			String cacheDir = null;
    			try {
    				cacheFile = context.getExternalCacheDir();
    				cacheDir = cacheFile + File.separator + "local";
    	    	} catch (NoSuchMethodError e){
    	    		Log.w(TAG, "NoSuchMethod context.getExternalCacheDir()");
    	    		File startPath = Environment.getExternalStorageDirectory();
    	    		Log.v(TAG, "external storage " + startPath);
    	    		cacheDir = startPath.getPath() + File.separator + ".jalmevia" + File.separator + "local";
    			}
    	    	
    			File cDir = new File(cacheDir);
        		if (!cDir.exists()) {
        			if (!cDir.mkdirs()) {
        				Log.e(TAG, "can't create cache dir " + cacheDir);
        				cursor.close();
        				return null;
        			}
        		}
        		
    			do {
    				LocalVideo video = new LocalVideo(data, data.getBaseUri(), 
    						cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)), 
    						cacheDir, 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)), 
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE)),
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)),
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000,
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN)),
    						cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)),
    						cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION)));
    		    		
    				localVideos.add(video);
    			} while (cursor.moveToNext());
    			cursor.close();
    			
    			LocalVideo[] photoAry = new LocalVideo[localVideos.size()];
    			localVideos.toArray(photoAry);
    			// The video array is stored through setAlbumPhotos, the same slot that photo
    			// albums use.
    			album.setAlbumPhotos(photoAry);
    		} else {
    			if (cursor != null) {
    				cursor.close();
    			}
    			album = null;
    		}
    	} else {
    		album = null;
    	}
		return album;
	}
	
	/**
	 * Deletes every media row in the given buckets, at most 50 bucket ids per delete call joined
	 * by OR; for example, 120 albums take three calls of 50, 50 and 20. Each album's cached photo
	 * files are dropped before its bucket id is added. An exception returns false even if earlier
	 * batches were deleted, while a run that deletes nothing still returns true and only logs it.
	 */
	public boolean deleteAlbums(Context context, Album[] albums, boolean isVideo) {
		boolean result = false;
		if (context != null && albums != null && albums.length > 0) {
			Log.v(TAG, "Delete albums, count " + albums.length);
			ArrayList<String> strArgs = new ArrayList<String>(MAX_BULK_OPERATION);
			
			int totalInd = 0;
			int totalCnt = albums.length;
			int deletedCount = 0;
			while (totalInd < totalCnt) {
				try {
					StringBuilder where = new StringBuilder();
					strArgs.clear();
					// The inner loop fills one batch and breaks when the last album has been
					// taken, so the final batch may be short.
					for (int j = 0 ; j < MAX_BULK_OPERATION ; j++) {
						Album album = albums[totalInd];
						if (j == 0) {
							where.append(MediaStore.Images.ImageColumns.BUCKET_ID + "=?");
						} else {
							where.append("OR " + MediaStore.Images.ImageColumns.BUCKET_ID + "=?");
						}
						String bucketId = album.getBucketId();
						if (bucketId != null) {
							strArgs.add(bucketId);
							Photo[] photos = album.getAlbumPhotos();
							if (photos != null) {
								for (Photo p : photos) {
									if (p != null) {
										p.deleteCache();
									}
								}
							}
							totalInd++;
							if (totalInd == totalCnt) {
								break;
							}
						}
					}
					// isVideo chooses the video table or the image table for the same selection.
					deletedCount += context.getContentResolver().delete(
							(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 
							where.toString(), 
							strArgs.toArray(new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			
			if (deletedCount <= 0) {
				Log.e(TAG, "There is nothing deleted");
			} else {
				Log.d(TAG, "Deleted albums complete, count " + deletedCount);
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Deletes video rows by _id in batches of at most 50, dropping each video's cache first. The
	 * _ID column name is the same in the image and video tables, and the return rules match
	 * deleteAlbums.
	 */
	public boolean deleteAlbumVideos(Context context, Photo[] videos) {
		boolean result = false;
		if (context != null && videos != null && videos.length > 0) {
			Log.v(TAG, "Delete photos, count " + videos.length);
			ArrayList<String> strArgs = new ArrayList<String>(MAX_BULK_OPERATION);
			
			int totalInd = 0;
			int totalCnt = videos.length;
			int deletedCount = 0;
			while (totalInd < totalCnt) {
				try {
					StringBuilder where = new StringBuilder();
					strArgs.clear();
					for (int j = 0 ; j < MAX_BULK_OPERATION ; j++) {
						Photo video = videos[totalInd];
						if (j == 0) {
							where.append(MediaStore.Images.ImageColumns._ID + "=?");
						} else {
							where.append("OR " + MediaStore.Images.ImageColumns._ID + "=?");
						}
						// fullSizeImageId supplies the row id that the selection argument matches.
						strArgs.add(Long.toString(video.fullSizeImageId()));
						video.deleteCache();
						totalInd++;
						if (totalInd == totalCnt) {
							break;
						}
					}
					deletedCount += context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
							where.toString(), 
							strArgs.toArray(new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			
			if (deletedCount <= 0) {
				Log.e(TAG, "There is nothing deleted");
			} else {
				Log.d(TAG, "Deleted photos complete, count " + deletedCount);
			}
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Deletes image rows by _id in batches of at most 50; each photo's cache is dropped before its
	 * id is added. An exception returns false and skips the rest, and an empty delete still
	 * returns true.
	 */
	public boolean deleteAlbumPhotos(Context context, Photo[] photos) {
		boolean result = false;
		if (context != null && photos != null && photos.length > 0) {
			Log.v(TAG, "Delete photos, count " + photos.length);
			ArrayList<String> strArgs = new ArrayList<String>(MAX_BULK_OPERATION);
			
			int totalInd = 0;
			int totalCnt = photos.length;
			int deletedCount = 0;
			while (totalInd < totalCnt) {
				try {
					StringBuilder where = new StringBuilder();
					strArgs.clear();
					for (int j = 0 ; j < MAX_BULK_OPERATION ; j++) {
						Photo photo = photos[totalInd];
						if (j == 0) {
							where.append(MediaStore.Images.ImageColumns._ID + "=?");
						} else {
							where.append("OR " + MediaStore.Images.ImageColumns._ID + "=?");
						}
						strArgs.add(Long.toString(photo.fullSizeImageId()));
						photo.deleteCache();
						totalInd++;
						if (totalInd == totalCnt) {
							break;
						}
					}
					deletedCount += context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							where.toString(), 
							strArgs.toArray(new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			
			if (deletedCount <= 0) {
				Log.e(TAG, "There is nothing deleted");
			} else {
				Log.d(TAG, "Deleted photos complete, count " + deletedCount);
			}
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Records the album in the photo or video hidden list and sets the album's hidden flag to the
	 * helper's result, so a failed insert leaves the album marked as not hidden. A null or
	 * non-local album returns false.
	 */
	public boolean hideAlbum(Context context, Album album, boolean isVideo) {
		boolean success = false;
		if (album != null && album.isLocal()) {
			if (isVideo) {
				HiddenVideoAlbumHelper helper = HiddenVideoAlbumHelper.instance();
				success = helper.insertHiddenVideoAlbum(context, album);
			} else {
				HiddenAlbumHelper helper = HiddenAlbumHelper.instance();
				success = helper.insertHiddenAlbum(context, album);
			}
			album.setHidden(success);
		}
		return success;
	}
	
	/**
	 * The helpers mark the albums they wrote as hidden; the rest keep their flag.
	 */
	public boolean hideAlbums(Context context, Album[] albums, boolean isVideo) {
		boolean success = false;
		// A null or empty array returns false without calling either helper; unlike hideAlbum,
		// there is no isLocal check here.
		if (albums != null && albums.length > 0) {
			if (isVideo) {
				HiddenVideoAlbumHelper helper = HiddenVideoAlbumHelper.instance();
				success = helper.insertHiddenVideoAlbums(context, albums);
			} else {
				HiddenAlbumHelper helper = HiddenAlbumHelper.instance();
				success = helper.insertHiddenAlbums(context, albums);
			}
		}
		return success;
	}
	
	/**
	 * Removes the album from the photo or video hidden list and sets its hidden flag to the
	 * opposite of the result, so a failed removal leaves it flagged as hidden.
	 */
	public boolean unHideAlbums(Context context, Album album, boolean isVideo) {
		boolean success = false;
		if (album != null && album.isLocal()) {
			if (isVideo) {
				HiddenVideoAlbumHelper helper = HiddenVideoAlbumHelper.instance();
				success = helper.removeVideoAlbumFromHideList(context, album);
			} else {
				HiddenAlbumHelper helper = HiddenAlbumHelper.instance();
				success = helper.removeAlbumFromHideList(context, album);
			}
			album.setHidden(!success);
		}
		return success;
	}
	
	/**
	 * Result of the two album listings. albums already holds specialCount head entries (camera,
	 * video, hidden root) before the sorted albums; hiddenAlbums holds the sorted hidden buckets;
	 * videoRoot is set only by the photo listing. This is an inner class, so each instance keeps a
	 * reference to the DataCenter that built it.
	 */
	public class AlbumsInfoSet {
		public Album[] albums;
		public Album[] hiddenAlbums;
		public Album hiddenAlbumRoot;
		public Album videoRoot;
		
		public int specialCount;
	}
	
	/**
	 * Caps how many selection arguments go into one delete call in the three delete methods.
	 */
	private static final int MAX_BULK_OPERATION = 50;
	
	/**
	 * Pulls out every album whose name equals an entry of keepInTailList, sorts the rest with the
	 * SortType comparator, then inserts the pulled albums at indices 0, 1 and so on in their
	 * original order. For example, names [B, Hidden, A] with list ["Hidden"] and alphabetical
	 * order give [Hidden, A, B]. Null entries in the list are ignored.
	 */
	public Album[] sortAlbumWithConditions(Album[] albums, SortType sortType, String[] keepInTailList) {
		ArrayList<Album> transform = new ArrayList<Album>();
		ArrayList<Album> tmpRemovedAlbums = new ArrayList<Album>();
		for (Album a : albums) {
			String name = a.getName();
			boolean remove = false;
			for (String s : keepInTailList) {
				if (s != null && s.equals(name)) {
					remove = true;
					break;
				}
			}
			if (remove) {
				tmpRemovedAlbums.add(a);
			} else {
				transform.add(a);
			}
		}
		Collections.sort(transform, sortType.comparator());
		if (tmpRemovedAlbums.size() > 0) {
			int i = 0;
			for (Album a : tmpRemovedAlbums) {
				transform.add(i++, a);
			}
		}
		Album[] ret = new Album[transform.size()];
		transform.toArray(ret);
		return ret;
	}
	
	/**
	 * Copies source, writes the new albums into the tail in reverse order, and bubble-sorts the
	 * whole array. For example, source [a,b] and albums [x,y] give [a,b,y,x] before sorting. A
	 * null or empty albums array, or a null source, returns the albums argument unchanged.
	 */
	public Album[] insertAlbumsIntoList(Album[] albums, Album[] source, SortType sortType) {
		if (albums != null && albums.length > 0 && source != null) {
			int len = albums.length;
			Album[] ary = new Album[source.length + len];
			System.arraycopy(source, 0, ary, 0, source.length);
			for (int i = 0 ; i < len ; i++) {
				ary[ary.length - i - 1] = albums[i];
			}
			sortBubble(ary, sortType.comparator());
			albums = ary;
		}
		return albums;
	}
	
	/**
	 * Appends one album to a copy of source and bubble-sorts the copy; a null album or null source
	 * returns source as it is.
	 */
	public Album[] insertAlbumIntoList(Album album, Album[] source, SortType sort) {
		Album[] ary;
		if (album != null && source != null) {
			ary = new Album[source.length + 1];
    		System.arraycopy(source, 0, ary, 0, source.length);
    		ary[ary.length - 1] = album;
    		sortBubble(ary, sort.comparator());
    		
		} else {
			ary = source;
		}
		return ary;
	}
	
	/**
	 * Appends one album and reorders through sortAlbumWithConditions, so names in keepInTailList
	 * end up at the front; null input returns source.
	 */
	public Album[] insertAlbumIntoList(Album album, Album[] source, SortType sort, String[] keepInTailList) {
		if (album != null && source != null) {
			Album[] ary = new Album[source.length + 1];
    		System.arraycopy(source, 0, ary, 0, source.length);
    		ary[ary.length - 1] = album;
    		source = sortAlbumWithConditions(ary, sort, keepInTailList);    // 一次排序
    		
		}
		return source;
	}
	
	/**
	 * A negative position, such as -1 from findAlbumInAlbumAry, returns the array unchanged. The
	 * callback supplies an Album array of the requested size so the result keeps its element type.
	 */
	public Album[] removeAlbumFromList(int posInAlbumsAry, Album[] albums) {
		if (posInAlbumsAry >= 0) {
			albums = Utils.removeFromArray(albums, posInAlbumsAry, new Utils.OnInitializeListener<Album>() {
				
				@Override
				public Album[] OnInitialize(int initializeSize) {
					return new Album[initializeSize];
				}
			});
		}
		return albums;
	}
	
	/**
	 * Matching is by identity, so an equal but different Album object is not removed.
	 */
	public Album[] removeAlbumFromList(Album album, Album[] albums) {
		int id = findAlbumInAlbumAry(album, albums);
		albums = removeAlbumFromList(id, albums);
		return albums;
	}
	
	/**
	 * Compares references with ==, not equals. A null album returns -1 without reading the array;
	 * otherwise the array must not be null.
	 */
	public static int findAlbumInAlbumAry(Album album, Album[] albums) {
		if (album != null) {
			int index = -1;
			int len = albums.length;
			for (int i = 0 ; i < len ; i++) {
				Album a = albums[i];
				if (a != null && a == album) {
					index = i;
					break;
				}
			}
			return index;
    	} else {
    		return -1;
    	}
	}
	
	/**
	 * Builds a new array one longer than the album's photos, with the photo at insertPosition.
	 * Example: three photos and position 1 copy element 0 to index 0 and elements 1 and 2 to
	 * indices 2 and 3. Valid positions run from 0 to the old length; one past that passes the
	 * check but the write throws, which is caught and returns false.
	 */
	public boolean insertPhotoIntoAlbum(int insertPosition, Album album, Photo photo) {
		boolean result = false;
		if (insertPosition >= 0 && album != null && photo != null) {
			Photo[] albumPhotos = album.getAlbumPhotos();
			int len = albumPhotos.length;
			Photo[] tmp = new Photo[len + 1];
			if (insertPosition <= tmp.length) {
				try {
					tmp[insertPosition] = photo;
					if (insertPosition == 0) {
						System.arraycopy(albumPhotos, 0, tmp, 1, len);
					} else if (insertPosition == (tmp.length - 1)) {
						System.arraycopy(albumPhotos, 0, tmp, 0, len);
					} else {
						System.arraycopy(albumPhotos, 0, tmp, 0, insertPosition);
						System.arraycopy(albumPhotos, insertPosition, tmp, insertPosition + 1, len - insertPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
				albumPhotos = tmp;
				album.setAlbumPhotos(albumPhotos);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 95 to directory/displayName, creating the directory
	 * if needed, and checks that the file is not empty. It then tags EXIF GPS and time data and
	 * inserts a media store row with orientation 0. IOException is thrown for a null, recycled or
	 * zero-sized bitmap, a failed compress or an empty file.
	 */
	public Uri addImage(Context context, String title, long date, Double latitude, Double longitude, String directory, String displayName, 
    		Bitmap source, String sourcePath) throws IOException {
		if (source == null || source.isRecycled()) {
    		throw new IOException("bitmap is null or has been recycled");
    	}
		
		int bWidth = source.getWidth();
    	int bHeight = source.getHeight();
    	if (bWidth <= 0 || bHeight <= 0) {
    		throw new IOException("bitmap width or height is 0");
    	}
    	
    	OutputStream outputStream = null;
    	String filePath = directory + File.separator + displayName;
    	try {
    		File dir = new File(directory);
    		if (!dir.exists()) {
    			dir.mkdirs();
    		}
    		File file = new File(directory, displayName);
    		outputStream = new FileOutputStream(file);
    		// The finally block closes the stream whether or not compress succeeds.
    		if (!source.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, outputStream)) {
    			throw new IOException("bitmap save to " + filePath + " is fail");
    		}
    	} finally {
    		Util.closeSilently(outputStream);
    	}
    	
    	long size = new File(directory, displayName).length();
    	
    	if (size <= 0) {
    		throw new IOException("bitmap save to " + filePath + " is fail");
    	}
    	
    	ExifInterface exif = new ExifInterface(filePath);
    	// A coordinate of exactly 0 on either axis skips all four GPS tags, though
    	// addImageRecordToDB still stores both values.
    	if (latitude != null && longitude != null && latitude != 0.0D && longitude != 0.0D) {
    		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(latitude));
    		// Hemisphere comes from the sign, while toExifCoordinate writes the absolute value.
    		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
    		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(longitude));
    		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
    	}
    	
    	// Formats in the device's default time zone; the GPS date and time stamps below reuse this
    	// same local text.
    	SimpleDateFormat formater = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    	String dateTime = formater.format(new Date(date));
    	exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
    	// Splits the formatted text at its single space into the date part and the clock part for
    	// the GPS stamps.
    	int id = dateTime.indexOf(" ");
    	if (id > 0) {
    		String strDate = dateTime.substring(0, id);
    		String strTime = dateTime.substring(id + 1);
    		exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, strDate);
    		exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, strTime);
    	}
    	exif.saveAttributes();
    	return addImageRecordToDB(context, title, filePath, displayName, JPEG_MIME_TYPE, size, date, 0, latitude, longitude);
    }
	
	/**
	 * Converts decimal degrees into EXIF rational text of degrees, minutes and thousandths of a
	 * second, ignoring the sign. Example: 37.5 gives 37 degrees, 0.5 × 60 = 30 minutes and 0
	 * seconds, so "37/1,30/1,0/1000"; -122.25 gives "122/1,15/1,0/1000".
	 */
	private static String toExifCoordinate(double value) {
		value = Math.abs(value);
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		value = (value - minutes) * 60;
		int seconds = (int) Math.round(value * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
	
	/**
	 * date is in milliseconds. DATE_TAKEN stores it as is, while DATE_ADDED and DATE_MODIFIED
	 * store seconds, for example 1,300,000,000,123 becomes 1,300,000,000. Coordinates are
	 * narrowed to float.
	 */
	public Uri addImageRecordToDB(Context context, String title, String filePath, String displayName, String mimeType, long size, long date, int orientation, Double latitude, Double longitude) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.DATE_ADDED, date / 1000);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, date);
	    values.put(MediaStore.Images.Media.DATE_MODIFIED, date / 1000);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.DATA, filePath);
		values.put(MediaStore.Images.Media.SIZE, size);
		
		// Both coordinates must be non-null; zeros are still stored, unlike the EXIF step in
		// addImage.
		if (latitude != null && longitude != null) {
			values.put(MediaStore.Images.Media.LATITUDE, latitude.floatValue());
			values.put(MediaStore.Images.Media.LONGITUDE, longitude.floatValue());
		}
		// Returns the new row's Uri, or whatever the resolver returns when the insert does not
		// succeed.
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Unbinds the singleton connection through the application context, logging any exception,
	 * then drops the singleton; the old object's binder reference is not reused.
	 */
	public void onDestroy(Context context) {
		Log.i(TAG, "onDestroy Service");
		if (sInstance != null) {
			try {
				context.getApplicationContext().unbindService(sInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sInstance = null;
		}
	}
	
	/**
	 * Null until onServiceConnected runs and reset on disconnect; checkService rejects every
	 * service call while it is null.
	 */
	private SocialNetworkBinder mService = null;
	
	/**
	 * Reports false when no binder has arrived, otherwise whether the binder's process is still
	 * alive.
	 */
	public boolean isServiceAlive() {
		boolean result = false;
		if (mService == null) {
			Log.v(TAG, "service is NULL, not alive");
			result = false;
		} else {
			boolean alive = mService.asBinder().isBinderAlive();
			Log.v(TAG, "is binder alive? " + alive);
			result = alive;
		}
		return result;
	}
	
	/**
	 * Binds only when no live binder is held and the singleton exists. BIND_AUTO_CREATE starts the
	 * service if needed, and mService is set asynchronously later, so calls made right after this
	 * still fail checkService.
	 */
	public void onCreate(Context context) {
		Log.i(TAG, "onCreate Service");
		boolean alive = isServiceAlive();
		if (!alive && sInstance != null) {
			Intent i = new Intent(context.getApplicationContext(), SocialNetworkService.class);
			try {
				context.getApplicationContext().bindService(i, sInstance, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				Log.v(TAG, "service connection error", e);
			}
		}
	}
	
	/**
	 * Converts the raw binder into the AIDL interface used by all the service calls.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder iservice) {
		Log.v(TAG, "onServiceConnected");
		mService = SocialNetworkBinder.Stub.asInterface(iservice);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Log.v(TAG, "onServiceDisconnected");
		mService = null;
	}
	
	/**
	 * Sends credentials to the service; the outcome arrives later through mLoginListener. The
	 * listener is stored before the remote call so that a callback fired during the call still
	 * finds it, and a second login replaces the first login's listener.
	 */
	public void login(int serviceType, String userId, String password, final OnAuthListener listener) throws DataCenterException {
		Log.i(TAG, "login, calling tid " + android.os.Process.myTid());
		checkService();
			try {
				mOnAuthListener = listener;
				mService.login(serviceType, userId, password, mLoginListener);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("Login fail", e);
			}
	}

	public interface OnAuthListener {
		void onSuccess(String userId, String token);
		void onError(String userId, int error);
	}
	
	/**
	 * Delegates with the user's service type and id.
	 */
	public boolean logout(User user) throws DataCenterException {
		return logout(user.mServiceType, user.mUserId);
	}
	
	public boolean logout(int serviceType, String uid) throws DataCenterException {
		checkService();
			try {
				return mService.logout(serviceType, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("Logout fail", e);
			}
	}
	
	/**
	 * A RemoteException becomes a DataCenterException, and errorCheck then rejects a null user or
	 * one with a non-zero error code.
	 */
	public User getUserInfo(int serviceType, String uid) throws DataCenterException {
		checkService();
			User user;
			try {
				user = mService.getUserInfo(serviceType, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("getUserInfo fail");
			}
			errorCheck(user);
		return user;
	}
	
	/**
	 * Reads the albums stored locally for this user through the provider helper, without
	 * contacting the service.
	 */
	public OnlineAlbum[] getHistoricalOnlineAlbums(Context context, String userId) {
		SocialNetworkProviderHelper helper = SocialNetworkProviderHelper.instance();
		return helper.getAlbums(context, userId);
	}
	
	public OnlineAlbum[] syncOnlineAlbums(int serviceType, Context context, String userId) throws DataCenterException {
		return syncOnlineAlbums(serviceType, context, userId, false);
	}
	
	/**
	 * Only a one-element result is checked for an error code; longer arrays pass through
	 * unchecked. With writeToLocalDB, the stored list for the user is deleted and then rewritten,
	 * so an empty result clears it and a null result leaves it untouched.
	 */
	public OnlineAlbum[] syncOnlineAlbums(int serviceType, Context context, String userId, boolean writeToLocalDB) throws DataCenterException {
		checkService();
			OnlineAlbum[] user;
			try {
				user = mService.getAlbums(serviceType, userId);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("getOnlineAlbums fail");
			}
			if (user != null && user.length == 1) {
				errorCheck(user[0]);
			}
			if (writeToLocalDB && user != null) {
				SocialNetworkProviderHelper helper = SocialNetworkProviderHelper.instance();
				helper.deleteAlbum(context, userId);
				helper.insertAlbums(context, userId, user);
			}
		return user;
	}
	
	/**
	 * Creates an album through the service; errorCheck rejects a null reply or a non-zero error
	 * code.
	 */
	public OnlineAlbum createAlbum(int serviceType, Context context, String uid, String albumName, String albumDescription,
			boolean isPublic) throws DataCenterException {
		checkService();
			OnlineAlbum album;
			try {
				album = mService.createAlbum(serviceType, uid, albumName, albumDescription, isPublic);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("Can't create album");
			}
			errorCheck(album);
		return album;
	}

	/**
	 * Asks the service to refresh its user data for the given service type.
	 */
	public void reGetUserFromDB(int serviceType) throws DataCenterException {
		checkService();
			try {
				mService.refreshUser(serviceType);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DataCenterException("Re-Get Users Fail");
			}
	}
	
	/**
	 * Returns true only when the service reports success and a file then exists at the user's
	 * local icon path. A null URL returns false without contacting the service.
	 */
	public boolean downloadBuddyIcon(User user) throws DataCenterException {
		boolean result = false;
		checkService();
		String url = user.mBuddyIconUrl;
		String localPath = user.mBuddyIconPath;
		try {
			if (url != null) {
				boolean res = mService.downloadBuddyIcon(user.mServiceType, url, localPath);
				if (res) {
					File icon = new File(localPath);
					result = icon.exists();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new DataCenterException("downloadBuddyIcon occur error");
		}
		return result;
	}
	
	/**
	 * A null reply throws without an error code; a non-zero mErrorCode throws with that code and
	 * the reply's message.
	 */
	private void errorCheck(OnlineData<?> data) throws DataCenterException {
		if (data == null) {
			throw new DataCenterException("No responsed Data");
		} else {
			int error = data.mErrorCode;
			if (error != 0) {
				String msg = data.mErrorMessage;
				throw new DataCenterException(error, msg);
			}
		}
	}
	
	/**
	 * Error code 100000 marks a call made before the binder was stored.
	 */
	private void checkService() throws DataCenterException {
		if (mService == null) {
			throw new DataCenterException(100000, "Service not established yet");
		}
	}
	
	/**
	 * Binder callbacks for login, which may run on a binder thread rather than the thread that
	 * called login, so OnAuthListener code must not assume the main thread.
	 */
	private OnAuthenticateServiceListener mLoginListener = new OnAuthenticateServiceListener.Stub() {
		
		// On success, fetches the user from the service, adds the token, times and password, and
		// saves it with the application context. Any exception or a false save reports error 5 to
		// the listener instead of success.
		@Override
		public void onSuccess(int serviceType, String userName, String userId, String password,
				String token, long authenticateTime) throws RemoteException {
			Log.i(TAG, "onSuccess, calling tid " + android.os.Process.myTid());
			Log.v(TAG, "onSuccess");
			boolean error = false;
			
			try {
				User user = getUserInfo(serviceType, userId);
				user.mToken = token;
				user.mLastCheckTime = System.currentTimeMillis();
				user.mAuthTime = authenticateTime;
				user.mPassword = password;
				error = !UserManager.instance().saveUser(mApplicationContext, user, true);  // 要确保保存成功
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}
			
			if (error) {
				if (mOnAuthListener != null) {
					mOnAuthListener.onError(userName, 5);
				}
			} else {
				if (mOnAuthListener != null) {
					mOnAuthListener.onSuccess(userName, token);
				}
			}
		}
		
		// Forwards the service's error code unchanged; the password argument is not used.
		@Override
		public void onError(int serviceType, String userName, String password, int error)
				throws RemoteException {
			Log.v(TAG, "onError " + error);
			if (mOnAuthListener != null) {
				mOnAuthListener.onError(userName, error);
			}
		}
	};
	
	/**
	 * Last listener passed to login; it is never cleared here, so later callbacks reach it as
	 * well.
	 */
	private DataCenter.OnAuthListener mOnAuthListener;
}
