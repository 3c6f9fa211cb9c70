/*
 * Signs a user in to Picasa Web Albums through three-legged OAuth in a WebView, then fetches and
 * stores the account. The work runs as a chain of messages in onHandleWorkerMessage. It first gets
 * an unauthorized request token into mOAuthParams and turns it into an authorization URL that the
 * UI thread loads. Once onSuccess reports back, it trades the returned verifier for an access
 * token. A signed GET to the user feed then yields a UserEntry that is saved with the token pair,
 * and the activity finishes with RESULT_OK or RESULT_CANCELED. mOAuthParams carries the tokens
 * from step to step, so the steps must run in this order, while mHandler shows error toasts on the
 * UI thread.
 */
package com.jalmevia.photography.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.jalmevia.socialnetwork.api.OnLoadListener;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.api.picasa.PicasaUtil;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleOAuthHelper;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleOAuthParameters;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleWebClient;
import com.jalmevia.socialnetwork.api.picasa.oauth.OAuthException;
import com.jalmevia.socialnetwork.api.picasa.oauth.OAuthHmacSha1Signer;
import com.jalmevia.socialnetwork.util.JSONObjWrapper;
import com.jalmevia.socialnetwork.util.Preconditions;
import com.jalmevia.socialnetwork.util.URI;
import com.jalmevia.socialnetwork.util.Util;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public class PicasaLoginActivity extends CommonActivity implements AuthInterface.OnAuthenticatedListener, OnLoadListener {

	private static final String TAG = "OAuthTestActivity";
	private static final String CONSUMER_KEY = ServiceEnum.PICASA.apiKey();
	private static final String CONSUMER_SECRET = ServiceEnum.PICASA.secret();
	/**
	 * Sent as the OAuth callback when the request token is fetched.
	 */
	private static final String CALLBACK_URL = "http://www.oauth-callback.example";
	/**
	 * Sent as the scope of the request token, so the tokens obtained cover the Picasa data API.
	 */
	private static final String SCOPE = "http://picasaweb.google.com/data/";
	/**
	 * Feed of the signed-in user; getUserInfo adds its query parameters to this base.
	 */
	private static final String FEED_BASE = "https://picasaweb.google.com/data/feed/api/user/default/";
	private static final URI FEED_URI = URI.parse(FEED_BASE);
	
	/**
	 * Worker steps in the order they run: request token, authorization page, access token, user
	 * download; MSG_SHOW_ERROR is handled only by mHandler.
	 */
	private static final int MSG_GET_REQUEST_TOKEN = 0x100;
	private static final int MSG_AUTHORIZE_TOKEN = 0x200;
	private static final int MSG_GET_ACCESS_TOKEN = 0x300;
	private static final int MSG_DOWNLOAD_USER_DATA = 0x400;
	private static final int MSG_SHOW_ERROR = 0x500;
	
    /**
     * Dialog ids handled by onCreateDialog.
     */
    private static final int DLG_WAIT_LOGIN = 0x1000;
    private static final int DLG_WAIT_DOWNLOAD = 0x1001;
    private static final int DLG_PICASA_NOT_ACTIVATE = 0x1002;

	/**
	 * Holds the consumer key, secret, scope and callback, and gathers the request token, verifier
	 * and access token as the steps run; it is created once and reused by every later step.
	 */
	private GoogleOAuthParameters mOAuthParams;
	private WebView mWebView;
	private GoogleOAuthHelper mOAuthHelper;
	
	/**
	 * Built on the thread that creates the activity, so toasts posted here appear on the UI
	 * thread; it acts only on MSG_SHOW_ERROR, whose obj must be a String.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_ERROR) {
				String messageToShow = (String) msg.obj;
				Toast.makeText(PicasaLoginActivity.this, 
						messageToShow,
						Toast.LENGTH_LONG).show();
			}
		}
	};
    
    @Override
    protected void onStart() {
    	super.onStart();
    	onEvent("activity-picasalogin");
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonItem title = new CommonItem(R.id.title_bar, getString(R.string.title_picasa), mBackPrevIconResId, mHomeIconResId, new View.OnClickListener() {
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
        setTitleIcon(R.drawable.picasa_logo_small);

		// The helper signs the OAuth requests, including the Authorization header in getUserInfo,
		// with HMAC-SHA1.
		OAuthHmacSha1Signer singer = new OAuthHmacSha1Signer();
		mOAuthHelper = new GoogleOAuthHelper(singer);
		
		initWebView();
	}
    
    /**
     * Clears cookies so the login page does not reuse an earlier session, and hands this activity
     * to the web client as its listeners. It then shows the wait dialog and starts the first
     * worker step; the page itself is loaded later, by MSG_AUTHORIZE_TOKEN.
     */
    private void initWebView() {
		Util.clearCookies(this);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new GoogleWebClient(this, this, this));
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		showDialog(DLG_WAIT_LOGIN);
		mWorkerHandler.sendEmptyMessage(MSG_GET_REQUEST_TOKEN);
    }
    
    /**
     * showDialog and dismissDialog can throw, for example when dismissing an id that was never
     * shown, so failures are only logged.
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

	/**
	 * Steps that arrive through mWorkerHandler; they block on network calls, so any UI work is
	 * posted to mHandler.
	 */
	@Override
	protected void onHandleWorkerMessage(Message msg) {
		if (msg.what == MSG_GET_REQUEST_TOKEN) {
			if (mOAuthParams == null) {
				mOAuthParams = new GoogleOAuthParameters();
			}
			// The consumer settings are written again on every run, so a repeated request starts
			// from the same values.
			mOAuthParams.setOAuthCallback(CALLBACK_URL);
			mOAuthParams.setOAuthConsumerKey(CONSUMER_KEY);
			mOAuthParams.setOAuthConsumerSecret(CONSUMER_SECRET);
			mOAuthParams.setScope(SCOPE);
			
			try {
				// Stores the request token in mOAuthParams. On failure a toast is shown, the wait
				// dialog is dismissed on the UI thread and the chain stops here.
				mOAuthHelper.getUnauthorizedRequestToken(mOAuthParams);
			} catch (OAuthException e) {
				e.printStackTrace();
				Message.obtain(mHandler, MSG_SHOW_ERROR, getString(R.string.error_service_not_available)).sendToTarget();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onDismissDialog();
					}
				});
				return;
			}
			
			// The next step reads the request token just stored in mOAuthParams.
			mWorkerHandler.sendEmptyMessage(MSG_AUTHORIZE_TOKEN);
		} else if (msg.what == MSG_AUTHORIZE_TOKEN) {
			// The URL is built from the request token in mOAuthParams; the WebView is touched only
			// on the UI thread and only if it has been set.
			final String authorizeTokenURL = mOAuthHelper.createUserAuthorizationUrl(mOAuthParams);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView != null) {
						mWebView.loadUrl(authorizeTokenURL);
					}
				}
			});
		} else if (msg.what == MSG_GET_ACCESS_TOKEN) {
			// The verifier comes from onSuccess; when it is null this step does nothing.
			String verifier = (String) msg.obj;
			boolean isError = false;
			if (verifier != null) {
				mOAuthParams.setOAuthVerifier(verifier);
				try {
					// An empty token or an OAuthException only posts a toast; the activity stays
					// open and no download starts.
					String token = mOAuthHelper.getAccessToken(mOAuthParams);
					if (TextUtils.isEmpty(token)) {
						isError = true;
					} else {
						// Showing the download dialog and queuing the next step both happen on the
						// UI thread, so the dialog is up before MSG_DOWNLOAD_USER_DATA is handled.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showDialog(DLG_WAIT_DOWNLOAD);
								mWorkerHandler.sendEmptyMessage(MSG_DOWNLOAD_USER_DATA);
							}
						});
					}
				} catch (OAuthException e) {
					e.printStackTrace();
					isError = true;
				}
				
				if (isError) {
					Message.obtain(mHandler, MSG_SHOW_ERROR, getString(R.string.error_service_not_available)).sendToTarget();
				}
			}
		} else if (msg.what == MSG_DOWNLOAD_USER_DATA) {
			boolean isError = false;
			// isFinishDirecly becomes false only when the not-activated dialog is shown, because
			// that dialog's buttons finish the activity themselves.
			boolean isFinishDirecly = true;
			try { 
				// getUserInfo returns null for an empty body, a non-200 reply or a reply without a
				// feed object, and each of these leads to the not-activated dialog below.
				UserEntry entry = getUserInfo();
				if (entry != null) {
					// The access token pair is stored with the user so later requests can be
					// signed.
					entry.mToken = mOAuthParams.getOAuthToken();
					entry.mSecret = mOAuthParams.getOAuthTokenSecret();
					
					User user = new User(entry);
					// The icon download and the reload from the database happen only after a
					// successful save; a failed save finishes with RESULT_CANCELED.
					boolean saveResult = UserManager.instance().saveUser(PicasaLoginActivity.this, user, true);
					if (saveResult) {
						try {
							// A failed icon download is only logged; the user stays saved and the
							// result is still RESULT_OK.
							boolean result = mDataCenter.downloadBuddyIcon(user);
							Log.d(TAG, "download buddy icon result " + result);
							mDataCenter.reGetUserFromDB(user.mServiceType);
						} catch (DataCenterException e) {
							e.printStackTrace();
						}
					} else {
						isError = true;
					}
				} else {
					// The account has no Picasa album service; let the user decide before finishing
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(DLG_PICASA_NOT_ACTIVATE);
						}
					});
					isFinishDirecly = false;
				}
			} catch (OAuthException e) {
				isError = true;
				e.printStackTrace();
			} catch (IOException e) {
				isError = true;
				e.printStackTrace();
			} catch (JSONException e) {
				isError = true;
				e.printStackTrace();
			} finally {
				// The download dialog is dismissed on every path. An error then cancels and
				// finishes, a success finishes with RESULT_OK, and the not-activated case leaves
				// the activity open for its dialog.
				dismissDialog(DLG_WAIT_DOWNLOAD);
				
				if (isError) {
					setResult(RESULT_CANCELED);
					finish();
					Message.obtain(mHandler, MSG_SHOW_ERROR, getString(R.string.error_service_not_available)).sendToTarget();
				} else if (isFinishDirecly) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * Only a toast is shown; the login page stays open.
	 */
	public void onError(String username, String password, int errorCode) {
		Message.obtain(mHandler, MSG_SHOW_ERROR, getString(R.string.error_service_not_available)).sendToTarget();
	}

	/**
	 * Only the token argument is used, and it is passed on as the OAuth verifier for
	 * MSG_GET_ACCESS_TOKEN.
	 */
	public void onSuccess(String userId, String username,
			String password, String token, String secret, long time) {
		showDialog(DLG_WAIT_LOGIN);
		Message.obtain(mWorkerHandler, MSG_GET_ACCESS_TOKEN, token).sendToTarget();
		
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DLG_WAIT_LOGIN) {
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.msg_load_wait));
            dialog = d;
        } else if (id == DLG_WAIT_DOWNLOAD) {
        	ProgressDialog d = new ProgressDialog(this);
        	d.setMessage(getString(R.string.bottom_msg_download_user_icon));
        	dialog = d;
        } else if (id == DLG_PICASA_NOT_ACTIVATE) {
        	AlertDialog.Builder b = new AlertDialog.Builder(this);
        	b.setTitle(R.string.alert_title_warning)
			.setMessage(R.string.alert_msg_picasa_not_activae)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton(R.string.btn_go_picasa, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://picasaweb.google.com/"));
					startActivity(intent);
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			dialog = b.create();
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
	
    /**
     * Asks for JSON holding only the four fields read below, signs the request URL with the access
     * token, and maps the feed to a UserEntry, or returns null when the reply holds nothing
     * usable.
     */
    public UserEntry getUserInfo() throws OAuthException, IOException, JSONException {
		URI.Builder builder = FEED_URI.buildUpon();
		builder.appendQueryParameter("alt", "json");
		builder.appendQueryParameter("fields", "updated,gphoto:user,gphoto:nickname,gphoto:thumbnail");
		URI u = builder.build();
		Log.v(TAG, "user info request uri " + u);
		
		Map<String, String> basicHeaders = new HashMap<String, String>();
		basicHeaders.put("GData-Version", "2.0");
		basicHeaders.put("Accept-Encoding", "gzip");
		
		// The header is signed over the full URL, including the alt and fields query, so the
		// connection below must open the same URL.
		String header = mOAuthHelper.getAuthorizationHeader(u.toString(), "GET", mOAuthParams);
		Log.i(TAG, "authorize header created");
		basicHeaders.put("Authorization", header);
		
		HttpURLConnection conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
		conn.setRequestMethod("GET");
		Iterator<Map.Entry<String, String>> setItr = basicHeaders.entrySet().iterator();
		if (setItr != null) {
			while (setItr.hasNext()) {
				Map.Entry<String, String> ent = setItr.next();
				conn.addRequestProperty(ent.getKey(), ent.getValue());
			}
		}
		
		UserEntry userEntry = null;
		InputStream in = null;
		String content;
		int responseCode;
		try {
			responseCode = conn.getResponseCode();
			Log.i(TAG, "response code " + responseCode);
			// On a non-200 status the error body is read instead, so that it can be logged.
			if (responseCode != 200) {
				in = conn.getErrorStream();
			} else {
				in = conn.getInputStream();
			}
			// gzip was asked for by hand, so the body is unzipped here when the answer is gzip.
			if (in != null && "gzip".equals(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			
			// streamToString gives null for an empty body, which makes getUserInfo return null.
			content = in != null ? streamToString(in) : null;
		} finally {
			// The stream is closed and the connection dropped even when reading throws.
			closeInputStream(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		if (content == null) {
			return null;
		}
		
		if (responseCode != 200) {
			Log.e(TAG, content);
			return null;
		}
		
		JSONObjWrapper obj = new JSONObjWrapper(content);
		JSONObjWrapper feed = obj.getJSONObjWrapper("feed");
		if (feed == null) {
			return null;
		}
		Log.v(TAG, "response " + content);
		
		// In the JSON form the namespace colon is written as "$" and each value sits under "$t";
		// the user name also serves as the user id.
		String username = feed.getJSONObjWrapper("gphoto$user").getString("$t", "");
		String nickName = feed.getJSONObjWrapper("gphoto$nickname").getString("$t", null);
		// The feed's updated time becomes the long stored as mDateUpdated.
		long updateTime = PicasaUtil.parseAtomTimestamp(feed.getJSONObjWrapper("updated").getString("$t", null));
		String buddyIconUrl = feed.getJSONObjWrapper("gphoto$thumbnail").getString("$t", null);
		userEntry = new UserEntry();
		userEntry.mUserId = username;
		userEntry.mUserName = username;
		userEntry.mNickName = nickName;
		userEntry.mBuddyIconUrl = buddyIconUrl;
		userEntry.mDateUpdated = updateTime;
		userEntry.mServiceType = ServiceEnum.PICASA.type();
		userEntry.mIsAuthenticated = true;
		
		return userEntry;
	}
    
    /**
     * Accepts null; a failure to close is logged and not passed on.
     */
    public void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Returns null when the stream yields no data
	public static String streamToString(InputStream in) throws IOException {
		// Reads 1024-byte chunks until read returns -1 or 0. For example, a 1500-byte body arrives
		// as 1024 then 476 bytes, size ends at 1500, and the bytes are decoded with the platform
		// default charset.
		Preconditions.checkNotNull(in);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int size = 0;
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				size += len;
			}

			if (size <= 0) {
				return null;
			}

			return out.toString();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

}
