package com.jalmevia.socialnetwork.api.picasa.oauth;

/**
 * A step of the OAuth exchange failed: a missing parameter, a signing error or a refused request.
 */
public class OAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
