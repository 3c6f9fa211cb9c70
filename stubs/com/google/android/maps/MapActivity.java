/*
 * Stand-in for the Google Maps add-on library's MapActivity, which is not rebuilt here: a plain
 * Activity holding only the member that InformationActivity overrides.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
