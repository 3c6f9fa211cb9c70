/*
 * Represents one photo held by an online service as a Photo, carrying its ids, text, remote URLs,
 * dates, size, comment and location fields. It is loaded from a provider Cursor, from a Parcel or
 * from another instance. getContentValues writes the same column names the Cursor constructor
 * reads, and writeToParcel writes fields in the same order the Parcel constructor reads them. No
 * image is fetched here: miniThumbBitmap, thumbBitmap and fullSizeBitmap only decode files already
 * present under the per-album cache folder that getCachePath names, and they return null when the
 * file is absent. compareTo orders newer photos first.
 */
package com.jalmevia.photography.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.Cancelable;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.provider.SocialNetworkProvider;
import com.jalmevia.util.Utils;

import java.io.File;

public class OnlinePhoto extends OnlineData<OnlinePhoto> implements Photo {
    protected static final String TAG = "OnlinePhoto";

    /**
     * One Options object per bitmap size, reused on every decode of that size. The thumb one is
     * also the handle that cancelThumbDecode uses to stop a decode in progress, and getters hand
     * all three out to callers.
     */
    protected BitmapFactory.Options mMiniOptions = new BitmapFactory.Options();
    protected BitmapFactory.Options mThumbOptions = new BitmapFactory.Options();
    protected BitmapFactory.Options mLargeOptions = new BitmapFactory.Options();

    /**
     * Album and photo ids. Together with mDateModified they feed the cache file name in
     * getCachePath, and mAlbumId also becomes the last folder of the cache directory.
     */
    public String mAlbumId, mPhotoId;
    public String mTitle;
    public String mSummary;
    public String mMimeType;
    /**
     * Remote image addresses for the three sizes; they are stored and parcelled but nothing in
     * this class loads from them.
     */
    public String mLargeUrl;
    public String mThumbUrl;
    public String mMiniUrl;

    public long mDateTaken;
    public long mDateModified;
    public long mDatePublished;
    public int mWidth, mHeight, mSize;
    public int mCommentCount, mCommentEnabled, mLicense;
    public double mLatitude, mLongitude;
    /**
     * Owning album, carried through the Parcel and the copy constructor but neither written to
     * ContentValues nor read from the Cursor.
     */
    public OnlineAlbum mAlbum;

    /**
     * Base cache directory, computed once per instance from the service type, user id and album
     * id; it stays null with the no-argument constructor.
     */
    private String mCacheDir;

    public OnlinePhoto() {

    }

