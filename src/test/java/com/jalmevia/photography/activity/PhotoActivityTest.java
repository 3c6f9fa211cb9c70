/*
 * Robolectric tests of the photo grid's modes: sharing, setting as, information, showing on a map,
 * taking a photo, re-sorting and recording video. Each test installs the media fixture and then
 * calls pictures(). That call opens the home list, taps the Pictures row and keeps the grid and
 * its controller in fields, which tapPhoto, firstCell and the lifecycle steps read later, so
 * pictures() must run first. A test picks a mode from the options menu, picks an app in a chooser
 * when the mode sends the photo elsewhere, and then checks the intent that tapping a cell yields.
 * addApp, choose and uriOf are static package-level helpers that register fake apps, pick chooser
 * rows and look up media-store uris.
 */
package com.jalmevia.photography.activity;

import static com.jalmevia.photography.activity.AlbumActivityTest.rows;
import static com.jalmevia.photography.activity.AlbumActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Formatter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Photo;

/**
 * The photo grid's jobs on the sample "Pictures" album (hill.jpg and sea.jpg), opened from
 * the home screen as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Set by pictures(). It is kept so a test can drive the grid's lifecycle, as the sort test
     * does by stopping and restarting it.
     */
    private ActivityController<PhotoActivity> mController;
    private PhotoActivity mGrid;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the sample folders in the media store.
        MediaFixture.install();
    }

    private PhotoActivity pictures() throws Exception {
        AlbumActivity home = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        rows(home, R.id.list_view);
        // Row 2 of the home list is the Pictures album. tap returns the intent that the row
        // starts, and the grid is built from that intent.
        mController = Robolectric.buildActivity(PhotoActivity.class, tap(home, R.id.list_view, 2)).setup();
        mGrid = mController.get();
        rows(mGrid, R.id.grid_view);
        return mGrid;
    }

    /** An app that takes action on type, as the package manager lists it. */
    static ComponentName addApp(String label, String action, String type) throws Exception {
        // The label is used both as the package-name suffix and as the chooser text, so each
        // distinct label gives a distinct app.
        ComponentName app = new ComponentName("org.example." + label, "org.example." + label + ".Main");
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = app.getPackageName();
        ai.name = app.getClassName();
        ai.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only resolve to filters that carry CATEGORY_DEFAULT, so
        // without it the app would not appear in the chooser.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    /** Picks the row labelled label in the chooser on screen. */
    static void choose(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and matched on its text1 label; rows
            // without that view are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.text1);
            if (text != null && label.equals(text.getText().toString())) {
                list.performItemClick(row, i, i);
                // Idling the main looper runs the work the click posts, so the chosen mode is in
                // place before the test taps any cells.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the chooser");
    }

    /** The media store's uri of the sample photo at path. */
    static Uri uriOf(String path) {
        // Looks the photo up by its file path in the DATA column and appends its _ID to the images
        // uri. The tests compare this uri for equality against what the grid sends.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[] {MediaFixture.file(path).getPath()}, null);
        c.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        return uri;
    }

    /** Taps the grid cell of the sample photo at path. */
    private Intent tapPhoto(String path) {
        GridView grid = (GridView) mGrid.findViewById(R.id.grid_view);
        // Matches cells by file path, not by position, because the grid's order follows the sort
        // setting.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Photo) grid.getAdapter().getItem(i)).getDataPath().equals(MediaFixture.file(path).getPath())) {
                return tap(mGrid, R.id.grid_view, i);
            }
        }
        throw new AssertionError("no " + path + " in the grid");
    }

    @Test
    public void shareSendsThePickedPhotos() throws Exception {
        ComponentName mail = addApp("Mail", Intent.ACTION_SEND_MULTIPLE, "image/*");
        PhotoActivity grid = pictures();
        shadowOf(grid).clickMenuItem(R.id.menu_share);
        choose("Mail");
        tapPhoto("Pictures/hill.jpg");
        tapPhoto("Pictures/sea.jpg");
        // extension_right_btn sends the picked photos; the started intent is expected to be
        // addressed to the Mail app registered above.
        grid.findViewById(R.id.extension_right_btn).performClick();

        Intent sent = shadowOf(grid).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        // The uris are compared as sets, so the order of the streams does not matter.
        assertEquals(new HashSet<Uri>(Arrays.asList(uriOf("Pictures/hill.jpg"), uriOf("Pictures/sea.jpg"))),
                new HashSet<Uri>(sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void setAsSendsThePhotoWithItsDegrees() throws Exception {
        ComponentName wallpaper = addApp("Wallpaper", Intent.ACTION_ATTACH_DATA, "image/*");
        ContentValues turned = new ContentValues();
        turned.put(MediaStore.Images.Media.ORIENTATION, 90);
        // The orientation is written before the grid opens, so the grid loads it along with the
        // photos.
        RuntimeEnvironment.getApplication().getContentResolver().update(uriOf("Pictures/sea.jpg"), turned, null, null);
        PhotoActivity grid = pictures();
        shadowOf(grid).clickMenuItem(R.id.menu_set_as);
        choose("Wallpaper");

        Intent sent = tapPhoto("Pictures/sea.jpg");
        assertEquals(wallpaper, sent.getComponent());
        assertEquals(Intent.ACTION_ATTACH_DATA, sent.getAction());
        assertEquals(uriOf("Pictures/sea.jpg"), sent.getData());
        // The 90 is expected to come from the store's ORIENTATION column set above.
        assertEquals(90, sent.getIntExtra("photo_degrees", 0));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void informationShowsTheDetailsAndPositionAndShowOnMapOpensIt() throws Exception {
        // EXIF stores degrees, minutes and seconds as rationals. 25°3'0" gives 25 + 3/60 = 25.05,
        // and 121°30'0" gives 121 + 30/60 = 121.5; these are the values the details dialog must
        // show.
        ExifInterface exif = new ExifInterface(MediaFixture.file("Pictures/sea.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Jalmevia");
        exif.setAttribute(ExifInterface.TAG_MODEL, "J1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,3/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // The size is read after saveAttributes, because writing the tags changes the file's
        // length.
        long size = MediaFixture.file("Pictures/sea.jpg").length();
        PhotoActivity grid = pictures();
        shadowOf(grid).clickMenuItem(R.id.menu_info);
        // In info mode the tapped cell's intent opens InformationActivity; idling the looper lets
        // its details dialog show.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, tapPhoto("Pictures/sea.jpg")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The value views live in the dialog, so the root is taken from one of them and used to
        // find the others.
        View details = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.details_make_value).getRootView();
        assertEquals(Formatter.formatFileSize(info, size), text(details, R.id.info_file_size_value));
        // 8 × 6 is the sample photo's width by height.
        assertEquals("8 \u00d7 6", text(details, R.id.details_resolution_value));
        assertEquals("Jalmevia", text(details, R.id.details_make_value));
        assertEquals("J1", text(details, R.id.details_model_value));
        assertEquals("25.05", text(details, R.id.details_latitude_value));
        assertEquals("121.5", text(details, R.id.details_longitude_value));
        details.findViewById(R.id.show_on_map_btn).performClick();
        // The map link is expected to carry the decimal latitude and longitude worked out above.
        assertEquals("http://maps.google.com/maps?f=q&q=(25.05,121.5)", shadowOf(info).getNextStartedActivity().getDataString());

        shadowOf(grid).clickMenuItem(R.id.menu_show_on_map);
        // Only sea.jpg got GPS tags here, so tapping hill.jpg in map mode is expected to show the
        // no-position toast.
        tapPhoto("Pictures/hill.jpg");
        assertEquals(grid.getString(R.string.toast_msg_no_latlng), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraTakesAPhotoIntoTheAlbumAndItsResultOpensTheReturnedScreen() throws Exception {
        PhotoActivity grid = pictures();
        // extension_btn_left is the camera button; its capture intent names an output file inside
        // the Pictures folder.
        grid.findViewById(R.id.extension_btn_left).performClick();
        Intent capture = shadowOf(grid).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(((Uri) capture.getParcelableExtra("output")).getPath());
        assertEquals(MediaFixture.file("Pictures"), shot.getParentFile());

        // Feeding RESULT_OK back through the shadow runs the grid's result handling, which is
        // expected to open PhotoReturnedActivity for the file the camera was told to write.
        shadowOf(grid).receiveResult(capture, Activity.RESULT_OK, null);
        Intent returned = shadowOf(grid).getNextStartedActivity();
        assertEquals(PhotoReturnedActivity.class.getName(), returned.getComponent().getClassName());
        assertEquals(shot.getPath(), returned.getStringExtra("intent_file"));

        // Pressed again within the same second, the press returns and the camera gets a name of its own.
        final View camera = grid.findViewById(R.id.extension_btn_left);
        // The press runs on its own thread, so if it blocks, join gives up after 5 seconds and the
        // isAlive check fails the test instead of hanging it. As a daemon, a stuck thread cannot
        // keep the JVM running.
        Thread press = new Thread() {
            public void run() {
                camera.performClick();
            }
        };
        press.setDaemon(true);
        press.start();
        press.join(5000);
        assertFalse(press.isAlive());
        Intent again = shadowOf(grid).getNextStartedActivity();
        assertNotEquals(shot, new File(((Uri) again.getParcelableExtra("output")).getPath()));
    }

    /** The sample photo in the grid's first cell. */
    private String firstCell() {
        return ((Photo) ((GridView) mGrid.findViewById(R.id.grid_view)).getAdapter().getItem(0)).getDataPath();
    }

    @Test
    public void aSortChangedInSettingsReordersTheGridOnReturnThoughAnotherSettingChangedAfterIt() throws Exception {
        pictures();
        assertEquals(MediaFixture.file("Pictures/sea.jpg").getPath(), firstCell());
        // Pausing and stopping stand for leaving the grid to open the settings screen.
        mController.pause().stop();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With sort value 1, hill.jpg is expected to come first. The unrelated slideshow setting
        // is written after it to check that a later change does not hide the earlier sort change.
        settings.edit().putString("photos_sort", "1").commit();
        settings.edit().putString("slideshow_duration", "3").commit();
        mController.restart().resume();
        // The grid is reloaded 500 ms after the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        rows(mGrid, R.id.grid_view);
        assertEquals(MediaFixture.file("Pictures/hill.jpg").getPath(), firstCell());
    }

    @Test
    public void aVideoRecordedFromTheVideoGridGoesToTheCameraFolderAndItsResultOpensTheReturnedScreen() throws Exception {
        PhotoActivity grid = pictures();
        // As the video grid records when its album has no folder (VideoActivity.changeToCamera).
        CameraTakenCallback camera = new CameraTakenCallback();
        // Returns the path the video should be recorded to; its folder is expected to be
        // CAMERA_IMAGE_BUCKET_NAME rather than the album's folder.
        String video = camera.requestCameraTakenInVideoMode(grid);
        Intent capture = shadowOf(grid).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(new File(CameraTakenCallback.CAMERA_IMAGE_BUCKET_NAME), new File(video).getParentFile());

        Uri recorded = Uri.parse("content://media/external/video/media/1");
        // The REQ_TAKEN_VIDEO result is passed as onActivityResult would receive it, and the test
        // expects true. The recorded uri should then pass through to VideoReturnedActivity
        // unchanged.
        assertTrue(camera.showOption(grid, CameraTakenCallback.REQ_TAKEN_VIDEO, Activity.RESULT_OK,
                new Intent().setData(recorded), video));
        Intent returned = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoReturnedActivity.class.getName(), returned.getComponent().getClassName());
        assertEquals(recorded, returned.getData());
    }
}
