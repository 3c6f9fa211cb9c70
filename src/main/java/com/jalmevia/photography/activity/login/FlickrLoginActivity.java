/*
 * Signs a user into Flickr through an embedded WebView and stores the resulting account. onCreate
 * shows a wait dialog and posts MSG_GET_REQUEST_TOKEN to the worker handler. The worker asks the
 * FlickrAgent for an authorization URL and request secret and hands them to initWeb on the UI
 * thread. When authentication succeeds, onSuccess posts MSG_SAVE_USER with the user id, token and
 * secret. The worker then fetches the profile with getUserInfo, saves it through UserManager and
 * fetches the buddy icon, and the activity finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.jalmevia.photography.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.api.flickr.FlickrAgent;
import com.jalmevia.socialnetwork.api.flickr.FlickrParam;
import com.jalmevia.socialnetwork.api.flickr.FlickrWebClient;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as its own certification store, authentication listener and page-load
 * listener, which is why both the agent and the web client are built with this.
 */
public class FlickrLoginActivity extends CommonActivity implements ICertificationStore, AuthInterface.OnAuthenticatedListener, OnLoadListener {
    
    /**
     * The two dialog ids, 256 and 257, only need to differ so that onCreateDialog can choose the
     * matching progress message.
     */
    private static final int DLG_WAIT_LOGIN = 256;
    private static final int DLG_WAIT_DOWNLOAD = 256+1;
    
    /**
     * The two worker message codes, 1048576 and 2097152, are told apart by the switch in
     * onHandleWorkerMessage.
     */
    private static final int MSG_GET_REQUEST_TOKEN = 1024*1024;
    private static final int MSG_SAVE_USER = 1024*1024*2;
    
    private WebView mWebView;
    
    /**
     * It is assigned in onCreate before the first worker message is posted, so the worker handler
     * finds it already set.
     */
    private FlickrAgent mAgent;
    
