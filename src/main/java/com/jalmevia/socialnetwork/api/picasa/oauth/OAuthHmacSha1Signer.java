/*
 * Builds an OAuth 1.0 HMAC-SHA1 signature. The two secrets from OAuthParameters are
 * percent-encoded with TwitterUtil.encode and joined by "&" into the MAC key. The base string is
 * MACed as UTF-8, and the digest is Base64-encoded without line breaks.
 */
package com.jalmevia.socialnetwork.api.picasa.oauth;

import com.jalmevia.socialnetwork.api.twitter.TwitterUtil;
import com.jalmevia.socialnetwork.util.BASE64Encoder;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 over the base string, keyed by enc(consumer secret)&enc(token secret), in Base64.
 */
public class OAuthHmacSha1Signer implements OAuthSigner {

    @Override
    public String getSignature(String baseString, OAuthParameters oauthParams) throws OAuthException {
        // Both parts are encoded before they are joined, so an "&" inside a secret becomes %26 and
        // can't be confused with the separator.
        String key = TwitterUtil.encode(oauthParams.getOAuthConsumerSecret()) + "&"
                + TwitterUtil.encode(oauthParams.getOAuthTokenSecret());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return BASE64Encoder.encode(mac.doFinal(baseString.getBytes("UTF-8")));
        } catch (GeneralSecurityException e) {
            throw new OAuthException("signing failed", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new OAuthException("signing failed", e);
        }
    }

    @Override
    public String getSignatureMethod() {
        return "HMAC-SHA1";
    }
}
