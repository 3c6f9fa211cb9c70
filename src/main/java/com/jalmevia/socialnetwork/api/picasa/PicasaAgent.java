package com.jalmevia.socialnetwork.api.picasa;

import android.content.Context;
import android.text.TextUtils;

import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.BaseAuth;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleOAuthHelper;
import com.jalmevia.socialnetwork.api.picasa.oauth.GoogleOAuthParameters;
import com.jalmevia.socialnetwork.api.picasa.oauth.OAuthException;
import com.jalmevia.socialnetwork.api.picasa.oauth.OAuthHmacSha1Signer;
import com.jalmevia.socialnetwork.api.twitter.TwitterUtil;
import com.jalmevia.socialnetwork.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picasa Web Albums agent over the GData feeds (version 2, answers in JSON): the user's feed gives
 * the user and the albums, an Atom album entry posted to it creates one, and a photo posted to an
 * album's feed uploads it. Each request is signed with OAuth 1.0 HMAC-SHA1 in its Authorization
 * header, with the token and secret that PicasaLoginActivity saved. Results come back in a Bunch:
 * err_code 0 success, 6 a token refused (401), 9 no albums, -1 a thrown exception, else the HTTP
 * status with the answer as err_msg.
 */
public class PicasaAgent extends SocialNetworkAgent {

	private static final String FEED_BASE = "https://picasaweb.google.com/data/feed/api/user/default";
	private static final String ALT_JSON = "?alt=json";

	private BaseAuth mAuth;
	private GoogleOAuthHelper mOAuthHelper = new GoogleOAuthHelper(new OAuthHmacSha1Signer());

	public PicasaAgent(Context context, ServiceEnum serviceType, ICertificationStore certStore) {
		super(serviceType);
		// Token lookups, logout and refresh are BaseAuth's; PicasaLoginActivity signs users in.
		mAuth = new BaseAuth(context, serviceType, AuthInterface.AuthType.OAUTH, getTransport(), certStore) {
			@Override
			public String getAuthUrl() {
				return null;
			}

			@Override
			protected void doOAuthLogin(AuthInterface.OnAuthenticatedListener listener) {
			}

			@Override
			protected void doClientLogin(String username, String password,
					AuthInterface.OnAuthenticatedListener listener) {
			}
		};
	}

	@Override
	public void login(String username, String password, AuthInterface.OnAuthenticatedListener listener) {
	}

	@Override
	public boolean logout(String userId) {
		return mAuth.logout(mServiceType, userId);
	}

	@Override
	public void refreshUser() {
		mAuth.refreshUser();
	}

	@Override
	public Bunch getUserInfo(String userId) {
		Bunch b = new Bunch();
		try {
			JSONObject feed = feed(userId, b);
			if (feed != null) {
				// The user name doubles as the user id, as PicasaLoginActivity saves it.
				UserEntry entry = new UserEntry();
				entry.mUserId = text(feed, "gphoto$user");
				entry.mUserName = entry.mUserId;
				entry.mNickName = text(feed, "gphoto$nickname");
				entry.mBuddyIconUrl = text(feed, "gphoto$thumbnail");
				entry.mDateUpdated = PicasaUtil.parseAtomTimestamp(text(feed, "updated"));
				entry.mServiceType = mServiceType;
				entry.mIsAuthenticated = true;
				entry.mToken = mAuth.getToken(mServiceType, userId);
				entry.mSecret = mAuth.getTokenSecret(mServiceType, userId);
				b.put("user_entries", entry);
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
			}
		} catch (Exception e) {
			failed(b, e);
		}
		return b;
	}

	@Override
	public Bunch getAlbums(String userId) {
		Bunch b = new Bunch();
		try {
			JSONObject feed = feed(userId, b);
			JSONArray entries = feed == null ? null : feed.optJSONArray("entry");
			if (feed == null) {
				return b;
			} else if (entries == null || entries.length() == 0) {
				b.putInt("err_code", ErrorCode.ERR_NO_ALBUMS);
			} else {
				ArrayList<AlbumEntry> albums = new ArrayList<AlbumEntry>(entries.length());
				for (int i = 0; i < entries.length(); i++) {
					albums.add(album(userId, entries.getJSONObject(i)));
				}
				b.putSerializable("album_entries", albums);
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
			}
		} catch (Exception e) {
			failed(b, e);
		}
		return b;
	}

