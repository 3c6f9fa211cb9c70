/*
 * Runs an OAuth 1.0 HMAC-SHA1 client for one service account and signs every request it sends.
 * getRequestToken and getAccessToken go through post, which signs its parameters and also
 * form-encodes them into the body. credential and uploadPhoto sign with the token and secret that
 * mAuth holds for a uid. generateAuthorizationHeader builds each header from the consumer key, a
 * timestamp, a nonce and the optional token, and generateSignature turns the base string into the
 * HMAC value. post fills an Operation the caller passes in, while credential and uploadPhoto
 * return a Bunch keyed by err_code.
 */
package com.jalmevia.socialnetwork.api.twitter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.Operation;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.socialnetwork.util.BASE64Encoder;
import com.jalmevia.socialnetwork.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Twitter agent for OAuth 1.0. Only the token exchange, the credential check and the upload send
 * requests. The other Bunch calls return err_code 0 without any network call.
 */
public class TwitterAgent extends SocialNetworkAgent {

	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	
	public static final Uri AUTHORIZE_TOKEN_URL = Uri.parse("https://api.twitter.com/oauth/authorize");
	
	public static final Uri GET_PROFILE_PHOTO = Uri.parse("https://api.twitter.com/1/users/profile_image");
	
	/**
	 * Sent as oauth_callback in the request token step, and matched as a URL prefix by
	 * TwitterWebClient.onPageStarted to catch the redirect, so both sides change together with
	 * this value.
	 */
	public static final String CALL_BACK = "http://oauth-callback.example/oauth_success";
	
	/**
	 * Read once when the class loads; SECRET is used only as the first half of the HMAC key in
	 * generateSignature.
	 */
	private static final String KEY = ServiceEnum.TWITTER.apiKey();
	private static final String SECRET = ServiceEnum.TWITTER.secret();
	
	/**
	 * One generator for every agent; it supplies the random half of each nonce.
	 */
	private static Random RAND = new Random();
	
	private TwitterAuth mAuth;
	
	public TwitterAgent(Context context, ServiceEnum type, ICertificationStore certStore) {
		super(type);
		// The auth object gets this agent's own transport and the given store; TwitterWebClient
		// passes a null store here.
		mAuth = new TwitterAuth(context, type, AuthInterface.AuthType.OAUTH, getTransport(), certStore);
	}

	@Override
	public void login(String uid, String pwd, AuthInterface.OnAuthenticatedListener listener) {
	}
	
	/**
	 * No token exists yet, so token and secret are both null: the header carries no oauth_token,
	 * and the signing key ends in a bare "&".
	 */
	public void getRequestToken(Operation op) {
	    ArrayList<TwitterParam> params = new ArrayList<TwitterParam>();
	    params.add(new TwitterParam("oauth_callback", CALL_BACK));
	    post(REQUEST_TOKEN_URL, null, null, params, op);
	}
	
	/**
	 * A null or empty request token sends nothing and leaves op as the caller passed it. The
	 * request token secret signs this step, and the verifier is signed and sent in the body.
	 */
	public void getAccessToken(String requestToken, String requestTokenSecret, String verifier, Operation op) {
		if (!TextUtils.isEmpty(requestToken)) {
			ArrayList<TwitterParam> params = new ArrayList<TwitterParam>();
			params.add(new TwitterParam("oauth_verifier", verifier));
			post(ACCESS_TOKEN_URL, requestToken, requestTokenSecret, params, op);
		}
	}
	
	@Override
	public boolean logout(String uid) {
		return mAuth.logout(mServiceType, uid);
	}
	
