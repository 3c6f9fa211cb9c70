/*
 * Signs a user in to Twitter through OAuth in a WebView and saves the account. onCreate shows a
 * wait dialog and queues MSG_GET_REQUEST_TOKEN, and the worker asks TwitterAgent for a request
 * token. On a 200 reply, the UI thread loads the authorization page for that token. The web client
 * reports the user id, name, token and secret through onSuccess, which queues MSG_SAVE_USER to
 * build, save and reload the user and then finish. The activity also acts as the agent's
 * certificate store, passing load and logout on to SaveLoadUtil.
 */
package com.jalmevia.photography.activity.login;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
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
import com.jalmevia.socialnetwork.api.twitter.TwitterAgent;
import com.jalmevia.socialnetwork.api.twitter.TwitterUtil;
import com.jalmevia.socialnetwork.api.twitter.TwitterWebClient;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

public class TwitterLoginActivity extends CommonActivity implements ICertificationStore, AuthInterface.OnAuthenticatedListener, OnLoadListener {
	
    /**
     * Dialog ids for onCreateDialog; the message ids below are a separate set.
     */
    private static final int DLG_WAIT_LOGIN = 0x100;
    private static final int DLG_WAIT_DOWNLOAD = 0x101;
    private static final int MSG_GET_REQUEST_TOKEN = 0x100000;
    private static final int MSG_SAVE_USER = 0x200000;
    
	/**
	 * Created in onCreate with this activity as its store; it fetches the request token.
	 */
	private TwitterAgent mAgent;
	
	private WebView mWebView;
	/**
	 * Filled by getRequestToken with the status code and body read in MSG_GET_REQUEST_TOKEN; the
	 * same object is reused on each call.
	 */
	private Operation mOperation = new Operation();
    
