/*
 * Checks under Robolectric that the update notice opens with its close button disabled and is
 * closed by two back presses. The first press turns the ViewSwitcher to its second page, enables
 * the button and stores have_readed_agreement in the default shared preferences, and only the
 * second press finishes the activity.
 */
package com.jalmevia.photography.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.preference.PreferenceManager;
import android.widget.ViewSwitcher;

import com.jalmevia.photography.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotifyActivityTest {

    @Test
    public void closesOnlyAfterTheAgreementPageWasShown() {
        UpdateNotifyActivity activity = Robolectric.buildActivity(UpdateNotifyActivity.class).setup().get();
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.switcher);
        // The close button starts disabled, so there is no way out until back has turned to the
        // agreement page.
        assertFalse(activity.findViewById(R.id.btn_close).isEnabled());

        // The first back turns to the agreement page and counts it read; the second one closes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, switcher.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.btn_close).isEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("have_readed_agreement", false));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
