/*
 * Tests MovieView as another app opens it with a VIEW intent, checking playback, the title,
 * subtitles, the description panel, finishing on completion, and a pause kept across the
 * lifecycle. The VideoView only records calls under Robolectric, so playback is checked through
 * its shadow's uri and isPlaying, and completion is simulated by calling the shadow's completion
 * listener. Clips come from MediaFixture: the first test reaches its clip through a MediaStore
 * content uri, the others through a plain file uri.
 */
package com.jalmevia.photography.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;

/**
 * The video player as another app starts it, with a VIEW of a sample clip's content uri. Under
 * Robolectric the VideoView decodes nothing: its shadow holds the uri, the state and the position.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieViewTest {

    @Test
    public void playsAClipFromAnotherAppUnderItsTitleWithItsSubtitles() throws Exception {
        MediaFixture.install();
        File clip = MediaFixture.file("Movies/VID_A.mp4");
        // The subtitle file shares the clip's base name and folder and holds one cue from 15 s to
        // 20 s, so the caption should be empty at the start and filled once the position moves
        // into that window.
        Files.write(MediaFixture.file("Movies/VID_A.srt").toPath(),
                "1\n00:00:15,000 --> 00:00:20,000\nThe harbour at dawn\n".getBytes("UTF-8"));
        Context app = RuntimeEnvironment.getApplication();
        // Finds the clip's MediaStore row by its DATA path; its _id gives the content uri another
        // app would send.
        Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[] {clip.getPath()}, null);
        c.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
        c.close();

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MovieView movie = Robolectric.buildActivity(MovieView.class, view).setup().get();
        movie.findViewById(R.id.btn_close).performClick();

        VideoView video = (VideoView) movie.findViewById(R.id.surface_view);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        assertEquals(true, video.isPlaying());
        assertEquals("VID_A", ((TextView) movie.findViewById(R.id.video_title)).getText().toString());
        // Polls up to 250 times while the caption-loading notice is visible; each round sleeps 20
        // ms of real time and advances the main looper 200 ms, bounding the wait to about 5 s of
        // real time.
        for (int i = 0; i < 250 && movie.findViewById(R.id.load_caption_notify).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // One more idle lets work posted as the notice hides run before the caption is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView caption = (TextView) movie.findViewById(R.id.caption);
        assertEquals("", caption.getText().toString());
        // The caption shows the cue only once ffwd has moved the position into the 15 to 20 s
        // window, and 400 ms of looper time lets the caption update run.
        movie.findViewById(R.id.ffwd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("The harbour at dawn", caption.getText().toString());

        // 1048608: the options menu's description item, as MovieView numbers it.
        movie.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1048608, 0);
        assertEquals(View.VISIBLE, movie.findViewById(R.id.desc_root).getVisibility());
    }

    /** A VIEW of a sample clip's file uri, as a file manager sends it: no album stands behind it. */
    private static Intent viewOfAFile() throws IOException {
        MediaFixture.install();
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(MediaFixture.file("Movies/VID_A.mp4")), "video/*");
    }

    @Test
    public void aFileClipAskedNotToFinishStaysOpenWhenItEnds() throws Exception {
        // EXTRA_FINISH_ON_COMPLETION is the standard MediaStore extra; false asks the player to
        // stay open when the clip ends.
        Intent view = viewOfAFile().putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
        MovieView movie = Robolectric.buildActivity(MovieView.class, view).setup().get();
        movie.findViewById(R.id.btn_close).performClick();

        VideoView video = (VideoView) movie.findViewById(R.id.surface_view);
        // The shadow keeps the listener the activity registered, and calling it with a null player
        // plays out the clip's end without decoding anything.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(false, movie.isFinishing());
    }

    @Test
    public void aClipTheUserPausedStaysPausedWhenTheAppComesBack() throws Exception {
        ActivityController<MovieView> controller = Robolectric.buildActivity(MovieView.class, viewOfAFile()).setup();
        MovieView movie = controller.get();
        movie.findViewById(R.id.btn_close).performClick();
        VideoView video = (VideoView) movie.findViewById(R.id.surface_view);
        assertEquals(true, video.isPlaying());

        movie.findViewById(R.id.pause).performClick();
        // Runs the activity through a full trip to the background and back; the assert below
        // requires the user's pause to win over anything resume would restart.
        controller.pause().stop().restart().start().resume();
        assertEquals(false, video.isPlaying());
    }
}
