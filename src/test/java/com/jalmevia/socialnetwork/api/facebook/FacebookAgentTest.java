package com.jalmevia.socialnetwork.api.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAgentTest {

    @Test
    public void loginDialogHandsOnATokenThatReadsTheUser() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty store leaves the agent signed out, so it must get its token from the dialog.
        final FacebookAgent agent = new FacebookAgent(activity, ServiceEnum.FACEBOOK, StandIn.store());
        final StandIn.Login login = new StandIn.Login();
        final String[] userName = new String[1];
        // As the social network service's listener does, it reads the user as soon as it hears,
        // so the login is saved by then.
        agent.login(null, null, new AuthInterface.OnAuthenticatedListener() {
            @Override
            public void onSuccess(String userId, String username, String password, String token, String secret,
                    long time) {
                login.onSuccess(userId, username, password, token, secret, time);
                // Reading the user inside onSuccess checks that the agent can already use the new
                // token at that moment, not only after login returns.
                userName[0] = ((UserEntry) agent.getUserInfo("me").get("user_entries")).mUserName;
            }

            @Override
            public void onError(String username, String password, int type) {
                login.onError(username, password, type);
            }
        });

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the login WebView as its first child; browse plays the
        // page flow until the client takes a redirect.
        StandIn.browse((WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));

        assertFalse(dialog.isShowing());
        // success[3] is onSuccess's token argument, following Login's array order.
        assertTrue(login.success[3].length() > 0);
        assertEquals("Test User", userName[0]);
        // Asked again after login, to show the token stays usable later.
        assertEquals("Test User", ((UserEntry) agent.getUserInfo("me").get("user_entries")).mUserName);
    }

    @Test
    public void listsAndCreatesAlbums() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FACEBOOK);
        StandIn.start().addAlbum("facebook", "Trip");
        FacebookAgent agent = new FacebookAgent(RuntimeEnvironment.getApplication(), ServiceEnum.FACEBOOK,
                StandIn.store(user));

        assertEquals(0, agent.createAlbum(user.uid, "Party", "at home", false).getInt("err_code"));
        assertTrue(StandIn.titles(agent.getAlbums(user.uid)).containsAll(java.util.Arrays.asList("Trip", "Party")));
        // The requests carry the user's access token, which no log line shows.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The message is passed so that a failure shows the offending log line.
            assertFalse(item.msg, item.msg.contains(user.token));
        }
    }

    @Test
    public void unknownTokenAsksForRelogin() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FACEBOOK);
        user.token = "expired";
        FacebookAgent agent = new FacebookAgent(RuntimeEnvironment.getApplication(), ServiceEnum.FACEBOOK,
                StandIn.store(user));

        // 8: the token could not be extended, which the upload screen answers with a new login.
        assertEquals(8, agent.getAlbums(user.uid).getInt("err_code"));
    }

    @Test
    public void unreachableServiceIsAnIoError() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FACEBOOK);
        FacebookAgent agent = new FacebookAgent(RuntimeEnvironment.getApplication(), ServiceEnum.FACEBOOK,
                StandIn.store(user));
        // The property is JVM-wide, so the old value is restored in finally for the tests that run
        // after this one.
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