    /**
     * Reads one photo row. super(c) runs first, so the inherited service type and user id are set
     * before createCacheDir uses them. The column names must stay in step with getContentValues.
     */
    public OnlinePhoto(Cursor c) {
        super(c);
        mAlbumId = c.getString(c.getColumnIndex("aid"));
        mPhotoId = c.getString(c.getColumnIndex("pid"));
        mTitle = c.getString(c.getColumnIndex("title"));
        mSummary = c.getString(c.getColumnIndex("desc"));
        mMimeType = c.getString(c.getColumnIndex("mime_type"));
        mLargeUrl = c.getString(c.getColumnIndex("screenail_url"));
        mThumbUrl = c.getString(c.getColumnIndex("thumb_url"));
        mMiniUrl = c.getString(c.getColumnIndex("mini_url"));

        mDateTaken = c.getLong(c.getColumnIndex("taken_time"));
        mDateModified = c.getLong(c.getColumnIndex("modified_time"));
        mDatePublished = c.getLong(c.getColumnIndex("published_time"));
        mWidth = c.getInt(c.getColumnIndex("width"));
        mHeight = c.getInt(c.getColumnIndex("height"));
        mSize = c.getInt(c.getColumnIndex("file_size"));
        mCommentCount = c.getInt(c.getColumnIndex("comment_count"));
        mCommentEnabled = c.getInt(c.getColumnIndex("comment_enabled"));
        mLicense = c.getInt(c.getColumnIndex("license"));
        mLatitude = c.getDouble(c.getColumnIndex("latitude"));
        mLongitude = c.getDouble(c.getColumnIndex("longitude"));

        mCacheDir = createCacheDir();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the superclass part;
     * reordering one side without the other shifts every later value.
     */
    public OnlinePhoto(Parcel p) {
        super(p);
        mAlbumId = p.readString();
        mPhotoId = p.readString();
        mTitle = p.readString();
        mSummary = p.readString();
        mMimeType = p.readString();
        mLargeUrl = p.readString();
        mThumbUrl = p.readString();
        mMiniUrl = p.readString();

        mDateTaken = p.readLong();
        mDateModified = p.readLong();
        mDatePublished = p.readLong();
        mWidth = p.readInt();
        mHeight = p.readInt();
        mSize = p.readInt();
        mCommentCount = p.readInt();
        mCommentEnabled = p.readInt();
        mLicense = p.readInt();
        mLatitude = p.readDouble();
        mLongitude = p.readDouble();
        // The album is read with OnlineAlbum's class loader so that the nested Parcelable can be
        // rebuilt.
        mAlbum = p.readParcelable(OnlineAlbum.class.getClassLoader());

        mCacheDir = createCacheDir();
    }

    /**
     * Copies every field from op. mAlbum is a shared reference, not a new album, and the cache
     * directory is rebuilt from op's ids, so both objects get the same path.
     */
    public OnlinePhoto(OnlinePhoto op) {
        super(op);
        mAlbumId = op.mAlbumId;
        mPhotoId = op.mPhotoId;
        mTitle = op.mTitle;
        mSummary = op.mSummary;
        mMimeType = op.mMimeType;
        mLargeUrl = op.mLargeUrl;
        mThumbUrl = op.mThumbUrl;
        mMiniUrl = op.mMiniUrl;

        mDateTaken = op.mDateTaken;
        mDateModified = op.mDateModified;
        mDatePublished = op.mDatePublished;
        mWidth = op.mWidth;
        mHeight = op.mHeight;
        mSize = op.mSize;
        mCommentCount = op.mCommentCount;
        mCommentEnabled = op.mCommentEnabled;
        mLicense = op.mLicense;
        mLatitude = op.mLatitude;
        mLongitude = op.mLongitude;
        mAlbum = op.mAlbum;

        mCacheDir = op.createCacheDir();
    }

    /**
     * Example: service "x", user "u", album "a" gives /sdcard/.jalmevia/online/x/u/a. A null id
     * appears as the text "null". The path is fixed when the object is built, so later changes to
     * the ids do not move it.
     */
    private String createCacheDir() {
        return new StringBuilder().append(File.separator).append("sdcard").append(File.separator).append(".jalmevia")
                .append(File.separator).append("online").append(File.separator).append(mServiceType)
                .append(File.separator).append(mUserId).append(File.separator).append(mAlbumId).toString();
    }

    /**
     * Writes the superclass part first, then this class's fields in the order the Parcel
     * constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAlbumId);
        dest.writeString(mPhotoId);
        dest.writeString(mTitle);
        dest.writeString(mSummary);
        dest.writeString(mMimeType);
        dest.writeString(mLargeUrl);
        dest.writeString(mThumbUrl);
        dest.writeString(mMiniUrl);

        dest.writeLong(mDateTaken);
        dest.writeLong(mDateModified);
        dest.writeLong(mDatePublished);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mSize);
        dest.writeInt(mCommentCount);
        dest.writeInt(mCommentEnabled);
        dest.writeInt(mLicense);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeParcelable(mAlbum, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Orders newest first by an effective date: mDateTaken, or mDateModified when the taken date
     * is 0. Example: this photo taken at 100, another taken at 0 and modified at 200; 200 > 100
     * returns 1, so this photo sorts after the other one.
     */
    @Override
    public int compareTo(OnlinePhoto another) {
        long anotherCompare = 0, localCompare = 0;
        if (another.mDateTaken == 0) {
            anotherCompare = another.mDateModified;
        } else {
            anotherCompare = another.mDateTaken;
        }
        if (mDateTaken == 0) {
            localCompare = mDateModified;
        } else {
            localCompare = mDateTaken;
        }
        return anotherCompare > localCompare ? 1 : anotherCompare < localCompare ? -1 : 0;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Clears the photo fields after the superclass fields. mAlbum and mCacheDir keep their values,
     * so cache paths still use the directory captured at construction.
     */
    @Override
    public void reset() {
        super.reset();
        mAlbumId = null;
        mPhotoId = null;
        mTitle = null;
        mSummary = null;
        mMimeType = null;
        mLargeUrl = null;
        mThumbUrl = null;
        mMiniUrl = null;
        mDateTaken = mDateModified = mDatePublished = 0;
        mWidth = mHeight = 0;
        mSize = 0;
        mCommentCount = mCommentEnabled = mLicense = 0;
        mLatitude = mLongitude = 0;
    }

    /**
     * Adds this class's columns to the superclass values under the same names the Cursor
     * constructor reads, so a stored row reads back into the same fields, except mAlbum.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("aid", mAlbumId);
        values.put("pid", mPhotoId);
        values.put("title", mTitle);
        values.put("desc", mSummary);
        values.put("mime_type", mMimeType);
        values.put("screenail_url", mLargeUrl);
        values.put("thumb_url", mThumbUrl);
        values.put("mini_url", mMiniUrl);
        values.put("modified_time", mDateModified);
        values.put("published_time", mDatePublished);
        values.put("width", mWidth);
        values.put("height", mHeight);
        values.put("comment_count", mCommentCount);
        values.put("comment_enabled", mCommentEnabled);
        values.put("license", mLicense);
        values.put("latitude", mLatitude);
        values.put("longitude", mLongitude);
        values.put("file_size", mSize);
        values.put("taken_time", mDateTaken);
        return values;
    }

    @Override
    public long fullSizeImageId() {
        return mId;
    }

    /**
     * Builds the provider URI for this row by appending mId to SocialNetworkProvider.PHOTOS_URI.
     */
    @Override
    public Uri fullSizeImageUri() {
        return ContentUris.withAppendedId(SocialNetworkProvider.PHOTOS_URI, mId);
    }

    @Override
    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public long getDateTaken() {
        return mDateTaken;
    }

    @Override
    public long getDateModified() {
        return mDateModified;
    }

    @Override
    public float[] getLatLng() {
        return null;
    }

    /**
     * Decodes only a mini file that is already cached. RGB_565 is set on the shared options before
     * each decode, so mini bitmaps use two bytes per pixel. Returns null when getCachePath gives
     * null or the file is missing.
     */
    @Override
    public Media miniThumbBitmap() throws DecodeFailException {
        final String path = getCachePath(Media.TYPE_MINI);
        mMiniOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return checkFile(path) ? BitmapUtils.getCachedMedia(path, mMiniOptions, Media.TYPE_MINI)
                : null;
    }

    /**
     * Returns false for a null path, which getCachePath returns when the cache folder cannot be
     * created.
     */
    private boolean checkFile(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        return f.exists();
    }

    @Override
    public Media thumbBitmap() throws DecodeFailException {
        final String path = getCachePath(Media.TYPE_THUMB);
        return checkFile(path) ? BitmapUtils.getCachedMedia(path, mThumbOptions, Media.TYPE_THUMB)
                : null;
    }

    /**
     * targetWidthOrHeight is not used; the cached large file is decoded with mLargeOptions as they
     * stand.
     */
    @Override
    public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException {
        final String path = getCachePath(Media.TYPE_LARGE);
        return checkFile(path) ? BitmapUtils.getCachedMedia(path, mLargeOptions, Media.TYPE_LARGE)
                : null;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getDataPath() {
        return null;
    }

    @Override
    public long getSize() {
        return mSize;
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
    public boolean rename(String nameTo) {
        return false;
    }

    /**
     * Deletes the cached files for type codes 3, 2 and 5, in that order; only the result for 5 is
     * returned.
     */
    @Override
    public boolean deleteCache() {
        deleteCache(3);
        deleteCache(2);
        return deleteCache(5);
    }

    /**
     * Returns true when the file is absent, so a missing file counts as already deleted; otherwise
     * returns the result of File.delete.
     */
    private boolean deleteCache(int type) {
        boolean delete;
        if (isCacheFileExist(type)) {
            final String path = getCachePath(type);
            File cache = new File(path);
            delete = cache.delete();
        } else {
            delete = true;
        }
        return delete;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public boolean storeBitmap(Media b) {
        return false;
    }

    @Override
    public Media exifThumbBitmap() throws DecodeFailException {
        return null;
    }

    /**
     * Calls requestCancelDecode on the same Options that thumbBitmap passes to the decoder, so a
     * thumb decode running on another thread can be asked to stop.
     */
    @Override
    public void cancelThumbDecode() {
        if (mThumbOptions != null) {
            mThumbOptions.requestCancelDecode();
        }
    }

    @Override
    public BitmapFactory.Options getThumbOptions() {
        return mThumbOptions;
    }

    /**
     * Creating the cache folder is a side effect of this check, because getCachePath makes the
     * folder when it is missing.
     */
    @Override
    public boolean isCacheFileExist(int type) {
        final String path = getCachePath(type);
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file == null ? false : file.exists();
    }

    /**
     * Builds mCacheDir/type word/name, where the type word is mini, thumb, large or other. It
     * creates the folder if needed and returns null if that fails. The name is Utils.crc64Long of
     * mAlbumId, mPhotoId, mDateModified and the type word joined together, so a changed modified
     * time gives a new path and older cache files are no longer found. Example: album a, photo p,
     * modified 5 and a mini request hash the text ap5mini.
     */
    @Override
    public String getCachePath(int type) {
        String typeStr;
        if (type == Media.TYPE_MINI) {
            typeStr = "mini";
        } else if (type == Media.TYPE_THUMB) {
            typeStr = "thumb";
        } else if (type == Media.TYPE_LARGE) {
            typeStr = "large";
        } else {
            typeStr = "other";
        }

        // 本機端需增加部份的錯誤處理，萬一路徑不存在或是無法建立時的部份
        String completeDir = mCacheDir + File.separator + typeStr;
        File dir = new File(completeDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return completeDir + File.separator
                + Utils.crc64Long(new StringBuilder().append(mAlbumId).append(mPhotoId).append(mDateModified)
                        .append(typeStr).toString());
    }

    @Override
    public void setForceRegetNextRound(boolean forceReget) {
    }

    @Override
    public BitmapFactory.Options getLargeOptions() {
        return mLargeOptions;
    }

    @Override
    public BitmapFactory.Options getMiniOptions() {
        return mMiniOptions;
    }

    /**
     * Online photos report no album position (-1), and setPositionInAlbum below ignores its
     * argument.
     */
    @Override
    public int getPositionInAlbum() {
        return -1;
    }

    @Override
    public void setPositionInAlbum(int position) {
    }

    @Override
    public Media miniVideoThumbBitmap(Context context) throws DecodeFailException {
        return null;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(int targetWidthOrHeight) {
        return null;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public void setRotation(int degree) {

    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; it delegates
     * to the Parcel constructor.
     */
    public static Parcelable.Creator<OnlinePhoto> CREATOR = new Parcelable.Creator<OnlinePhoto>() {

        @Override
        public OnlinePhoto createFromParcel(Parcel source) {
            return new OnlinePhoto(source);
        }

        @Override
        public OnlinePhoto[] newArray(int size) {
            return new OnlinePhoto[size];
        }
    };

}
