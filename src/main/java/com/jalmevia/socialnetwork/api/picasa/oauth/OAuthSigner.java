package com.jalmevia.socialnetwork.api.picasa.oauth;

/**
 * Each implementation must return a method name from getSignatureMethod that matches how its
 * getSignature output is computed.
 */
public interface OAuthSigner {

    /**
     * Computes a signature of the given input using the specified key.
     * @param baseString base string (signature base string) to sign
     * @param oauthParams object holding OAuth keys (such as consumer key,
     *        consumer secret, and OAuth token secret)
     * @return OAuth signature
     * @throws OAuthException if the signature cannot be computed
     */
    public String getSignature(String baseString, OAuthParameters oauthParams)
            throws OAuthException;

    /**
     * Returns the name of the signing method to be used to generate an OAuth
     * signature.
     *
     * @return a String such as "HMAC-SHA1"
     */
    public String getSignatureMethod();

}
