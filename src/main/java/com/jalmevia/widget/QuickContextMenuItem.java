/*
 * Holds the state of one QuickContextMenu entry in plain fields behind the MenuItem getters and
 * chaining setters. QuickContextMenu.add creates top-level items and gives them its menu info.
 * QuickContextMenuInflater fills the package-private select-mode, action, MIME type and uploader
 * fields of each item it reads, and adds SubMenuItems to a parent's sub-list. A click goes through
 * invoke, which asks only the click listener.
 */
package com.jalmevia.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * An item of a QuickContextMenu. Its select mode tells the quick bar what a click does: 0 runs
 * the item, 1 lists the activities that resolve mResolvedAction, 2 lists the sub-menu items.
 */
public class QuickContextMenuItem implements MenuItem {

    /**
     * An entry of an item's sub-list. It carries the menu info of the item it belongs to.
     */
    public static class SubMenuItem extends QuickContextMenuItem {

        /**
         * The inflater builds these and adds them to a parent's sub-list rather than to the menu's
         * item list.
         */
        public SubMenuItem(Menu menu, int groupId, int itemId, int order, CharSequence title) {
            super(menu, groupId, itemId, 0, order, title);
        }
    }

    private Menu mMenu;
    private int mGroupId;
    private int mItemId;
    private int mOrder;
    CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private Drawable mIcon;
    private Intent mIntent;
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    /**
     * Items start visible and enabled, so an item nobody changes is returned by getVisibleItems
     * and reports itself enabled.
     */
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private OnMenuItemClickListener mClickListener;
    /**
     * Set by QuickContextMenu.add from the menu's own info, or by the inflater from the parent
     * item for sub items; getMenuInfo returns it as is.
     */
    private ContextMenu.ContextMenuInfo mMenuInfo;

    /**
     * This field and the three after it are package-private so that QuickContextMenuInflater can
     * fill them from the quickWidget attributes; otherwise they stay 0, null and false.
     */
    int mSelectMode;
    String mResolvedAction;
    String mResolveMimeType;
    boolean mAddNativeUploader;
    /**
     * Starts empty; getSubMenuList hands out this list itself, and the inflater appends to it.
     */
    private ArrayList<SubMenuItem> mSubMenuList = new ArrayList<SubMenuItem>();

    public QuickContextMenuItem(Menu menu, int groupId, int itemId, int categoryOrder, int order,
            CharSequence title) {
        mMenu = menu;
        mGroupId = groupId;
        mItemId = itemId;
        // The category is always 0 here: items are ordered by order alone.
        mOrder = order;
        mTitle = title;
    }

    public int getSelectMode() {
        return mSelectMode;
    }

    public ArrayList<SubMenuItem> getSubMenuList() {
        return mSubMenuList;
    }

    public void setMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        mMenuInfo = menuInfo;
    }

    /**
     * Returns true when the click listener took the click; the caller hands it on otherwise.
     */
    public boolean invoke() {
        // False when no listener is set, so a caller such as PopupWindow's onClick passes the item
        // on to the activity.
        return mClickListener != null && mClickListener.onMenuItemClick(this);
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // mMenu must be a QuickContextMenu for the cast to reach its context; the resource is
        // resolved at call time.
        return setTitle(((QuickContextMenu) mMenu).mContext.getText(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title until a condensed one is set, so the result is null only
        // when both are null.
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // As with setTitle(int), the drawable is loaded through the owning QuickContextMenu's
        // context.
        return setIcon(((QuickContextMenu) mMenu).mContext.getResources().getDrawable(iconRes));
    }

    @Override
    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The sub-list is not a SubMenu: the quick bar shows it through getSubMenuList.
     */
    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        // null matches hasSubMenu returning false.
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        mClickListener = menuItemClickListener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return mMenuInfo;
    }

    /**
     * The action-bar methods from here on keep nothing: setters return this, getters return null,
     * and the expand and collapse calls return false.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
