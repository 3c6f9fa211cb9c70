/*
 * Checks the upload list screen against the upload queue. UploadServiceTest.queue adds rows, and
 * serve hands every service start the app asked for to one UploadService. await then polls until
 * the rows shown, sorted by title, equal those expected. One test pauses, resumes and cancels
 * waiting rows while the first upload is held in progress, then lets the rest finish. The other
 * matches each row's thumbnail to a sample photo by colour, before and after a middle row is
 * cancelled.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;
import com.jalmevia.photography.service.UploadService;
import com.jalmevia.photography.service.UploadServiceTest;
import com.jalmevia.socialnetwork.api.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadListActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Built by serve on the first start intent and reused for later ones, so all starts reach one
     * service instance.
     */
    private ServiceController<UploadService> mService;
    /**
     * Rises with each start, so every startCommand gets a new start id as the system would give.
     */
    private int mStartId;

    /** Hands the service every start the app asked for, in order, as the system does (created at the first). */
    private void serve() {
        // Drains the queue of started-service intents; when the app asked for none, serve does
        // nothing and leaves mService null.
        for (Intent intent = shadowOf(mApp).getNextStartedService(); intent != null;
                intent = shadowOf(mApp).getNextStartedService()) {
            if (mService == null) {
                mService = Robolectric.buildService(UploadService.class).create();
            }
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Each row as the list shows it, title and state ("progress" for the bar), in title order. */
    private static List<String> rows(UploadListActivity list) {
        List<String> titles = AccountActivityTest.shown(list, R.id.upload_list, R.id.upload_title);
        List<String> states = AccountActivityTest.shown(list, R.id.upload_list, R.id.upload_status);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < titles.size(); i++) {
            // Titles and states come from the same rows in the same order; an empty status means
            // the progress bar shows, e.g. sea with no status text becomes "sea progress".
            rows.add(titles.get(i) + " " + (states.get(i).isEmpty() ? "progress" : states.get(i)));
        }
        // Sorting makes the check independent of the order in which the list draws its rows.
        Collections.sort(rows);
        return rows;
    }

    private static void await(UploadListActivity list, String... rows) throws InterruptedException {
        await(() -> rows(list), rows);
    }

    private static void await(Supplier<List<String>> shown, String... rows) throws InterruptedException {
        List<String> expected = Arrays.asList(rows);
        try {
            // runUntil ends in an AssertionError when its condition never holds; asserting again
            // then reports the expected rows beside the last ones shown.
            StandIn.runUntil(() -> shown.get().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, shown.get());
        }
    }

    /**
     * Each row's title and the sample photo that its image shows ("none" for another image), in title
     * order; a thumbnail, drawn in RGB_565, is within 8 of its photo's colour in each channel.
     */
    private static List<String> thumbnails(UploadListActivity list) {
        List<String> titles = AccountActivityTest.shown(list, R.id.upload_list, R.id.upload_title);
        AbsListView rows = (AbsListView) list.findViewById(R.id.upload_list);
        List<String> thumbnails = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            Drawable image = ((ImageView) rows.getChildAt(i).findViewById(R.id.upload_image)).getDrawable();
            String shows = "none";
            // Every sample is decoded and the last match wins; a drawable that is not a
            // BitmapDrawable, or matches no sample, leaves "none".
            for (String sample : MediaFixture.FILES) {
                Bitmap photo = BitmapFactory.decodeFile(MediaFixture.file(sample).getPath());
                if (photo != null && image instanceof BitmapDrawable) {
                    int shown = ((BitmapDrawable) image).getBitmap().getPixel(0, 0);
                    int colour = photo.getPixel(4, 3);
                    // For example, a thumbnail red of 200 against a photo red of 205 differs by 5,
                    // which is within 8; green and blue must pass the same test.
                    if (Math.abs(Color.red(shown) - Color.red(colour)) <= 8
                            && Math.abs(Color.green(shown) - Color.green(colour)) <= 8
                            && Math.abs(Color.blue(shown) - Color.blue(colour)) <= 8) {
                        shows = new File(sample).getName();
                    }
                }
            }
            thumbnails.add(titles.get(i) + " " + shows);
        }
        Collections.sort(thumbnails);
        return thumbnails;
    }

    @Test
    public void pauseAllResumeAllAndCancelUploadChangeTheRowsAsShown() throws Exception {
        MediaFixture.install();
        UploadListActivity list;
        // The stand-in answers nothing while the test holds it, so the first photo stays uploading.
        synchronized (StandIn.start()) {
            UploadServiceTest.queue(mApp, 0, "Pictures/sea.jpg", "Pictures/hill.jpg", "DCIM/Camera/IMG_A.jpg");
            list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
            // Each action is followed by serve, so any service start it asked for reaches
            // UploadService before the rows are checked.
            serve();
            // sea was queued first, so it alone shows the progress bar while the other two wait.
            await(list, "IMG_A Waiting", "hill Waiting", "sea progress");

            shadowOf(list).clickMenuItem(R.id.menu_pause_all);
            serve();
            await(list, "IMG_A Paused", "hill Paused", "sea progress");

            shadowOf(list).clickMenuItem(R.id.menu_resume_all);
            serve();
            await(list, "IMG_A Waiting", "hill Waiting", "sea progress");

            List<String> titles = AccountActivityTest.shown(list, R.id.upload_list, R.id.upload_title);
            // The row is found by its title's position as displayed, since that need not match the
            // order in which the photos were queued.
            AccountActivityTest.contextMenu(list, R.id.upload_list, titles.indexOf("IMG_A"),
                    list.getString(R.string.menu_upload_cancel));
            serve();
            await(list, "hill Waiting", "sea progress");
        }
        // Outside the block the two remaining uploads complete, and the cancelled IMG_A does not
        // come back.
        await(list, "hill Uploaded", "sea Uploaded");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterACancelEachRowShowsItsOwnPhoto() throws Exception {
        MediaFixture.install();
        synchronized (StandIn.start()) {
            UploadServiceTest.queue(mApp, 0, "Pictures/sea.jpg", "Pictures/hill.jpg", "DCIM/Camera/IMG_A.jpg");
            UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
            serve();
            // Each row must show its own photo before anything is cancelled, so a wrong image
            // later comes from the cancel.
            await(() -> thumbnails(list), "IMG_A IMG_A.jpg", "hill hill.jpg", "sea sea.jpg");

            // The rows below the middle one move up a place.
            String middle = AccountActivityTest.shown(list, R.id.upload_list, R.id.upload_title).get(1);
            AccountActivityTest.contextMenu(list, R.id.upload_list, 1, list.getString(R.string.menu_upload_cancel));
            serve();
            List<String> left = new ArrayList<String>(Arrays.asList("IMG_A IMG_A.jpg", "hill hill.jpg", "sea sea.jpg"));
            // Drops the middle row's expected entry; e.g. hill removes "hill hill.jpg" and leaves
            // IMG_A and sea with their own photos.
            left.remove(middle + " " + middle + ".jpg");
            await(() -> thumbnails(list), left.toArray(new String[0]));
        }
    }
}
