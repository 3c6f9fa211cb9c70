package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;

/**
 * The start (not a test: the build's test run leaves it out). `mvn -q test -Dtest=StartApp`
 * launches the app as its users do, under Robolectric: the launcher activity that the manifest
 * names, over sample photos in two folders and a video. It writes the screen to target/start.png
 * and prints the rows that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaFixture.install();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        List<String> rows = AlbumActivityTest.rows(activity, R.id.list_view);

        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Started " + launcher.getName() + "; the screen is in " + png.getPath());
        for (String row : rows) {
            System.out.println("  " + row);
        }
        assertEquals(false, rows.isEmpty());
    }
}
