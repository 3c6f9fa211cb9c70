/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: it holds only the members that
 * com.jalmevia.util.AnalyticsHelper calls, and sends and records nothing.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> parameters) {
    }
}
