package com.jalmevia.util;

import java.util.List;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

/**
 * Looks up the address of a latitude and longitude off the main thread and hands it to the
 * callback on the main thread: the address lines joined by ", ", or "" when there is none.
 */
public class ReverseGeocoderTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ReverseGeocoderTask";

    public interface Callback {
        public void onComplete(String result);
    }

    private final Geocoder mGeocoder;
    private final float mLat;
    private final float mLng;
    private final Callback mCallback;

    public ReverseGeocoderTask(Geocoder geocoder, float[] latlng, Callback callback) {
        mGeocoder = geocoder;
        mLat = latlng[0];
        mLng = latlng[1];
        mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder value = new StringBuilder();
        try {
            List<Address> addresses = mGeocoder.getFromLocation(mLat, mLng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (value.length() > 0) {
                        value.append(", ");
                    }
                    value.append(address.getAddressLine(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot reverse geocode", e);
        }
        return value.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        mCallback.onComplete(result);
    }
}
