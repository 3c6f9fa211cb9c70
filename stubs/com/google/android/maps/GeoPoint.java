/*
 * Stand-in for the Google Maps add-on library's GeoPoint, which is not rebuilt here: a point in
 * microdegrees that keeps nothing, with only the constructor that Information calls.
 */
package com.google.android.maps;

public class GeoPoint {

    public GeoPoint(int latitudeE6, int longitudeE6) {
    }
}
