/*
 * Drives the home screen, and the screens it opens, through Robolectric on the media that
 * MediaFixture writes before each test. rows() waits for a screen's list to fill and reads its
 * titles and counts. tap() clicks a row and returns the intent it started, and the next screen is
 * built from that intent. Photo checks compare one pixel of what a view or the slideshow surface
 * shows with the same pixel decoded from the sample file, since each sample is a single flat
 * colour. Preferences written before a screen is built decide what it lists and how the slideshow
 * runs.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.slideshow.Slideshow;
import com.jalmevia.photography.slideshow.SlideshowActivity;
import com.jalmevia.widget.ImageViewTouch;

/**
 * The home screen on the sample media, and the screens that it opens, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, deleting and rewriting the sample files and registering the
        // provider again, so inserts or updates made by one test do not reach the next.
        MediaFixture.install();
    }

    /** Lets the screen's worker load, then lays the list out; the list as its rows show it. */
    static List<String> rows(Activity activity, int listId) throws InterruptedException {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        // Polls up to 250 times, 20 ms apart, so about 5 s, because the rows arrive from work off
        // the main thread. Each pass runs the main looper's posted work and lays the list out at
        // 480x800 so the adapter creates child views. The loop stops once any child exists.
        for (int i = 0; i < 250 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            TextView count = (TextView) list.getChildAt(i).findViewById(R.id.count);
            // Title and count are joined with no separator, so the expected strings such as
            // "Camera (3)" are exactly the two views' texts side by side. A row without a title
            // view reads as "".
            rows.add(title == null ? "" : title.getText() + "" + count.getText());
        }
        return rows;
    }

    /** Taps the row as a user does; the intent that the tap started. */
    static Intent tap(Activity activity, int listId, int position) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        // The child view comes from the last layout, which is why every test calls rows() on a
        // screen before tapping it. The position doubles as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // getNextStartedActivity consumes the intent, and returns null when the tap started
        // nothing, as in picker mode.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlbumActivity home(Intent intent) {
        // setup() takes the activity through create, start and resume. A null intent launches the
        // screen plainly.
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheAlbumsCameraFirstThenVideosAndHidden() throws Exception {
        // The hidden-albums entry is listed only while this preference is on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_hidden_albums", true).commit();
        // Camera counts the three DCIM/Camera JPEGs. Videos counts all four .mp4 files, one in
        // DCIM/Camera and three in Movies. Pictures counts its two JPEGs.
        assertEquals("[Camera (3), Videos (4), Hidden albums (0), Pictures (2)]",
                rows(home(null), R.id.list_view).toString());
    }

    @Test
    public void anAlbumOpensItsPhotosAndTheVideosEntryTheVideoAlbums() throws Exception {
        AlbumActivity home = home(null);
        assertEquals("[Camera (3), Videos (4), Pictures (2)]", rows(home, R.id.list_view).toString());

        // Without the hidden entry the rows are Camera, Videos, Pictures, so position 2 is
        // Pictures.
        Intent photos = tap(home, R.id.list_view, 2);
        assertEquals(PhotoActivity.class.getName(), photos.getComponent().getClassName());
        // The albums travel through ActivityTempSpace; the intent carries only the index into that
        // array.
        Album[] albums = (Album[]) ActivityTempSpace.getTempSave("intent_albums");
        assertEquals("Pictures", albums[photos.getIntExtra("intent_album_index", -1)].getName());
        PhotoActivity grid = Robolectric.buildActivity(PhotoActivity.class, photos).setup().get();
        assertEquals(2, rows(grid, R.id.grid_view).size());

        Intent videos = tap(home, R.id.list_view, 1);
        assertEquals(VideoAlbumActivity.class.getName(), videos.getComponent().getClassName());
        VideoAlbumActivity videoAlbums = Robolectric.buildActivity(VideoAlbumActivity.class, videos).setup().get();
        // VID_1.mp4 in the camera folder forms one album, and the three Movies videos form the
        // other.
        assertEquals("[Camera videos (1), Movies (3)]", rows(videoAlbums, R.id.list_view).toString());
    }

    @Test
    public void aTapInTheGridShowsThatPhotoAndASwipeTheNext() throws Exception {
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        PhotoActivity grid = Robolectric.buildActivity(PhotoActivity.class, tap(home, R.id.list_view, 2)).setup().get();
        rows(grid, R.id.grid_view);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, tap(grid, R.id.grid_view, 0)).setup().get();
        ImageViewTouch image = (ImageViewTouch) details.findViewById(R.id.image2);
        // Grid position 0 is sea.jpg, written a minute after hill.jpg, so the grid lists the
        // newest first.
        assertEquals(true, shows(image, "Pictures/sea.jpg"));

        long t = SystemClock.uptimeMillis();
        // A leftward drag from x=300 to x=100 within 50 ms is a swipe, which moves on to the next
        // and older photo, hill.jpg.
        details.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        details.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        details.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 200, 0));
        details.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        assertEquals(true, shows(image, "Pictures/hill.jpg"));

        // Once the strip has scrolled into place, its next frame puts back the filtered paint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the decor view runs one frame, the frame after the strip settles.
        details.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        assertEquals(true, details.touchPaint() != null);
    }

    /** Whether the image view comes to show the sample photo, decoded at its size. */
    private static boolean shows(ImageViewTouch image, String sample) throws InterruptedException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The reference is decoded in RGB_565 and compared pixel by pixel as an int. The view's
        // bitmap passes only if it has the same size and the same 565 colour at (4,3), the centre
        // of the 8x6 sample.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap photo = BitmapFactory.decodeFile(MediaFixture.file(sample).getPath(), opts);
        // Polls for up to about 5 s, running the main looper each pass, because the image is shown
        // only after posted work completes.
        for (int i = 0; i < 250; i++) {
            Bitmap shown = image.getDisplayedBitmap();
            if (shown != null && shown.getWidth() == photo.getWidth() && shown.getHeight() == photo.getHeight()
                    && shown.getPixel(4, 3) == photo.getPixel(4, 3)) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    /**
     * The slideshow's surface as a screen: created and sized when the view is attached, the canvas
     * that its holder locks draws into SCREEN.
     */
    @Implements(SurfaceView.class)
    public static class ShadowScreen extends ShadowSurfaceView {

        /**
         * Shared by every ShadowScreen, so tests read the last frame from this static after idling
         * the main looper.
         */
        static final Bitmap SCREEN = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);

        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {

            @Override
            public Canvas lockCanvas() {
                // A fresh canvas on each lock keeps no clip or transform between frames; only the
                // bitmap persists.
                return new Canvas(SCREEN);
            }

            @Override
            public Rect getSurfaceFrame() {
                // Reporting the bitmap's bounds as the surface frame makes the slideshow size its
                // drawing to 80x60.
                return new Rect(0, 0, SCREEN.getWidth(), SCREEN.getHeight());
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            // Calls surfaceCreated first and then surfaceChanged, so the slideshow has a surface
            // before it learns its size.
            for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
                callback.surfaceCreated(mHolder);
            }
            mHolder.emitSurfaceChanged(PixelFormat.OPAQUE, SCREEN.getWidth(), SCREEN.getHeight());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowScreen.class)
    public void theSlideshowOfAllPhotosShowsOneAfterAnotherForTheSetDuration() throws Exception {
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        // Per the effect list below, "3" means no transition effect, so each photo appears at
        // once.
        slideshowOfAllPhotos(home, "3");

        // The slideshow of all photos runs newest first: sea (index 4), hill (3), then IMG_C (2),
        // the newest camera photo.
        String[] latestFirst = {"Pictures/sea.jpg", "Pictures/hill.jpg", "DCIM/Camera/IMG_C.jpg"};
        // The first slide is drawn within 1 s. Each further 2 s wait, the set duration, moves the
        // show to the next photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (String sample : latestFirst) {
            // (40,30) is the centre of the 80x60 screen, and (4,3) is the centre of the 8x6
            // sample.
            int shown = ShadowScreen.SCREEN.getPixel(40, 30);
            int photo = BitmapFactory.decodeFile(MediaFixture.file(sample).getPath()).getPixel(4, 3);
            assertEquals(sample, photo, shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
    }

    /** Starts the slideshow of all photos from the home screen's menu: 2 s a photo, with the effect given. */
    private static ActivityController<SlideshowActivity> slideshowOfAllPhotos(AlbumActivity home, String effect) {
        // The duration is in seconds, as the 2000 ms steps in the tests show.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("slideshow_duration", "2").putString("slideshow_effect", effect).commit();
        // Fires the options-menu item directly, without opening the menu.
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.sub_menu_slideshow_only, 0);
        return Robolectric.buildActivity(SlideshowActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowScreen.class)
    public void afterPreviousThenPlayEachTransitionShowsThePhotoOfTheSlideIndex() throws Exception {
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        // Decoded in the default config, which matches the ARGB_8888 screen bitmap drawn with
        // native graphics.
        int sea = BitmapFactory.decodeFile(MediaFixture.file("Pictures/sea.jpg").getPath()).getPixel(4, 3);
        // slideshow_effect values: none, fade, slide, scale-and-translate; and how long each transition lasts.
        String[] effects = {"3", "2", "1", "0"};
        // Paired by index with effects: "2" (fade) lasts 200 ms, for example.
        int[] transitionMs = {0, 200, 1000, 2000};
        for (int i = 0; i < effects.length; i++) {
            ActivityController<SlideshowActivity> show = slideshowOfAllPhotos(home, effects[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            show.get().findViewById(R.id.btn_left).performClick();   // from sea (0) back to the last photo, paused
            show.get().findViewById(R.id.btn_center).performClick(); // play
            // Waits for one duration plus the transition plus 300 ms of margin. For fade that is
            // 2000 + 200 + 300 = 2500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000 + transitionMs[i] + 300));
            // Playing on from the last photo wraps around to slide 0, which is sea.
            assertEquals("effect " + effects[i], 0, ((Slideshow) show.get().findViewById(R.id.slideshow)).getCurrentSlidePos());
            assertEquals("effect " + effects[i], sea, ShadowScreen.SCREEN.getPixel(40, 30));
            // Each show is destroyed before the next effect is tried, so only one slideshow is
            // drawing into SCREEN.
            show.pause().stop().destroy();
        }
    }

    @Test
    public void theInformationOfAVideoOverAnHourShowsItsHours() throws Exception {
        ContentValues duration = new ContentValues();
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which is expected as "1:02:05".
        duration.put(MediaStore.Video.Media.DURATION, 3725000L);
        // With no selection, the update sets this duration on every video row.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, duration, null, null);
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        VideoAlbumActivity videoAlbums = Robolectric.buildActivity(VideoAlbumActivity.class, tap(home, R.id.list_view, 1)).setup().get();
        rows(videoAlbums, R.id.list_view);
        // Position 1 of the video albums is Movies.
        VideoActivity movies = Robolectric.buildActivity(VideoActivity.class, tap(videoAlbums, R.id.list_view, 1)).setup().get();
        rows(movies, R.id.grid_view);
        // Choosing the info item first makes the grid's next tap open InformationActivity instead
        // of the video.
        shadowOf(movies).clickMenuItem(R.id.menu_info);
        Robolectric.buildActivity(InformationActivity.class, tap(movies, R.id.grid_view, 0)).setup();
        // The details dialog appears only once posted main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();

        TextView shown = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.details_video_duration_value);
        assertEquals("1:02:05", shown.getText().toString());
    }

    @Test
    public void aPickForAnImageReturnsThePhotoPicked() throws Exception {
        AlbumActivity home = home(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        rows(home, R.id.list_view);
        Intent photos = tap(home, R.id.list_view, 2);
        assertEquals(Intent.ACTION_GET_CONTENT, photos.getAction());

        PhotoActivity grid = Robolectric.buildActivity(PhotoActivity.class, photos).setup().get();
        rows(grid, R.id.grid_view);
        // In picker mode a tap sets the grid's result instead of starting a screen.
        tap(grid, R.id.grid_view, 0);
        ShadowActivity picked = shadowOf(grid);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        // Hands the grid's result back to the home screen, as the system would when the grid
        // finished.
        shadowOf(home).receiveResult(photos, picked.getResultCode(), picked.getResultIntent());

        String uri = shadowOf(home).getResultIntent().getData().toString();
        assertEquals(true, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The home screen passes on a MediaStore image URI and closes itself.
        assertEquals(true, home.isFinishing());
    }

    @Test
    public void afterAConfigurationChangeTheVideosEntryStillOpensTheVideoAlbums() throws Exception {
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        rows(controller.get(), R.id.list_view);
        // recreate() destroys the screen and builds a new instance, as a configuration change
        // does.
        AlbumActivity turned = controller.recreate().get();
        assertEquals("[Camera (3), Videos (4), Pictures (2)]", rows(turned, R.id.list_view).toString());

        Intent videos = tap(turned, R.id.list_view, 1);
        assertEquals(VideoAlbumActivity.class.getName(), videos.getComponent().getClassName());
    }

    @Test
    public void theVideoAlbumsShowAVideoAddedWhileAwayDespiteALaterSetting() throws Exception {
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        ActivityController<VideoAlbumActivity> videoAlbums = Robolectric.buildActivity(VideoAlbumActivity.class,
                tap(home, R.id.list_view, 1)).setup();
        assertEquals("[Camera videos (1), Movies (3)]", rows(videoAlbums.get(), R.id.list_view).toString());
        videoAlbums.pause();

        // The new video is written on disk and registered with the provider while the screen is
        // paused.
        Files.write(MediaFixture.file("Movies/VID_D.mp4").toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DATA, MediaFixture.file("Movies/VID_D.mp4").getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing a setting while away must not keep the screen from reloading on resume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("slideshow_duration", "5").commit();

        videoAlbums.resume();
        // Movies goes from 3 to 4 with the new VID_D.mp4.
        assertEquals("[Camera videos (1), Movies (4)]", rows(videoAlbums.get(), R.id.list_view).toString());
    }

    @Test
    public void aVideoAlbumIsSharedAsItsVideos() throws Exception {
        ComponentName mail = PhotoActivityTest.addApp("Mail", Intent.ACTION_SEND_MULTIPLE, "video/*");
        AlbumActivity home = home(null);
        rows(home, R.id.list_view);
        VideoAlbumActivity videoAlbums = Robolectric.buildActivity(VideoAlbumActivity.class, tap(home, R.id.list_view, 1)).setup().get();
        assertEquals("[Camera videos (1), Movies (3)]", rows(videoAlbums, R.id.list_view).toString());
        shadowOf(videoAlbums).clickMenuItem(R.id.menu_share);
        PhotoActivityTest.choose("Mail");
        // Selects Movies, then confirms the share with the bar's right button.
        tap(videoAlbums, R.id.list_view, 1);
        videoAlbums.findViewById(R.id.extension_right_btn).performClick();

        Intent sent = null;
        // Polls for up to about 5 s, because the send intent is started only after the album's
        // videos are collected.
        for (int i = 0; i < 250 && sent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(videoAlbums).getNextStartedActivity();
        }
        assertEquals(mail, sent.getComponent());
        assertEquals("video/*", sent.getType());
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Sharing Movies sends its three videos.
        assertEquals(3, uris.size());
        for (Uri uri : uris) {
            assertEquals(true, uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        }
    }
}
