/*
 * Static gate around FlurryAgent analytics that reports only while the user's "improve app" choice
 * allows it. The choice is stored in default SharedPreferences under PREF_KEY, read once into
 * sCheckHelp and then served from there; changeImproveSetting updates both. startSession stores
 * the context that later onPageView and onEvent calls check against, so those calls log nothing
 * until a session has been started with a non-null context. Each Flurry call catches
 * NoClassDefFoundError, so a missing Flurry library is logged instead of crashing the app.
 */
package com.jalmevia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AnalyticsHelper {

    private static final String KEY = "YOUR_FLURRY_API_KEY";

    private static final String PREF_KEY = "improve_app";

    /**
     * Caches the choice as STAT_HELP, STAT_NOT_HELP or STAT_NOT_DECIDE. It starts undecided, so
     * the first checkHelp call with a context reads preferences.
     */
    private static int sCheckHelp = -1;

    private static final int STAT_HELP = 0;
    private static final int STAT_NOT_HELP = 1;
    private static final int STAT_NOT_DECIDE = -1;

    /**
     * Set once startSession has actually started a Flurry session; endSession ends a session only
     * when this is set.
     */
    private static boolean sSessionConti;

    /**
     * Context from the last startSession, used by the event methods that take no context.
     */
    private static Context sCurrSessionContext;

    static {
        // Runs once when the class loads, turning off Flurry's own log output before any session
        // starts.
        FlurryAgent.setLogEnabled(false);
    }

    /**
     * Returns false for a null context, whatever the cached choice. Otherwise it loads the choice
     * on first use and answers from the cache afterwards.
     */
    public static boolean checkHelp(Context context) {
        if (context != null) {
            if (sCheckHelp == STAT_NOT_DECIDE) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                boolean tmpBoolean = true;
                // An absent preference counts as agreeing, so reporting is on until the user opts
                // out.
                if (!sp.contains(PREF_KEY)) {
                    tmpBoolean = true;
                } else {
                    tmpBoolean = sp.getBoolean(PREF_KEY, true);
                }
                sCheckHelp = tmpBoolean ? STAT_HELP : STAT_NOT_HELP;
            }
            if (sCheckHelp == STAT_HELP) {
                return true;
            } else if (sCheckHelp == STAT_NOT_HELP) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts a session without consulting the user's choice and without setting sSessionConti.
     */
    public static void forceStartSession(Context context) {
        try {
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(context, KEY);
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void forceEndSession(Context context) {
        try {
            FlurryAgent.onEndSession(context);
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void startSession(Context context) {
        try {
            // Stored even when reporting is declined, so later events still check the choice
            // against this context.
            sCurrSessionContext = context;
            if (checkHelp(context)) {
                FlurryAgent.setReportLocation(false);
                FlurryAgent.onStartSession(context, KEY);
                sSessionConti = true;
            }
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void endSession(Context context) {
        try {
            if (AnalyticsHelper.checkHelp(context)) {
                if (sSessionConti) {
                    FlurryAgent.onEndSession(context);
                }
            }
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void onPageView() {
        try {
            if (AnalyticsHelper.checkHelp(sCurrSessionContext)) {
                FlurryAgent.onPageView();
            }
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void onEvent(String event) {
        try {
            if (AnalyticsHelper.checkHelp(sCurrSessionContext)) {
                FlurryAgent.logEvent(event);
            }
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void onEvent(String event, String key, String value) {
        try {
            if (AnalyticsHelper.checkHelp(sCurrSessionContext)) {
                // Flurry takes event parameters as a map; here the map holds a single key/value
                // pair.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(key, value);
                FlurryAgent.logEvent(event, map);
            }
        } catch (NoClassDefFoundError e) {
            Log.e("AnalyticsHelper", "", e);
        }
    }

    public static void changeImproveSetting(Context context, boolean isAgree) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // The cache is updated before the write, so checkHelp reflects the change immediately;
        // commit writes synchronously.
        sCheckHelp = isAgree ? STAT_HELP : STAT_NOT_HELP;
        edit.putBoolean(PREF_KEY, isAgree);
        edit.commit();
    }

    public static boolean isAgreeHelpImprove(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads preferences directly, bypassing sCheckHelp, with the same default of true when the
        // value is unset.
        return sp.contains(PREF_KEY) ? sp.getBoolean(PREF_KEY, true) : true;
    }
}
