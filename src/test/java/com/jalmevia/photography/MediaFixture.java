package com.jalmevia.photography;

import android.os.Environment;

import com.jalmevia.photography.data.DataCenter;
import com.jalmevia.photography.standin.MediaProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Sample media for tests: install() empties external storage, writes FILES into it (8x6 JPEGs, each
 * of its own colour, and a few bytes named .mp4, each a minute newer than the one before) and
 * registers MediaProviderStandIn for "media"; file(path) gives one of them. External storage stays
 * the folder DataCenter saw when it was loaded, since DataCenter keeps the camera folder in a
 * static.
 */
public final class MediaFixture {

    /** Relative to external storage, oldest first; photos, then videos. */
    public static final String[] FILES = {
        "DCIM/Camera/IMG_B.jpg", "DCIM/Camera/IMG_A.jpg", "DCIM/Camera/IMG_C.jpg",
        "Pictures/hill.jpg", "Pictures/sea.jpg",
        "DCIM/Camera/VID_1.mp4", "Movies/VID_B.mp4", "Movies/VID_A.mp4", "Movies/VID_C.mp4",
    };

    private static final long FIRST_TIME = 1300000000000L;

    private MediaFixture() {
    }

    public static void install() throws IOException {
        File root = new File(DataCenter.OTHER_BUCKET_NAME);
        delete(root);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < FILES.length; i++) {
            File f = file(FILES[i]);
            f.getParentFile().mkdirs();
            if (f.getName().endsWith(".jpg")) {
                BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.getHSBColor(i / 5f, 0.8f, 0.9f));
                g.fillRect(0, 0, 8, 6);
                ImageIO.write(image, "jpg", f);
            } else {
                Files.write(f.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
            }
            f.setLastModified(FIRST_TIME + i * 60000L);
        }
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaProviderStandIn.AUTHORITY);
    }

    public static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
