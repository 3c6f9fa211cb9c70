/*
 * Calls Flickr's REST, upload and OAuth endpoints and packs each result into a Bunch: err_code,
 * plus either entries or err_msg/err_exception. The implemented calls build a FlickrParam list and
 * pass it to generateAuthHeader, which appends the oauth_* fields and the HMAC-SHA1 signature to
 * that same list. They then hand the list to request or post, which fill an Operation with the
 * status code and the body. Tokens and secrets come from mAuth, keyed by service type and user id.
 * Signing must happen after every parameter is added, with the same method and URL as the send,
 * because both go into the signed base string.
 */
package com.jalmevia.socialnetwork.api.flickr;

import android.content.Context;
import android.text.TextUtils;

import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.Operation;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.util.BASE64Encoder;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.URI;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrAgent extends SocialNetworkAgent {

	private static final String TAG = "SocialNetworkAgent";

	/**
	 * The consumer key is sent as oauth_consumer_key on every signed call; APP_SECRET is the first
	 * half of the HMAC key in generateSignature.
	 */
	private static final String APP_KEY = ServiceEnum.FLICKR.apiKey();
	public static final String REST_BASE_URL = "https://www.flickr.com/services/rest";
	
	/**
	 * Holds the per-user OAuth token and token secret that every signed call reads, and handles
	 * logout and refreshUser.
	 */
	private FlickrAuth mAuth;
	private static final String APP_SECRET = ServiceEnum.FLICKR.secret();
	
	public FlickrAgent(Context context, ServiceEnum serviceType, ICertificationStore certStore) {
		super(serviceType);
		// Auth is fixed to OAUTH and shares this agent's transport, so both use the same
		// connection layer.
		mAuth = new FlickrAuth(context, serviceType, AuthInterface.AuthType.OAUTH, getTransport(), certStore);
	}

	@Override
	public void login(String username, String password,
			AuthInterface.OnAuthenticatedListener listener) {

	}

	@Override
	public boolean logout(String userId) {
		return mAuth.logout(mServiceType, userId);
	}

	@Override
	public Bunch getUserInfo(String userId) {
		Bunch b = new Bunch();
		try {
			ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
			params.add(new FlickrParam("user_id", userId));
			params.add(new FlickrParam("method", "flickr.people.getInfo"));
			params.add(new FlickrParam("format", "json"));
			params.add(new FlickrParam("nojsoncallback", "1"));

			// Must follow the last params.add, since it appends the signature computed over the
			// list as it stands; "POST" here must match the method passed to request.
			generateAuthHeader("POST", REST_BASE_URL, mAuth.getToken(mServiceType,
					userId), mAuth.getTokenSecret(mServiceType, userId), params);

			Operation op = new Operation();
			request("POST", REST_BASE_URL, params, op);
			// No content means a non-200 reply (statusCode is the HTTP code and errMsg the body)
			// or an exchange that threw (statusCode left at 1).
			if (op.content == null) {
				b.putInt("err_code", op.statusCode);
				b.putString("err_msg", op.errMsg);
			} else {
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(op.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					b.put("err_exception", e);
					return b;
				}
				// A reply without "person", such as Flickr's stat/fail object, counts as a parse
				// failure.
				if (!resultObj.has("person")) {
					b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
				} else {
					JSONObject personObj = resultObj.getJSONObject("person");
					String uid = personObj.getString("id");
					String nsid = personObj.getString("nsid");
					// Flickr nests text values as {"_content": ...}, so the name is read one level
					// down.
					String username = personObj.getJSONObject("username").getString("_content");
					int iconServer = personObj.getInt("iconserver");
					int iconFarm = personObj.getInt("iconfarm");
					UserEntry entry = new UserEntry();
					entry.mUserId = uid;
					entry.mUserName = username;
					entry.mServiceType = mServiceType;
					// The icon URL is built from farm, server and nsid, not from the numeric id.
					entry.mBuddyIconUrl = FlickrUtil.buddyIconGenerator(iconFarm, iconServer, nsid);
					entry.mIsAuthenticated = true;
					entry.mSecret = mAuth.getTokenSecret(mServiceType, userId);
					entry.mToken = mAuth.getToken(mServiceType, userId);
					entry.mDateUpdated = System.currentTimeMillis();
					b.put("user_entries", entry);
					b.put("err_code", ErrorCode.ERR_SUCCESS);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "process getUserInfo occur error", e);
			// Partial results are dropped so the caller sees only the error; a missing JSON field
			// also ends up here as ERR_UNKNOW.
			b.clear();
			b.putInt("err_code", ErrorCode.ERR_UNKNOW);
			b.put("err_exception", e);
		}
		return b;
	}

	@Override
	public Bunch getAlbums(String userId) {
		Bunch b = new Bunch();
		try {
			ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
			params.add(new FlickrParam("user_id", userId));
			params.add(new FlickrParam("method", "flickr.photosets.getList"));
			params.add(new FlickrParam("format", "json"));
			params.add(new FlickrParam("nojsoncallback", "1"));
			params.add(new FlickrParam("page", "1"));
			params.add(new FlickrParam("per_page", "100"));

			generateAuthHeader(
					"GET",
					REST_BASE_URL,
					mAuth.getToken(mServiceType, userId),
					mAuth.getTokenSecret(mServiceType, userId), params);

			Operation op = new Operation();
			request("GET", REST_BASE_URL, params, op);
			if (op.content == null) {
				b.putInt("err_code", op.statusCode);
				b.putString("err_msg", op.errMsg);
			} else {
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(op.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					b.put("err_exception", e);
					return b;
				}

				if (!resultObj.has("photosets")) {
					b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
				} else {
					JSONObject photosetObj = resultObj.getJSONObject("photosets");
					int total = photosetObj.getInt("total");
					// A total of 0 gives ERR_NO_ALBUMS, not a success with an empty list.
					if (total > 0) {
						JSONArray photosetAry = photosetObj.getJSONArray("photoset");

						int length = photosetAry.length();
						ArrayList<AlbumEntry> aes = new ArrayList<AlbumEntry>(length);
						for (int i = 0; i < length; i++) {
							JSONObject itemObj = photosetAry.getJSONObject(i);
							if (itemObj != null) {
								String albumId = itemObj.getString("id");
								int numPhotos = itemObj.getInt("photos");
								int numVideos = itemObj.getInt("videos");
								long dateCreated = itemObj.getLong("date_create");
								long dateUpdate = itemObj.getLong("date_update");
								// An unset update time falls back to creation, e.g. date_create
								// 1500 and date_update 0 give mDateModified 1500.
								if (dateUpdate <= 0) {
									dateUpdate = dateCreated;
								}
								JSONObject titleObj = itemObj.getJSONObject("title");
								String title = titleObj.getString("_content");
								AlbumEntry ae = new AlbumEntry();
								ae.mAlbumId = albumId;
								ae.mDateModified = dateUpdate;
								ae.mDatePublished = dateCreated;
								ae.mTitle = title;
								ae.mServiceType = mServiceType;
								ae.mUserId = userId;
								// Videos count toward the album size: 10 photos and 2 videos give
								// mNumPhotos 12.
								ae.mNumPhotos = numPhotos + numVideos;
								aes.add(ae);
							}
						}

						b.putSerializable("album_entries", aes);
						b.put("err_code", ErrorCode.ERR_SUCCESS);
					} else {
						b.put("err_code", ErrorCode.ERR_NO_ALBUMS);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "process getAlbums occur error", e);
			b.clear();
			b.putInt("err_code", ErrorCode.ERR_UNKNOW);
			b.put("err_exception", e);
		}
		return b;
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
	public Bunch getContacts(String userId) {
		return null;
	}

	@Override
	public Bunch getRecentPhotos(String userId) {
		return null;
	}

	@Override
	public Bunch getComments(String userId, String albumId, String photoId) {
		return null;
	}

	@Override
	public Bunch postComment(String userId, String albumId, String photoId,
			String commentString) {
		return null;
	}

	@Override
	public Bunch createAlbum(String userId, String title, String summary,
			boolean isPublic) {
		Bunch b = new Bunch();
		try {
			AlbumEntry albumEntry = new AlbumEntry();
			albumEntry.mAlbumId = "-1";
			albumEntry.mUserId = userId;
			albumEntry.mTitle = title;
			albumEntry.mSummary = summary;
			b.put("album_entries", albumEntry);
		} catch (Exception e) {
			e.printStackTrace();
			b.clear();
			b.putInt("err_code", ErrorCode.ERR_UNKNOW);
			b.put("err_exception", e);
			return b;
		}
		b.put("err_code", ErrorCode.ERR_SUCCESS);
		return b;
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

	private static final String UPLOAD_URL = "https://up.flickr.com/services/upload/";

	/**
	 * Multipart POST of the photo with its title and description, then, given an album,
	 * flickr.photosets.addPhoto. On success err_code 0 and pid, the new photo's id; a failed
	 * addPhoto keeps pid with the error.
	 */
	@Override
	public Bunch uploadPhoto(String userId, String albumId, String title,
			String summary, String mimeType, String filePath) {
		Bunch b = new Bunch();
		HttpURLConnection conn = null;
		try {
			ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
			// Null title or description become empty strings, so every signed field has a value.
			params.add(new FlickrParam("title", title == null ? "" : title));
			params.add(new FlickrParam("description", summary == null ? "" : summary));
			// The form's fields are signed, the photo part is not.
			generateAuthHeader("POST", UPLOAD_URL, mAuth.getToken(mServiceType, userId),
					mAuth.getTokenSecret(mServiceType, userId), params);
			conn = getTransport().httpPostFile(UPLOAD_URL, null, params, "photo", filePath, mimeType);
			int code = conn.getResponseCode();
			// The body is read from the error stream on non-200 replies, so err_msg can show
			// Flickr's reason.
			String content = FlickrUtil.asString(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
			// The answer is XML: <rsp stat="ok"><photoid>ID</photoid></rsp>, or an <err code msg/>.
			Matcher photo = Pattern.compile("<photoid>([^<]+)</photoid>").matcher(content);
			if (code != HttpURLConnection.HTTP_OK) {
				b.putInt("err_code", code);
				b.putString("err_msg", content);
			} else if (!photo.find()) {
				Matcher err = Pattern.compile("<err code=\"(\\d+)\" msg=\"([^\"]*)\"").matcher(content);
				b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
				// Only the msg attribute (group 2) is kept; when no <err> element is present, the
				// whole body becomes err_msg.
				b.putString("err_msg", err.find() ? err.group(2) : content);
			} else {
				b.putString("pid", photo.group(1));
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
				// The album step runs only with a non-empty albumId; its failure overwrites
				// err_code but leaves pid in place.
				if (!TextUtils.isEmpty(albumId)) {
					addToPhotoset(userId, albumId, photo.group(1), b);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "process uploadPhoto occur error", e);
			b.clear();
			b.putInt("err_code", ErrorCode.ERR_UNKNOW);
			b.put("err_exception", e);
		} finally {
			if (conn != null) {
				// Disconnects on every path, including after an exception.
				conn.disconnect();
			}
		}
		return b;
	}

	/**
	 * Leaves b untouched on success, so uploadPhoto's ERR_SUCCESS stands. A body that is not JSON
	 * throws JSONException up to uploadPhoto's catch, which clears b, pid included, and reports
	 * ERR_UNKNOW.
	 */
	private void addToPhotoset(String userId, String albumId, String photoId, Bunch b) throws JSONException {
		ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
		params.add(new FlickrParam("method", "flickr.photosets.addPhoto"));
		params.add(new FlickrParam("photoset_id", albumId));
		params.add(new FlickrParam("photo_id", photoId));
		params.add(new FlickrParam("format", "json"));
		params.add(new FlickrParam("nojsoncallback", "1"));
		generateAuthHeader("POST", REST_BASE_URL, mAuth.getToken(mServiceType, userId),
				mAuth.getTokenSecret(mServiceType, userId), params);
		Operation op = new Operation();
		request("POST", REST_BASE_URL, params, op);
		if (op.content == null) {
			b.putInt("err_code", op.statusCode);
			b.putString("err_msg", op.errMsg);
		} else if (!"ok".equals(new JSONObject(op.content).optString("stat"))) {
			b.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
			b.putString("err_msg", new JSONObject(op.content).optString("message"));
		}
	}

	@Override
	public void refreshUser() {
		if (mAuth != null) {
			mAuth.refreshUser();
		}
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

	@Override
	public AuthInterface.AuthType getAuthType() {
		return AuthInterface.AuthType.OAUTH;
	}

	private static final String REQUEST_TOKEN_URL = "https://www.flickr.com/services/oauth/request_token";
	/**
	 * Sent as oauth_callback in the request-token step; the server must confirm it, or
	 * getAuthenticationURL returns null.
	 */
	public static final String CALL_BACK = "http://oauth.example/oauth_success/";

	/**
	 * Mutates paramList in place: it adds oauth_token when authToken is non-null, then a nanoTime
	 * nonce, the timestamp in seconds, consumer key, method and version. It sorts the list and
	 * signs "METHOD&encoded-lower-case-URL&encoded-pairs". Each pair is encoded on its own and
	 * joined with "&", and the joined string is encoded once more.
	 */
	public static void generateAuthHeader(String method, String strUrl, String authToken,
			String requestTokenSecret, ArrayList<FlickrParam> paramList) {
		if (authToken != null)
			paramList.add(new FlickrParam("oauth_token", authToken));
		paramList.add(new FlickrParam("oauth_nonce", Long.toString(System.nanoTime())));
		paramList.add(new FlickrParam("oauth_timestamp", String
				.valueOf(System.currentTimeMillis() / 1000L)));
		paramList.add(new FlickrParam("oauth_consumer_key", APP_KEY));
		paramList.add(new FlickrParam("oauth_signature_method", "HMAC-SHA1"));
		paramList.add(new FlickrParam("oauth_version", "1.0"));

		// OAuth requires the base string's parameters in sorted order; FlickrParam.compareTo sorts
		// by name, then by value.
		Collections.sort(paramList);

		StringBuilder result = new StringBuilder();
		result.append(FlickrUtil.encode(method));
		result.append("&");
		// Locale.US keeps the lower-casing from changing letters under locales such as Turkish;
		// the caller's URL string itself is not changed.
		result.append(FlickrUtil.encode(strUrl.toLowerCase(Locale.US)));
		result.append("&");

		StringBuilder strFlickrParamList = new StringBuilder();
		Iterator<FlickrParam> itr = paramList.iterator();
		while (itr.hasNext()) {
			FlickrParam param = itr.next();
			strFlickrParamList.append(FlickrUtil.encode(param.getName()));
			strFlickrParamList.append("=");
			strFlickrParamList.append(FlickrUtil.encode(param.getValue()));
			if (itr.hasNext()) {
				strFlickrParamList.append("&");
			}
		}
		result.append(FlickrUtil.encode(strFlickrParamList.toString()));
		Log.i(TAG, "base string " + result.toString());
		String signature = generateSignature(result.toString(), APP_SECRET, requestTokenSecret);
		// Added after the base string is built, so the signature is not signing itself; it ends up
		// last, outside the sorted order.
		paramList.add(new FlickrParam("oauth_signature", signature));
	}
	
	public static String generateSignature(String data, String consumerSecret,
			String accessTokenSecret) {
		// The request-token step has no token secret yet, so the key becomes "consumerSecret&"
		// with an empty second half.
		if (accessTokenSecret == null) {
			accessTokenSecret = "";
		}
		byte[] byteHMAC = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			String oauthSignature = consumerSecret + "&" + accessTokenSecret;
			SecretKeySpec spec = new SecretKeySpec(oauthSignature.getBytes(), "HmacSHA1");
			mac.init(spec);
			// The message is the UTF-8 bytes of the base string; the MAC bytes are then
			// Base64-encoded.
			byteHMAC = mac.doFinal(data.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String signature = BASE64Encoder.encode(byteHMAC);
		return signature;
	}

	/**
	 * Returns {authorize URL, request-token secret}, or null when the request failed or the
	 * callback was not confirmed. The caller must keep the secret for getAccessToken.
	 */
	public String[] getAuthenticationURL() {
		String[] ss = null;
		String requestRet = getRequestToken();
		if (!TextUtils.isEmpty(requestRet)) {
			HashMap<String, String> ret = FlickrUtil.parsingResult(requestRet);
			String strConfirmCallback = ret.get("oauth_callback_confirmed");
			boolean confirmResult = false;
			if (strConfirmCallback != null) {
				try {
					// Boolean.parseBoolean is true only for "true", ignoring case; any other value
					// counts as unconfirmed.
					confirmResult = Boolean.parseBoolean(strConfirmCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!confirmResult) {
				Log.e(TAG, "confirm result fail");
			} else {
				String accessSecret = ret.get("oauth_token_secret");
				String authorizeURL = getAuthorizeURL(ret.get("oauth_token"));
				Log.d(TAG, "authorization url: " + authorizeURL);
				ss = new String[] {authorizeURL, accessSecret};
			}
		}
		return ss;
	}
	
	private String getRequestToken() {
		ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
		params.add(new FlickrParam("oauth_callback", CALL_BACK));

		// Signed with no token and no token secret, since none exist yet.
		generateAuthHeader("GET", REQUEST_TOKEN_URL, null, null, params);
		
		Operation op = new Operation();
		request("GET", REQUEST_TOKEN_URL, params, op);
		
		return (op.statusCode == HttpURLConnection.HTTP_OK ? op.content : null);
	}

	private static final String AUTHORIZE_TOKEN_URL = "https://www.flickr.com/services/oauth/authorize";

	private String getAuthorizeURL(String requestToken) {
		URI uri = URI.parse(AUTHORIZE_TOKEN_URL);
		URI.Builder b = uri.buildUpon().appendQueryParameter("oauth_token", requestToken);
		// Asks the user to grant write access, which uploadPhoto and addToPhotoset need.
		b.appendQueryParameter("perms", "write");
		URI returnURI = b.build();
		return returnURI.toString();
	}
	
	private static final String ACCESS_TOKEN_URL = "https://www.flickr.com/services/oauth/access_token/";
	
	/**
	 * Returns the raw response body on 200 and null otherwise; parsing the token fields is left to
	 * the caller.
	 */
	public String getAccessToken(String requestToken, String requestTokenSecret,
			String authorizedVerifier) {
		ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
		// The request token goes in as a plain param, with null passed as authToken, so
		// oauth_token appears once; its secret signs the call.
		params.add(new FlickrParam("oauth_token", requestToken));
		params.add(new FlickrParam("oauth_verifier", authorizedVerifier));
		generateAuthHeader("GET", ACCESS_TOKEN_URL, null, requestTokenSecret, params);
		
		Operation op = new Operation();
		request("GET", ACCESS_TOKEN_URL, params, op);

		return (op.statusCode == HttpURLConnection.HTTP_OK ? op.content : null);
	}
	
	/**
	 * GET sends every parameter in the query string. POST delegates to post, and any other method
	 * does nothing. If op is null, a local one is filled in and the result is lost. On I/O errors
	 * statusCode stays 1, ErrorCode.ERR_IO_ERROR.
	 */
	public static void request(String method, String strUrl, ArrayList<FlickrParam> params,
			Operation op) {
		if (op == null)
			op = new Operation();
		op.statusCode = 1;
		// open a HTTP connection to the URL
		if ("GET".equals(method.toUpperCase())) {
			URI uri = URI.parse(strUrl);
			URI.Builder b = uri.buildUpon();
			// Every parameter, the oauth_* fields and signature included, travels in the query
			// string.
			if (params != null) {
				for (FlickrParam param : params) {
					b.appendQueryParameter(param.getName(), param.getValue());
				}
			}
			 HttpURLConnection conn = null;
			InputStream is = null;
			try {
				String tmp = b.build().toString();
				Log.d(TAG, "GET URL: {" + tmp + "}");
				URL requestURL = new URL(tmp);
				conn = (HttpURLConnection) requestURL.openConnection();
				conn.setRequestMethod("GET");

				conn.connect();
				
				int code = conn.getResponseCode();
				Log.d(TAG, "response code " + code);
				if (code != HttpURLConnection.HTTP_OK) {
					String rspMsg = conn.getResponseMessage();
					Log.e(TAG, "error: " + rspMsg);
					is = conn.getErrorStream();
				} else {
					is = conn.getInputStream();
				}
				
				String content = FlickrUtil.asString(is);
				Log.d(TAG, "response content received");
				op.statusCode = code;
				// Only one of errMsg and content is set, which is how callers tell failure from
				// success.
				if (code != HttpURLConnection.HTTP_OK) {
					op.errMsg = content;
				} else {
					op.content = content;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				FlickrUtil.close(is);
			}
		} else if ("POST".equals(method.toUpperCase())) {
			post(strUrl, params, op);
		}
	}
	
	/**
	 * op must be non-null here; request guarantees that, but a direct call with null fails at the
	 * first statusCode write.
	 */
	public static void post(String strUrl, ArrayList<FlickrParam> params, Operation op) {
		 HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(strUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");

			// The signed list becomes an application/x-www-form-urlencoded body, and
			// Content-Length is its UTF-8 byte count.
			String strParam = FlickrUtil.encodeParameters(params, "&", false);
			Log.i(TAG, "Post Param: {" + strParam + "}");
			byte[] contentBytes = strParam.getBytes("UTF-8");
			conn.setRequestProperty("Content-Length", Integer.toString(contentBytes.length));
			conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.connect();
			// The body must be written before getResponseCode, which completes the request.
			os = new DataOutputStream(conn.getOutputStream());
			os.write(contentBytes);
			os.flush();
			os.close();

			int code = conn.getResponseCode();
			Log.d(TAG, "response code " + code);
			if (code != HttpURLConnection.HTTP_OK) {
				String rspMsg = conn.getResponseMessage();
				Log.e(TAG, "error: " + rspMsg);
				is = conn.getErrorStream();
			} else {
				is = conn.getInputStream();
			}
			
			String ret = FlickrUtil.asString(is);
			Log.d(TAG, "response content received");
			op.statusCode = code;
			if (code != HttpURLConnection.HTTP_OK) {
				op.errMsg = ret;
			} else {
				op.content = ret;
			}

			} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			FlickrUtil.close(is);
			FlickrUtil.close(os);
		}
	}
}
