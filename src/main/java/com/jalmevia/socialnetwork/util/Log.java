package com.jalmevia.socialnetwork.util;

/**
 * Logging of the socialnetwork packages: com.jalmevia.util.Log's facade over android.util.Log.
 */
public final class Log extends com.jalmevia.util.Log {

    private Log() {
    }
}
