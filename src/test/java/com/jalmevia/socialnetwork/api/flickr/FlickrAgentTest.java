package com.jalmevia.socialnetwork.api.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlickrAgentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void webClientTradesTheCallbackForUserAndToken() throws Exception {
        StandIn.start();
        // As FlickrLoginActivity does: request token, then the authorize page with the client.
        String[] urlAndSecret = new FlickrAgent(mContext, ServiceEnum.FLICKR, null).getAuthenticationURL();
        final StandIn.Login login = new StandIn.Login();
        WebView web = new WebView(mContext);
        web.setWebViewClient(new FlickrWebClient(mContext, login, null, urlAndSecret[1]));
        web.loadUrl(urlAndSecret[0]);

        StandIn.browse(web);
        // The listener can be called after browse returns, so the main looper runs until it
        // reports success or error; an error leaves success null and the asserts below fail.
        StandIn.runUntil(() -> login.success != null || login.error != null);

        assertEquals("12345@N01", login.success[0]);
        assertEquals("tester", login.success[1]);
        assertNotNull(login.success[3]);
        assertNotNull(login.success[4]);
    }

    @Test
    public void listsTheUsersPhotosets() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FLICKR);
        StandIn.start().addAlbum("flickr", "Holidays");
        FlickrAgent agent = new FlickrAgent(mContext, ServiceEnum.FLICKR, StandIn.store(user));

        assertTrue(StandIn.titles(agent.getAlbums(user.uid)).contains("Holidays"));
    }

    @Test
    public void unreachableServiceIsAnIoError() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FLICKR);
        FlickrAgent agent = new FlickrAgent(mContext, ServiceEnum.FLICKR, StandIn.store(user));
        // Saved so the JVM-wide property can be restored in finally for later tests.
        String port = System.getProperty(ServicesStandIn.PORT_PROPERTY);
        System.setProperty(ServicesStandIn.PORT_PROPERTY, "1"); // nothing listens: connection refused
        try {
            // 1: ErrorCode.ERR_IO_ERROR, not 0 (success without albums).
            assertEquals(1, agent.getAlbums(user.uid).getInt("err_code"));
        } finally {
            System.setProperty(ServicesStandIn.PORT_PROPERTY, port);
        }
    }
}
