/*
 * Adds upload settings (account, album, size, title, description, location, privacy and like
 * flags) to a LocalPhoto. It runs in one of two modes chosen by the constructor. Multi-photo mode
 * copies an existing LocalPhoto and keeps its position, and thumbnails and cache checks go to
 * LocalPhoto. Single-photo mode is built from a bare file path, takes its title from the file name
 * and decodes thumbnails straight from that file.
 */
package com.jalmevia.photography.data;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.util.Log;

import java.io.File;

public class UploadPhoto extends LocalPhoto implements UploadedData {

	private static final String TAG = "UploadPhoto";
	
	/**
	 * mType holds one of these two values and is fixed by the constructor used.
	 */
	private static final int TYPE_MULTI_PHOTO = 1;

	private static final int TYPE_SINGLE_PHOTO = 2;

	private float[] mGeoLoc;
	private Album mUploadAlbum;
	private User mUploadUser;
	private String mDescription = "";
	private int mType;
	private boolean mPostLike;
	private int mLongSide;
	private int mPositionInAlbum;
	/**
	 * Geo upload stays on until uploadGeo(false) is called.
	 */
	private boolean mIsUploadGeo = true;
	private boolean mIsPublicPhoto;
	private String mAddress;
	private boolean mCheckedExif = false;
	/**
	 * Separate from mIsPublicPhoto: setPrivacy/isPublic and setPublicPhoto/isPublicPhoto each work
	 * on their own flag.
	 */
	private boolean mIsPublic;
	
	public UploadPhoto(int posInAlbum, LocalPhoto photo) {
		super(photo);
		this.mType = TYPE_MULTI_PHOTO;
		mPositionInAlbum = posInAlbum;
	}

	/**
	 * mDataPath must be set before getTitleAndSet, which reads it.
	 */
	public UploadPhoto(String absolutePath) {
		mType = TYPE_SINGLE_PHOTO;
		mDataPath = absolutePath;
		getTitleAndSet();
	}

	private void getTitleAndSet() {
		final File f = new File(mDataPath);
		String filename = f.getName();
		// Cuts at the first dot, so "a.b.jpg" becomes "a"; a name with no dot is kept whole.
		final int dotIdx = filename.indexOf(".");
		if (dotIdx > -1) {
			filename = filename.substring(0, dotIdx);
		}
		mTitle = filename;
	}

	public int getPositionInAlbum() {
		return mPositionInAlbum;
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
	public String getDescription() {
		return mDescription;
	}
	
	public boolean isPublic() {
		return mIsPublic;
	}
	
	public void setPrivacy(boolean isPublic) {
		mIsPublic = isPublic;
	}
	
	@Override
	public void setLatLng(float[] latlong) {
		// Any call, even with null, marks EXIF as checked, and isCheckedExif reports that flag.
		mCheckedExif = true;
		mGeoLoc = latlong;
	}

	@Override
	public float[] getLatLng() {
		return mGeoLoc;
	}

	public boolean isCheckedExif() {
		return mCheckedExif;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}
	
	@Override
	public boolean isCacheFileExist(int type) {
		// In single-photo mode this reports true without checking any file.
		return mType == TYPE_SINGLE_PHOTO ? true : super.isCacheFileExist(type);
	}
	
	@Override
	public Media miniThumbBitmap() throws DecodeFailException {
		if (mType == TYPE_MULTI_PHOTO) {
			return super.miniThumbBitmap();
		} else {
			Log.v(TAG, "decode mini thumb " + mDataPath);
			// Decodes from the original file with rotation 0.
			return BitmapUtils.getMiniThumb(mDataPath, mMiniOptions, 0, 120);
		}
	}

	@Override
	public Media thumbBitmap() throws DecodeFailException {
		return mType == TYPE_MULTI_PHOTO ? super.thumbBitmap() : BitmapUtils.getThumbMedia(mDataPath, mThumbOptions, 0);
	}
	
	@Override
	public void setUploadAccount(User account) {
		mUploadUser = account;
	}
	
	@Override
	public void setUploadSize(int longSide) {
		mLongSide = longSide;
	}
	
	@Override
	public int getUploadSize() {
		return mLongSide;
	}
	
	@Override
	public User getUploadAccount() {
		return mUploadUser;
	}
	
	@Override
	public void setUploadAlbum(Album album) {
		mUploadAlbum = album;
	}
	
	@Override
	public Album getUploadAlbum() {
		return mUploadAlbum;
	}
	
	@Override
	public boolean isPostLike() {
		return mPostLike;
	}

	@Override
	public void postLike(boolean post) {
		mPostLike = post;
	}
	
	@Override
	public boolean isUploadGeo() {
		return mIsUploadGeo;
	}
	
	@Override
	public void uploadGeo(boolean upload_or_not) {
		mIsUploadGeo = upload_or_not;
		
	}
	
	@Override
	public boolean isPublicPhoto() {
		return mIsPublicPhoto;
	}
	
	@Override
	public void setPublicPhoto(boolean is_public) {
		mIsPublicPhoto = is_public;
	}
}
