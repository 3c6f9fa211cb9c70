/*
 * Forwards each call unchanged to the android.util.Log method of the same name and returns that
 * call's int result.
 */
package com.jalmevia.util;

/**
 * Logging facade over android.util.Log, with the platform's argument order.
 */
public class Log {

    /**
     * Protected rather than private, so a package-specific subclass can extend this static-only
     * class; no instance is needed to log.
     */
    protected Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return android.util.Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