    @Override
    protected void onStart() {
        super.onStart();
        onEvent("activity-flickrlogin");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CommonItem titleBar = new CommonItem(R.id.title_bar, getString(R.string.title_flickr), mBackPrevIconResId, mHomeIconResId
                , new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        backToDashboard();
                    }
                });
        
        CommonItem bottomBar = new CommonItem(R.id.bottom_bar, null, 0, 0, null, null);
        
        setContentView(R.layout.facebook_login_layout, titleBar, bottomBar);
        
        setTitleIcon(R.drawable.flickr_logo_small);
        
        mAgent = new FlickrAgent(this, ServiceEnum.FLICKR, this);
        
        // The login dialog stays up until onDismissDialog runs. The token request runs on the
        // worker handler, and only the page load goes back to the UI thread.
        showDialog(DLG_WAIT_LOGIN);
        mWorkerHandler.sendEmptyMessage(MSG_GET_REQUEST_TOKEN);
    }
    
    @Override
    protected void generalOnScreenBackPressed() {
        // The cancel result is set before the base class handles the back press, so the calling
        // activity sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.generalOnScreenBackPressed();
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
    
    /**
     * This logs and reports false without storing anything; the account is kept instead through
     * UserManager in MSG_SAVE_USER.
     */
    @Override
    public boolean onSave(CertificationObject object) {
        Log.v(TAG, "save token");
        return false;
    }
    
    @Override
    public boolean onLogout(CertificationObject object) {
        // Logout and loading both go to SaveLoadUtil, with this activity as the context.
        return SaveLoadUtil.logout(this, object);
    }
    
    @Override
    public CertificationObject[] onLoad(int serviceType) {
        return SaveLoadUtil.load(this, serviceType);
    }
    
    @Override
    protected void onHandleWorkerMessage(Message msg) {
        switch (msg.what) {
        case MSG_GET_REQUEST_TOKEN:
            Log.d(TAG, "get request token, threadid " + android.os.Process.myTid());
            
            // 取得request token
            String[] authURLAndSecret = mAgent.getAuthenticationURL();
            // Expects exactly two entries, URL then secret; any other result loads no page and
            // says that the service isn't available.
            if (authURLAndSecret != null && authURLAndSecret.length == 2) {
                final String authURL = authURLAndSecret[0];
                final String authSecret = authURLAndSecret[1];
                // With an empty URL, nothing is loaded and no toast is shown, so the login dialog
                // stays visible.
                if (!TextUtils.isEmpty(authURL)) {
                    // The WebView is set up and loaded on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initWeb(authURL, authSecret);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDismissDialog();
                        Toast.makeText(FlickrLoginActivity.this, R.string.error_service_not_available, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
            
        case MSG_SAVE_USER:
            boolean saved = false;
            try {
                // The array is built by onSuccess in the order user id, token, secret. Another
                // object type or a shorter array throws here, and the finally block still runs
                // before the exception leaves the handler.
                String[] returnSet = (String[]) msg.obj;
                
                String userId = returnSet[0];
                String token = returnSet[1];
                String secret = returnSet[2];
                
                // 取得user名稱
                UserEntry entry = getUserInfo(userId, token, secret);
                
                if (entry != null) {
                    User user = new User(entry);
                    // saved follows only this save result. A DataCenterException from the icon
                    // steps below is printed, and the result stays RESULT_OK.
                    boolean saveResult = UserManager.instance().saveUser(this, user, true);
                    saved = saveResult;
                    
                    if (saveResult) {
                        // The icon download and the reload from the database are tried only after
                        // a successful save.
                        try {
                            // 下載user的buddy icon
                            mDataCenter.downloadBuddyIcon(user);
                            // 重新讀取user，讓user裡面的buddy icon存在
                            mDataCenter.reGetUserFromDB(user.mServiceType);
                        } catch (DataCenterException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
            } finally {
                // Runs even when getUserInfo returned null or the save failed, which finish with
                // RESULT_CANCELED.
                dismissDialog(DLG_WAIT_DOWNLOAD);
                setResult(saved ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
            break;
        }
    }

    @Override
    public void onSuccess(String userId, String username, String password, String token, String secret, long time) {
        // 保存user，完成後會再執行取得buddy icon url的request
        showDialog(DLG_WAIT_DOWNLOAD);
        // The array order user id, token, secret is the order that MSG_SAVE_USER unpacks; the
        // token and secret are handed on to getUserInfo.
        Message.obtain(mWorkerHandler, MSG_SAVE_USER, new String[] {userId, token, secret}).sendToTarget();
    }
    
    @Override
    public void onError(String username, String password, int errorCode) {
    }
    
    private void initWeb(String authUrl, String authSecret) {
        mWebView = (WebView) findViewById(R.id.webview);
        
        // 先清除web上的cookie
        Util.clearCookies(this);
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setVisibility(View.VISIBLE);
        // The request secret goes to the web client, which gets this activity in each of its three
        // listener and store arguments.
        mWebView.setWebViewClient(new FlickrWebClient(this, this, this, authSecret));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(authUrl);
    }

    @Override
    public void onShowDialog() {
        try {
            showDialog(DLG_WAIT_LOGIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDismissDialog() {
        // dismissDialog throws IllegalArgumentException for a dialog that was never shown. Both
        // helpers catch any exception, so an early or repeated call only prints a stack trace.
        try {
            dismissDialog(DLG_WAIT_LOGIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Each known id gets its own ProgressDialog with a matching message; any other id falls
        // through to CommonActivity.
        if (id == DLG_WAIT_LOGIN) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.msg_load_wait));
        } else if (id == DLG_WAIT_DOWNLOAD) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.bottom_msg_download_user_icon));
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * 取得user的名稱和buddy icon url
     * @param uid       user id
     * @param token     oauth token
     * @param secret    oauth secret
     * @return          user資料，失敗時為null
     */
    public UserEntry getUserInfo(String uid, String token, String secret) {
        try {
            // 取得使用者資訊
            ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
            // With format set to json and nojsoncallback set to 1, Flickr returns bare JSON
            // instead of a JSONP callback wrapper, so JSONObject can parse result.content
            // directly.
            params.add(new FlickrParam("user_id", uid));
            params.add(new FlickrParam("method", "flickr.people.getInfo"));
            params.add(new FlickrParam("format", "json"));
            params.add(new FlickrParam("nojsoncallback", "1"));
            
            // The header step gets the same method, endpoint and parameter list as the request
            // below; under OAuth signing, these must stay in agreement.
            FlickrAgent.generateAuthHeader("POST", "https://www.flickr.com/services/rest", token, secret, params);
            
            Operation result = new Operation();
            FlickrAgent.request("POST", "https://www.flickr.com/services/rest", params, result);
            
            // A null body gives null here, and text that does not parse as JSON also gives null.
            if (result.content == null)
                return null;
            
            JSONObject userObject = null;
            try {
                userObject = new JSONObject(result.content);
            } catch (JSONException e) {
                return null;
            }
            
            // A reply without person, such as a Flickr error object, falls through to the final
            // return null. A missing field inside person throws JSONException, which the outer
            // catch logs before returning null.
            if (userObject.has("person")) {
                JSONObject person = userObject.getJSONObject("person");
                
                String id = person.getString("id");
                String nsid = person.getString("nsid");
                String screenName = person.getJSONObject("username").getString("_content");
                int iconServer = person.getInt("iconserver");
                int iconFarm = person.getInt("iconfarm");
                
                UserEntry entry = new UserEntry();
                entry.mUserId = id;
                entry.mUserName = screenName;
                entry.mServiceType = ServiceEnum.FLICKR.type();
                entry.mBuddyIconUrl = "http://farm" + iconFarm + ".staticflickr.com/" + iconServer + "/buddyicons/" + nsid + ".jpg";
                entry.mIsAuthenticated = true;
                // The entry carries the access token and secret along with the profile, and
                // mDateUpdated stamps the time of this lookup.
                entry.mSecret = secret;
                entry.mToken = token;
                entry.mDateUpdated = System.currentTimeMillis();
                
                Log.d("FlickrLoginActivity", "uid " + id + ", user name " + screenName + ", icon " + entry.mBuddyIconUrl);
                
                return entry;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "process getUserInfo occur error", e);
        }
        
        return null;
    }
}
