/*
 * Wraps the Graph API for one social-network account type: it builds request URIs from a shared
 * base, sends them through the inherited transport and turns the JSON replies into Bunch results
 * keyed by "err_code" and entry lists. Read calls go through getContent, which fills an Operation
 * with status, error type, error message and, only on clean success, the body. The caller then
 * either parses that body or maps the failure through checkOAuthError and needRelogin. For some
 * OAuth failures, getAlbums and createAlbum call extendExpirationTime to swap the stored token for
 * a longer-lived one, then repeat the whole request once with retry switched off.
 */
package com.jalmevia.socialnetwork.api.facebook;

import android.content.Context;
import android.text.format.Time;

import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.Operation;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.Preconditions;
import com.jalmevia.socialnetwork.util.URI;
import com.jalmevia.socialnetwork.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agent bound to one ServiceEnum; every request reads the current access token from mAuth at call
 * time rather than caching it, so a token replaced by extendExpirationTime is picked up on the
 * next call.
 */
public class FacebookAgent extends SocialNetworkAgent {
	
	private static final String TAG = "SocialNetworkAgent";
	public static final URI GRAPH_BASE_URI = URI.parse("https://graph.facebook.com/");
    public static final String ENCODE = "UTF-8";

	/**
	 * Holds login state and tokens for this agent; it shares the transport returned by
	 * getTransport() with the request methods below.
	 */
	private FacebookAuth mAuth;
	
	/**
	 * The auth object is always created for OAuth, whatever the service type, and is handed the
	 * certification store that keeps tokens between sessions.
	 */
	public FacebookAgent(Context context, ServiceEnum type, ICertificationStore store) {
		super(type);
		final AuthInterface.AuthType authType = AuthInterface.AuthType.OAUTH;
		mAuth = new FacebookAuth(context, type, authType, getTransport(), store);
	}
	
	/**
	 * The user id and password are not passed on; login is delegated with nulls and the listener
	 * alone, as OAuth obtains credentials through its own flow.
	 */
	@Override
	public void login(String userId, String pass, AuthInterface.OnAuthenticatedListener listener) {
		mAuth.login(null, null, listener);
	}

	@Override
	public boolean logout(String userId) {
		return mAuth.logout(mServiceType, userId);
	}
	
	/**
	 * True only for the exact error type string reported in the Graph error object; any other
	 * type, or null, yields false.
	 */
	private boolean checkOAuthError(String type) {
		return "OAuthException".equals(type);
	}
	
	/**
	 * Returns true when the user must log in again, and in that case writes err_code and err_msg
	 * into result. A "user logged out" message also writes both but returns false, so callers go
	 * on to try extending the token. A type other than OAuthException, or a null message, writes
	 * nothing and returns false.
	 */
	private boolean needRelogin(String type, String msg, Bunch result) {
		boolean reLogin = true;
		if ("OAuthException".equals(type) && msg != null) {
			// indexOf(...) > 0 means the phrase must appear after the first character of the
			// message; a message that starts with the phrase is not matched.
			if (msg.indexOf("changed the password") > 0) {
				// The session has been invalidated because the user has changed the password.
				result.putInt("err_code", ErrorCode.ERR_CHANGED_PASSWORD);
				result.putString("err_msg", msg);
				return reLogin;
			} else if (msg.indexOf("not authorized application") > 0) {
				result.putInt("err_code", ErrorCode.ERR_APP_NOT_AUTHORIZED);
				result.putString("err_msg", msg);
				return reLogin;
			} else if (msg.indexOf("user logged out") > 0) {
				result.putInt("err_code", ErrorCode.ERR_USER_LOGOUT);
				result.putString("err_msg", msg);
			}
		}
		return !reLogin;
	}

