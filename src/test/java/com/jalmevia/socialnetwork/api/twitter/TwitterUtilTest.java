/*
 * Checks TwitterUtil's percent-encoding of single values, its joining of parameter lists into a
 * query string or a quoted header list, and its lookup of one value in an answer split into
 * "key=value" pairs.
 */
package com.jalmevia.socialnetwork.api.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TwitterUtilTest {

    @Test
    public void encodesAsOAuthWants() {
        // A space becomes %20 rather than +, "*", "+", "&" and "=" are escaped while "~-._" stay
        // as they are, and the euro sign becomes its three UTF-8 bytes.
        assertEquals("a%20b%2A~-._%2B%26%3D%E2%82%AC", TwitterUtil.encode("a b*~-._+&=\u20ac"));
        assertEquals("", TwitterUtil.encode(null));
    }

    @Test
    public void buildsTheQueryAndTheAuthorizationHeader() {
        List<TwitterParam> params = new ArrayList<TwitterParam>();
        params.add(new TwitterParam("oauth_callback", "app://x?a=1"));
        params.add(new TwitterParam("status", "hi there"));
        assertEquals("oauth_callback=app%3A%2F%2Fx%3Fa%3D1&status=hi%20there", TwitterUtil.encodeParameters(params));
        assertEquals("oauth_callback=\"app%3A%2F%2Fx%3Fa%3D1\",status=\"hi%20there\"",
                TwitterUtil.encodeParameters(params, ",", true));
        assertEquals("", TwitterUtil.encodeParameters(null));
    }

    @Test
    public void readsTheParametersOfAnAnswer() {
        String[] pairs = TwitterUtil.split("oauth_token=t%2B1&oauth_token_secret=s&screen_name=a+b", "&");
        // The encoded %2B is read back as "+", while a bare "+" in the answer, as in "a+b" below,
        // is read as a space.
        assertEquals("t+1", TwitterUtil.getParameter("oauth_token", pairs));
        assertEquals("a b", TwitterUtil.getParameter("screen_name", pairs));
        assertNull(TwitterUtil.getParameter("user_id", pairs));
    }
}
