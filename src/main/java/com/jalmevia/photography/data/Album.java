/*
 * Declares the parcelable album contract: a group of photos and videos with separate and total
 * counts, published and modified times, and a cover decoded as Media, where decoding may throw
 * DecodeFailException. It also exposes a long cache key, removal by index, hidden, marked,
 * deletable and hideable flags, and setTag and getTag for attaching arbitrary per-album values.
 */
package com.jalmevia.photography.data;

import android.content.Context;
import android.os.Parcelable;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;

public interface Album extends Parcelable {
	public void setAlbumPhotos(Photo[] items);
	public Photo[] getAlbumPhotos();
	public String getName();
	public String getBucketId();
	public int getCount();
	public Photo getPhotoAt(int mPosition);
	public long getPublishedTime();
	public long getModifiedTime();
	public String getStrModifiedTime();
	public int getVideoCount();
	public int getPhotoCount();

	public String getCoverCachePath();
	public Media getCoverBitmap() throws DecodeFailException;
	public Media getVideoCoverBitmap(Context context) throws DecodeFailException;
	public void storeAlbumCover(Media bitmap);
	
	public boolean isLocal();
	public long getCacheKey();
	public void removePhoto(int index);
	public void removePhotos(int[] indexs);
	
	public boolean isHidden();
	public void setHidden(boolean hidden);
	public boolean isFakeAlbum();
	
	public void setMark(boolean isMark);
	public boolean isMark();
	
	public void setTag(String tag, Object value);
	public Object getTag(String tag);
	
	public void setDeletable(boolean canDelete);
	public void setHideable(boolean canHide);
	public boolean isDeletable();
	public boolean isHideable();
}
