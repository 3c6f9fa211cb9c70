package com.jalmevia.socialnetwork.api.picasa.oauth;

import com.jalmevia.socialnetwork.api.twitter.TwitterUtil;
import com.jalmevia.socialnetwork.util.Log;
import com.jalmevia.socialnetwork.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Google's OAuth 1.0 exchange: request token, the user's authorization page, access token, and
 * the signed Authorization header for the feeds. Each token step stores the new token and secret
 * into the parameters and then resets them.
 */
public class GoogleOAuthHelper {

    private static final String TAG = "GoogleOAuthHelper";
    private static final String REQUEST_TOKEN_URL = "https://www.google.com/accounts/OAuthGetRequestToken";
    private static final String AUTHORIZE_TOKEN_URL = "https://www.google.com/accounts/OAuthAuthorizeToken";
    private static final String ACCESS_TOKEN_URL = "https://www.google.com/accounts/OAuthGetAccessToken";

    private static final SecureRandom RAND = new SecureRandom();

    private OAuthSigner mSigner;

    public GoogleOAuthHelper(OAuthSigner signer) {
        mSigner = signer;
    }

    /** Sends the consumer key, callback and scope; stores the request token and its secret. */
    public void getUnauthorizedRequestToken(OAuthParameters params) throws OAuthException {
        getToken(REQUEST_TOKEN_URL, params);
    }

    public String createUserAuthorizationUrl(OAuthParameters params) {
        return AUTHORIZE_TOKEN_URL + "?oauth_token=" + TwitterUtil.encode(params.getOAuthToken());
    }

    /** Trades the authorized request token and the verifier for the access token, which it returns. */
    public String getAccessToken(OAuthParameters params) throws OAuthException {
        getToken(ACCESS_TOKEN_URL, params);
        return params.getOAuthToken();
    }

    /** "OAuth k="v", ..." for a request of method to url (whose query is signed too). */
    public String getAuthorizationHeader(String url, String method, OAuthParameters params)
            throws OAuthException {
        StringBuilder header = new StringBuilder("OAuth ");
        for (String[] pair : sign(url, method, params)) {
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(TwitterUtil.encode(pair[0])).append("=\"").append(TwitterUtil.encode(pair[1])).append('"');
        }
        return header.toString();
    }

    private void getToken(String url, OAuthParameters params) throws OAuthException {
        StringBuilder query = new StringBuilder();
        for (String[] pair : sign(url, "GET", params)) {
            query.append(query.length() == 0 ? '?' : '&');
            query.append(TwitterUtil.encode(pair[0])).append('=').append(TwitterUtil.encode(pair[1]));
        }
        String response;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url + query).openConnection();
            int code = conn.getResponseCode();
            in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            response = TwitterUtil.asString(in, "UTF-8");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new OAuthException("response " + code + " " + response);
            }
        } catch (IOException e) {
            throw new OAuthException("request failed", e);
        } finally {
            Util.closeSilently(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        String[] pairs = TwitterUtil.split(response, "&");
        params.setOAuthToken(TwitterUtil.getParameter(OAuthParameters.OAUTH_TOKEN_KEY, pairs));
        params.setOAuthTokenSecret(TwitterUtil.getParameter(OAuthParameters.OAUTH_TOKEN_SECRET_KEY, pairs));
        params.reset();
        Log.d(TAG, "token received from " + url);
    }

    /**
     * The OAuth parameters of one request, oauth_signature last. The base string is
     * METHOD&enc(url without query)&enc(sorted enc(k)=enc(v) of the query and OAuth parameters).
     */
    private List<String[]> sign(String url, String method, OAuthParameters params) throws OAuthException {
        List<String[]> oauth = new ArrayList<String[]>();
        for (Map.Entry<String, String> e : params.baseParameters.entrySet()) {
            oauth.add(new String[] {e.getKey(), e.getValue()});
        }
        oauth.add(new String[] {"oauth_nonce", Long.toString(Math.abs(RAND.nextLong()))});
        oauth.add(new String[] {"oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)});
        oauth.add(new String[] {"oauth_signature_method", mSigner.getSignatureMethod()});
        oauth.add(new String[] {"oauth_version", "1.0"});

        int q = url.indexOf('?');
        List<String[]> signed = new ArrayList<String[]>();
        if (q >= 0) {
            for (String pair : TwitterUtil.split(url.substring(q + 1), "&")) {
                int eq = pair.indexOf('=');
                signed.add(new String[] {TwitterUtil.decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : TwitterUtil.decode(pair.substring(eq + 1))});
            }
        }
        signed.addAll(oauth);
        List<String> encoded = new ArrayList<String>();
        for (String[] pair : signed) {
            encoded.add(TwitterUtil.encode(pair[0]) + "\u0000" + TwitterUtil.encode(pair[1]));
        }
        // Sorted by encoded name, then value: '\0' sorts before every character a name can hold.
        Collections.sort(encoded);
        StringBuilder normalized = new StringBuilder();
        for (String pair : encoded) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(pair.replace('\u0000', '='));
        }
        String base = method.toUpperCase() + "&" + TwitterUtil.encode(q < 0 ? url : url.substring(0, q))
                + "&" + TwitterUtil.encode(normalized.toString());
        oauth.add(new String[] {"oauth_signature", mSigner.getSignature(base, params)});
        return oauth;
    }
}
