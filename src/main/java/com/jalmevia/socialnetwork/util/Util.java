package com.jalmevia.socialnetwork.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.webkit.CookieManager;

import com.jalmevia.util.Utils;

public final class Util {

    private Util() {
    }

    /** Drops the web views' cookies, so a login page doesn't reuse an earlier session. */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** The whole stream as text, or null when the stream is null or holds no bytes. */
    public static String streamToString(InputStream stream) throws IOException {
        return stream == null ? null : Utils.inputToString(stream);
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** The extension of the path's file name, with its dot when withDot is set; "" when it has none. */
    public static String getFileExtension(String path, boolean withDot) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(withDot ? dot : dot + 1);
    }
}
