/*
 * Pairs the request token secret given at construction with the request token and verifier that
 * arrive in the callback URL, and trades them for an access token. The network exchange runs on a
 * thread started per callback, and its result is posted back through mHandler so the listener only
 * ever runs on the main looper. Neither the WebView nor the page ever sees the token.
 */
package com.jalmevia.socialnetwork.api.flickr;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleWebClient;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.TextUtils;

import java.util.HashMap;

/**
 * Watches the authorize page. When the WebView is sent to FlickrAgent.CALL_BACK, the request token
 * and verifier are traded for the access token on a worker thread, and the listener is called on
 * the main looper with onSuccess(user_nsid, username, null, token, token secret, 0). Page loads and
 * load errors go as in GoogleWebClient.
 */
public class FlickrWebClient extends GoogleWebClient {

    private static final String TAG = "FlickrWebClient";
    private AuthInterface.OnAuthenticatedListener mListener;
    /**
     * The callback URL carries only the request token and verifier, so the secret that signs the
     * exchange has to come from the constructor.
     */
    private String mRequestTokenSecret;
    private FlickrAgent mAgent;
    private Handler mHandler;

    public FlickrWebClient(Context context, AuthInterface.OnAuthenticatedListener listener,
            OnLoadListener onLoadListener, String requestTokenSecret) {
        super(context, listener, onLoadListener);
        mListener = listener;
        mRequestTokenSecret = requestTokenSecret;
        mAgent = new FlickrAgent(context, ServiceEnum.FLICKR, null);
        // Bound to the main looper so that the listener is called on the UI thread, whatever
        // thread getAccessToken ran on.
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading " + url);
        // Returning true keeps the WebView from loading the callback URL; any other URL returns
        // false and loads as usual.
        if (url.startsWith(FlickrAgent.CALL_BACK)) {
            Uri uri = Uri.parse(url);
            final String requestToken = uri.getQueryParameter("oauth_token");
            final String verifier = uri.getQueryParameter("oauth_verifier");
            // The exchange does network I/O, so it cannot run on the thread that calls
            // shouldOverrideUrlLoading.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    getAccessToken(requestToken, verifier);
                }
            });
            t.setName("get_access_token");
            t.start();
            return true;
        }
        return false;
    }

    private void getAccessToken(String requestToken, String verifier) {
        Log.i(TAG, "get access token");
        String result = mAgent.getAccessToken(requestToken, mRequestTokenSecret, verifier);
        // A null answer becomes an empty map, so token and secret are both null and the listener
        // gets onError rather than a NullPointerException.
        HashMap<String, String> values = result == null ? new HashMap<String, String>()
                : FlickrUtil.parsingResult(result);
        final String token = values.get("oauth_token");
        final String secret = values.get("oauth_token_secret");
        final String userId = values.get("user_nsid");
        final String userName = values.get("username");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener, the exchanged token is dropped.
                if (mListener == null) {
                    return;
                }
                // Later calls sign with both the token and the secret.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
                    mListener.onSuccess(userId, userName, null, token, secret, 0L);
                } else {
                    mListener.onError(null, null, -1);
                }
            }
        });
    }
}
