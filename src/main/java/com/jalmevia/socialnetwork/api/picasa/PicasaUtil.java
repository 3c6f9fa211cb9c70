package com.jalmevia.socialnetwork.api.picasa;

import android.text.format.Time;

public class PicasaUtil {

    /** An Atom (RFC 3339) time such as 2012-01-01T00:00:00.000Z in milliseconds; 0 for null or bad input. */
    public static long parseAtomTimestamp(String time) {
        if (time == null) {
            return 0;
        }
        Time t = new Time();
        try {
            t.parse3339(time);
        } catch (android.util.TimeFormatException e) {
            return 0;
        }
        return t.toMillis(true);
    }
}
