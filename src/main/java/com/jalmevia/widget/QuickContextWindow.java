package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalmevia.photography.R;

/**
 * The floating quick bar: a row of action views above or below the anchor, with an arrow that
 * points at it, and a footer list under the row. The callback fills the row; the row's first and
 * last children are its fixed grips.
 */
public class QuickContextWindow {

    public interface OnFlowCallback {

        void onShow();

        void onAddItem(ViewGroup parent, Menu menu);

        void onDismiss();

        void onReset(ViewGroup parent);
    }

    private Context mContext;
    private OnFlowCallback mCallback;
    private PopupWindow mPopup;
    private View mRoot;
    private ViewGroup mTrack;
    private ListView mFooterList;
    private View mArrowUp;
    private View mArrowDown;
    private View mAnchor;
    private Checkable mCheckedView;

    public QuickContextWindow(Context context, OnFlowCallback callback) {
        mContext = context;
        mCallback = callback;
        mRoot = LayoutInflater.from(context).inflate(R.layout.quickcontact, null);
        mTrack = (ViewGroup) mRoot.findViewById(R.id.quickcontact);
        mFooterList = (ListView) mRoot.findViewById(R.id.footer_disambig);
        mArrowUp = mRoot.findViewById(R.id.arrow_up);
        mArrowDown = mRoot.findViewById(R.id.arrow_down);

        mPopup = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the bar or the back key dismiss it.
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setCheckedView(null);
                mCallback.onDismiss();
            }
        });
    }

    public void show(View anchor, Menu menu) {
        mAnchor = anchor;
        setCheckedView(null);
        setResolveVisible(false);
        mCallback.onReset(mTrack);
        mCallback.onAddItem(mTrack, menu);
        mCallback.onShow();
        place();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public boolean isShown() {
        return mPopup.isShowing();
    }

    /**
     * Un-checks the view checked before, if it is another one.
     */
    public void setCheckedView(Checkable view) {
        if (mCheckedView != null && mCheckedView != view) {
            mCheckedView.setChecked(false);
        }
        mCheckedView = view;
    }

    public void setListViewTag(Object tag) {
        mFooterList.setTag(tag);
    }

    public void setListViewAdapter(ListAdapter adapter) {
        mFooterList.setAdapter(adapter);
    }

    /**
     * A pick from the footer list ends the bar once the listener has it.
     */
    public void setOnListItemClickListener(final AdapterView.OnItemClickListener listener) {
        mFooterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                dismiss();
            }
        });
    }

    public void setResolveVisible(boolean visible) {
        mFooterList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void forceUpdateScreen() {
        if (isShown()) {
            place();
        }
    }

    /**
     * Opens the bar above the anchor when the anchor is in the lower half of the screen, else
     * below it, centred on the anchor within the screen, with the arrow over the anchor's centre.
     */
    private void place() {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int centerX = location[0] + mAnchor.getWidth() / 2;
        boolean above = location[1] + mAnchor.getHeight() / 2 > dm.heightPixels / 2;
        View arrow = above ? mArrowDown : mArrowUp;
        mArrowUp.setVisibility(above ? View.GONE : View.VISIBLE);
        mArrowDown.setVisibility(above ? View.VISIBLE : View.GONE);

        mRoot.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        int width = mRoot.getMeasuredWidth();
        int height = mRoot.getMeasuredHeight();
        int x = Math.max(0, Math.min(centerX - width / 2, dm.widthPixels - width));
        int y = above ? location[1] - height : location[1] + mAnchor.getHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        lp.leftMargin = Math.max(0, centerX - x - arrow.getMeasuredWidth() / 2);
        arrow.setLayoutParams(lp);

        if (mPopup.isShowing()) {
            mPopup.update(x, y, -1, -1);
        } else {
            mPopup.setAnimationStyle(above ? R.style.PopupWindowAboveAnimation
                    : R.style.PopupWindowBelowAnimation);
            mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
        }
    }
}