	/**
	 * Blocks until the answer is read or a timeout hits, so it must run off the main thread. The
	 * token is signed into the header, the checkToken is the secret for the signing key, and
	 * oauthParams are signed and also sent as the form body.
	 */
	public void post(String requestTokenUrl, String oauthToken, String checkToken, 
			ArrayList<TwitterParam> oauthParams, Operation op) {
		HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        
        try {
            URL url = new URL(requestTokenUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The connect timeout is 20 s and the read timeout 120 s.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(120 * 1000);
            // Redirects are not followed, so a 3xx answer shows up as its own status code and goes
            // down the error branch.
            conn.setInstanceFollowRedirects(false);
            
            conn.setDoInput(true);
            // The true flag makes the base string start with POST, which matches the method set
            // below; the signed parameters must equal the body sent.
            String oauthSignedHeader = generateAuthorizationHeader(requestTokenUrl, oauthToken, checkToken, oauthParams, true);
            if (oauthSignedHeader != null) {
                conn.addRequestProperty("Authorization", oauthSignedHeader);
            }
            ArrayList<TwitterParam> headers = new ArrayList<TwitterParam>();
            headers.add(new TwitterParam("X-Twitter-Client", "Picturen Lite Photo Uploader"));
            // Gzip is requested, which is why the stream is unwrapped below when the answer says
            // it is gzip-encoded.
            headers.add(new TwitterParam("Accept-Encoding", "gzip"));
            headers.add(new TwitterParam("X-Twitter-Client-Version", "1.0"));
            for (TwitterParam param : headers) {
                conn.addRequestProperty(param.key, param.value);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String encodeParams = TwitterUtil.encodeParameters(oauthParams);
            // Content-Length is the UTF-8 byte count, not the character count; a value holding "é"
            // adds 2 bytes, not 1.
            byte[] data = encodeParams.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
            // The request is sent here, and this call blocks until the status line arrives.
            int rspCode = conn.getResponseCode();
            
            in = conn.getErrorStream();
            if (in == null) {
                in = conn.getInputStream();
            }

            if (in != null && "gzip".equals(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }

            String rspMsg = TwitterUtil.asString(in, "UTF-8");
            
            // Fields are set only after the whole body has been read; on an exception the stack
            // trace is printed and nothing in op is set.
            op.statusCode = rspCode;
            // Any status but 200, including other 2xx codes, stores the body in errMsg rather than
            // content.
            if (rspCode != HttpURLConnection.HTTP_OK) {
                String shortMsg = conn.getResponseMessage();
                System.out.println("short error message " + shortMsg);
                op.errMsg = rspMsg;
            } else {
                op.content = rspMsg;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(os);
            close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
	}
	
	/**
	 * Ignores null and prints close failures instead of throwing, so the finally blocks that call
	 * it always reach their next step.
	 */
	public static void close(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * A null token leaves oauth_token out of the header. checkToken is the token secret for the
	 * signing key, and post picks the method named in the base string.
	 */
	public static String generateAuthorizationHeader(String url, String token, String checkToken, ArrayList<TwitterParam> oauth_params, boolean post) {
        // The timestamp is in seconds; for example, 5000 ms gives 5.
        long timestamp = System.currentTimeMillis() / 1000;
        // The nonce is the timestamp plus a random int, so with a timestamp of 5 and a draw of 7
        // it is 12.
        long nonce = timestamp + RAND.nextInt();
        ArrayList<TwitterParam> oauthHeaderParams =  new ArrayList<TwitterParam>();
        oauthHeaderParams.add(new TwitterParam("oauth_consumer_key", KEY));
        oauthHeaderParams.add(new TwitterParam("oauth_signature_method", "HMAC-SHA1"));
        oauthHeaderParams.add(new TwitterParam("oauth_timestamp", String.valueOf(timestamp)));
        oauthHeaderParams.add(new TwitterParam("oauth_nonce", String.valueOf(nonce)));
        oauthHeaderParams.add(new TwitterParam("oauth_version", "1.0"));
        if (token != null) {
            oauthHeaderParams.add(new TwitterParam("oauth_token", token));
        }
        
        // The signature list copies the oauth_* header fields and then the request parameters; the
        // header list itself keeps only the oauth_* fields, so body parameters never appear in the
        // header.
        int headerLen = oauthHeaderParams.size();
        int paramsLen = oauth_params != null ? oauth_params.size() : 0;
        List<TwitterParam> oauthSignatureParams = new ArrayList<TwitterParam>(headerLen + paramsLen);
        oauthSignatureParams.addAll(oauthHeaderParams);
        
        if (oauth_params != null) {
            oauthSignatureParams.addAll(oauth_params);
        }
        
        String method = post ? "POST" : "GET";
        
        // The base string is METHOD&encode(url)&, and the encoded parameter string is appended
        // after it.
        StringBuffer base = new StringBuffer(method).append("&").append(TwitterUtil.encode(url)).append("&");
        // The sort runs after every field is added and orders by key, then value. For the request
        // token step this puts oauth_callback ahead of oauth_consumer_key, since 'a' sorts before
        // 'o'.
        Collections.sort(oauthSignatureParams);
        // The sorted parameters are joined by encodeParameters and the whole result is passed
        // through encode once more, as the third part of the base string.
        String encParams = TwitterUtil.encode(TwitterUtil.encodeParameters(oauthSignatureParams));
        base.append(encParams);
        String oauthBaseString = base.toString();
        String signature = generateSignature(oauthBaseString, checkToken);
        // The signature is added only after the base string is built, so it is not part of what is
        // signed, and it comes last in the header.
        oauthHeaderParams.add(new TwitterParam("oauth_signature", signature));
        return "OAuth " + TwitterUtil.encodeParameters(oauthHeaderParams, ",", true);
    }
	
	/**
	 * The HMAC key is encode(SECRET) + "&" + encode(tokenSecret); with no token secret it is
	 * encode(SECRET) + "&". The MAC over data is returned in Base64.
	 */
	private static String generateSignature(String data,  String tokenSecret) {
        byte[] byteHMAC = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec spec;
            String oauthSignature = SECRET;
            if (tokenSecret == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(TwitterUtil.encode(oauthSignature)).append("&");
                oauthSignature = sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(TwitterUtil.encode(oauthSignature)).append("&").append(TwitterUtil.encode(tokenSecret));
                oauthSignature = sb.toString();
            }
            spec = new SecretKeySpec(oauthSignature.getBytes(), "HmacSHA1");
            mac.init(spec);
            byteHMAC = mac.doFinal(data.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        String signature = BASE64Encoder.encode(byteHMAC);
           
        return signature;
    }
	
	/**
	 * Holds only a success err_code; every call here that makes no request returns it.
	 */
	private Bunch responseBunch() {
		Bunch b = new Bunch();
		b.put("err_code", ErrorCode.ERR_SUCCESS);
		return b;
	}
	
	@Override
	public Bunch getUserInfo(String uid) {
		return responseBunch();
	}

	@Override
	public Bunch getAlbums(String uid) {
		// Returns the result of the credential check, not album data.
		return credential(uid);
	}
	
	private static final String URL_CREDENTIAL = "https://api.twitter.com/1/account/verify_credentials.json";
	
	/**
	 * Checks that uid's stored token still works. A 200 answer gives success and a 401 answer
	 * gives not-authorized, with err_msg taken from the JSON "error" field when present. Any other
	 * status returns a Bunch with no err_code set.
	 */
	private Bunch credential(String uid) {
		Uri uri = Uri.parse(URL_CREDENTIAL);
		
		String uriStr = uri.toString();
		
        HttpURLConnection conn = null;
        InputStream in = null;
        
        Bunch b = new Bunch();
        
        try {
            URL url = new URL(uriStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(120 * 1000);
            conn.setInstanceFollowRedirects(false);
            
            conn.setDoInput(true);
            // No parameters and the GET flag, so the base string starts with GET and signs only
            // the oauth_* fields; the URL has no query to include.
            String oauthSignedHeader = generateAuthorizationHeader(uriStr, mAuth.getToken(mServiceType, uid), mAuth.getTokenSecret(mServiceType, uid), null, false);
            if (oauthSignedHeader != null) {
                conn.addRequestProperty("Authorization", oauthSignedHeader);
            }
            
            ArrayList<TwitterParam> headers = new ArrayList<TwitterParam>();
            headers.add(new TwitterParam("X-Twitter-Client", "Picturen Lite Photo Uploader"));
            headers.add(new TwitterParam("Accept-Encoding", "gzip"));
            headers.add(new TwitterParam("X-Twitter-Client-Version", "1.0"));
            for (TwitterParam param : headers) {
                conn.addRequestProperty(param.key, param.value);
            }
            
            // The GET is sent here and the call blocks until the status arrives.
            int rspCode = conn.getResponseCode();
            in = conn.getErrorStream();
            if (in == null) {
                in = conn.getInputStream();
            }

            if (in != null && "gzip".equals(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String rspMsg = TwitterUtil.asString(in, "UTF-8");
            Log.d("SocialNetworkAgent", "credential response code " + rspCode);
            Log.d("SocialNetworkAgent", "credential response msg " + rspMsg);
            Log.d("SocialNetworkAgent", "credential response short msg " + conn.getResponseMessage());
            if (rspCode == HttpURLConnection.HTTP_OK) {
            	b.put("err_code", ErrorCode.ERR_SUCCESS);
            } else if (rspCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            	// A body that does not parse is printed and ignored, so the not-authorized
            	// err_code is still set.
            	try {
					JSONObject obj = new JSONObject(rspMsg);
					if (obj.has("error")) {
						b.putString("err_msg", obj.getString("error"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				b.put("err_code", ErrorCode.ERR_APP_NOT_AUTHORIZED);
            }
        } catch (MalformedURLException e) {
            // Both a bad URL and an I/O failure give the IO error code, with the exception stored
            // under err_exception.
            e.printStackTrace();
            b.putInt("err_code", ErrorCode.ERR_IO_ERROR);
            b.put("err_exception", e);
        } catch (IOException e) {
            e.printStackTrace();
            b.putInt("err_code", ErrorCode.ERR_IO_ERROR);
            b.put("err_exception", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            close(in);
        }
        return b;
	}

	@Override
	public Bunch getPhotos(String uid, String albumId) {
		return responseBunch();
	}
	
	@Override
	public Bunch getPhotoInfo(String uid, String albumId, String photoId) {
		return responseBunch();
	}
	
	@Override
	public Bunch getContacts(String uid) {
		return responseBunch();
	}

	@Override
	public Bunch getRecentPhotos(String uid) {
		return responseBunch();
	}

	@Override
	public Bunch getComments(String uid, String albumId, String photoId) {
		return responseBunch();
	}

	@Override
	public Bunch postComment(String uid, String albumId, String photoId,
			String comment) {
		return responseBunch();
	}

	@Override
	public Bunch createAlbum(String uid, String title, String summary,
			boolean isPublic) {
		return responseBunch();
	}
	
	@Override
	public int deleteAlbum(String uid, String albumId) {
		// Returns -1 without any request.
		return -1;
	}

	@Override
	public int deletePhoto(String uid, String albumId, String photoId) {
		return -1;
	}

	@Override
	public int getServiceType() {
		return mServiceType;
	}


	private static final String URL_UPDATE_WITH_MEDIA = "https://upload.twitter.com/1/statuses/update_with_media.json";

	/**
	 * A tweet carrying the photo: a multipart POST of status (the caption, else the title) and
	 * media[], signed with uid's token over the oauth_* fields alone, as a multipart body is not
	 * signed. err_code 0 and pid, the tweet's id, on 200; 6 on 401, else the status, with err_msg
	 * the answer.
	 */
	@Override
	public Bunch uploadPhoto(String uid, String albumId, String photoTitle, String caption,
			String mimeType, String localPath) {
		Bunch b = new Bunch();
		HttpURLConnection conn = null;
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			// Passing null params and the POST flag signs only the oauth_* fields.
			headers.put("Authorization", generateAuthorizationHeader(URL_UPDATE_WITH_MEDIA,
					mAuth.getToken(mServiceType, uid), mAuth.getTokenSecret(mServiceType, uid), null, true));
			ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
			// An empty caption falls back to the title; with caption "" and title "Beach" the
			// status is "Beach", and if both are null the status is "".
			String status = TextUtils.isEmpty(caption) ? photoTitle : caption;
			fields.add(new BasicNameValuePair("status", status == null ? "" : status));
			conn = getTransport().httpPostFile(URL_UPDATE_WITH_MEDIA, headers, fields, "media[]", localPath, mimeType);
			int rspCode = conn.getResponseCode();
			// The body comes from the input stream on 200 and from the error stream otherwise.
			String rspMsg = TwitterUtil.asString(rspCode == HttpURLConnection.HTTP_OK ? conn.getInputStream()
					: conn.getErrorStream(), "UTF-8");
			if (rspCode == HttpURLConnection.HTTP_OK) {
				// A 200 body that is not JSON or has no id_str throws, and the catch below turns
				// the call into an IO error.
				b.putString("pid", new JSONObject(rspMsg).getString("id_str"));
				b.putInt("err_code", ErrorCode.ERR_SUCCESS);
			} else {
				b.putInt("err_code", rspCode == HttpURLConnection.HTTP_UNAUTHORIZED ? ErrorCode.ERR_APP_NOT_AUTHORIZED : rspCode);
				b.putString("err_msg", rspMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// clear removes any keys already put, so a failed call returns only err_code and
			// err_exception.
			b.clear();
			b.putInt("err_code", ErrorCode.ERR_IO_ERROR);
			b.put("err_exception", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return b;
	}


	@Override
	public void refreshUser() {
		if (mAuth != null) {
			mAuth.refreshUser();
		}
	}

	@Override
	public AuthInterface.AuthType getAuthType() {
		return AuthInterface.AuthType.OAUTH;
	}

	@Override
	public String getAuthUrl() {
		return null;
	}
	
}
