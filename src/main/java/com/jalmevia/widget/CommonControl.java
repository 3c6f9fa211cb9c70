/*
 * Slides a custom bar in and out with two loaded animations and records whether it is shown in
 * mIsAppear. It counts as visible only when the view is VISIBLE and that flag is set, so
 * appearItem and disappearItem act only on a change. Hiding plays the move-out animation but
 * leaves the view's visibility as it is.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.jalmevia.photography.R;

public abstract class CommonControl extends RelativeLayout implements CommonItemInterface {

    private Animation mMoveInAnim;
    private Animation mMoveOutAnim;
    /**
     * Starts false, so the first appearItem always animates even if the layout already shows the
     * view.
     */
    protected boolean mIsAppear = false;

    public CommonControl(Context context) {
        super(context);
        init(context);
    }

    public CommonControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (mMoveInAnim == null) {
            mMoveInAnim = AnimationUtils.loadAnimation(context, R.anim.move_in);
        }
        if (mMoveOutAnim == null) {
            mMoveOutAnim = AnimationUtils.loadAnimation(context, R.anim.move_out);
        }
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE && mIsAppear;
    }

    @Override
    public void appearItem() {
        if (!isVisible()) {
            mIsAppear = true;
            setVisibility(View.VISIBLE);
            Animation anim = mMoveInAnim;
            // Fill-after holds the final animation frame, keeping the bar in place or off screen.
            anim.setFillAfter(true);
            startAnimation(anim);
        }
    }

    @Override
    public void disappearItem() {
        if (isVisible()) {
            mIsAppear = false;
            Animation anim = mMoveOutAnim;
            anim.setFillAfter(true);
            startAnimation(anim);
        }
    }

    /**
     * Both helpers ignore a null view.
     */
    public void setEnable(View v, boolean enable) {
        if (v != null) v.setEnabled(enable);
    }

    public void setVisible(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

}
