/*
 * Walks a menu XML resource with a pull parser and turns each item tag into a
 * QuickContextMenuItem. Top-level items are added to the target menu, and items of a menu nested
 * one level inside an item become SubMenuItems in that item's sub-list. readItem reads the
 * standard attributes first, then the quickWidget styleable, and stores the select mode, action,
 * MIME type and uploader flag on the item.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalmevia.photography.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads menu XML into a QuickContextMenu. Besides the standard item attributes it reads the
 * quickWidget ones: packageListType makes the item list the activities that resolve
 * packageAction for packageMimeType (select mode 1), subListType makes it list the items of its
 * nested menu (select mode 2).
 */
public class QuickContextMenuInflater extends MenuInflater {

    /** The standard item attributes read here, in the ascending order that obtainStyledAttributes needs. */
    private static final int[] ITEM_ATTRS = {
        android.R.attr.icon, android.R.attr.enabled, android.R.attr.id, android.R.attr.visible,
        android.R.attr.orderInCategory, android.R.attr.title
    };
    /**
     * Positions in ITEM_ATTRS; they must stay in step with that array's order.
     */
    private static final int ITEM_ICON = 0;
    private static final int ITEM_ENABLED = 1;
    private static final int ITEM_ID = 2;
    private static final int ITEM_VISIBLE = 3;
    private static final int ITEM_ORDER = 4;
    private static final int ITEM_TITLE = 5;

    private Context mContext;

    public QuickContextMenuInflater(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Items of a menu nested in an item go to that item's sub-list; deeper menus are not read.
     */
    @Override
    public void inflate(int menuRes, Menu menu) {
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getLayout(menuRes);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // last is the latest item read; when a second-level menu opens, it is the item that
            // encloses that menu, and it becomes parent.
            QuickContextMenuItem last = null;
            QuickContextMenuItem parent = null;
            int menuDepth = 0;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    if ("menu".equals(parser.getName())) {
                        // For <menu><item A><menu><item B/></menu></item><item C/></menu>, A is
                        // added to the menu and B goes into A's sub-list. parent is cleared again
                        // before C, which is added to the menu.
                        if (++menuDepth == 2) {
                            parent = last;
                        }
                    } else if ("item".equals(parser.getName()) && menuDepth <= 2) {
                        // Items inside a third or deeper menu are skipped, but the depth is still
                        // counted so that their closing tags bring it back.
                        last = readItem(attrs, menu, parent);
                    }
                } else if (type == XmlPullParser.END_TAG && "menu".equals(parser.getName())) {
                    if (menuDepth-- == 2) {
                        parent = null;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new InflateException("Error inflating menu XML", e);
        } catch (IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        } finally {
            if (parser != null) parser.close();
        }
    }

    private QuickContextMenuItem readItem(AttributeSet attrs, Menu menu, QuickContextMenuItem parent) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, ITEM_ATTRS);
        int id = a.getResourceId(ITEM_ID, 0);
        int order = a.getInt(ITEM_ORDER, 0);
        CharSequence title = a.getText(ITEM_TITLE);
        QuickContextMenuItem item;
        if (parent == null) {
            // The menu must return QuickContextMenuItems from add, as QuickContextMenu does, or
            // this cast fails.
            item = (QuickContextMenuItem) menu.add(0, id, order, title);
        } else {
            // Sub items are not added to the menu itself. They get group 0, the menu for resource
            // lookups, and the parent's menu info.
            QuickContextMenuItem.SubMenuItem sub = new QuickContextMenuItem.SubMenuItem(menu, 0, id, order, title);
            sub.setMenuInfo(parent.getMenuInfo());
            parent.getSubMenuList().add(sub);
            item = sub;
        }
        item.setIcon(a.getDrawable(ITEM_ICON));
        item.setEnabled(a.getBoolean(ITEM_ENABLED, true));
        item.setVisible(a.getBoolean(ITEM_VISIBLE, true));
        a.recycle();

        a = mContext.obtainStyledAttributes(attrs, R.styleable.quickWidget);
        // packageListType wins when both flags are set; with neither flag, the item keeps select
        // mode 0.
        if (a.getBoolean(R.styleable.quickWidget_packageListType, false)) {
            item.mSelectMode = 1;
        } else if (a.getBoolean(R.styleable.quickWidget_subListType, false)) {
            item.mSelectMode = 2;
        }
        item.mResolvedAction = a.getString(R.styleable.quickWidget_packageAction);
        item.mResolveMimeType = a.getString(R.styleable.quickWidget_packageMimeType);
        item.mAddNativeUploader = a.getBoolean(R.styleable.quickWidget_addNativeUploader, false);
        a.recycle();
        return item;
    }
}
