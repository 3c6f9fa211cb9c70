/*
 * Static helpers for the Flickr agent that hand encoding, decoding, splitting, stream reading and
 * closing to TwitterUtil and Util. Flickr requests and answers are therefore handled the same way
 * as Twitter's. It also builds buddy-icon URLs and joins OAuth parameters into one string.
 */
package com.jalmevia.socialnetwork.api.flickr;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.jalmevia.socialnetwork.api.twitter.TwitterUtil;
import com.jalmevia.socialnetwork.util.Util;

/**
 * Flickr's OAuth helpers; the encoding is the same OAuth encoding that Twitter's uses.
 */
class FlickrUtil {

    static String buddyIconGenerator(int farm, int server, String nsid) {
        return "http://farm" + farm + ".staticflickr.com/" + server + "/buddyicons/" + nsid + ".jpg";
    }

    static String encode(String value) {
        return TwitterUtil.encode(value);
    }

    /** The decoded pairs of a "k=v&k=v" answer. */
    static HashMap<String, String> parsingResult(String result) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : TwitterUtil.split(result, "&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs that have no '=' and pairs with an empty name such as "=x". A
            // repeated name keeps its last value.
            if (eq > 0) {
                // The value is everything after the first '=', so "a=b=c" maps a to "b=c".
                map.put(TwitterUtil.decode(pair.substring(0, eq)), TwitterUtil.decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    static String asString(InputStream in) throws IOException {
        return TwitterUtil.asString(in, "UTF-8");
    }

    static void close(Closeable c) {
        Util.closeSilently(c);
    }

    /**
     * Joins the params in list order with sep between them, and an empty list gives "". Names are
     * never quoted; with quote, each encoded value is wrapped in double quotes. For example,
     * [(a,1),(b,2)] with ", " and true gives a="1", b="2".
     */
    static String encodeParameters(ArrayList<FlickrParam> params, String sep, boolean quote) {
        StringBuilder buf = new StringBuilder();
        for (FlickrParam param : params) {
            if (buf.length() != 0) {
                buf.append(sep);
            }
            buf.append(encode(param.getName())).append('=');
            buf.append(quote ? "\"" + encode(param.getValue()) + "\"" : encode(param.getValue()));
        }
        return buf.toString();
    }
}