	/*
	 * https://graph.facebook.com/me?access_token=ACCESS_TOKEN&format=json
	 */
	@Override
	public Bunch getUserInfo(String userId) {
		// On success the result holds a single UserEntry under "user_entries" and ERR_SUCCESS;
		// every failure path clears or fills only err_code and err_exception or err_msg.
		Bunch result = new Bunch();
		try {
			URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
			uriBuilder.appendEncodedPath("me");
			// The token goes in the query string, which is why the log line below strips the query
			// before printing.
			uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
			uriBuilder.appendQueryParameter("format", "json");
			
			URI userInfoUri = uriBuilder.build();
			Log.i(TAG, "get userinfo uri " + withoutQuery(userInfoUri));
			
			Operation operation = new Operation();
			getContent(userId, userInfoUri, operation);
			
			// content is set by getContent only for HTTP 200 with a body lacking an "error"
			// object, so a null here covers both HTTP errors and error bodies.
			if (operation.content != null) {
				JSONObject json;
				try {
					json = new JSONObject(operation.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					result.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					result.put("err_exception", e);
					return result;
				}
				
				try {
					UserEntry userEntry = new UserEntry();
					if (json.has("id")) {
						final String uid = json.getString("id");
						userEntry.mUserId = uid;
					}
					
					// The profile link wins over the username when both exist; for a link ending
					// in "/abc" the icon URL becomes that link plus "/picture".
					if (json.has("link")) {
						final String link = json.getString("link");
						final String thumbUrl = link + "/" + "picture"; 
						userEntry.mBuddyIconUrl = thumbUrl;
					} else if (json.has("username")) {
						final String username = json.getString("username");
						final String displayPath = "http://graph.facebook.com/" + username + "/picture";
						userEntry.mBuddyIconUrl = displayPath;
					}
					
					if (json.has("name")) {
						final String name = json.getString("name");
						userEntry.mUserName = name;
					}
					
					if (json.has("updated_time")) {
						final String time = json.getString("updated_time");
						// updated_time is turned into epoch milliseconds by parseAtomTimestamp,
						// which yields 0 for a value with no '+' offset.
						userEntry.mDateUpdated = parseAtomTimestamp(time);
					}
					
					userEntry.mServiceType = mServiceType;
					userEntry.mIsAuthenticated = true;
					
					result.put("user_entries", userEntry);
					result.put("err_code", ErrorCode.ERR_SUCCESS);
				   
				} catch (Exception e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					// Fields may already have been partly written, so the bundle is cleared before
					// the parse error is recorded.
					result.clear();
					result.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					result.put("err_exception", e);
				}
			} else {
				// Unlike getAlbums, this path never tries to extend the token; it only records the
				// relogin error codes.
				boolean need = checkOAuthError(operation.errType);
				if (need) {
					needRelogin(operation.errType, operation.errMsg, result);
				} else {
					result.putInt("err_code", operation.statusCode);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "process getUserInfo occur error", e);
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		return result;
	}
	
	/*
	 * https://graph.facebook.com/USER_ID/albums?access_token=ACCESS_TOKEN&format=json&limit=100
	 */
	@Override
	public Bunch getAlbums(String userId) {
		// The public entry allows one token extension and retry.
		return getAlbums(userId, true);
	}

	/**
	 * The retry flag bounds recursion: the nested call passes false, so a second OAuth failure
	 * reports ERR_CANNOT_EXTEND_ACCESS_TOKEN instead of extending again.
	 */
	private Bunch getAlbums(String userId, boolean retry) {
		Log.d(TAG, "get albums " + userId);
		Bunch result = new Bunch();
		try {
			URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
			uriBuilder.appendEncodedPath(userId);
			uriBuilder.appendEncodedPath("albums");
			uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
			uriBuilder.appendQueryParameter("format", "json");
			// Only the first page of up to 100 albums is fetched; paging links in the reply are
			// ignored here.
			uriBuilder.appendQueryParameter("limit", "100");		
			
			URI albumListUri = uriBuilder.build();
			Log.i(TAG, "get albums uri " + withoutQuery(albumListUri));
			
			Operation operation = new Operation();
			getContent(userId, albumListUri, operation);
			
			if (operation.content != null) {
				JSONObject json;
				try {
					json = new JSONObject(operation.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					result.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					result.put("err_exception", e);
					return result;
				}
				
				// A reply without "data" leaves result without any err_code.
				if (json.has("data")) {
					JSONArray albumList = json.getJSONArray("data");
					ArrayList<AlbumEntry> list = new ArrayList<AlbumEntry>(
							albumList.length());
					
					parseAlbumsData(userId, albumList, list);
					
					// An empty "data" array with status 200 is reported as ERR_NO_ALBUMS rather
					// than as success with an empty list.
					if (list.size() == 0) {
						if (operation.statusCode == 200) {
							result.put("err_code", ErrorCode.ERR_NO_ALBUMS);
						} else {
							result.put("err_code", ErrorCode.ERR_NO_CONTENT_RESPONSE);
						}
					} else {
						result.putSerializable("album_entries", list);
						result.put("err_code", ErrorCode.ERR_SUCCESS);
					}
				}
				
			} else {
				boolean need = checkOAuthError(operation.errType);
				if (need) {
					need = needRelogin(operation.errType, operation.errMsg, result);
					if (!need) {
						// Short-circuit: with retry false no extension request is sent, and the
						// result falls to the error branch.
						boolean renew = retry && extendExpirationTime(userId, mAuth.getToken(mServiceType, userId));
						if (renew) {
							// The whole call is repeated once after a successful extension.
							result = getAlbums(userId, false);
						} else {
							result.putInt("err_code", ErrorCode.ERR_CANNOT_EXTEND_ACCESS_TOKEN);
							result.putString("err_msg", operation.errMsg);
						}
					}
				} else {
					result.putInt("err_code", operation.statusCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "process get albums occur error", e);
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		return result;
	}
	
	/**
	 * Fetches one page of albums into results and returns the next page URL, "" when there are no
	 * more pages, or null on failure with the reason written into result. Pass next as null for
	 * the first page and then feed each returned URL back in.
	 */
	private String getAlbums(String userId, String next, ArrayList<AlbumEntry> results, Bunch result) {
		Log.d(TAG, "get albums " + userId);
		try {
			URI albumListUri = null;
			// The first page is built from the base URI and token; later pages use the
			// server-supplied URL as is, which already carries its own query.
			if (next == null) {
				URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
				uriBuilder.appendEncodedPath(userId);
				uriBuilder.appendEncodedPath("albums");
				uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
				uriBuilder.appendQueryParameter("format", "json");
		
				albumListUri = uriBuilder.build();
				Log.i(TAG, "get albums uri " + withoutQuery(albumListUri));
			} else {
				albumListUri = URI.parse(next);
			}
			
			Operation operation = new Operation();
			getContent(userId, albumListUri, operation);
			
			if (operation.content != null) {
				JSONObject json;
				try {
					json = new JSONObject(operation.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					result.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					result.put("err_exception", e);
					return null;
				}
				
				if (json.has("data")) {
					JSONArray albumList = json.getJSONArray("data");
					parseAlbumsData(userId, albumList, results);
				} else {
					return null;
				}
				
				// The presence of a paging object decides the return; getString throws if "next"
				// is absent, and the outer catch then records ERR_UNKNOW and returns null.
				if (json.has("paging")) {
					JSONObject nextPage = json.getJSONObject("paging");
					return nextPage.getString("next");
				}
				
				if (operation.statusCode == 200) {
					Log.v(TAG, "there is no more page");
					return "";
				} else {
					return null;
				}
				
			} else {
				// A null body with status 200 arises when getContent found an error object or
				// could not parse the body; here it is treated as the end of paging.
				if (operation.statusCode == 200) {
					Log.v(TAG, "there is no more page");
					return "";
				}
				
				boolean need = checkOAuthError(operation.errType);
				if (need) {
					need = needRelogin(operation.errType, operation.errMsg, result);
					if (!need) {
						// After a successful extension the same page is requested again with the
						// same next value and accumulator.
						boolean renew = extendExpirationTime(userId, mAuth.getToken(mServiceType, userId));
						if (renew) {
							return getAlbums(userId, next, results, result);
						} else {
							result.putInt("err_code", ErrorCode.ERR_CANNOT_EXTEND_ACCESS_TOKEN);
							result.putString("err_msg", operation.errMsg);
						}
					}
				} else {
					result.putInt("err_code", operation.statusCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "process get albums occur error", e);
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		return null;
	}

	/**
	 * Appends one AlbumEntry per element of albumList to list, setting only the fields present in
	 * each JSON object; the owner and service type are always taken from the arguments.
	 */
	private void parseAlbumsData(String userId, JSONArray albumList,
			ArrayList<AlbumEntry> list) throws JSONException {
		for (int count = 0; count < albumList.length(); count++) {
			AlbumEntry album = new AlbumEntry();
			JSONObject json = albumList.getJSONObject(count);
			String id = null;
			if (json.has("id")) { 
				id = json.getString("id"); 
				album.mAlbumId = id;
				
				// The thumbnail is derived from the album id, e.g. id "123" gives the base URI
				// followed by "123/picture".
				URI.Builder builder = GRAPH_BASE_URI.buildUpon();
				if (id != null) {
					builder.appendEncodedPath(id);
					builder.appendEncodedPath("picture");
					String thumbUrl = builder.build().toString();
					album.mThumbUrl = thumbUrl;
				}
			}
			
			if (json.has("name")) { 
				String title = json.getString("name"); 
				album.mTitle = title;
			}
			
			if (json.has("count")) { 
				int numPhotos = json.getInt("count"); 
				album.mNumPhotos = numPhotos;
			}
			
			if (json.has("created_time")) { 
				String created = json.getString("created_time");
				// Album timestamps use the same offset-stripping parse as user entries, so values
				// without '+' become 0.
				long createTime = parseAtomTimestamp(created);
				album.mDatePublished = createTime;
				
			}
			if (json.has("updated_time")) { 
				String update = json.getString("updated_time");
				long updateTime = parseAtomTimestamp(update);
				album.mDateModified = updateTime;
			}
			if (json.has("link")) { 
				json.getString("link"); 
			}
			if (json.has("can_upload")) { 
				boolean canUpload = json.getBoolean("can_upload"); 
				album.mCanUpload = canUpload;
			}
			
			album.mUserId = userId;
			album.mServiceType = mServiceType;
			list.add(album);
		}
	}
	
	@Override
	public Bunch getPhotos(String userId, String albumId) {
		return null;
	}

	@Override
	public Bunch getPhotoInfo(String userId, String albumId, String photoId) {
		return null;
	}

    /**
     * graph.facebook.com/USER_ID/friends
     */
	@Override
	public Bunch getContacts(String userId) {
		// Returns the friend list under "user_entries" with ERR_SUCCESS; a reply without "data"
		// leaves the result without err_code, and OAuth failures are only mapped by needRelogin,
		// without a token extension.
		Bunch result = new Bunch();
		try {
			URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
			uriBuilder.appendEncodedPath(userId);
			uriBuilder.appendEncodedPath("friends");
			uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
			uriBuilder.appendQueryParameter("format", "json");
			URI friendUri = uriBuilder.build();
			Operation operation = new Operation();
			getContent(userId, friendUri, operation);
			
			if (operation.content != null) {
				JSONObject json;
				try {
					json = new JSONObject(operation.content);
				} catch (JSONException e) {
					Log.e(TAG, "parse JSONObject occur error", e);
					result.putInt("err_code", ErrorCode.ERR_PARSE_JSON_FAIL);
					result.put("err_exception", e);
					return result;
				}
				
				if (json.has("data")) { 
					JSONArray array = json.getJSONArray("data");
					ArrayList<UserEntry> list = new ArrayList<UserEntry>(array.length());
					for (int count = 0; count < array.length(); count++) {
						UserEntry userEntry = new UserEntry();
						// The loop reuses the json variable for each friend object, so the
						// top-level reply is no longer reachable after the first iteration.
						json = array.getJSONObject(count);
						if (json.has("name")) { 
							final String name = json.getString("name");
							userEntry.mUserName = name;
						}
						if (json.has("id")) { 
							final String id = json.getString("id"); 
							userEntry.mUserId = id;
							
							
							URI.Builder friendProfileBuilder = GRAPH_BASE_URI.buildUpon();
							friendProfileBuilder.appendEncodedPath(userEntry.mUserId);
							friendProfileBuilder.appendEncodedPath("picture");

							userEntry.mBuddyIconUrl = friendProfileBuilder.build().toString();
						}
						
						// Friends are marked unauthenticated and get their icon from
						// "<id>/picture"; the id must be set first, since the icon URL is built
						// from mUserId.
						userEntry.mIsAuthenticated = false;
						userEntry.mServiceType = mServiceType;
						list.add(userEntry);
					}
					result.putSerializable("user_entries", list);
					result.put("err_code", ErrorCode.ERR_SUCCESS);
				}
			} else {
				boolean need = checkOAuthError(operation.errType);
				if (need) {
					need = needRelogin(operation.errType, operation.errMsg, result);
				} else {
					result.putInt("err_code", operation.statusCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "process get friends occurs error", e);
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		return result;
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
			String commentContent) {
		return null;
	}

	/**
	 * POST https://graph.facebook.com/USER_ID/albums with name, description and privacy.
	 */
	@Override
	public Bunch createAlbum(String userId, String albumTitle,
			String albumDescription, boolean isPublic) {
		// The public entry allows one token extension and full retry of the creation.
		return createAlbum(userId, albumTitle, albumDescription, isPublic, true);
	}

	/**
	 * Sends the album fields both in the query string and as a URL-encoded form body, then reads
	 * the new album id from the JSON reply. On success the result holds a partial AlbumEntry under
	 * "album_entries" with ERR_SUCCESS.
	 */
	private Bunch createAlbum(String userId, String albumTitle,
			String albumDescription, boolean isPublic, boolean retry) {
		Bunch result = new Bunch();
		
		try {
			URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
			uriBuilder.appendEncodedPath(userId);
			uriBuilder.appendEncodedPath("albums");
			uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
			uriBuilder.appendQueryParameter("name", albumTitle);
			if (albumDescription != null) {
				uriBuilder.appendQueryParameter("description", albumDescription);
			}
			
			URI creationUri = uriBuilder.build();
			
			String uploadUrl = creationUri.toString(); 
			Log.d(TAG, "create album url "	+ withoutQuery(uploadUrl));
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("Content-Type", "application/x-www-form-urlencoded");
			params.put("name", albumTitle);
			if (albumDescription != null) {
				params.put("description", albumDescription);
			}
			
			JSONObject json = new JSONObject();
			// Privacy is sent as a JSON string: a private album gives
			// {"value":"CUSTOM","friends":"SELF"}, a public one {"value":"ALL_FRIENDS"}.
			if (isPublic == false) {
				json.put("value", "CUSTOM");
				json.put("friends", "SELF");
			} else {
				json.put("value", "ALL_FRIENDS");
			}
			
			Log.i(TAG, "privacy " + json.toString());
			
			params.put("privacy", json.toString());
			
			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			
			try {	
				// Every entry in params, including the one keyed "Content-Type", goes into the
				// form body below; HashMap gives no fixed order for the pairs.
				conn = getTransport().httpPostJavaNet(uploadUrl, params, true);
				dos = new DataOutputStream(conn.getOutputStream());
				
				// param1=value1&param2=value2
				CharSequence nameValues = (params == null) ? "" : delimit(params.entrySet(), "&", "=", true);
				// The body is written as UTF-8 bytes of e.g. "name=My+Trip&privacy=..." with each
				// value URL-encoded and each key written as is.
				dos.write(nameValues.toString().getBytes(ENCODE));
				dos.flush();
				
			} catch (IOException e) {
				Log.e(TAG, "occur error", e);
				result.putInt("err_code", ErrorCode.ERR_IO_ERROR);
				result.put("err_exception", e);
				if (conn != null) {
					conn.disconnect();
				}
				return result;
			} finally {
				// The output stream is closed on both paths, while the connection stays open after
				// a successful write so the response can be read next.
				closeOutputStream(dos);
			}
			
			int code;
			InputStream in = null;
			try {
				// getResponseCode is where the request actually completes; an IOException here is
				// reported as ERR_IO_ERROR.
				code = conn.getResponseCode();
				Log.v(TAG, "response code " + code);
				if (code != HttpURLConnection.HTTP_OK) {
					result.putInt("err_code", code);
					result.putString("err_msg", conn.getResponseMessage());
					String msg = conn.getResponseMessage();
					Log.i(TAG, "error message " + msg);
					in = conn.getErrorStream();
					// For a non-200 reply, err_code is first set to the HTTP status and err_msg to
					// the status text; the error JSON may then replace these with relogin codes.
					String content = Util.streamToString(in);
					JSONObject jsonObj = new JSONObject(content);;
					if (jsonObj.has("error")) {
						JSONObject error = jsonObj.getJSONObject("error");
						String errType = error.getString("type");
						String errMsg = error.getString("message");
						// A missing Graph error code becomes Integer.MAX_VALUE, so it never equals
						// 100 and cannot block the OAuth path below.
						int fbCode = Integer.MAX_VALUE;
						if (error.has("code")) {
							fbCode = error.getInt("code");
						}
						Log.e(TAG, "[create_album]rps code: " + code + ", err type: " + errType + ", err msg: " + errMsg + ", fb err code: " + fbCode);
						// Only an OAuthException whose Graph code is not 100 goes down the relogin
						// or extension path; other errors keep the HTTP status as err_code.
						if (checkOAuthError(errType) && fbCode != 100) {
							boolean need = needRelogin(errType, errMsg, result);
							if (!need) {
								boolean extend = retry && extendExpirationTime(userId, mAuth.getToken(mServiceType, userId));
								if (extend) {
									// The album creation is repeated once in full with the extended
									// token. If the extension fails, the HTTP status is kept as
									// err_code.
									return createAlbum(userId, albumTitle, albumDescription, isPublic, false);
								} else {
									result.putInt("err_code", code);
								}
							}
						} else {
							result.putInt("err_code", code);
						}
					}
					return result;
				} 
				
				in = conn.getInputStream();
				// streamToString may return null, which is mapped to ERR_NO_CONTENT_RESPONSE
				// before JSON parsing is tried.
				String content = Util.streamToString(in);
				Log.v(TAG, "response content " + content);
				if (content == null) {
					result.putInt("err_code", ErrorCode.ERR_NO_CONTENT_RESPONSE);
					return result;
				}
				JSONObject response = new JSONObject(content);
				// A reply without an "id" counts as no content, even with status 200.
				if (response.has("id") == false) {
					result.putInt("err_code", ErrorCode.ERR_NO_CONTENT_RESPONSE);
					return result;
				}
				
				String albumId = response.getString("id");
				
				if (albumId == null) {
					result.putInt("err_code", ErrorCode.ERR_NO_CONTENT_RESPONSE);
					return result;
				}
					
				AlbumEntry entry = new AlbumEntry();
				entry.mAlbumId = albumId;
				entry.mUserId = userId;
				entry.mTitle = albumTitle;
				entry.mSummary = albumDescription;
				result.put("album_entries", entry);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "upload file occur exception", e);
				result.clear();
				result.putInt("err_code", ErrorCode.ERR_IO_ERROR);
				result.put("err_exception", e);
				return result;
			} finally {
				closeInputStream(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			// Reached only after the inner try fell through without returning, i.e. after
			// album_entries was stored.
			result.put("err_code", ErrorCode.ERR_SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		
		return result;
	}

	/**
	 * Returns the album with its id, name, description and timestamps, or null when the request
	 * failed, the body had an error object, or JSON parsing failed; no error detail is exposed.
	 */
	public AlbumEntry getAlbum(String userId, String albId) {
		URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
		uriBuilder.appendEncodedPath(albId);
		uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
		
		URI albumUri = uriBuilder.build();
		Operation operation = new Operation();
		getContent(userId, albumUri, operation);
		
		AlbumEntry album = null;
		if (operation.content != null) {
			try {
				JSONObject json = new JSONObject(operation.content);
				album = new AlbumEntry();
				if (json.has("id")) { 
					album.mAlbumId = json.getString("id");
				}
				if (json.has("name")) { 
					album.mTitle = json.getString("name");
				}
				if (json.has("description")) { 
					album.mSummary = json.getString("description");
				}
				if (json.has("created_time")) { 
					long createTime = parseAtomTimestamp(json.getString("created_time"));
					album.mDatePublished = createTime;
					
				}
				if (json.has("updated_time")) { 
					long updateTime = parseAtomTimestamp(json.getString("updated_time"));
					album.mDateModified = updateTime;
					
				}
				
				album.mServiceType = mServiceType;
				album.mUserId = userId;
			} catch (JSONException e) {
				e.printStackTrace();
				album = null;
			}
		}
		return album;
	}
	
    /**
     * URL-encodes text for form bodies; null becomes "" and a space becomes "+", e.g. "a b&c"
     * gives "a+b%26c".
     */
    public static String encode(CharSequence content) {
		if (content == null) {
			return "";
		} else {
			String encoded = content.toString();
			try {
				// If the charset name is rejected, the unencoded text is returned.
				encoded = URLEncoder.encode(encoded, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
            return encoded;
		}
	}
	
	/**
	 * Joins map entries as key, equals sign, value, separated by delimiter; only values are
	 * encoded when encode is true. For {name=x, description=y} with "&" and "=" this gives
	 * "name=x&description=y" in the collection's iteration order. Returns null, not "", for a null
	 * or empty collection.
	 */
	public static CharSequence delimit(Collection<Map.Entry<String, String>> entries, String delimiter,
			String equals, boolean encode) {
		StringBuilder sb = null;
		if (entries != null && !entries.isEmpty()) {
			sb = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry : entries) {
				if (first) {
					first = false;
				} else {
					sb.append(delimiter);
				}
				CharSequence value = entry.getValue();
				sb.append(entry.getKey()).append(equals).append(encode ? encode(value) : value);
			}
		}
		return sb;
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
		return 0;
	}

	/**
	 * Multipart POST of the photo to https://graph.facebook.com/ALBUM_ID/photos,
	 * or USER_ID/photos when no album is given.
	 */
	@Override
	public Bunch uploadPhoto(String userId, String albumId, String name,
			String summary, String mimeType, String file) {
		// Posts the file as a multipart part named "photo", with the token and summary as extra
		// form fields; only HTTP 200 counts as success, and any other status is returned as
		// err_code with the status text.
		Bunch result = new Bunch();
		try {
			URI.Builder uriBuilder = GRAPH_BASE_URI.buildUpon();
			// A non-null albumId targets that album's photos edge; otherwise the photo goes to the
			// user's own photos edge.
			if (albumId != null) {
				uriBuilder.appendEncodedPath(albumId);
			} else {
				uriBuilder.appendEncodedPath(userId);
			}
			uriBuilder.appendEncodedPath("photos");
			uriBuilder.appendQueryParameter("access_token", mAuth.getToken(mServiceType, userId));
			uriBuilder.appendQueryParameter("format", "json");
	
			String uploadUrl = uriBuilder.build().toString();
			
			Log.d(TAG, "url for upload " + withoutQuery(uploadUrl));
			HttpURLConnection conn = null;
			try {
				ArrayList<NameValuePair> auth = new ArrayList<NameValuePair>();
				// The token is sent both in the query string and as a form field of the multipart
				// body.
				auth.add(new BasicNameValuePair("access_token",mAuth.getToken(mServiceType, userId)));
				auth.add(new BasicNameValuePair("message",summary));
				conn = getTransport().httpPostFile(uploadUrl, null, auth, "photo", file, mimeType);
				
				final int status = conn.getResponseCode();
				Log.v(TAG, "response code: " + status + " " + conn.getResponseMessage());
				if (status != 200) {
					String msg = conn.getResponseMessage();
					result.putInt("err_code", status);
					result.putString("err_msg", msg);
				} else {
					Log.w(TAG, "Upload finish");
					result.putInt("err_code", ErrorCode.ERR_SUCCESS);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "upload file occur exception", e);
				result.clear();
				result.putInt("err_code", ErrorCode.ERR_IO_ERROR);
				result.put("err_exception", e);
			} finally {
	            // The connection is released on every path, including after an IOException from
	            // the upload itself.
	            if (conn != null) {
	            	conn.disconnect();
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.clear();
			result.putInt("err_code", ErrorCode.ERR_UNKNOW);
			result.put("err_exception", e);
		}
		return result;
	}
	
	@Override
	public AuthInterface.AuthType getAuthType() {
		return null;
	}

	@Override
	public String getAuthUrl() {
		return null;
	}
	
	/**
	 * Performs a GET and records the outcome in operation instead of returning it: statusCode
	 * always, errMsg and errType from the error JSON on non-200 replies, and content only for a
	 * 200 body without an "error" object. Any exception is swallowed after the status has been
	 * fixed up.
	 */
	private void getContent(String userId, URI u, Operation operation) {
		HttpURLConnection conn;
		try {
			conn = getTransport().httpGetJavaNet(u.toString(), null);
			InputStream in = null;
			try {
				final int code = conn.getResponseCode();
				Log.i(TAG, "response code " + code);
				
				operation.statusCode = code;
				if (code != HttpURLConnection.HTTP_OK ) {
					// errMsg first holds the HTTP status text and is replaced by the Graph error
					// message when the error body has one.
					String msg = conn.getResponseMessage();
					operation.errMsg = msg;
					Log.i(TAG, "error message " + msg);
					in = conn.getErrorStream();
					String content = Util.streamToString(in);
	                // An empty or non-JSON error body throws here; the outer catch logs it and
	                // statusCode keeps the HTTP code already stored.
	                JSONObject jsonObj = new JSONObject(content);;
	                if (jsonObj.has("error")) {
						JSONObject error = jsonObj.getJSONObject("error");
						final String errType = error.getString("type");
						final String errMsg = error.getString("message");
						operation.errMsg = errMsg;
						operation.errType = errType;
						int fbCode = Integer.MAX_VALUE;
						if (error.has("code")) {
							fbCode = error.getInt("code");
						}
						
						Log.e(TAG, "[get] req url: " + withoutQuery(u));
						Log.e(TAG, "[get] rsp code: " + code + " err type: " + errType + ", err msg: " + errMsg + ", fb err code: " + fbCode);
	                }
				} else {
					String msg = conn.getResponseMessage();
					operation.errMsg = msg;
					in = conn.getInputStream();
					String content = Util.streamToString(in);
					// For a 200 reply with an "error" object, errMsg is set but errType is not, so
					// callers' checkOAuthError sees null and does not take the OAuth path.
					boolean valide = transToJSONAndCheckStat(content, operation);
					if (valide) {
						operation.content = content;
					}
					
				}
			} finally {
				closeInputStream(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
            
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
			// A failure before any response (status still 0) is marked 1, so callers never see a
			// zero status after an exception.
			if (operation.statusCode == 0) {
				operation.statusCode = 1;
			}
		}
	}
	
	/** A request's URL for the log: without its query, which carries the access token. */
	private static String withoutQuery(Object url) {
		String s = String.valueOf(url);
		// Cuts at the first '?', e.g. "a/me?access_token=x" logs as "a/me"; a string with no '?'
		// is returned whole, and null becomes "null".
		int query = s.indexOf('?');
		return query < 0 ? s : s.substring(0, query);
	}

	private boolean transToJSONAndCheckStat(String content, Operation operation) throws JSONException, IllegalArgumentException {
		Log.i(TAG, "json string " + content);
		// Throws JSONException for a non-JSON body, which getContent catches, leaving content
		// null.
		JSONObject json = new JSONObject(content);
		boolean success;
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			final String errType = error.getString("type");
			final String errMsg = error.getString("message");
			operation.errMsg = errMsg;
			Log.e(TAG, "error type " + errType + ", error message " + errMsg);
			success = false;
		} else {
			success = true;
		}
		return success;
	}
	
	/**
	 * Converts a Graph timestamp of the form "YYYY-MM-DDThh:mm:ss+0000" to epoch milliseconds by
	 * dropping everything from '+' and appending ".000Z", so the offset is discarded and the time
	 * is read as UTC.
	 */
	private long parseAtomTimestamp(String time) {
		long date;
		int index = time.indexOf("+");
		// A timestamp with no '+' (e.g. a negative offset or a trailing "Z") yields 0 rather than
		// a parse.
		if (index != -1) {
			String simple = time.substring(0, index);
			simple += ".000Z";
			Time t = new Time();
			t.parse3339(simple);
			// toMillis(true) makes Time ignore its daylight-saving flag when converting.
			date = t.toMillis(true);
		} else {
			date = 0;
		}
		return date;
	}
	
	@Override
	public void refreshUser() {
		// Guards against a null auth object before delegating.
		if (mAuth != null) {
			mAuth.refreshUser();
		}
	}
	
	/**
	 * Exchanges the current token for a new one using the app's credentials from FBLoginDialog and
	 * stores it through mAuth. It returns true only when the store update succeeds; any HTTP
	 * error, empty body, unparsable body or exception yields false.
	 */
	public boolean extendExpirationTime(String userId, String accessToken) {
		Log.w(TAG, "extend access token expiration");
		// This request uses its own OAuth endpoint rather than GRAPH_BASE_URI, and nothing from it
		// is logged except status and errors.
		URI.Builder extendUriBuilder = URI.parse("https://graph.facebook.com/oauth/access_token").buildUpon();
		extendUriBuilder.appendQueryParameter("client_id", FBLoginDialog.APP_ID);
		extendUriBuilder.appendQueryParameter("client_secret", FBLoginDialog.APP_SECRET);
		extendUriBuilder.appendQueryParameter("grant_type", "fb_exchange_token");
		extendUriBuilder.appendQueryParameter("fb_exchange_token", accessToken);
		URI extendUri = extendUriBuilder.build();
		Log.v(TAG, "extend uri built");
		
		HttpURLConnection conn;
		try {
			conn = getTransport().httpGetJavaNet(extendUri.toString(), null);
			InputStream in = null;
			try {
				final int code = conn.getResponseCode();
				Log.i(TAG, "response code " + code);
				
				// On a non-200 reply the error JSON is only logged, and the method falls through
				// to return false.
				if (code != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseMessage();
					Log.e(TAG, "[extend token] response code: " + code + " error msg: " + msg);
					in = conn.getErrorStream();
					String content = Util.streamToString(in);
	                JSONObject jsonObj = new JSONObject(content);;
	                if (jsonObj.has("error")) {
						JSONObject error = jsonObj.getJSONObject("error");
						final String errType = error.getString("type");
						final String errMsg = error.getString("message");
						Log.e(TAG, "error type " + errType + ", error message " + errMsg);
	                }
				} else {
					String msg = conn.getResponseMessage();
					Log.v(TAG, "response message " + msg);
					in = conn.getInputStream();
					// inputToString returns null for an empty body, which is reported as a failed
					// extension.
					String content = inputToString(in);
					Log.v(TAG, "content received " + (content != null));
					if (content == null) {
						return false;
					}
					
					// Response looks like "access_token=TOKEN&expires=SECONDS"
					int index = content.indexOf("=");
					// The token is taken from after the first '=' up to the last '&'; for
					// "access_token=abc&expires=60" this gives index 12, lastIndex 16 and token
					// "abc". A reply without '&' has lastIndex -1 and is rejected.
					int lastIndex = content.lastIndexOf("&");
					if (index <= 0 || lastIndex <= 0) {
						return false;
					}
					
					final String newToken = content.substring(index+1, lastIndex);
					// This substring starts at the '&' itself, e.g. "&expires=60", and is used
					// only for the log.
					final String expire = content.substring(lastIndex, content.length());
					Log.d(TAG, "new token received, expire " + expire);
					if (newToken != null) {
						return mAuth.updateToken(mServiceType, userId, newToken);
					}
				}
			} finally {
                closeInputStream(in);
                if (conn != null) {
                	conn.disconnect();
                }
			}
            
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
		}
		return false;
	}

    /**
     * Reads the whole stream into memory in 1024-byte chunks and decodes it with the platform
     * default charset; returns null when no bytes were read. The caller still owns and must close
     * the input stream.
     */
    public static String inputToString(InputStream is) throws IOException {
        Preconditions.checkNotNull(is);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024];
            int length = 0;
            int count = 0;
            // read returns -1 at end of stream, which ends the loop; count tracks total bytes so
            // an empty stream can be told apart from an empty string.
            while ((length = is.read(buff)) > 0) {
                out.write(buff, 0, length);
                count += length;
            }
            if (count > 0) {
                return out.toString();
            } else {
                return null;
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
