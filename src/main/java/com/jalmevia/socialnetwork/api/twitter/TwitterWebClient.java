/*
 * Watches a WebView during OAuth authorization and finishes the exchange once the browser is sent
 * to the callback address. onPageStarted takes oauth_verifier from that URL and starts a worker
 * thread. The worker trades the request token pair and verifier for an access token through
 * TwitterAgent.getAccessToken, then parses the form-encoded answer. It posts onSuccess or onError
 * to the main looper through mHandler, so listener calls run on the main thread. Load errors also
 * report onError, and each page start and finish shows and hides the wait dialog.
 */
package com.jalmevia.socialnetwork.api.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.api.Operation;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.TextUtils;

import java.net.HttpURLConnection;

public class TwitterWebClient extends WebViewClient {

	private static final String TAG = "TwitterWebClient";
	private Context mContext;
	private AuthInterface.OnAuthenticatedListener mListener;
	
	private String mRequestToken;
	private String mRequestTokenSecret;
	/**
	 * Written on the main thread before the worker starts and read by the worker; Thread.start
	 * orders the write before the read.
	 */
	private String mVerifier;
	
	private Thread mGetAccessTokenThread;
	
	private TwitterAgent mAgent;
	
	private OnLoadListener mOnLoadListener;
	
	/**
	 * Reused by every exchange and reset at the start of each one.
	 */
	private Operation mOperation = new Operation();
	
	private Handler mHandler;
	
	public TwitterWebClient(Context context, String requestToken, String requestTokenSecret, AuthInterface.OnAuthenticatedListener listener, OnLoadListener onLoadListener) {
		this.mListener = listener;
		this.mOnLoadListener = onLoadListener;
		this.mContext = context;
		this.mRequestToken = requestToken;
		this.mRequestTokenSecret = requestTokenSecret;
		
		// Built with a null certificate store; here it is used only for getAccessToken.
		mAgent = new TwitterAgent(context, ServiceEnum.TWITTER, null);
		// Bound to the main looper so posted results reach the listener on the main thread;
		// handleMessage is empty because only post(Runnable) is used.
		mHandler = new Handler(mContext.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

			}
			
		};
	}
	
	/**
	 * Returning false lets the WebView load any URL it would navigate to here.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(TAG, "shouldOverrideUrlLoading " + url);
		return false;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onReceivedError " + failingUrl + " errCode " + errorCode + ", desc " + description);
		if (mListener != null) {
			// Load errors report -1 with null arguments.
			mListener.onError(null, null, -1);
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	private Runnable mAccessTokenGetter = new Runnable() {

		@Override
		public void run() {
		    Log.i(TAG, "get access token");
			final String requestToken = mRequestToken;
			
			// Clears the previous run's status and content before this run writes its own.
			mOperation.reset();
			mAgent.getAccessToken(requestToken, mRequestTokenSecret, mVerifier, mOperation);
			// Copied into a final local so the posted Runnable can read it.
			final int statusCode = mOperation.statusCode;
			
			// Anything but 200 is reported with the status code as it stands after the call.
			if (mOperation.statusCode != HttpURLConnection.HTTP_OK) {
				// error
				mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onError(null, null, statusCode);
                        }
                    }
				    
				});
				
			} else {
				// get success
				String[] params = TwitterUtil.split(mOperation.content, "&");
		        final String accessToken = TwitterUtil.getParameter("oauth_token", params);
		        final String accessSecret = TwitterUtil.getParameter("oauth_token_secret", params);
		        final String userId = TwitterUtil.getParameter("user_id", params);
		        final String userName = TwitterUtil.getParameter("screen_name", params);
		        Log.d(TAG, "user id " + userId + ", user name " + userName);
		        
		        // A 200 answer that lacks the token or the secret still ends in onError with -1.
		        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(accessSecret)) {
		            
		            mHandler.post(new Runnable() {

                        @Override
                        public void run() {
		                    if (mListener != null) {
		                        // The expiry argument is 0L.
		                        mListener.onSuccess(userId, userName, null, accessToken, accessSecret, 0L);
		                    }
                        }
		            });
		            
		        } else {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onError(null, null, -1);
                            }
                        }
                    });
		        }
			}
		}
		
	};

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d(TAG, "onPageStarted " + url + ", threadid " + Process.myTid());
		// Each page start with the callback prefix starts a new thread, unless an exchange is still
		// running. A later callback load runs the exchange again on the same mOperation.
		if (url.startsWith(TwitterAgent.CALL_BACK)
				&& (mGetAccessTokenThread == null || !mGetAccessTokenThread.isAlive())) {
			// This is null when the callback URL has no oauth_verifier query parameter.
			mVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			mGetAccessTokenThread = new Thread(mAccessTokenGetter);
			mGetAccessTokenThread.setName("get_access_token");
			mGetAccessTokenThread.start();
		}
		super.onPageStarted(view, url, favicon);
		
		// The wait dialog is shown on every page start, including the callback load, and hidden
		// again in onPageFinished.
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
