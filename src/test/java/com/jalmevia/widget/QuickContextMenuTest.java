/*
 * Exercises the photo grid's quick menu under Robolectric the way an activity would. A
 * QuickContextMenu is inflated from the app's single-photo menu resource and one item is hidden.
 * QuickContextMenuManager then shows it against an anchor view, and the tests click the action
 * views it builds. HostActivity is both the menu's owner and the list-click listener and only
 * records what reaches it, so each test tells which path a click took by which of its fields
 * changed. The last test does the same for the app's PopupWindow with the popup menu resource.
 */
package com.jalmevia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.photography.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo grid's quick bar and "more" popup, driven as PhotoActivity drives them, on the
 * project's own menus.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickContextMenuTest {

    /** Stands in for PhotoActivity's menu handling: it records what reaches it. */
    public static class HostActivity extends Activity implements QuickContextMenuManager.OnListItemClickListener {
        /**
         * Each item onMenuItemSelected receives, in order; tests read its size to tell whether a
         * click took this path or the list-click one.
         */
        final List<MenuItem> selected = new ArrayList<MenuItem>();
        /**
         * Last item and intent passed to onListItemClick; both stay null until a row of the footer
         * list is clicked.
         */
        MenuItem listItem;
        Intent listIntent;

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            selected.add(item);
            // Returns true to report the item as handled.
            return true;
        }

        @Override
        public void onListItemClick(MenuItem item, Intent intent) {
            listItem = item;
            listIntent = intent;
        }
    }

    private HostActivity mActivity;
    private View mAnchor;
    private AdapterContextMenuInfo mInfo;
    private QuickContextMenuManager mManager;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so a window exists for the
        // popup to attach to.
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
        mAnchor = new View(mActivity);
        // Making the anchor the content view attaches it to the activity's window, which showing a
        // popup against it requires.
        mActivity.setContentView(mAnchor, new ViewGroup.LayoutParams(100, 100));
        // Position 3 and id 3; the tests compare this object only by identity, so the numbers
        // themselves are never read.
        mInfo = new AdapterContextMenuInfo(mAnchor, 3, 3);
        mManager = new QuickContextMenuManager(mActivity, mActivity);
    }

    /** Long-press path of PhotoActivity.onCreateContextMenu; returns the bar's action views. */
    private List<View> showQuickMenu(int hiddenId) {
        QuickContextMenu menu = new QuickContextMenu(mActivity, mInfo);
        new QuickContextMenuInflater(mActivity).inflate(R.menu.local_photos_menu_single, menu);
        // The hidden item checks that invisible items stay off the bar; every test hides
        // menu_recreate, which is why the title list below has nine entries.
        menu.findItem(hiddenId).setVisible(false);
        mManager.show(mAnchor, menu);
        // Runs any work queued on the main looper by show() before the popup's views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup track = (ViewGroup) latestPopup().findViewById(R.id.quickcontact);
        List<View> actions = new ArrayList<View>();
        // Only the children between the first and the last of the track count as actions, so a
        // track of eleven children gives indexes 1 to 9, the nine actions the first test expects.
        for (int i = 1; i < track.getChildCount() - 1; i++) {
            actions.add(track.getChildAt(i));
        }
        return actions;
    }

    private static View latestPopup() {
        // Robolectric's application shadow keeps the most recently shown popup window, which here
        // is the one show() just opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View action(List<View> actions, int itemId) {
        for (View v : actions) {
            // Each action view carries its menu item as its tag; an id with no view fails the test
            // with that id in the message.
            if (((MenuItem) v.getTag()).getItemId() == itemId) return v;
        }
        throw new AssertionError("no action " + itemId);
    }

    @Test
    public void barShowsTheVisibleItemsWithTheirModes() {
        List<View> actions = showQuickMenu(R.id.menu_recreate);

        List<String> titles = new ArrayList<String>();
        for (View v : actions) {
            titles.add(((TextView) v.findViewById(R.id.desc)).getText().toString());
            assertNotNull(((ImageView) v.findViewById(R.id.option_icon)).getDrawable());
        }
        // The order follows the menu resource, with the hidden item left out.
        assertEquals(Arrays.asList("View", "Share", "Set as", "Rotate", "Crop", "Details", "Map",
                "Rename", "Delete"), titles);

        QuickContextMenuItem info = (QuickContextMenuItem) action(actions, R.id.menu_info).getTag();
        // Mode 0, as here, goes straight to onMenuItemSelected when clicked; mode 1 lists the
        // activities that resolve the item's intent; mode 2 lists the item's sub-items, as the
        // later tests show.
        assertEquals(0, info.getSelectMode());
        QuickContextMenuItem share = (QuickContextMenuItem) action(actions, R.id.menu_share).getTag();
        assertEquals(1, share.getSelectMode());
        assertEquals(Intent.ACTION_SEND, share.mResolvedAction);
        assertEquals("image/*", share.mResolveMimeType);
        QuickContextMenuItem rotate = (QuickContextMenuItem) action(actions, R.id.menu_rotate).getTag();
        assertEquals(2, rotate.getSelectMode());
        QuickContextMenuItem.SubMenuItem left = rotate.getSubMenuList().get(0);
        assertEquals(2, rotate.getSubMenuList().size());
        assertEquals(R.id.sub_menu_rotate_left, left.getItemId());
        assertEquals("Rotate left", left.getTitle().toString());
        // The sub-item shares the menu's own info object, so whoever handles it still knows which
        // grid position was long-pressed.
        assertSame(mInfo, left.getMenuInfo());
    }

    @Test
    public void plainItemGoesToOnMenuItemSelectedAndCloses() {
        action(showQuickMenu(R.id.menu_recreate), R.id.menu_info).performClick();

        assertEquals(1, mActivity.selected.size());
        assertEquals(R.id.menu_info, mActivity.selected.get(0).getItemId());
        assertSame(mInfo, mActivity.selected.get(0).getMenuInfo());
        // The manager closes itself after handing on the click.
        assertFalse(mManager.isShown());
    }

    @Test
    public void listItemsShowSubItemsThenResolvedActivities() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = mail.getPackageName();
        ai.name = mail.getClassName();
        ai.nonLocalizedLabel = "Mail";
        shadowOf(mActivity.getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        List<View> actions = showQuickMenu(R.id.menu_recreate);
        ListView list = (ListView) latestPopup().findViewById(R.id.footer_disambig);

        action(actions, R.id.menu_rotate).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Clicking rotate fills the footer list with its two sub-items; clicking share then
        // replaces them with resolved activities in the same list.
        assertEquals(2, list.getAdapter().getCount());
        action(actions, R.id.menu_share).performClick();
        // The app's own uploader and its four upload wraps take SEND image/* too.
        assertEquals(6, list.getAdapter().getCount());
        int mailRow = 0;
        // The resolved rows come in no fixed order, so the row is found by its label.
        while (!"Mail".equals(((TextView) list.getAdapter().getView(mailRow, null, list).findViewById(R.id.text1)).getText().toString())) {
            mailRow++;
        }

        list.performItemClick(list.getAdapter().getView(mailRow, null, list), mailRow, 0);
        assertEquals(R.id.menu_share, mActivity.listItem.getItemId());
        assertEquals(Intent.ACTION_SEND, mActivity.listIntent.getAction());
        assertEquals(mail, mActivity.listIntent.getComponent());
        // The row click goes only to onListItemClick, with the share item and a SEND intent aimed
        // at the Mail component.
        assertEquals(0, mActivity.selected.size());
        assertFalse(mManager.isShown());
    }

    @Test
    public void popupListsItsItemsAndHandsTheClickToTheActivity() {
        // This is the PopupWindow of this package, not android.widget.PopupWindow, and it takes a
        // menu resource directly.
        PopupWindow window = new PopupWindow(mActivity);
        window.show(mAnchor, R.menu.local_photos_popup_menu);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) window.getContentView().findViewById(R.id.list);

        assertTrue(window.isShowing());
        assertEquals(9, list.getChildCount());
        TextView sort = (TextView) list.getChildAt(1);
        assertEquals("Sort", sort.getText().toString());
        // A click hands the item to the activity's onMenuItemSelected and dismisses the window, as
        // with the quick bar's plain items.
        sort.performClick();
        assertEquals(R.id.menu_popup_sort, mActivity.selected.get(0).getItemId());
        assertFalse(window.isShowing());
    }
}
