/*
 * Stand-in for libbitmap_utils, the app's native library behind com.jalmevia.decode.BitmapUtils,
 * which the project doesn't hold: a Robolectric shadow, listed in robolectric.properties' shadows,
 * of the native methods that BitmapUtils reaches. Its decoders hand on to the platform's
 * BitmapFactory, which honours the Options given (bounds only, sample size, preferred config), and
 * its bitmaps are the platform's Bitmap: config number 0 is RGB_565, and for
 * createBitmapIgnoreJavaHeap 1 is ARGB_8888, as BitmapUtils numbers them.
 */
package com.jalmevia.decode.standin;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.jalmevia.decode.BitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.InputStream;

@Implements(BitmapUtils.class)
public class ShadowBitmapUtils {

    @Implementation
    protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Options opts) {
        return BitmapFactory.decodeFileDescriptor(fd, null, opts);
    }

    @Implementation
    protected static Bitmap decodeFile(String path, Options opts, int index) {
        return BitmapFactory.decodeFile(path, opts);
    }

    @Implementation
    protected static Bitmap decodeBytes(byte[] data, int offset, int length, Options opts) {
        return BitmapFactory.decodeByteArray(data, offset, length, opts);
    }

    @Implementation
    protected static Bitmap decodeStream(InputStream is, byte[] tmpSpace, Options opts) {
        return BitmapFactory.decodeStream(is, null, opts);
    }

    @Implementation
    protected static Bitmap nativeCreate(int width, int height, int configNum) {
        return Bitmap.createBitmap(width, height, configNum == 0 ? Config.RGB_565 : Config.ARGB_8888);
    }

    @Implementation
    protected static Bitmap createBitmapIgnoreJavaHeap(int width, int height) {
        return Bitmap.createBitmap(width, height, Config.ARGB_8888);
    }

    @Implementation
    protected static Bitmap createBitmapIgnoreJavaHeap(int width, int height, int config) {
        return Bitmap.createBitmap(width, height, config == 1 ? Config.ARGB_8888 : Config.RGB_565);
    }
}
