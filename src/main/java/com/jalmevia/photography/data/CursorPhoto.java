/*
 * Implements Photo with every method stubbed: getters return null, 0 or false, setters and
 * cancelThumbDecode do nothing, and getPositionInAlbum returns -1. The class carries no state, so
 * no decode, store, rename or cache call has any effect, and writing it to a parcel writes
 * nothing.
 */
package com.jalmevia.photography.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;

import com.jalmevia.decode.Cancelable;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;

public class CursorPhoto implements Photo {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	/**
	 * Each bitmap getter returns null without throwing, so callers get neither an image nor a
	 * DecodeFailException.
	 */
	@Override
	public Media exifThumbBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public Media miniThumbBitmap() throws DecodeFailException {
		return null;
	}

	@Override
	public Media thumbBitmap() throws DecodeFailException {
		return null;
	}

	/**
	 * Returns false, reporting that nothing was stored; the bitmap is neither kept nor recycled.
	 */
	@Override
	public boolean storeBitmap(Media bitmap) {
		return false;
	}

	@Override
	public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException {
		return null;
	}

	/**
	 * Returns no cancelable task, so callers receive null instead of a handle they can cancel.
	 */
	@Override
	public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(int targetWidthOrHeight) {
		return null;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isCacheFileExist(int sizeType) {
		return false;
	}

	@Override
	public Album getAlbum() {
		return null;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public long getDateTaken() {
		return 0;
	}

	@Override
	public long getDateModified() {
		return 0;
	}

	@Override
	public long fullSizeImageId() {
		return 0;
	}

	@Override
	public Uri fullSizeImageUri() {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	/**
	 * All three option getters return null, so no BitmapFactory.Options are supplied for mini,
	 * thumb or large decodes.
	 */
	@Override
	public BitmapFactory.Options getMiniOptions() {
		return null;
	}

	@Override
	public BitmapFactory.Options getThumbOptions() {
		return null;
	}

	@Override
	public BitmapFactory.Options getLargeOptions() {
		return null;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public String getDataPath() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void cancelThumbDecode() {
	}

	@Override
	public String getCachePath(int type) {
		return null;
	}

	@Override
	public int getRotation() {
		return 0;
	}

	@Override
	public void setRotation(int degree) {
	}

	@Override
	public boolean deleteCache() {
		return false;
	}

	@Override
	public float[] getLatLng() {
		return null;
	}

	/**
	 * Returns -1 rather than 0, which keeps it apart from a valid first position of 0.
	 */
	@Override
	public int getPositionInAlbum() {
		return -1;
	}

	@Override
	public void setPositionInAlbum(int position) {
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public Media miniVideoThumbBitmap(Context context) throws DecodeFailException {
		return null;
	}

	@Override
	public boolean rename(String name) {
		return false;
	}

	@Override
	public void setForceRegetNextRound(boolean force) {
	}

}
