/*
 * Defines the shared contract for a photo or video item that moves between components as a
 * Parcelable. It covers metadata getters and decode entry points for mini, thumb, EXIF and
 * full-size bitmaps. It also covers cache-file queries by type code, and album position and
 * rotation accessors. Each implementer must also supply a Parcelable CREATOR.
 */
package com.jalmevia.photography.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import com.jalmevia.decode.Cancelable;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;

public interface Photo extends Parcelable {

    public boolean isLocal();

    public String getDataPath();

    public long getDateTaken();

    public long getDateModified();

    public int getRotation();

    public void setRotation(int degree);

    public long getSize();

    public int getWidth();

    public int getHeight();

    /**
     * 取得該照片的經緯度
     */
    public float[] getLatLng();

    public BitmapFactory.Options getThumbOptions();

    public BitmapFactory.Options getLargeOptions();

    public BitmapFactory.Options getMiniOptions();

    /**
     * Unlike the other decode methods, this one takes a Context.
     */
    public Media miniVideoThumbBitmap(Context context) throws DecodeFailException;

    public Media miniThumbBitmap() throws DecodeFailException;

    public Media thumbBitmap() throws DecodeFailException;

    public Media exifThumbBitmap() throws DecodeFailException;

    public Media fullSizeBitmap(int targetWidthOrHeight) throws DecodeFailException;

    public String getTitle();

    public String getMimeType();

    public boolean isVideo();

    public Album getAlbum();

    public boolean rename(String nameTo);

    public boolean deleteCache();

    /**
     * 取得此圖片在相簿中的位置index
     */
    public int getPositionInAlbum();

    /**
     * 設定此照片在相簿中的位置index
     */
    public void setPositionInAlbum(int position);

    public void cancelThumbDecode();

    /**
     * The type codes here are Media TYPE_ constants, which OnlinePhoto maps to mini, thumb and
     * large cache folders.
     */
    public boolean isCacheFileExist(int type);

    public String getCachePath(int type);

    public void setForceRegetNextRound(boolean reget);

    public boolean storeBitmap(Media b);

    public long fullSizeImageId();

    public Uri fullSizeImageUri();

    public Cancelable.IGetBitmap_cancelable fullSizeBitmap_cancelable(int targetWidthOrHeight);

}
