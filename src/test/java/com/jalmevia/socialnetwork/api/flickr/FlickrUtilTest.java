/*
 * Checks FlickrUtil's two text helpers: parsing an ampersand-separated token answer with
 * percent-decoding, and encoding a parameter list in order with percent escapes.
 */
package com.jalmevia.socialnetwork.api.flickr;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class FlickrUtilTest {

    @Test
    public void parsesTheTokenAnswer() {
        HashMap<String, String> map = FlickrUtil.parsingResult(
                "fullname=Jo%20Ann&oauth_token=72157-abc&oauth_callback_confirmed=true&username=jo%2Bann");
        assertEquals("Jo Ann", map.get("fullname"));
        // %2B decodes to a plus sign; a plus is not read as a space here.
        assertEquals("jo+ann", map.get("username"));
        assertEquals("true", map.get("oauth_callback_confirmed"));
    }

    @Test
    public void encodesTheParametersOfARequest() {
        ArrayList<FlickrParam> params = new ArrayList<FlickrParam>();
        params.add(new FlickrParam("title", "a b&c"));
        params.add(new FlickrParam("oauth_token", "t"));
        // The space becomes %20, not +, and the & inside the value becomes %26, so it cannot split
        // the pair.
        assertEquals("title=a%20b%26c&oauth_token=t", FlickrUtil.encodeParameters(params, "&", false));
    }
}
