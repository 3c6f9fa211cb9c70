/*
 * Pairs a Bitmap with a type code from the TYPE_ constants and can travel in a Parcel, which is
 * written as the type followed by the bitmap. Recycle and the size accessors tolerate a missing or
 * already recycled bitmap.
 */
package com.jalmevia.decode;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {

    public static final int TYPE_SYSTEM = -1;

    public static final int TYPE_NONE = 0x00;

    public static final int TYPE_EXIF = 0x01;

    public static final int TYPE_THUMB = 0x02;

    public static final int TYPE_MINI = 0x03;

    public static final int TYPE_SQUARE = 0x04;

    public static final int TYPE_LARGE = 0x05;

    public static final int TYPE_CORRUPT = 0x06;

    /**
     * FileCacheItem saves only types above this value, so TYPE_MINI (3) and higher pass.
     */
    public static final int BITMAP_SAVE_RANGE = 2;

    public Bitmap mBitmap;

    public int mType;

    /**
     * Reads in the same order writeToParcel writes: the int type first, then the bitmap.
     */
    Media(Parcel p) {
        mType = p.readInt();
        mBitmap = p.readParcelable(null);
    }

    public Media(Bitmap b, int type) {
        mBitmap = b;
        mType = type;
    }

    void setType(int type) {
        mType = type;
    }

    /**
     * Recycles the old bitmap when it is replaced by a different one; setting the same bitmap
     * again keeps it.
     */
    void setBitmap(Bitmap b) {
        if (b != mBitmap && mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = b;
    }

    public Bitmap getBitamp() {
        return mBitmap;
    }

    public int getType() {
        return mType;
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * A null bitmap counts as recycled, so callers treat missing media as unusable.
     */
    public boolean isRecycled() {
        return mBitmap != null ? mBitmap.isRecycled() : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flag) {
        p.writeInt(mType);
        p.writeParcelable(mBitmap, flag);
    }

    /**
     * Parcelable requires this creator to rebuild a Media object from a parcel.
     */
    public static Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {

        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }

    };

    @Override
    public String toString() {
        Bitmap b = mBitmap;
        if (b != null && !b.isRecycled()) {
            return "type: " + mType + ", width: " + b.getWidth() + ", height: " + b.getHeight()
                    + ", addr: " + b;
        } else {
            return super.toString();
        }
    }

    /**
     * Returns -1 when there is no usable bitmap, and getHeight does the same.
     */
    public int getWidth() {
        return mBitmap != null && !mBitmap.isRecycled() ? mBitmap.getWidth() : -1;
    }

    public int getHeight() {
        return mBitmap != null && !mBitmap.isRecycled() ? mBitmap.getHeight() : -1;
    }
}
