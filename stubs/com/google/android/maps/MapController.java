/*
 * Stand-in for the Google Maps add-on library's MapController, which is not rebuilt here: it holds
 * only the members that Information calls on MapView.getController(), and moves no map.
 */
package com.google.android.maps;

public class MapController {

    MapController() {
    }

    public void setCenter(GeoPoint point) {
    }

    public int setZoom(int zoomLevel) {
        return zoomLevel;
    }
}
