package com.jalmevia.socialnetwork.util;

public final class TextUtils {

    private TextUtils() {
    }

    /** True for null or an empty string. */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
