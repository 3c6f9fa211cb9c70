package com.jalmevia.photography.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.UploadListActivity;
import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.UploadPhoto;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UploadProvider;
import com.jalmevia.photography.provider.UploadProviderHelper;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

/**
 * NATIVE graphics mode makes BitmapFactory decode real JPEG bytes, which the scaling test needs in
 * order to read the uploaded photo's true width and height.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A photo as the upload editor queues it, for the signed-in user's album, at most longSide wide. */
    private static UploadPhoto photo(String path, CertificationObject user, String albumId, int longSide) {
        UploadPhoto photo = new UploadPhoto(path);
        OnlineAlbum album = new OnlineAlbum();
        album.mAlbumId = albumId;
        photo.setUploadAlbum(album);
        User account = new User();
        account.mUserId = user.uid;
        account.mServiceType = user.type;
        photo.setUploadAccount(account);
        photo.setUploadSize(longSide);
        return photo;
    }

    /**
     * Signs a Facebook user in and queues the sample files for the stand-in's album "Trip" as the
     * upload editor queues them, at most longSide wide.
     */
    public static void queue(Application app, int longSide, String... files) throws IOException {
        CertificationObject user = StandIn.signIn(ServiceEnum.FACEBOOK);
        UserManager.instance().saveUser(app, user.uid, user.uname, null, user.token, user.tokenSecret, null, user.type, true);
        // Each call adds a "Trip" album and uses its id, so the queued photos go to that newest
        // album.
        String albumId = StandIn.start().addAlbum("facebook", "Trip");
        Photo[] photos = new Photo[files.length];
        for (int i = 0; i < files.length; i++) {
            photos[i] = photo(MediaFixture.file(files[i]).getPath(), user, albumId, longSide);
        }
        UploadProviderHelper.instance().insertUpload(app, photos);
    }

    private List<String> states() {
        // Sorting by _id keeps rows in insertion order, so the expected list can be compared
        // position by position; titles appear as the file name without folder or extension, e.g.
        // Pictures/sea.jpg as "sea".
        Cursor c = mApp.getContentResolver().query(UploadProvider.UPLOAD_URI, null, null, null, "_id");
        List<String> states = new ArrayList<String>();
        while (c.moveToNext()) {
            // getColumnIndexOrThrow makes the test fail at once if the provider lacks a title or
            // state column.
            states.add(c.getString(c.getColumnIndexOrThrow("title")) + " " + c.getInt(c.getColumnIndexOrThrow("state")));
        }
        c.close();
        return states;
    }

    @Test
    public void uploadsTheQueueScaledAndMarksAMissingFile() throws Exception {
        MediaFixture.install();
        queue(mApp, 4, "Pictures/sea.jpg", "Pictures/gone.jpg");
        ServicesStandIn services = StandIn.start();

        // The match must be exact and in order: sea must reach Integer.MAX_VALUE and gone must end
        // at 5, so an extra row or a different order keeps polling until the timeout.
        runStartedService("sea " + Integer.MAX_VALUE, "gone 5");

        // Takes the first photo of the last facebook album, which is the Trip album that queue
        // just added.
        ServicesStandIn.Photo sent = services.albums("facebook").get(services.albums("facebook").size() - 1).photos.get(0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(sent.data, 0, sent.data.length, size);
        // With longSide 4 the width is held at 4, and a height of 3 shows the photo was scaled in
        // proportion rather than cropped to a square.
        assertEquals(4, size.outWidth);
        assertEquals(3, size.outHeight);
    }

    /** Starts the upload service as the system does for the latest startService, and waits for the queue's end. */
    private void runStartedService(String... states) throws InterruptedException {
        // Under Robolectric, startService only records the intent; this builds the service with
        // the recorded intent, creates it and delivers onStartCommand with flags 0 and start id 1.
        // Each call consumes one recorded start, so a start must have happened since the previous
        // call.
        Robolectric.buildService(UploadService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        // runUntil throws after about 10 s of polling if the rows never reach the expected states.
        StandIn.runUntil(() -> states().equals(java.util.Arrays.asList(states)));
    }

    /** The one notification shown, once it tells of the queue's end as text. */
    private Notification notification(int text) throws InterruptedException {
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        // Requires exactly one notification and matching text, so a progress notification with
        // other text keeps it waiting.
        StandIn.runUntil(() -> shadowOf(nm).size() == 1
                && mApp.getString(text).equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void theQueuesNotificationOpensTheListOrRetriesAFailedRow() throws Exception {
        MediaFixture.install();
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        queue(mApp, 0, "Pictures/sea.jpg");
        runStartedService("sea " + Integer.MAX_VALUE);
        // Sending the success notification's intent and idling the looper should open
        // UploadListActivity and clear the notification, as the next two asserts check.
        notification(R.string.notification_upload_success).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UploadListActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());

        // The second queue adds a new row, so the earlier row, already at MAX_VALUE, stays first
        // in states().
        queue(mApp, 0, "Pictures/sea.jpg");
        // The services can't be reached: nothing listens on their port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(ServicesStandIn.PORT_PROPERTY, Integer.toString(closed.getLocalPort()));
        // The new row ends in state 7 after the failed connection, while the first row stays at
        // MAX_VALUE.
        runStartedService("sea " + Integer.MAX_VALUE, "sea 7");
        // Started again before the retry, because the final success check depends on the services
        // answering.
        StandIn.start();
        // The failure notification's intent retries the failed row and starts the service again,
        // so runStartedService can pick up that start and both rows end at MAX_VALUE.
        notification(R.string.notification_upload_fail).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService("sea " + Integer.MAX_VALUE, "sea " + Integer.MAX_VALUE);
        notification(R.string.notification_upload_success);
    }
}
