/*
 * Drives this layout's scroll position with a Scroller and reports layout and animation progress
 * to a single listener. After one of the start methods begins a scroll, computeScroll moves the
 * content each frame and posts another redraw until the scroller finishes. onDraw tells the
 * listener that the animation is running and, once after each scrollToView, that it has finished.
 * Children are not positioned here; onLayout only passes the bounds to the listener.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalmevia.util.Log;

public class ScrollHandler extends LinearLayout {
    
    private static final String TAG = "ScrollHandler";
    
    private static final boolean VERBOSE = false;
    
    private static final int SCROLL_DURATION = 800;
    /**
     * Static, so setFlingDuration changes the fling length for every instance.
     */
    private static int FLING_DURATION = 300;

    private Scroller mScrollerHelper;
    
    private OnScrollHandlerEventListener mOnScrollHandlerEventListener;
    
    /**
     * Set only by scrollToView, so the finish callback fires once per such scroll and never for
     * the other start methods.
     */
    private boolean mCanCallEndListener;
    
    public static interface OnScrollHandlerEventListener {
        public abstract void onLayoutListener(boolean changed, int l, int t, int r, int b);
        
        public abstract void onScrollAnimationStart();
        
        public abstract void onScrollAnimationFinish();
    }
    
    public ScrollHandler(Context context) {
        super(context);
        init(context);
    }
    
    public ScrollHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public void setFlingDuration(int duration) {
        Log.v(TAG, "set fling duration to " + duration);
        FLING_DURATION = duration;
    }
    
    public int getFlingDuration() {
        return FLING_DURATION;
    }
    
    private void init(Context c) {
        mScrollerHelper = new Scroller(c);
        // onDraw fires the scroll callbacks, so it must run without a background too.
        setWillNotDraw(false);
    }
    
    public void setOnScrollHandlerEventListener(OnScrollHandlerEventListener listener) {
        mOnScrollHandlerEventListener = listener;
    }
    
    public int getCurX() {
        return mScrollerHelper.getCurrX();
    }
    
    public int getCurY() {
        return mScrollerHelper.getCurrY();
    }
    
    public void abortAnimation() {
        mScrollerHelper.abortAnimation();
    }
    
    public int getFinalX() {
        return mScrollerHelper.getFinalX();
    }
    
    public int getFinalY() {
        return mScrollerHelper.getFinalY();
    }
    
    public void startScroll(int startX, int startY, int endX, int endY, int duration) {
        // Takes end positions and turns them into deltas; a duration of 0 means 800 ms. Nothing is
        // invalidated here, so the caller must trigger a redraw for the animation to advance.
        mScrollerHelper.startScroll(startX, startY, endX - startX, endY - startY, duration == 0 ? SCROLL_DURATION : duration);
    }
    
    public void scrollToView(int startX, int startY, int endX, int endY, int duration, boolean fling) {
        mCanCallEndListener = true;
        int d = fling ? FLING_DURATION : SCROLL_DURATION;
        mScrollerHelper.startScroll(startX, startY, endX - startX, endY - startY, (duration == 0 ? d : duration));
    }
    
    public void startScrollTo(int toX, int toY, int totalDistance) {
        int curX = getScrollX();
        int curY = getScrollY();
        
        int dx = toX - curX;
        int dy = toY - curY;
        
        // Duration is the horizontal share of totalDistance in integer math: dx 300 of 600 gives
        // 400 ms, and a total of zero or less gives 0.
        int duration = totalDistance > 0 ? (SCROLL_DURATION * Math.abs(dx) / totalDistance) : 0;
        
        mScrollerHelper.startScroll(curX, curY, dx, dy, duration);
        
        invalidate();
    }
    
    public void setFinalXY(int toX, int toY) {
        mScrollerHelper.setFinalX(toX);
        mScrollerHelper.setFinalY(toY);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the scroller, and postInvalidate asks for the next frame,
        // so this repeats until the scroller reports completion.
        if (mScrollerHelper != null && mScrollerHelper.computeScrollOffset()) {
            scrollTo(mScrollerHelper.getCurrX(), mScrollerHelper.getCurrY());
            
            postInvalidate();
            return;
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mOnScrollHandlerEventListener != null) {
            mOnScrollHandlerEventListener.onLayoutListener(changed, l, t, r, b);
        }
    }
    
    public boolean isScrolling() {
        return !mScrollerHelper.isFinished();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Runs on every draw and advances the scroller again. The start callback fires on each
        // frame while the scroller runs, not just once.
        if (mScrollerHelper != null && !mScrollerHelper.computeScrollOffset()) {
            if (mOnScrollHandlerEventListener != null && mCanCallEndListener) {
                mCanCallEndListener = false;
            
                mOnScrollHandlerEventListener.onScrollAnimationFinish();
            }
        } else {
            if (mOnScrollHandlerEventListener != null) {
                mOnScrollHandlerEventListener.onScrollAnimationStart(); 
            }
        }
    }
    
    
    /**
     * Afterwards the getters, abortAnimation and isScrolling must not be called, since they use
     * the scroller without a null check; computeScroll and onDraw do check.
     */
    public void release() {
        if (mScrollerHelper != null) {
            mScrollerHelper = null;
        }
        mOnScrollHandlerEventListener = null;
        destroyDrawingCache();
    }
}
