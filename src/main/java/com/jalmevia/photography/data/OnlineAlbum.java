/*
 * Represents an album held by an online service and fits it to the Album interface. Its fields can
 * be filled from a database cursor row, a Parcel, another instance or a service AlbumEntry.
 * getContentValues writes them back under the same column names, and writeToParcel uses the same
 * field order. setAlbumPhotos copies the given photos and points each copy back at this album;
 * until then, the counts fall back to the stored mNumPhotos. The cover image is read from a cache
 * file whose name is derived from the album id, thumbnail URL and service type.
 */
package com.jalmevia.photography.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnlineAlbum extends OnlineData<OnlineAlbum> implements Album {

    private static final boolean ISLOCAL = false;

    /**
     * Defaults to true, and reset restores true; the database and the Parcel store it as 1 or 0.
     */
    public boolean mCanUpload = true;

    public String mAlbumId;
    public String mTitle;
    public String mSummary;
    public long mDatePublished;
    public long mDateModified;
    public int mNumPhotos;
    public String mThumbUrls;

    /**
     * Formatted text of mDateModified, filled on the first call to getStrModifiedTime.
     */
    private String mStrModifiedTime;
    private boolean mIsMark;
    /**
     * Copies set by setAlbumPhotos; null until then, and not carried by the Parcel or by the copy
     * constructor.
     */
    private OnlinePhoto[] mPhotos;

    /**
     * Decode options created on the first getCoverBitmap call and reused on every later call.
     */
    private BitmapFactory.Options mOptions;

    private final static SimpleDateFormat FORMATER = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    private final static String CACHE_PATH = "/data/data/com.jalmevia.photography/cache/online";

    public static Parcelable.Creator<OnlineAlbum> CREATOR = new Parcelable.Creator<OnlineAlbum>() {
        @Override
        public OnlineAlbum createFromParcel(Parcel source) {
            return new OnlineAlbum(source);
        }

        @Override
        public OnlineAlbum[] newArray(int size) {
            return new OnlineAlbum[size];
        }
    };

    public OnlineAlbum() {
        super();
    }

    public OnlineAlbum(int errCode, String errMsg) {
        super(errCode, errMsg);
    }

    /**
     * Expects the row to hold the base columns read by the super constructor as well as the album
     * columns below; can_upload 1 means true and any other value false.
     */
    public OnlineAlbum(Cursor c) {
        super(c);
        mAlbumId = c.getString(c.getColumnIndex("aid"));
        mTitle = c.getString(c.getColumnIndex("title"));
        mSummary = c.getString(c.getColumnIndex("desc"));
        mDateModified = c.getLong(c.getColumnIndex("modified_time"));
        mDatePublished = c.getLong(c.getColumnIndex("published_time"));
        mNumPhotos = c.getInt(c.getColumnIndex("count"));
        mThumbUrls = c.getString(c.getColumnIndex("cover_url"));
        int result = c.getInt(c.getColumnIndex("can_upload"));
        mCanUpload = result == 1;
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields, then id, title, summary,
     * published time, modified time, count, thumbnail and upload flag.
     */
    public OnlineAlbum(Parcel p) {
        super(p);
        mAlbumId = p.readString();
        mTitle = p.readString();
        mSummary = p.readString();
        mDatePublished = p.readLong();
        mDateModified = p.readLong();
        mNumPhotos = p.readInt();
        mThumbUrls = p.readString();
        int result = p.readInt();
        mCanUpload = result == 1;
    }

    /**
     * Copies identity and metadata only; the photos, the mark and the cached time text start
     * unset.
     */
    public OnlineAlbum(OnlineAlbum other) {
        super(other);
        mAlbumId = other.mAlbumId;
        mTitle = other.mTitle;
        mSummary = other.mSummary;
        mDateModified = other.mDateModified;
        mDatePublished = other.mDatePublished;
        mNumPhotos = other.mNumPhotos;
        mThumbUrls = other.mThumbUrls;
        mCanUpload = other.mCanUpload;
    }

    /**
     * Relies on the no-argument base constructor, so mId, mEtag and the error fields keep their
     * defaults.
     */
    public OnlineAlbum(AlbumEntry other) {
        mUserId = other.mUserId;
        mServiceType = other.mServiceType;
        mAlbumId = other.mAlbumId;
        mTitle = other.mTitle;
        mSummary = other.mSummary;
        mDatePublished = other.mDatePublished;
        mDateModified = other.mDateModified;
        mNumPhotos = other.mNumPhotos;
        mThumbUrls = other.mThumbUrl;
        mCanUpload = other.mCanUpload;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAlbumId);
        dest.writeString(mTitle);
        dest.writeString(mSummary);
        dest.writeLong(mDatePublished);
        dest.writeLong(mDateModified);
        dest.writeInt(mNumPhotos);
        dest.writeString(mThumbUrls);
        dest.writeInt(mCanUpload ? 1 : 0);
    }

    @Override
    public int compareTo(OnlineAlbum another) {
        // Orders newest first by modification time: with this at 100 and another at 200 the result
        // is 1, which places this after another.
        return another.mDateModified > this.mDateModified ? 1
                : another.mDateModified < this.mDateModified ? -1 : 0;
    }

    @Override
    public String getName() {
        return mTitle;
    }

    @Override
    public int getCount() {
        // The video count is always 0, so this equals getPhotoCount.
        return getPhotoCount() + getVideoCount();
    }

    @Override
    public Photo getPhotoAt(int position) {
        Photo photo = null;
        if (mPhotos != null) {
            int size = mPhotos.length;
            // Positions outside 0 to length - 1, or an album with no attached photos, give null.
            if (position >= 0 && position <= size - 1) {
                photo = mPhotos[position];
            }
        }

        return photo;
    }

    @Override
    public long getPublishedTime() {
        return mDatePublished;
    }

    @Override
    public long getModifiedTime() {
        return mDateModified;
    }

    @Override
    public long getCacheKey() {
        // Uses the hash of the album id, widened from int to long.
        return mAlbumId.hashCode();
    }

    /**
     * Returns the album's cover thumbnail url; the position is not used.
     */
    public String getThumbUrl(int position) {
        return this.mThumbUrls;
    }

    @Override
    public void reset() {
        super.reset();
        mAlbumId = null;
        mTitle = null;
        mSummary = null;
        mDatePublished = 0;
        mDateModified = 0;
        mNumPhotos = 0;
        mThumbUrls = null;
        mCanUpload = true;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds the album columns to the base uid, etag and service values; no _id column is
        // written.
        ContentValues cv = super.getContentValues();
        cv.put("aid", mAlbumId);
        cv.put("title", mTitle);
        cv.put("desc", mSummary);
        cv.put("modified_time", mDateModified);
        cv.put("published_time", mDatePublished);
        cv.put("count", mNumPhotos);
        cv.put("cover_url", mThumbUrls);
        cv.put("can_upload", mCanUpload ? 1 : 0);

        return cv;
    }

    @Override
    public void setAlbumPhotos(Photo[] photos) {
        // A null or empty array leaves the existing photos and count untouched.
        if (photos != null) {
            int count = photos.length;
            if (count > 0) {
                mNumPhotos = photos.length;
                mPhotos = new OnlinePhoto[count];
                for (int i = 0; i < count; i++) {
                    // Each element must be an OnlinePhoto or the cast fails; each copy is linked
                    // back to this album.
                    mPhotos[i] = new OnlinePhoto((OnlinePhoto) photos[i]);
                    mPhotos[i].mAlbum = this;
                }
            }
        }

    }

    @Override
    public String getStrModifiedTime() {
        // Computed once and reused, so a later change to mDateModified does not change the
        // returned text.
        if (mStrModifiedTime == null) {
            mStrModifiedTime = FORMATER.format(new Date(mDateModified));
        }
        return mStrModifiedTime;
    }

    @Override
    public boolean isLocal() {
        return ISLOCAL;
    }

    @Override
    public String getBucketId() {
        return null;
    }

    @Override
    public void storeAlbumCover(Media media) {

    }

    @Override
    public Media getCoverBitmap() {
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
        }
        BitmapFactory.Options opts = mOptions;
        // Returns null when the cache file is absent or fails to decode; the decode failure is
        // only printed.
        String path = getCoverCachePath();
        File f = new File(path);
        if (f.exists()) {
            try {
                return BitmapUtils.getCachedMedia(path, opts, Media.TYPE_SQUARE);
            } catch (DecodeFailException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getCoverCachePath() {
        File f = new File(CACHE_PATH);
        // Creates the cache directory when it is missing, so the parent of the returned path
        // exists.
        if (!f.exists()) {
            f.mkdirs();
        }

        // The name is what Utils.crc64Long gives for a string concatenation in which the service
        // type and 72 are appended as text: id "a", thumbnail "u" and service 3 give "au372".
        return CACHE_PATH + File.separator
                + Utils.crc64Long(mAlbumId + mThumbUrls + mServiceType + 72);
    }

    @Override
    public boolean isMark() {
        return mIsMark;
    }

    @Override
    public void setMark(boolean mark) {
        mIsMark = mark;
    }

    @Override
    public Photo[] getAlbumPhotos() {
        return mPhotos;
    }

    @Override
    public int getVideoCount() {
        return 0;
    }

    @Override
    public int getPhotoCount() {
        // Uses the length of the attached photo array when there is one, otherwise the count read
        // from the row, parcel or entry.
        return mPhotos == null ? this.mNumPhotos : mPhotos.length;
    }

    @Override
    public Media getVideoCoverBitmap(Context context) throws DecodeFailException {
        return null;
    }

    @Override
    public void removePhoto(int position) {

    }

    @Override
    public void removePhotos(int[] positions) {

    }

    /**
     * Online albums report not hidden, not deletable, not hideable and not fake, and the matching
     * setters ignore their argument.
     */
    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void setHidden(boolean value) {

    }

    @Override
    public void setDeletable(boolean value) {

    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isFakeAlbum() {
        return false;
    }

    @Override
    public void setHideable(boolean value) {

    }

    @Override
    public boolean isHideable() {
        return false;
    }

    @Override
    public void setTag(String key, Object value) {

    }

    /**
     * Tags are not stored: setTag ignores its arguments and getTag returns null.
     */
    @Override
    public Object getTag(String key) {
        return null;
    }
}