	/** Posts an Atom album entry to the user's feed; the new album is album_entries. */
	@Override
	public Bunch createAlbum(String userId, String title, String summary, boolean isPublic) {
		Bunch b = new Bunch();
		try {
			String url = FEED_BASE + ALT_JSON;
			String entry = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
					+ "<title type='text'>" + TextUtils.htmlEncode(title) + "</title>"
					+ "<summary type='text'>" + TextUtils.htmlEncode(summary == null ? "" : summary) + "</summary>"
					+ "<gphoto:access>" + (isPublic ? "public" : "private") + "</gphoto:access>"
					+ "<category scheme='http://schemas.google.com/g/2005#kind'"
					+ " term='http://schemas.google.com/photos/2007#album'/></entry>";
			HashMap<String, String> headers = headers(userId, url, "POST");
			headers.put("Content-Type", "application/atom+xml");
			HttpURLConnection conn = getTransport().httpPostJavaNet(url, headers, true);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			try {
				OutputStream out = conn.getOutputStream();
				try {
					out.write(entry.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				conn.disconnect();
				throw e;
			}
			JSONObject created = answer(conn, b);
			if (created != null) {
				b.put("album_entries", album(userId, created.getJSONObject("entry")));
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
			}
		} catch (Exception e) {
			failed(b, e);
		}
		return b;
	}

	/**
	 * Posts the photo with its Atom entry (title and description) to the album's feed; with no album
	 * it goes to the user's drop box (album "default"). On success pid is the new photo's id.
	 */
	@Override
	public Bunch uploadPhoto(String userId, String albumId, String title, String summary, String mimeType,
			String filePath) {
		Bunch b = new Bunch();
		try {
			String url = FEED_BASE + "/albumid/" + (TextUtils.isEmpty(albumId) ? "default" : albumId) + ALT_JSON;
			String entry = "<entry xmlns='http://www.w3.org/2005/Atom'>"
					+ "<title>" + TextUtils.htmlEncode(title == null ? "" : title) + "</title>"
					+ "<summary>" + TextUtils.htmlEncode(summary == null ? "" : summary) + "</summary>"
					+ "<category scheme='http://schemas.google.com/g/2005#kind'"
					+ " term='http://schemas.google.com/photos/2007#photo'/></entry>";
			JSONObject photo = answer(getTransport().httpPostRelated(url, headers(userId, url, "POST"), entry, filePath,
					mimeType), b);
			if (photo != null) {
				b.putString("pid", text(photo.getJSONObject("entry"), "gphoto$id"));
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
			}
		} catch (Exception e) {
			failed(b, e);
		}
		return b;
	}

	/** The user's feed, its albums as entries; null with the error put into b. */
	private JSONObject feed(String userId, Bunch b) throws IOException, JSONException, OAuthException {
		String url = FEED_BASE + ALT_JSON;
		JSONObject answer = answer(getTransport().httpGetJavaNet(url, headers(userId, url, "GET")), b);
		return answer == null ? null : answer.getJSONObject("feed");
	}

	/** GData version 2 and the OAuth Authorization of userId's request of method to url. */
	private HashMap<String, String> headers(String userId, String url, String method) throws OAuthException {
		GoogleOAuthParameters params = new GoogleOAuthParameters();
		params.setOAuthConsumerKey(mApiKey);
		params.setOAuthConsumerSecret(mSecret);
		params.setOAuthToken(mAuth.getToken(mServiceType, userId));
		params.setOAuthTokenSecret(mAuth.getTokenSecret(mServiceType, userId));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("GData-Version", "2.0");
		headers.put("Authorization", mOAuthHelper.getAuthorizationHeader(url, method, params));
		return headers;
	}

	/** The JSON answer of a 2xx; else null, with err_code and err_msg put into b. */
	private JSONObject answer(HttpURLConnection conn, Bunch b) throws IOException, JSONException {
		try {
			int code = conn.getResponseCode();
			boolean ok = code / 100 == 2;
			String content = TwitterUtil.asString(ok ? conn.getInputStream() : conn.getErrorStream(), "UTF-8");
			if (ok) {
				return new JSONObject(content);
			}
			Log.e(TAG, "picasa answered " + code + " " + content);
			b.putInt("err_code", code == HttpURLConnection.HTTP_UNAUTHORIZED ? ErrorCode.ERR_APP_NOT_AUTHORIZED : code);
			b.putString("err_msg", content);
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private AlbumEntry album(String userId, JSONObject entry) throws JSONException {
		AlbumEntry album = new AlbumEntry();
		album.mAlbumId = text(entry, "gphoto$id");
		album.mTitle = text(entry, "title");
		album.mSummary = text(entry, "summary");
		album.mNumPhotos = entry.getJSONObject("gphoto$numphotos").getInt("$t");
		album.mDatePublished = PicasaUtil.parseAtomTimestamp(text(entry, "published"));
		album.mDateModified = PicasaUtil.parseAtomTimestamp(text(entry, "updated"));
		album.mServiceType = mServiceType;
		album.mUserId = userId;
		return album;
	}

	/** GData JSON keeps an element's text under "$t" ("gphoto$id" stands for gphoto:id); null when absent. */
	private static String text(JSONObject o, String element) {
		JSONObject e = o.optJSONObject(element);
		return e == null ? null : e.optString("$t", null);
	}

	private static void failed(Bunch b, Exception e) {
		Log.e(TAG, "picasa request failed", e);
		b.clear();
		b.putInt("err_code", ErrorCode.ERR_UNKNOW);
		b.put("err_exception", e);
	}

	@Override
	public Bunch getContacts(String userId) {
		return null;
	}

	@Override
	public Bunch getRecentPhotos(String userId) {
		return null;
	}

	@Override
	public Bunch getPhotos(String userId, String albumId) {
		return null;
	}

	@Override
	public Bunch getPhotoInfo(String userId, String albumId, String photoId) {
		return null;
	}

	@Override
	public Bunch getComments(String userId, String albumId, String photoId) {
		return null;
	}

	@Override
	public Bunch postComment(String userId, String albumId, String photoId, String content) {
		return null;
	}

	@Override
	public int deleteAlbum(String userId, String albumId) {
		return 0;
	}

	@Override
	public int deletePhoto(String userId, String albumId, String photoId) {
		return 0;
	}

	@Override
	public int getServiceType() {
		return mServiceType;
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

	@Override
	public AuthInterface.AuthType getAuthType() {
		return AuthInterface.AuthType.OAUTH;
	}
}
