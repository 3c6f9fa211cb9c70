/*
 * Checked exception for failed decoding, with an optional message and cause; it is caught around
 * Photo.miniThumbBitmap in the cache code.
 */
package com.jalmevia.decode;

public class DecodeFailException extends Exception {

    private static final long serialVersionUID = 3195063892116077392L;

    public DecodeFailException() {
    }

    public DecodeFailException(String detailMessage) {
        super(detailMessage);
    }

    public DecodeFailException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
