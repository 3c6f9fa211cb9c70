/*
 * Groups the basic cancel contract with two cancelable getters: one returns a Bitmap and may throw
 * DecodeFailException, the other returns a boolean.
 */
package com.jalmevia.decode;

import android.graphics.Bitmap;

public class Cancelable {

    public static interface IGetBitmap_cancelable extends ICancelable {
        public Bitmap get() throws DecodeFailException;
    }

    public static interface IGetBoolean_cancelable extends ICancelable {
        public boolean get();
    }

    public static interface ICancelable {
        public boolean cancel();
    }
}
