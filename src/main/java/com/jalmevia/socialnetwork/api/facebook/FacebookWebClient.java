package com.jalmevia.socialnetwork.api.facebook;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleWebClient;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.TextUtils;

/**
 * Watches the login page. When the WebView is sent to fbconnect://success, the access token and
 * its lifetime are read from the fragment (or the query) and handed to the listener as
 * onSuccess(null, null, null, token, expires_in, expiry time in ms or 0); an error there gives
 * onError(null, null, -1). Page loads and load errors go as in GoogleWebClient.
 */
public class FacebookWebClient extends GoogleWebClient {

    private static final String TAG = "FacebookWebClient";
    private static final String REDIRECT_URI = "fbconnect://success";

    private AuthInterface.OnAuthenticatedListener mListener;

    public FacebookWebClient(Context context, AuthInterface.OnAuthenticatedListener listener,
            OnLoadListener onLoadListener) {
        super(context, listener, onLoadListener);
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading " + url);
        if (url.startsWith(REDIRECT_URI)) {
            // The user_agent flow puts the values after '#'; read them as a query.
            Uri uri = Uri.parse(url.replace('#', url.indexOf('?') < 0 ? '?' : '&'));
            String token = uri.getQueryParameter("access_token");
            String expiresIn = uri.getQueryParameter("expires_in");
            if (mListener != null) {
                if (TextUtils.isEmpty(token)) {
                    Log.e(TAG, "login fail " + uri.getQueryParameter("error_reason"));
                    mListener.onError(null, null, -1);
                } else {
                    mListener.onSuccess(null, null, null, token, expiresIn, expiryTime(expiresIn));
                }
            }
            return true;
        }
        return false;
    }

    /** expires_in is in seconds; "0" or none means the token does not expire, given as 0. */
    private static long expiryTime(String expiresIn) {
        try {
            long seconds = Long.parseLong(expiresIn);
            return seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