    @Override
    protected void onStart() {
    	super.onStart();
    	onEvent("activity-twitterlogin");
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "main threadid " + Process.myTid());
		super.onCreate(savedInstanceState);
		CommonItem title = new CommonItem(R.id.title_bar, getString(R.string.title_twitter), mBackPrevIconResId, mHomeIconResId, new View.OnClickListener() {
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
		CommonItem bottom = new CommonItem(R.id.bottom_bar, null, 0, 0, null, null);
        setContentView(R.layout.facebook_login_layout, title, bottom);
        setTitleIcon(R.drawable.twitter_logo_small);
        
        mAgent = new TwitterAgent(this, ServiceEnum.TWITTER, this);
        // The wait dialog stays up until the web client calls onDismissDialog, or until the
        // request token can't be had.
        showDialog(DLG_WAIT_LOGIN);
        mWorkerHandler.sendEmptyMessage(MSG_GET_REQUEST_TOKEN);
	}
    
    @Override
    protected void generalOnScreenBackPressed() {
    	// Set before the superclass runs, so the caller sees a cancel when the user backs out.
    	setResult(RESULT_CANCELED);
    	super.generalOnScreenBackPressed();
    }
    
    /**
     * Appends the request token to the authorize URL, for example the base plus "?oauth_token=a".
     * It clears cookies so no earlier session is reused and gives the web client both token
     * halves. It touches views, so it is called on the UI thread.
     */
    private void initWebView(String requestToken, String requestTokenSecret) {
		Uri.Builder builder = TwitterAgent.AUTHORIZE_TOKEN_URL.buildUpon();
		builder.appendQueryParameter("oauth_token", requestToken);
		
		String authUrl = builder.build().toString();
		Log.i(TAG, "auth url " + authUrl);
		Util.clearCookies(this);
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new TwitterWebClient(this, requestToken, requestTokenSecret, this, this));
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.loadUrl(authUrl);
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
	public boolean onSave(CertificationObject object) {
		Log.v(TAG, "save");
		return false;
	}

	@Override
	public boolean onLogout(CertificationObject object) {
		return SaveLoadUtil.logout(this, object);
	}

	@Override
	public CertificationObject[] onLoad(int serviceType) {
		return SaveLoadUtil.load(this, serviceType);
	}

	/**
	 * Left empty, so an error from the web client leaves the page as it is.
	 */
	@Override
	public void onError(String username, String password, int errorCode) {
	}

	@Override
	protected void onHandleWorkerMessage(Message msg) {
		final int what = msg.what;
		if (what == MSG_SAVE_USER) {
			boolean saved = false;
			try {
				// The order userId, userName, token, secret is fixed by the array built in
				// onSuccess.
				String[] returnSet = (String[]) msg.obj;
				final String userId = returnSet[0];
				final String userName = returnSet[1];
				final String token = returnSet[2];
				final String secret = returnSet[3];
				
				UserEntry entry = new UserEntry();
				entry.mUserId = userId;
				entry.mUserName = userName;
				entry.mToken = token;
				entry.mSecret = secret;
				entry.mServiceType = ServiceEnum.TWITTER.type();
				// The icon URL is built from the screen name, giving a query such as
				// "screen_name=a&size=normal".
				entry.mBuddyIconUrl = TwitterAgent.GET_PROFILE_PHOTO.buildUpon()
						.appendQueryParameter("screen_name", userName)
						.appendQueryParameter("size", "normal").build().toString();
				// No server timestamp is read, so the save time is used as the update time.
				entry.mDateUpdated = System.currentTimeMillis();
				entry.mIsAuthenticated = true;
				
				User user = new User(entry);
				boolean saveResult = UserManager.instance().saveUser(TwitterLoginActivity.this, user, true);
				saved = saveResult;
				if (saveResult) {
					try {
						mDataCenter.downloadBuddyIcon(user);
						mDataCenter.reGetUserFromDB(user.mServiceType);
					} catch (DataCenterException e) {
						e.printStackTrace();
					}
				}
			} finally {
				// Every path dismisses the dialog and finishes: with RESULT_OK once the user is
				// saved, even if the icon download failed, and with RESULT_CANCELED otherwise.
				dismissDialog(DLG_WAIT_DOWNLOAD);
				setResult(saved ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		} else if (what == MSG_GET_REQUEST_TOKEN) {
    		Log.d(TAG, "get request token, threadid " + Process.myTid());
    		// A blocking call on the worker; mOperation holds the reply afterwards.
    		mAgent.getRequestToken(mOperation);
    		// Only a 200 response moves on. The form-encoded body, such as
    		// "oauth_token=a&oauth_token_secret=b", is split on "&" and both values are kept.
    		if (mOperation.statusCode == 200) {
    			final String rspMsg = mOperation.content;
    			final String[] requestTokenSet = TwitterUtil.split(rspMsg, "&");
    			final String requestToken = TwitterUtil.getParameter("oauth_token", requestTokenSet);
    			final String requestTokenSecret = TwitterUtil.getParameter("oauth_token_secret", requestTokenSet);
    			
    			// The WebView is set up and loaded on the UI thread.
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					initWebView(requestToken, requestTokenSecret);
    				}
    			});
    		} else {
    			// Any other status dismisses the wait dialog and shows a toast, while the activity
    			// stays open.
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					onDismissDialog();
    					Toast.makeText(TwitterLoginActivity.this, R.string.error_service_not_available, Toast.LENGTH_LONG).show();
    				}
    			});
    		}
		}
	}
	
	@Override
	public void onSuccess(String userId, String username,
			String password, String token, String secret, long time) {
		// The download dialog covers the save; MSG_SAVE_USER dismisses it in its finally block.
		showDialog(DLG_WAIT_DOWNLOAD);
		Message.obtain(mWorkerHandler, MSG_SAVE_USER, 
				new String[]{userId, username, token, secret}).sendToTarget();
	}
	
	/**
	 * Exceptions from showDialog and dismissDialog, such as dismissing an id that was never shown,
	 * are logged and not thrown.
	 */
	public void onShowDialog() {
    	try {
    		showDialog(DLG_WAIT_LOGIN);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void onDismissDialog() {
    	try {
			dismissDialog(DLG_WAIT_LOGIN);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Each progress dialog is built the first time its id is shown; any other id goes to the
		// superclass.
		if (id == DLG_WAIT_LOGIN) {
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.msg_load_wait));
			dialog = d;
		} else if (id == DLG_WAIT_DOWNLOAD) {
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.bottom_msg_download_user_icon));
			dialog = d;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

}
