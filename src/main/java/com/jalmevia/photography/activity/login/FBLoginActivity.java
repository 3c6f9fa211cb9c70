/*
 * Signs a user in to Facebook in an embedded WebView and stores the resulting account. onCreate
 * sets up the bars, and initWebView loads the OAuth dialog with the app id, the joined permissions
 * and a fbconnect redirect. The FacebookWebClient reports back through the listener interfaces
 * this activity implements: its dialog callbacks show or hide the login wait dialog, and onSuccess
 * shows the download dialog and posts the token as message 0. onHandleWorkerMessage uses the token
 * to fetch the Graph profile through getUserInfo and getContent, then saves the user, fetches the
 * buddy icon and finishes with the outcome.
 */
package com.jalmevia.photography.activity.login;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.CommonActivity;
import com.jalmevia.photography.data.DataCenterException;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.api.Operation;
import com.jalmevia.socialnetwork.api.SaveLoadUtil;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.Transport;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.api.facebook.FBLoginDialog;
import com.jalmevia.socialnetwork.api.facebook.FacebookWebClient;
import com.jalmevia.socialnetwork.util.URI;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FBLoginActivity extends CommonActivity implements ICertificationStore,
        AuthInterface.OnAuthenticatedListener, OnLoadListener {

    private WebView mWebView;

    /**
     * Dialog ids handled by onCreateDialog. The login dialog follows the web client's callbacks,
     * and the download dialog covers the period from onSuccess until the worker message finishes.
     */
    private static final int DLG_WAIT_LOGIN = 256;
    private static final int DLG_WAIT_DOWNLOAD = 257;

    private static final URI GRAPH_BASE_URI = URI.parse("https://graph.facebook.com/");

    @Override
    protected void onStart() {
        super.onStart();

        onEvent("activity-fblogin");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonItem titleItem = new CommonItem(R.id.title_bar, getString(R.string.title_facebook), mBackPrevIconResId,
                mHomeIconResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FBLoginActivity.this.finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToDashboard();
                    }
                });

        CommonItem bottomItem = new CommonItem(R.id.bottom_bar, null, 0, 0, null, null);

        setContentView(R.layout.facebook_login_layout, titleItem, bottomItem);

        setTitleIcon(R.drawable.facebook_logo_small);

        initWebView();
    }

    /**
     * A back press from the screen reports RESULT_CANCELED, the same result the worker path gives
     * when nothing was saved.
     */
    @Override
    protected void generalOnScreenBackPressed() {
        setResult(RESULT_CANCELED);
        super.generalOnScreenBackPressed();
    }

    /**
     * The user_agent type asks for the token to come back on the fbconnect redirect. The page uses
     * JavaScript, so it is enabled before the URL loads.
     */
    private void initWebView() {
        Uri.Builder b = FBLoginDialog.OAUTH_ENDPOINT.buildUpon();
        b.appendQueryParameter("client_id", FBLoginDialog.APP_ID);
        b.appendQueryParameter("scope", TextUtils.join(",", FBLoginDialog.PERMISSIONS));
        b.appendQueryParameter("type", "user_agent");
        b.appendQueryParameter("redirect_uri", "fbconnect://success");
        b.appendQueryParameter("display", "touch");
        String auth_url = b.build().toString();

        Log.i(TAG, "auth url " + auth_url);

        // clear some cookies
        Util.clearCookies(this);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setVisibility(View.VISIBLE);
        // The activity is passed for all three of the client's parameters, since it implements the
        // store, authentication and load interfaces.
        mWebView.setWebViewClient(new FacebookWebClient(this, this, this));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(auth_url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSave(CertificationObject obj) {
        Log.v(TAG, "save token");
        return false;
    }

    @Override
    public boolean onLogout(CertificationObject obj) {
        return SaveLoadUtil.logout(this, obj);
    }

    @Override
    public CertificationObject[] onLoad(int service) {
        return SaveLoadUtil.load(this, service);
    }

    @Override
    public void onError(String errorMethod, String errorReason, int retry) {
    }

    /**
     * Message 0 carries the access token from onSuccess. The finally block also runs on the early
     * return after a failed lookup, so the wait dialog is always dismissed. The result is
     * RESULT_OK only when the user was saved, and RESULT_CANCELED otherwise.
     */
    @Override
    protected void onHandleWorkerMessage(Message msg) {
        switch (msg.what) {
        case 0:
            boolean saved = false;
            try {
                String access_token = (String) msg.obj;
                // The lookup always targets the Graph "me" path, so the profile belongs to whoever
                // owns the token.
                UserEntry entry = getUserInfo("me", access_token);
                if (entry == null) {
                    Toast.makeText(this, R.string.toast_msg_login_fail, Toast.LENGTH_LONG).show();
                    return;
                }

                // The Graph response carries no token, so the one from the login is attached
                // before the entry becomes a User.
                entry.mToken = access_token;

                Log.v(TAG, "access token received");

                if (entry != null) {
                    User user = new User(entry);
                    // The icon download and the reload from the database run only after a
                    // successful save. A DataCenterException there is printed but leaves saved
                    // true.
                    boolean result = UserManager.instance().saveUser(this, user, true);
                    saved = result;
                    if (result) {
                        try {
                            boolean downloadBuddyIcon = mDataCenter.downloadBuddyIcon(user);
                            Log.d(TAG, "download buddy icon result " + downloadBuddyIcon);
                            mDataCenter.reGetUserFromDB(user.mServiceType);
                        } catch (DataCenterException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                dismissDialog(DLG_WAIT_DOWNLOAD);
                setResult(saved ? RESULT_OK : RESULT_CANCELED);
                finish();
            }

            break;
        }
    }

    @Override
    public void onSuccess(String uid, String userName, String userNamePrefix, String access_token,
            String expires_in, long tokenExpire) {
        // The wait dialog is shown before the message is sent, and the finally block in
        // onHandleWorkerMessage dismisses it.
        showDialog(DLG_WAIT_DOWNLOAD);
        Message.obtain(mWorkerHandler, 0, access_token)
                .sendToTarget();
    }

    /**
     * Builds the me request with the token and format=json, then maps id, name and updated_time
     * only when each key is present. It returns null when no content came back, the body is not a
     * JSON object, or anything else throws.
     */
    public UserEntry getUserInfo(String uid, String token) {
        try {
            URI.Builder builder = GRAPH_BASE_URI.buildUpon();
            builder.appendEncodedPath("me");
            builder.appendQueryParameter("access_token", token);
            builder.appendQueryParameter("format", "json");
            URI uri = builder.build();

            Log.i(TAG, "get userinfo");

            Operation op = new Operation();
            getContent(uri, op);

            if (op.content != null) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(op.content);
                } catch (JSONException e) {
                    Log.e(TAG, "parse JSONObject occur error", e);
                    return null;
                }
                
                try {
                    UserEntry entry = new UserEntry();

                    if (jo.has("id")) {
                        String id = jo.getString("id");
                        entry.mUserId = id;
                        // The icon address is the picture path under the Graph host for this id.
                        entry.mBuddyIconUrl = "http://graph.facebook.com/" + id + "/picture";
                        Log.d(TAG, "user id " + id);
                    }

                    if (jo.has("name")) {
                        String n = jo.getString("name");
                        entry.mUserName = n;
                        Log.d(TAG, "name " + n);
                    }

                    if (jo.has("updated_time")) {
                        entry.mDateUpdated = parseAtomTimestamp(jo.getString("updated_time"));
                        Log.d(TAG, "update time " + entry.mDateUpdated);
                    }

                    // The service type and the authenticated flag are set even when none of the
                    // optional keys were present.
                    entry.mServiceType = ServiceEnum.FACEBOOK.type();
                    entry.mIsAuthenticated = true;
                    return entry;
                } catch (Exception e) {
                    Log.e(TAG, "parse JSONObject occur error", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "process getUserInfo occur error", e);
        }
        return null;
    }

    @Override
    public void onShowDialog() {
        try {
            // Exceptions from showDialog and dismissDialog are printed rather than thrown.
            // dismissDialog throws for a dialog that was never shown, so a callback arriving out
            // of order cannot crash the screen.
            showDialog(DLG_WAIT_LOGIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismissDialog() {
        try {
            dismissDialog(DLG_WAIT_LOGIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        // Both wait dialogs are new progress dialogs that differ only in their message, and any
        // other id goes to the base class.
        if (id == DLG_WAIT_LOGIN) {
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.msg_load_wait));
        } else if (id == DLG_WAIT_DOWNLOAD) {
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.bottom_msg_download_user_icon));
        } else {
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Everything from the first '+' onward is cut off and ".000Z" is appended before parsing as
     * RFC 3339 in UTC. For example, "2012-03-04T05:06:07+0000" becomes "2012-03-04T05:06:07.000Z"
     * and yields that instant in milliseconds. A string with no '+' returns 0.
     */
    private long parseAtomTimestamp(String str) {
        long ts = 0;
        int index = str.indexOf("+");
        if (index != -1) {
            String fstr = str.substring(0, index);
            fstr += ".000Z";
            Time t = new Time();
            t.parse3339(fstr);
            ts = t.toMillis(true);
        }
        return ts;
    }

    /**
     * Results are reported through op, not a return value. statusCode and errMsg are set from the
     * response, and content is set only when the body parses as JSON without an error object. Any
     * exception is logged and leaves content unset, which getUserInfo reads as failure.
     */
    private void getContent(URI uri, Operation op) {
        try {
            Transport trans = new Transport();
            HttpURLConnection conn = trans.httpGetJavaNet(uri.toString(), null);
            InputStream in = null;
            try {
                int statCode = conn.getResponseCode();
                Log.i(TAG, "response code " + statCode);
                op.statusCode = statCode;
                op.errMsg = conn.getResponseMessage();
                in = conn.getInputStream();
                op.statusCode = statCode;
                if (statCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "error when getContent " + statCode);
                    op.errMsg = conn.getResponseMessage();
                    in = conn.getInputStream();

                    String input = Util.streamToString(in);
                    if (transToJSONAndCheckStat(input, op)) {
                        op.content = input;
                    }
                } else {
                    op.errMsg = conn.getResponseMessage();
                    in = conn.getInputStream();

                    String input = Util.streamToString(in);
                    if (transToJSONAndCheckStat(input, op)) {
                        op.content = input;
                    }
                }
            } finally {
                // The stream is closed and the connection is disconnected whether the read
                // succeeded or threw.
                closeInputStream(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Returns false when the body has an "error" object and copies its message into op.errMsg. It
     * throws JSONException when the body is not a JSON object, or when the error lacks a type or
     * message.
     */
    private boolean transToJSONAndCheckStat(String input, Operation op) throws JSONException,
            IllegalArgumentException {
        Log.i(TAG, "json string " + input);
        JSONObject json = new JSONObject(input);
        if (json.has("error")) {
            JSONObject error_obj = json.getJSONObject("error");
            String errType = error_obj.getString("type");
            String errMsg = error_obj.getString("message");
            op.errMsg = errMsg;
            Log.e(TAG, "error type " + errType + ", error message " + errMsg);
            return false;
        }
        return true;
    }

    /**
     * A null stream is skipped, and a failure while closing is only printed.
     */
    private void closeInputStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
