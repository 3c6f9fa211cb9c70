/*
 * Watches an OAuth authorization page in a WebView and passes its results and progress to two
 * optional listeners, each null-checked before use. A redirect to the callback prefix is
 * intercepted, and its oauth_verifier query value is passed to the authentication listener's
 * onSuccess. Load errors go to onError. Each page start shows a wait dialog and each page finish
 * hides it through the load listener.
 */
package com.jalmevia.socialnetwork.api.picasa.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.util.Log;

public class GoogleWebClient extends WebViewClient {

    private static final String TAG = "OAuthTestActivity";
    private AuthInterface.OnAuthenticatedListener mListener;
    private OnLoadListener mOnLoadListener;

    public GoogleWebClient(Context context, AuthInterface.OnAuthenticatedListener listener,
            OnLoadListener onLoadListener) {
        mListener = listener;
        mOnLoadListener = onLoadListener;
    }

    // Intercepts the OAuth callback redirect and extracts the verifier
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading " + url);
        boolean result = false;
        // Returning true keeps the WebView from loading the callback URL itself. Any other URL
        // returns false, so the WebView loads it normally.
        if (url.startsWith("http://www.oauth-callback.example/?")) {
            Uri uri = Uri.parse(url);
            String param = uri.getQueryParameter("oauth_verifier");
            Log.i(TAG, "verifier " + param);
            // A callback without an oauth_verifier is still swallowed but reports nothing, neither
            // success nor error.
            if (param != null && mListener != null) {
                // Only the verifier argument is filled. The other arguments are passed as null,
                // and the last as 0.
                mListener.onSuccess(null, null, null, param, null, 0L);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onReceivedError " + failingUrl + " errCode " + errorCode + ", desc "
                + description);
        if (mListener != null) {
            // Every load error is reported with the fixed code -1, not the WebView's errorCode.
            mListener.onError(null, null, -1);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted " + url);
        super.onPageStarted(view, url, favicon);
        showWaitDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished " + url);
        super.onPageFinished(view, url);
        hideWaitDialog();
    }

    private void showWaitDialog() {
        if (mOnLoadListener != null) {
            mOnLoadListener.onShowDialog();
        }
    }

    private void hideWaitDialog() {
        if (mOnLoadListener != null) {
            mOnLoadListener.onDismissDialog();
        }
    }

}
