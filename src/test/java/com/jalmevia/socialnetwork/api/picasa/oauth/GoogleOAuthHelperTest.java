/*
 * Tests the Picasa OAuth 1.0 helpers. The HMAC-SHA1 signer is checked against a known signature.
 * The full three-legged flow then runs: request token, the authorization page driven by
 * StandIn.browse through GoogleWebClient, and the access token. It ends in a signed feed request
 * that must be answered with 200.
 */
package com.jalmevia.socialnetwork.api.picasa.oauth;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.StandIn;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleOAuthHelperTest {

    @Test
    public void signerGivesTheSpecificationsExampleSignature() throws Exception {
        // OAuth 1.0, Appendix A.5: the photos.example.net request.
        OAuthParameters params = new OAuthParameters();
        // The signing key is the consumer secret and the token secret joined by &, and the
        // signature is the Base64 of HMAC-SHA1 over the base string under that key.
        params.setOAuthConsumerSecret("kd24iq12o263ja94");
        params.setOAuthTokenSecret("pfsferu6ol9j7j98");
        String base = "GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26oauth_consumer_key%3D"
                + "dpf43f3p2l4k3l03%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method%3DHMAC-SHA1%26"
                + "oauth_timestamp%3D1191242096%26oauth_token%3Dnnch734d00sl2jdk%26oauth_version%3D1.0%26size%3Doriginal";

        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", new OAuthHmacSha1Signer().getSignature(base, params));
    }

    @Test
    public void signsInAsTheLoginScreenDoes() throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        GoogleOAuthHelper helper = new GoogleOAuthHelper(new OAuthHmacSha1Signer());
        GoogleOAuthParameters params = new GoogleOAuthParameters();
        params.setOAuthCallback("http://www.oauth-callback.example");
        params.setOAuthConsumerKey("anonymous");
        params.setOAuthConsumerSecret("anonymous");
        params.setScope("http://picasaweb.google.com/data/");
        // The same params instance goes through every step, carrying the tokens from one call to
        // the next.
        helper.getUnauthorizedRequestToken(params);

        StandIn.Login login = new StandIn.Login();
        WebView web = new WebView(context);
        web.setWebViewClient(new GoogleWebClient(context, login, null));
        web.loadUrl(helper.createUserAuthorizationUrl(params));
        StandIn.browse(web);
        // The web client reports the verifier in onSuccess's token position, index 3.
        params.setOAuthVerifier(login.success[3]);
        helper.getAccessToken(params);

        String feed = "https://picasaweb.google.com/data/feed/api/user/default/?alt=json";
        HttpURLConnection conn = (HttpURLConnection) new URL(feed).openConnection();
        // The header is signed for this URL and method, so a 200 shows both the access token and
        // the signature were accepted.
        conn.setRequestProperty("Authorization", helper.getAuthorizationHeader(feed, "GET", params));
        assertEquals(200, conn.getResponseCode());
    }
}
