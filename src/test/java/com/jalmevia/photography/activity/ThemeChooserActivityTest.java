/*
 * Robolectric test that a theme picked in the theme chooser is applied when the home screen
 * restarts and also reaches the settings screen. It opens the chooser from the home menu, steps
 * back one theme on the chooser's own title bar, and then applies and confirms it. It then builds
 * a fresh AlbumActivity from the restart intent, opens Settings from that screen's menu, and
 * checks on both which drawable the titleBarBackground theme attribute resolves to.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import com.jalmevia.photography.MediaFixture;
import com.jalmevia.photography.R;

/**
 * The theme chooser as the home screen's menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeChooserActivityTest {

    /**
     * Resolves the theme attribute with references followed and returns the resource id it ends
     * at, so themes are compared by drawable id without drawing anything.
     */
    private static int titleBarBackground(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.titleBarBackground, value, true);
        return value.resourceId;
    }

    @Test
    public void thePickedThemeRestartsTheHomeScreenAndSettingsMatchesIt() throws Exception {
        MediaFixture.install();
        AlbumActivity home = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_theme_setting);
        ThemeChooserActivity chooser = Robolectric.buildActivity(ThemeChooserActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // From the theme in use, the last one, back to the black one before it, on the screen's own
        // title bar (the previews have theirs).
        View titleBar = (View) chooser.mTitleBar;
        titleBar.findViewById(R.id.extension_btn_left).performClick();
        // btn_right applies the theme on show, and the dialog's positive button confirms it;
        // idling then runs the restart that follows.
        titleBar.findViewById(R.id.btn_right).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), restart.getComponent().getClassName());
        // The picked theme is checked on a new home screen built from the restart intent.
        AlbumActivity black = Robolectric.buildActivity(AlbumActivity.class, restart).setup().get();
        assertEquals(R.drawable.bar_bkg_black, titleBarBackground(black));

        shadowOf(black).clickMenuItem(R.id.menu_settings);
        // Settings is started from the restarted home screen, so it must show the same black title
        // bar.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(black).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.bar_bkg_black, titleBarBackground(settings));
    }
}
