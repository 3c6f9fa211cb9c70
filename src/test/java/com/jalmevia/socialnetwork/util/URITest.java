/*
 * Builds a URL from a parsed base by appending path segments and query parameters, and checks the
 * text and that a second build() from the same builder gives the same text.
 */
package com.jalmevia.socialnetwork.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URITest {

    @Test
    public void buildsAsTheAgentsChainIt() {
        URI base = URI.parse("https://graph.facebook.com/");
        assertEquals("https://graph.facebook.com/", base.toString());
        URI.Builder builder = base.buildUpon();
        builder.appendEncodedPath("12345");
        builder.appendEncodedPath("albums");
        // Query values are percent-encoded from UTF-8 with a space as %20: "a b&c" becomes
        // a%20b%26c and "Été" becomes %C3%89t%C3%A9.
        builder.appendQueryParameter("access_token", "a b&c").appendQueryParameter("name", "Été");
        String url = "https://graph.facebook.com/12345/albums?access_token=a%20b%26c&name=%C3%89t%C3%A9";
        assertEquals(url, builder.build().toString());
        assertEquals(url, builder.build().toString());
    }
}
