/*
 * Robolectric tests of the crop screen. Two tests start CropImage with an intent shaped as its
 * callers build it, press save through the save helper, which also checks for RESULT_OK and a
 * finishing activity, and then decode the written JPEG to check its shape. One test writes a 16:9
 * crop to a given output file. The other saves a media-store photo turned by 90 degrees into the
 * original's folder. The third test drives CropImage.CropView directly, with no activity around
 * it.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;

/**
 * Native graphics mode makes Bitmap compress and decode real images, and these tests read pixel
 * sizes from those images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a 400 × 300 JPEG in one solid colour into the temporary folder. Every call uses the
     * name sample.jpg, and TemporaryFolder.newFile fails on an existing name, so a test can call
     * this only once.
     */
    private File samplePhoto() throws Exception {
        File photo = mFolder.newFile("sample.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(photo);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return photo;
    }

    /**
     * Clicks btn_right, the save action, and returns the activity so a test can read its result
     * intent.
     */
    private CropImage save(Intent intent) {
        CropImage activity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        activity.findViewById(R.id.btn_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void savesTheCropAtTheAskedAspectToTheOutputUri() throws Exception {
        // The output file does not exist yet; the save is expected to create it.
        File output = new File(mFolder.getRoot(), "out.jpg");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, Uri.fromFile(samplePhoto()))
                .setClass(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("aspectX", 16).putExtra("aspectY", 9)
                .putExtra("output", Uri.fromFile(output));
        save(intent);

        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        // 16/9 is about 1.778. The 0.02 tolerance absorbs rounding the crop to whole pixels: 400 ×
        // 225 matches exactly, while 400 × 226 gives about 1.770 and still passes.
        assertEquals(16f / 9f, (float) saved.getWidth() / saved.getHeight(), 0.02f);
    }

    @Test
    public void savesBesideTheOriginalTurnedByItsDegrees() throws Exception {
        MediaFixture.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] data = {MediaStore.Images.Media.DATA};
        // Finds the fixture photo's media id by its file path, to build the content uri the
        // activity is started with.
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[] {MediaFixture.file("Pictures/sea.jpg").getPath()}, null);
        c.moveToFirst();
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        // As PhotoActivity starts it for a photo turned by 90 degrees.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .setDataAndType(photo, "image/jpeg")
                .putExtra("photo_degrees", 90);
        CropImage activity = save(intent);

        // The result intent carries a media-store uri for the new image, and its DATA column gives
        // the saved file's path.
        c = resolver.query(shadowOf(activity).getResultIntent().getData(), data, null, null, null);
        c.moveToFirst();
        File saved = new File(c.getString(0));
        c.close();
        assertEquals(MediaFixture.file("Pictures"), saved.getParentFile());
        Bitmap crop = BitmapFactory.decodeFile(saved.getPath());
        // The sample is wider than it is high (PhotoActivityTest expects 8 × 6 for it), so a
        // taller crop shows that the 90 degrees were applied.
        assertTrue(crop.getHeight() > crop.getWidth());
    }

    @Test
    public void theCropKeepsItsAspectAndStaysInTheImageWhenResized() {
        CropImage.CropView view = new CropImage.CropView(RuntimeEnvironment.getApplication(), null);
        // The last two arguments are 1 and 1, and the checks below expect a square crop that stays
        // inside the 400 × 300 image.
        view.setImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 1, 1);

        // Drags the right edge 500 px, past the image's 400 px width, so the crop must be clamped
        // to the bounds while staying square.
        view.resizeBy(CropImage.CropView.RIGHT, 500, 0);
        Rect crop = view.getCropRect();
        assertEquals(crop.width(), crop.height());
        assertTrue(new Rect(0, 0, 400, 300).contains(crop));

        // TOP and LEFT are bit flags; or-ing them drags the top-left corner, here by 60 across and
        // 10 down.
        view.resizeBy(CropImage.CropView.TOP | CropImage.CropView.LEFT, 60, 10);
        crop = view.getCropRect();
        assertEquals(crop.width(), crop.height());
        assertTrue(new Rect(0, 0, 400, 300).contains(crop));
    }
}
