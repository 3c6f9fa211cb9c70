package com.jalmevia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalmevia.photography.R;

/**
 * The "more" popup: lists the visible items of a QuickContextMenu at the anchor button. A click
 * on an item that does not handle itself goes to the activity's onMenuItemSelected, and the popup
 * closes.
 */
public class PopupWindow extends android.widget.PopupWindow implements View.OnClickListener {

    private Context mContext;

    public PopupWindow(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A background lets a touch outside the popup or the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(View anchor, int menuRes) {
        QuickContextMenu menu = new QuickContextMenu(mContext, null);
        new QuickContextMenuInflater(mContext).inflate(menuRes, menu);
        show(anchor, menu);
    }

    /**
     * Opens above the anchor when the anchor is in the lower half of the screen, else below it,
     * right-aligned with the anchor.
     */
    public void show(View anchor, Menu menu) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.popmenu, null);
        ViewGroup list = (ViewGroup) content.findViewById(R.id.list);
        for (QuickContextMenuItem item : ((QuickContextMenu) menu).getVisibleItems()) {
            TextView row = (TextView) inflater.inflate(R.layout.popup_menu_list_item, list, false);
            row.setText(item.getTitle());
            row.setTag(item);
            row.setOnClickListener(this);
            list.addView(row);
        }
        setContentView(content);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        content.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        boolean above = location[1] + anchor.getHeight() / 2 > dm.heightPixels / 2;
        int x = Math.max(0, location[0] + anchor.getWidth() - content.getMeasuredWidth());
        int y = above ? location[1] - content.getMeasuredHeight() : location[1] + anchor.getHeight();
        setAnimationStyle(above ? R.style.PopupWindowAboveAnimation : R.style.PopupWindowBelowAnimation);
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public void onClick(View v) {
        QuickContextMenuItem item = (QuickContextMenuItem) v.getTag();
        if (!item.invoke() && mContext instanceof Activity) {
            ((Activity) mContext).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        dismiss();
    }
}
