/*
 * Lays a ReflectImageView out at 100 by 200 pixels, draws it onto a white bitmap and reads single
 * pixels, so any non-white pixel was painted by the view. Native graphics mode makes Robolectric
 * rasterise the drawing, which getPixel needs in order to see real colours.
 */
package com.jalmevia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The image view with a reflection, drawn 100 by 200 onto white, with its 70-pixel reflection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReflectImageViewTest {

    private static Bitmap drawn(ReflectImageView view) {
        // EXACTLY specs fix the size at 100 by 200 whatever the content asks for, and layout has
        // to follow measure before draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap screen = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static Bitmap red(int height) {
        Bitmap bitmap = Bitmap.createBitmap(100, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void aBitmapShowsWithItsReflectionAtTheBottom() {
        ReflectImageView view = new ReflectImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(red(100));
        Bitmap screen = drawn(view);
        assertEquals(Color.RED, screen.getPixel(50, 50));
        // Row 135 is where the reflection is expected, so white there would mean nothing was drawn
        // below the image.
        assertNotEquals(Color.WHITE, screen.getPixel(50, 135));

        // Half the reflection's height: the whole bitmap is the strip it mirrors.
        view.setImageBitmap(red(35));
        assertNotEquals(Color.WHITE, drawn(view).getPixel(50, 135));
    }

    @Test
    public void aDrawableShows() {
        ReflectImageView view = new ReflectImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        // A ColorDrawable has no intrinsic width or height, so this checks that the view still
        // draws a drawable that has no size of its own.
        assertEquals(Color.RED, drawn(view).getPixel(50, 50));
    }
}
