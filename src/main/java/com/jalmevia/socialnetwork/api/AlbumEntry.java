/*
 * Plain holder for one album's metadata; its public fields are set directly, and mCanUpload starts
 * as true.
 */
package com.jalmevia.socialnetwork.api;

public class AlbumEntry {

    public long mDatePublished;

    public String mTitle;

    public String mSummary;

    public int mNumPhotos;

    public long mDateModified;

    public String mAlbumId;

    public String mUserId;

    public String mThumbUrl;

    public int mServiceType;
    
    public boolean mCanUpload = true;
}
