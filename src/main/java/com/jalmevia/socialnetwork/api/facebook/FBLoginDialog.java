/*
 * Shows the given login URL in a WebView that fills a dialog with no title bar. The constructor
 * only stores the URL and the listener, and onCreate builds the view and starts the load, so
 * nothing is fetched until the dialog is first shown.
 */
package com.jalmevia.socialnetwork.api.facebook;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.ServiceEnum;

/**
 * Facebook's login page in a dialog. FacebookWebClient catches the redirect to fbconnect://success
 * and hands the token to the listener.
 */
public class FBLoginDialog extends Dialog {

    public static final Uri OAUTH_ENDPOINT = Uri.parse("https://graph.facebook.com/oauth/authorize");
    /**
     * APP_ID and APP_SECRET are read from ServiceEnum once, when the class is loaded.
     */
    public static final String APP_ID = ServiceEnum.FACEBOOK.appId();
    public static final String APP_SECRET = ServiceEnum.FACEBOOK.secret();
    /** Albums and photos are read, albums created and photos posted. */
    public static final String[] PERMISSIONS = new String[] {"user_photos", "publish_stream"};

    private String mUrl;
    private AuthInterface.OnAuthenticatedListener mListener;

    public FBLoginDialog(Context context, String url, AuthInterface.OnAuthenticatedListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new FacebookWebClient(getContext(), mListener, null));
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(mUrl);
    }
}
