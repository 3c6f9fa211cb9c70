/*
 * Holds the fields shared by online records: a user id, a service type, a local row id, an etag,
 * and an error code and message. Subclasses build on its cursor, Parcel and copy constructors.
 * They call up to getContentValues, writeToParcel and reset before handling their own fields, so
 * the base fields come first in a Parcel.
 */
package com.jalmevia.photography.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class OnlineData<T extends OnlineData<T>> implements Comparable<T>, Parcelable {

    public String mUserId;
    public int mServiceType;
    public int mId;

    public int mErrorCode;
    public String mErrorMessage;

    public String mEtag;

    public OnlineData() {

    }

    /**
     * Sets only the error fields; every other field keeps its default.
     */
    public OnlineData(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMessage = errorMsg;
    }

    /**
     * The field order must match writeToParcel exactly.
     */
    public OnlineData(Parcel p) {
        mErrorCode = p.readInt();
        mErrorMessage = p.readString();
        mId = p.readInt();
        mUserId = p.readString();
        mEtag = p.readString();
        mServiceType = p.readInt();
    }

    /**
     * The error code and message are not copied.
     */
    public OnlineData(OnlineData<T> other) {
        mId = other.mId;
        mUserId = other.mUserId;
        mEtag = other.mEtag;
        mServiceType = other.mServiceType;
    }

    public OnlineData(Cursor c) {
        mId = c.getInt(c.getColumnIndex("_id"));
        mUserId = c.getString(c.getColumnIndex("uid"));
        mEtag = c.getString(c.getColumnIndex("etag"));
        mServiceType = c.getInt(c.getColumnIndex("service"));
    }

    @Override
    public int compareTo(T another) {
        // Treats all records as equal unless a subclass overrides it.
        return 0;
    }

    /**
     * Writes uid, etag and service but not _id, although the cursor constructor reads _id.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uid", mUserId);
        cv.put("etag", mEtag);
        cv.put("service", mServiceType);

        return cv;
    }

    /**
     * Leaves the error code and message as they are.
     */
    public void reset() {
        mId = 0;
        mUserId = null;
        mEtag = null;
        mServiceType = 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorMessage);
        dest.writeInt(mId);
        dest.writeString(mUserId);
        dest.writeString(mEtag);
        dest.writeInt(mServiceType);
    }

}
