/*
 * Keeps menu items in one list sorted by their order value, and builds each one as a
 * QuickContextMenuItem that carries the menu info given to the constructor. Group calls and
 * removals walk that list by group or item id, getVisibleItems filters it for display, and
 * performIdentifierAction runs an item through its invoke. Sub menus and intent options throw
 * UnsupportedOperationException, and the header and shortcut calls do nothing.
 */
package com.jalmevia.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * The menu that the quick bar and the popups show. Its items are QuickContextMenuItems kept in
 * order, and each one gives the menu's info from getMenuInfo. It has no header and no sub menus:
 * an item's sub-list holds its sub items.
 */
public class QuickContextMenu implements ContextMenu {

    /**
     * Package-private so that QuickContextMenuItem can resolve title and icon resource ids through
     * it.
     */
    Context mContext;
    private ContextMenuInfo mMenuInfo;
    private ArrayList<QuickContextMenuItem> mItems = new ArrayList<QuickContextMenuItem>();

    public QuickContextMenu(Context context, ContextMenuInfo menuInfo) {
        mContext = context;
        mMenuInfo = menuInfo;
    }

    /**
     * Returns a new list on each call, in menu order, so callers may change it without touching
     * the menu.
     */
    public ArrayList<QuickContextMenuItem> getVisibleItems() {
        ArrayList<QuickContextMenuItem> visible = new ArrayList<QuickContextMenuItem>(mItems.size());
        for (QuickContextMenuItem item : mItems) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Without an explicit id and order the item gets group, id and order 0, so it lands after
        // every item of order 0 and before any item with a higher order.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, mContext.getText(titleRes));
    }

    /**
     * The item goes after every item whose order is not greater than its own.
     */
    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        QuickContextMenuItem item = new QuickContextMenuItem(this, groupId, itemId, 0, order, title);
        item.setMenuInfo(mMenuInfo);
        // Stepping back from the end past items with a greater order keeps equal orders in
        // insertion order. With orders [0, 2, 5] and a new item of order 2, index goes from 3 to 2
        // and stops, giving [0, 2, 2, 5].
        int index = mItems.size();
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(int id) {
        // Going from the end means a removal shifts only items that were already checked, so every
        // item with the id is removed, not only the first.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getItemId() == id) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getGroupId() == groupId) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // Only checkability is set on each item; the exclusive flag is not stored.
        for (QuickContextMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (QuickContextMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (QuickContextMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        return !getVisibleItems().isEmpty();
    }

    @Override
    public MenuItem findItem(int id) {
        // Returns the first match in menu order. Entries in an item's sub-list are not in mItems,
        // so they are not found here.
        for (QuickContextMenuItem item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Indexes all items, hidden ones included, unlike getVisibleItems.
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // False when no item has the id or when its listener did not take the click; flags are not
        // used.
        MenuItem item = findItem(id);
        return item != null && ((QuickContextMenuItem) item).invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        // The header calls return this for chaining but keep nothing, since the menu has no
        // header.
        return this;
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return this;
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return this;
    }

    @Override
    public void clearHeader() {
    }
}
