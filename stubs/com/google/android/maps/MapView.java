/*
 * Stand-in for the Google Maps add-on library's MapView, which is not rebuilt here: an empty
 * ViewGroup that layouts can inflate, holding only the members that Information calls. It shows no
 * map and lays out no children.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

    private final MapController mController = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
        }
    }
}
