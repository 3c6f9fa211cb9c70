/*
 * Logs into Facebook by showing an OAuth dialog with type user_agent and storing the token it
 * yields. doOAuthLogin builds the authorization URL from FBLoginDialog's endpoint, app id and
 * permissions, then opens an FBLoginDialog with an inner listener. That listener dismisses the
 * dialog through the mDialog field, saves the login on success, and passes the outcome on to the
 * caller's listener if one was given. Password login does nothing and getAuthUrl returns null.
 */
package com.jalmevia.socialnetwork.api.facebook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.BaseAuth;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.Transport;
import com.jalmevia.socialnetwork.util.Log;

public class FacebookAuth extends BaseAuth {

    private static final String TAG = "FacebookAuth";

    /**
     * Assigned before show, so the inner listener's callbacks, which run after the dialog is
     * shown, find the dialog here to dismiss.
     */
    private FBLoginDialog mDialog;
    
    public FacebookAuth(Context context, ServiceEnum service, AuthInterface.AuthType type, Transport trans, ICertificationStore store) {
        super(context, service, type, trans, store);
    }

    @Override
    protected void doOAuthLogin(final AuthInterface.OnAuthenticatedListener listener) {
        Uri.Builder authBuilder = FBLoginDialog.OAUTH_ENDPOINT.buildUpon();
        authBuilder.appendQueryParameter("client_id", FBLoginDialog.APP_ID);
        // All permissions go into one comma-separated scope parameter.
        authBuilder.appendQueryParameter("scope", TextUtils.join(",", FBLoginDialog.PERMISSIONS));
        authBuilder.appendQueryParameter("type", "user_agent");
        authBuilder.appendQueryParameter("redirect_uri", "fbconnect://success");
        authBuilder.appendQueryParameter("display", "touch");
        String authURLStr = authBuilder.build().toString();
        Log.i(TAG, "auth url " + authURLStr);
        mDialog = new FBLoginDialog(mContext, authURLStr, new AuthInterface.OnAuthenticatedListener() {

            @Override
            public void onError(String userId, String userPwd, int errorCode) {
                // The dialog is dismissed before the caller hears of the error; with a null
                // listener the error is simply dropped.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onError(userId, userPwd, errorCode);
                }
            }

            @Override
            public void onSuccess(String userId, String userName,
                    String userPwd, String token, String secret, long time) {
                mDialog.dismiss();
                // The user is saved as "me", and time is stored as its decimal string, before the
                // listener hears of the login, so that it finds the login stored.
                saveAuthInfo(token, "me", "me", userPwd, String.valueOf(time));
                if (listener != null) {
                    // The secret is always passed on as null.
                    listener.onSuccess(userId, userName, userPwd, token, null, time);
                }
            }
            
        });
        mDialog.show();
    }

    /**
     * Never calls the listener, so a caller using this path never hears back.
     */
    @Override
    protected void doClientLogin(String userId, String userPwd, AuthInterface.OnAuthenticatedListener listener) {
    }

    @Override
    public String getAuthUrl() {
        // The auth URL is built inside doOAuthLogin instead, so callers always get null here.
        return null;
    }
}
