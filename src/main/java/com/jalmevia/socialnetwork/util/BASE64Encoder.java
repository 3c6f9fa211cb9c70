package com.jalmevia.socialnetwork.util;

import android.util.Base64;

public final class BASE64Encoder {

    private BASE64Encoder() {
    }

    /** Standard Base64 with padding and no line breaks, as oauth_signature wants it. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
