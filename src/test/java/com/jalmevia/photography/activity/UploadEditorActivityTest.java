/*
 * Runs the upload editor end to end under Robolectric with native graphics. For each of four
 * services, a shared image goes to that service's upload wrap, whose next started activity is the
 * editor. The test picks an album in the account dialog, types a description and presses upload,
 * then hands the queued start to UploadService and checks what the services from StandIn.start
 * received. Two shorter tests remove photos from a three-photo gallery through its context menu
 * and refresh with no account signed in.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.wrap.FacebookUploadWrap;
import com.jalmevia.photography.activity.wrap.FlickrUploadWrap;
import com.jalmevia.photography.activity.wrap.PicasaUploadWrap;
import com.jalmevia.photography.activity.wrap.TwitterUploadWrap;
import com.jalmevia.photography.provider.UploadProvider;
import com.jalmevia.photography.service.SocialNetworkServiceTest;
import com.jalmevia.photography.service.UploadService;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.StandIn;
import com.jalmevia.socialnetwork.standin.ServicesStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadEditorActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The aid of the newest row of the upload queue. */
    private String lastQueuedAlbum() {
        // Sorting by _id descending puts the row inserted last first, so moveToFirst reads the
        // latest upload's album; the queue needs at least one row here.
        Cursor c = mApp.getContentResolver().query(UploadProvider.UPLOAD_URI, new String[] {"aid"}, null, null, "_id DESC");
        c.moveToFirst();
        String aid = c.getString(0);
        c.close();
        return aid;
    }

    @Test
    public void aSharedPhotoQueuedWithUploadReachesTheChosenAlbumOfEachService() throws Exception {
        MediaFixture.install();
        File sea = MediaFixture.file("Pictures/sea.jpg");
        // Finds the MediaStore row of sea.jpg by its path, so the share carries a content URI
        // built from that row's id instead of a file path.
        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] {sea.getPath()}, null);
        c.moveToFirst();
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        ServicesStandIn services = StandIn.start();
        // wraps and types are parallel: index i pairs each wrap activity with its service, so both
        // must keep the same order and length.
        List<Class<? extends Activity>> wraps = Arrays.asList(FacebookUploadWrap.class, FlickrUploadWrap.class,
                TwitterUploadWrap.class, PicasaUploadWrap.class);
        ServiceEnum[] types = {ServiceEnum.FACEBOOK, ServiceEnum.FLICKR, ServiceEnum.TWITTER, ServiceEnum.PICASA};

        for (int i = 0; i < wraps.size(); i++) {
            String service = types[i].strName().toLowerCase();
            // The title is "Trip to " plus the lowercased service name, unique to each pass, so
            // the spinner search below picks this service's album and not one added earlier.
            String title = "Trip to " + service;
            // Twitter has no albums: the editor offers its own, which sends no album id.
            String albumId = types[i] == ServiceEnum.TWITTER ? "" : services.addAlbum(service, title);
            // Saves this service's account and rebinds DataCenter before the wrap starts, so the
            // editor opens signed in to it.
            SocialNetworkServiceTest.boundWith(StandIn.signIn(types[i]));
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
                    .setClass(mApp, wraps.get(i));
            Activity wrap = Robolectric.buildActivity(wraps.get(i), share).create().get();
            final UploadEditorActivity editor = Robolectric.buildActivity(UploadEditorActivity.class,
                    shadowOf(wrap).getNextStartedActivity()).setup().get();
            // Waits until the account's albums are loaded, so the chooser opened next can list the
            // album just added.
            awaitAlbums(editor);
            shadowOf(editor).clickMenuItem(R.id.menu_choose_account);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            Spinner albums = chooser.findViewById(R.id.choose_albums);
            for (int a = 0; a < albums.getCount(); a++) {
                if (albums.getItemAtPosition(a).toString().startsWith(title)) {
                    albums.setSelection(a);
                }
            }
            chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Forgets services started so far, so the scan below can only find starts caused by
            // this pass's upload.
            shadowOf(mApp).clearStartedServices();
            ((EditText) editor.findViewById(R.id.input_desc)).setText("Sunset over the sea");
            // Upload, on the bottom bar (whose image buttons stand beside it).
            ((View) editor.findViewById(R.id.image_btn_right).getParent()).findViewById(R.id.btn_right).performClick();
            // The editor finishing marks the end of queueing; the newest queue row must then carry
            // the chosen album id, an empty string for Twitter.
            StandIn.runUntil(editor::isFinishing);
            assertEquals(albumId, lastQueuedAlbum());

            // The queue asked for the upload service; the system starts it.
            Intent start = null;
            for (Intent started : shadowOf(mApp).getAllStartedServices()) {
                if (UploadService.class.getName().equals(started.getComponent().getClassName())) {
                    start = started;
                }
            }
            assertNotNull(start);
            // Counting first lets the wait stop when exactly one more photo is in the album, even
            // when it already holds photos.
            int before = services.photos(service, albumId).size();
            Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
            StandIn.runUntil(() -> services.photos(service, albumId).size() == before + 1);
            List<ServicesStandIn.Photo> sent = services.photos(service, albumId);
            // The newest photo in the album must match the file byte for byte and carry the typed
            // description; the service name labels each failure.
            assertArrayEquals(service, Files.readAllBytes(sea.toPath()), sent.get(sent.size() - 1).data);
            assertEquals(service, "Sunset over the sea", sent.get(sent.size() - 1).message);
        }
    }

    /** Create album is enabled once the account's albums are in. */
    private static void awaitAlbums(final UploadEditorActivity editor) throws InterruptedException {
        // Each poll builds a fresh RoboMenu and runs onPrepareOptionsMenu on it, so the item's
        // enabled state reflects the editor's data at that moment.
        StandIn.runUntil(() -> {
            RoboMenu menu = new RoboMenu(editor);
            editor.onPrepareOptionsMenu(menu);
            return menu.findItem(R.id.menu_create_album).isEnabled();
        });
    }

    @Test
    public void removingThePhotoOnScreenShowsThePhotoInItsPlaceWithItsOwnTitle() throws Exception {
        MediaFixture.install();
        StandIn.start().addAlbum("facebook", "Trip");
        SocialNetworkServiceTest.boundWith(StandIn.signIn(ServiceEnum.FACEBOOK));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(
                        PhotoActivityTest.uriOf("Pictures/sea.jpg"), PhotoActivityTest.uriOf("Pictures/hill.jpg"),
                        PhotoActivityTest.uriOf("DCIM/Camera/IMG_A.jpg"))))
                .setClass(mApp, FacebookUploadWrap.class);
        Activity wrap = Robolectric.buildActivity(FacebookUploadWrap.class, share).create().get();
        final UploadEditorActivity editor = Robolectric.buildActivity(UploadEditorActivity.class,
                shadowOf(wrap).getNextStartedActivity()).setup().get();
        awaitAlbums(editor);
        Gallery gallery = editor.findViewById(R.id.uploaded_gallery);
        EditText title = editor.findViewById(R.id.input_title);
        // Selects the middle of the three photos, then idles the main looper so the selection's
        // callbacks run before the title is edited.
        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // The middle photo, then the last one: each time the title is edited and the photo removed
        // through its context menu (View, then Remove).
        String[] inItsPlace = {"IMG_A", "sea"};
        // With sea, hill and IMG_A, and hill selected, removing hill puts IMG_A in its place;
        // IMG_A is then last, so removing it shows sea. Typing Edited first proves the field is
        // refilled from the new photo.
        for (String shown : inItsPlace) {
            title.setText("Edited");
            gallery.getSelectedView().performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, title.getText().toString());
        }
    }

    @Test
    public void refreshWithNoAccountSignedInDoesNotCrash() throws Exception {
        MediaFixture.install();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, PhotoActivityTest.uriOf("Pictures/sea.jpg"))
                .setClass(mApp, UploadEditorActivity.class);
        // Built straight from the share with no wrap and no account saved in this test, so refresh
        // runs with no user; the test passes if idling the looper throws nothing.
        UploadEditorActivity editor = Robolectric.buildActivity(UploadEditorActivity.class, share).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_refresh);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
