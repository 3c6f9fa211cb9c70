/*
 * Checks DataCenter's online album sync through SocialNetworkService. boundWith saves a signed-in
 * account, makes bindService answer with the service's binder, and recreates DataCenter so it
 * binds anew before being returned. One test syncs a Flickr account's albums and reads them back
 * from the kept history; the other checks that failures come back as DataCenterException codes.
 */
package com.jalmevia.photography.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.data.DataCenterException;
import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Saves the user as a login screen does, then binds DataCenter to the service as the screens do. */
    public static DataCenter boundWith(CertificationObject user) {
        Application mApp = RuntimeEnvironment.getApplication();
        UserManager.instance().saveUser(mApp, user.uid, user.uname, null, user.token, user.tokenSecret, null,
                user.type, true);
        Intent intent = new Intent(mApp, SocialNetworkService.class);
        // Robolectric hands this binder to any bindService call for the component, so DataCenter's
        // bind reaches SocialNetworkService.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SocialNetworkService.class),
                Robolectric.setupService(SocialNetworkService.class).onBind(intent));
        // Destroying and recreating DataCenter drops the earlier binding and binds again; idling
        // the main looper runs the queued connection work before the object is returned.
        DataCenter.instance().onDestroy(mApp);
        DataCenter dataCenter = DataCenter.instance();
        dataCenter.onCreate(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        return dataCenter;
    }

    private static int errorOf(DataCenter dataCenter, int serviceType, String uid) {
        try {
            dataCenter.syncOnlineAlbums(serviceType, RuntimeEnvironment.getApplication(), uid);
        } catch (DataCenterException e) {
            return e.getErrorCode();
        }
        // A sync that returns normally fails the helper, so callers only ever see a code.
        throw new AssertionError("no error");
    }

    @Test
    public void syncsAUsersAlbumsAndKeepsThem() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FLICKR);
        StandIn.start().addAlbum("flickr", "Holidays");
        DataCenter dataCenter = boundWith(user);

        OnlineAlbum[] albums = dataCenter.syncOnlineAlbums(ServiceEnum.FLICKR.type(), mApp, user.uid, true);
        // The album added last is expected last, both in the sync result and in the stored
        // history.
        assertEquals("Holidays", albums[albums.length - 1].mTitle);
        OnlineAlbum[] kept = dataCenter.getHistoricalOnlineAlbums(mApp, user.uid);
        assertEquals("Holidays", kept[kept.length - 1].mTitle);
    }

    @Test
    public void answersErrorsAsOneAlbumWithTheCode() throws Exception {
        CertificationObject user = StandIn.signIn(ServiceEnum.FACEBOOK);
        // Replacing the token is what makes the Facebook call fail.
        user.token = "expired";
        DataCenter dataCenter = boundWith(user);

        // 8: the token could not be extended; 6: Picasa refuses a user it has no token of.
        assertEquals(8, errorOf(dataCenter, ServiceEnum.FACEBOOK.type(), user.uid));
        assertEquals(6, errorOf(dataCenter, ServiceEnum.PICASA.type(), user.uid));
    }
}
