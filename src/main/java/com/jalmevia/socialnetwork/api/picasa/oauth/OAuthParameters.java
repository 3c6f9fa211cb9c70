/*
 * Keeps the OAuth 1.0 values in two string maps behind typed setters and getters, which all go
 * through the protected get, put and remove helpers. Values that are sent and signed with a
 * request go into baseParameters. The two secrets go into extraParameters, where the signer reads
 * them to form its key. reset lets the same object be reused for the next step of the exchange.
 */
package com.jalmevia.socialnetwork.api.picasa.oauth;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of an OAuth 1.0 exchange. baseParameters are signed and sent with each request;
 * extraParameters (the two secrets) only key the signature.
 */
public class OAuthParameters {

    public static final String OAUTH_CALLBACK_KEY = "oauth_callback";
    public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    public static final String OAUTH_TOKEN_KEY = "oauth_token";
    public static final String OAUTH_VERIFIER_KEY = "oauth_verifier";
    public static final String OAUTH_CONSUMER_SECRET = "oauth_consumer_secret";
    public static final String OAUTH_TOKEN_SECRET_KEY = "oauth_token_secret";

    /**
     * Keyed by the OAUTH_* names; protected so that subclasses can read or add request parameters.
     */
    protected Map<String, String> baseParameters = new HashMap<String, String>();
    protected Map<String, String> extraParameters = new HashMap<String, String>();

    public OAuthParameters() {
    }

    public void setOAuthCallback(String callback) {
        put(OAUTH_CALLBACK_KEY, callback, baseParameters);
    }

    public void setOAuthConsumerKey(String consumerKey) {
        put(OAUTH_CONSUMER_KEY, consumerKey, baseParameters);
    }

    public String getOAuthConsumerSecret() {
        return get(OAUTH_CONSUMER_SECRET, extraParameters);
    }

    public void setOAuthConsumerSecret(String consumerSecret) {
        put(OAUTH_CONSUMER_SECRET, consumerSecret, extraParameters);
    }

    public String getOAuthToken() {
        return get(OAUTH_TOKEN_KEY, baseParameters);
    }

    public void setOAuthToken(String token) {
        put(OAUTH_TOKEN_KEY, token, baseParameters);
    }

    public String getOAuthTokenSecret() {
        return get(OAUTH_TOKEN_SECRET_KEY, extraParameters);
    }

    public void setOAuthTokenSecret(String tokenSecret) {
        put(OAUTH_TOKEN_SECRET_KEY, tokenSecret, extraParameters);
    }

    public void setOAuthVerifier(String verifier) {
        put(OAUTH_VERIFIER_KEY, verifier, baseParameters);
    }

    /** Drops what belongs to one step of the exchange (callback, verifier); keys and tokens stay. */
    public void reset() {
        remove(OAUTH_CALLBACK_KEY, baseParameters);
        remove(OAUTH_VERIFIER_KEY, baseParameters);
    }

    /** "" when the key is not set. */
    protected String get(String key, Map<String, String> params) {
        String value = params.get(key);
        // Mapping null to "" lets callers such as the signer and checkExists use the value without
        // null checks; a key stored with a null value reads the same as an absent one.
        return value == null ? "" : value;
    }

    protected void put(String key, String value, Map<String, String> params) {
        params.put(key, value);
    }

    /**
     * True only for a non-empty value: a key set to "" or to null fails this check just like a
     * missing key.
     */
    protected boolean checkExists(String key, Map<String, String> params) {
        return get(key, params).length() > 0;
    }

    protected void assertExists(String key, Map<String, String> params) throws OAuthException {
        // The message names the key, e.g. "oauth_token is not set".
        if (!checkExists(key, params)) {
            throw new OAuthException(key + " is not set");
        }
    }

    protected String remove(String key, Map<String, String> params) {
        return params.remove(key);
    }
}
