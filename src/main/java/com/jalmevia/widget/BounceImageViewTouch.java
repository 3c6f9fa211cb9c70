/*
 * Extends the touch image view with three animations driven from drawing and posted runnables. A
 * bounce pass maps the displayed bitmap's corners through the view matrix and measures how far
 * each enabled axis sits out of place: it is centered when smaller than the view and edge-aligned
 * when larger. It pans a fraction of that offset and reports progress or completion to the bounce
 * listener. A wait spinner redraws its own area until stopped. A fling helper feeds decaying
 * scroller steps into the support matrix and freezes an axis once it is found out of bounds.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.Scroller;

import com.jalmevia.photography.R;

public class BounceImageViewTouch extends ImageViewTouch {

    private static final String TAG = "BounceImageViewTouch";
    private static final boolean VERBOSE = false;
    
    /**
     * Called after each bounce pass: onBounceing while either axis still moves, onBounceEnd once
     * both have settled.
     */
    public interface OnBounceEndListener {
        void onBounceEnd(BounceImageViewTouch imageView);
        void onBounceing(BounceImageViewTouch imageView);
    }

    /**
     * onFlingStart fires only when the clamped velocity is nonzero; onFlingEnd fires on every
     * stopFling call, including external ones.
     */
    public interface OnFlingEndListener {
        void onFlingStart(BounceImageViewTouch imageView);
        void onFlinging(BounceImageViewTouch imageView);
        void onFlingEnd(BounceImageViewTouch imageView);
    }
    
    /**
     * True while that axis still has a bounce step of at least one pixel left.
     */
    private boolean mDoingBounceAnimX;
    private boolean mDoingBounceAnimY;

    private OnBounceEndListener mOnBounceEndListener;

    private FlingScroller mFling;

    /**
     * Fraction of the remaining offset applied per bounce step; with 0.2, an offset of 50 px pans
     * 10 and leaves 40.
     */
    private float mBounceInterval = 0.2f;

    /**
     * Gates bounce work in onDraw and stays true until stopBounce, so a pass runs on every draw
     * meanwhile.
     */
    private boolean mDoBounce;
    private boolean mEnabledBounceX;
    private boolean mEnabledBounceY;

    private boolean mIsDrawWait;
    /**
     * Shared by all instances but decoded again in each instance's init; the size fields come from
     * that decode.
     */
    private static Bitmap sWaitIndicator;
    private int mWaitIndicatorW;
    private int mWaitIndicatorH;

    private Matrix mWaitMatrix = new Matrix();
    private float mRotate = 0f;

    public BounceImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }
    
    public BounceImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }
    
    public BounceImageViewTouch(Context context) {
        super(context);

        init(context);
    }
    
    private void init(Context context) {
        mFling = new FlingScroller(context);
        
        sWaitIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.spinner_white_48);
        mWaitIndicatorW = sWaitIndicator.getWidth();
        mWaitIndicatorH = sWaitIndicator.getHeight();
    }

    public void setOnBounceEndListener(OnBounceEndListener l) {
        mOnBounceEndListener = l;
    }

    public void setBounceInterval(float ratio) {
        mBounceInterval = ratio;
    }
    
    /**
     * Disabled axes are never measured or panned during a bounce pass; both start disabled.
     */
    public void setBounceEnabled(boolean x, boolean y) {
        mEnabledBounceX = x;
        mEnabledBounceY = y;
    }
    
    public void playBounce() {
        mDoBounce = true;
        invalidate();
    }

    public void stopBounce() {
        mDoBounce = false;
        invalidate();
    }
    
    /**
     * Only sets the flag; the first draw after it starts the self-scheduling redraws.
     */
    public void playWaitAnimation() {
        mIsDrawWait = true;
    }
    
    public void stopWaitAnimation() {
        mRotate = 0f;
        mIsDrawWait = false;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDoBounce) {
            doScrollBounceBack(canvas);
        }
        
        if (mIsDrawWait) {
            drawWaitIndicator(canvas);
        }
    }

    /**
     * Centers the spinner in the view and rotates it about its own center, 10 degrees more per
     * draw and wrapping to 0 at 360, so a full turn takes 36 frames.
     */
    private void drawWaitIndicator(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int indicatorW = mWaitIndicatorW;
        int indicatorH = mWaitIndicatorH;
        int indicatorCX = indicatorW / 2;
        int indicatorCY = indicatorH / 2;
        int left = width / 2 - indicatorCX;
        int top = height / 2 - indicatorCY;
        canvas.save();
        canvas.translate(left, top);
        Bitmap bitmap = sWaitIndicator;
        Matrix matrix = mWaitMatrix;
        mRotate += 10f;
        if (mRotate >= 360) {
            mRotate = 0f;
        }
        matrix.setRotate(mRotate, indicatorCX, indicatorCY);
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.restore();
        // Invalidating just the spinner rectangle requests the next frame, keeping it turning
        // while mIsDrawWait stays true.
        postInvalidate(left, top, left + indicatorW, top + indicatorH);
    }

    /**
     * Does nothing, including listener calls, when no bitmap is shown or it is recycled. Y is
     * stepped before X, and the listener hears the combined result.
     */
    private void doScrollBounceBack(Canvas canvas) {
        if (mBitmapDisplayed != null && !mBitmapDisplayed.isRecycled()) {
            Matrix mat = getImageViewMatrix();
            float[] topLeft = {0, 0};
            float[] botRight = {mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight()};
            mat.mapPoints(topLeft);
            mat.mapPoints(botRight);
            if (mEnabledBounceY) {
                float deltaY = exceedYBound(topLeft, botRight);
                playBounceAnimY(deltaY);
            }
            if (mEnabledBounceX) {
                float deltaX = exceedXBound(topLeft, botRight);
                playBounceAnimX(deltaX);
            }

            if (!mDoingBounceAnimY && !mDoingBounceAnimX) {
                if (mOnBounceEndListener != null) {
                    mOnBounceEndListener.onBounceEnd(this);
                }
            } else {
                if (mOnBounceEndListener != null) {
                    mOnBounceEndListener.onBounceing(this);
                }
            }
        }
    }

    /**
     * Example with interval 0.2: an offset of 50 pans 10 and keeps the flag set; an offset of 4
     * gives 0.8, which clears the flag and truncates to a 0 px pan, so an axis settles with under
     * 5 px of offset left.
     */
    private void playBounceAnimY(float deltaY) {
        mDoingBounceAnimY = false;
        if (deltaY != 0) {
            final float bounceDist = deltaY * mBounceInterval;
            if (deltaY > 0) {
                mDoingBounceAnimY = bounceDist < 1 ? false : true;
                panBy(0, (int) (bounceDist < 0 ? 1 : bounceDist));
            } else {
                mDoingBounceAnimY = bounceDist > -1 ? false : true;
                panBy(0, (int) (bounceDist > 0 ? 1 : bounceDist));
            }
        }
    }

    /**
     * Same stepping as the Y version, applied horizontally.
     */
    private void playBounceAnimX(float deltaX) {
        mDoingBounceAnimX = false;
        if (deltaX != 0) {
            final float bounceDist = deltaX * mBounceInterval;
            if (deltaX > 0) {
                mDoingBounceAnimX = bounceDist < 1 ? false : true;
                panBy((int) (bounceDist < 0 ? 1 : bounceDist), 0);
            } else {
                mDoingBounceAnimX = bounceDist > -1 ? false : true;
                panBy((int) (bounceDist > 0 ? 1 : bounceDist), 0);
            }
        }
    }

    /**
     * Example for an 800 px view: a 600 px image with its top at 50 needs (800-600)/2-50 = 50; a
     * 1200 px image with its top at 30 needs -30, and one with its bottom at 700 needs 100;
     * otherwise 0.
     */
    private float exceedYBound(float[] topLeft, float[] botRight) {
        float deltaY = 0f;
        final float viewHeight = (float) getHeight();
        final float bitmapScaleHeight = botRight[1] - topLeft[1];
        if (bitmapScaleHeight < viewHeight) {
            deltaY = (viewHeight - bitmapScaleHeight) / 2 - topLeft[1]; // center the image
        } else {
            if (topLeft[1] > 0) {
                deltaY = -topLeft[1];
            } else if (botRight[1] < viewHeight) {
                deltaY = viewHeight - botRight[1];
            }
        }

        return deltaY;
    }

    /**
     * Horizontal counterpart of exceedYBound, using widths and x coordinates.
     */
    private float exceedXBound(float[] topLeft, float[] botRight) {
        float deltaX = 0f;
        final float viewWidth = (float) getWidth();
        final float bitmapScaleWidth = botRight[0] - topLeft[0];
        if (bitmapScaleWidth < viewWidth) {
            deltaX = (viewWidth - bitmapScaleWidth) / 2 - topLeft[0]; // center the image
        } else {
            if (topLeft[0] > 0) {
                deltaX = -topLeft[0];
            } else if (botRight[0] < viewWidth) {
                deltaX = viewWidth - botRight[0];
            }
        }

        return deltaX;
    }
    
    /**
     * Flings are ignored unless the image is zoomed past scale 1.
     */
    public void onFling(float velX, float velY, OnFlingEndListener l) {
        if (getTouchScale() <= 1) {
            return;
        }
        
        mFling.startFling(velX, velY, l);
    }

    public void stopFling() {
        mFling.stopFling();
    }

    private class FlingScroller {
        
        /**
         * Velocities are clamped to this magnitude, so a 3000 px/s swipe flings like a 1000 px/s
         * one.
         */
        private static final int MAX_VELOCITY = 1000;
        private static final float FLING_ATT_INIT = 1;
        /**
         * Per-frame drop in mFlingAtt; from 1 it reaches 0 after 34 frames, after which the steps
         * move nothing.
         */
        private static final float FLING_ABATE = 0.03f;
        
        private Scroller mScroller;
        private int mPrevX;
        private int mPrevY;
        private int mVelocityX;
        private int mVelocityY;
        private float mFlingAtt = FLING_ATT_INIT;
        /**
         * Once set, that axis moves no further for the rest of this fling.
         */
        private boolean mbNotPostXMove;
        private boolean mbNotPostYMove;
        private OnFlingEndListener mListener;
        
        FlingScroller(Context context) {
            mScroller = new Scroller(context);
        }
        
        /**
         * Velocities are truncated to int, so if both lie strictly between -1 and 1 nothing starts
         * and no listener is called. The scroller starts from 0,0, so its position is the distance
         * travelled.
         */
        public void startFling(float velX, float velY, OnFlingEndListener l) {
            mListener = l;
            
            if (velX > 0) {
                mVelocityX = velX > MAX_VELOCITY ? MAX_VELOCITY : (int) velX;
            } else {
                mVelocityX = velX < -MAX_VELOCITY ? -MAX_VELOCITY : (int) velX;
            }
            if (velY > 0) {
                mVelocityY = velY > MAX_VELOCITY ? MAX_VELOCITY : (int) velY;
            } else {
                mVelocityY = velY < -MAX_VELOCITY ? -MAX_VELOCITY : (int) velY;
            }
            
            mbNotPostXMove = false;
            mbNotPostYMove = false;
            mPrevX = 0;
            mPrevY = 0;

            if (mVelocityX != 0 || mVelocityY != 0) {
                if (mListener != null) mListener.onFlingStart(BounceImageViewTouch.this);
                mScroller.fling(mPrevX, mPrevY, mVelocityX, mVelocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
                mFlingAtt = FLING_ATT_INIT;
                // Drops any runnable queued by an earlier fling so only one chain runs.
                removeCallbacks(mFlingRunnable);
                postFling();
            }
        }
        
        private boolean isStopFling() {
            return (mVelocityX == 0 && mVelocityY == 0) || (mbNotPostYMove && mbNotPostXMove);
        }
        
        private void postFling() {
            post(mFlingRunnable);
        }
        
        /**
         * Each frame advances the scroller, scales the movement since the last frame by the
         * decaying factor and applies it. It reposts until the scroller finishes or onScroll
         * reports a stop.
         */
        private Runnable mFlingRunnable = new Runnable() {

            @Override
            public void run() {
                Scroller scroller = mScroller;
                boolean bMoveOk = scroller.computeScrollOffset();
                int movX = scroller.getCurrX();
                int movY = scroller.getCurrY();
                
                // Previous minus current, so onScroll receives the negation, the forward step;
                // frozen axes give 0.
                float dx = mbNotPostXMove ? 0 : mPrevX - movX;
                float dy = mbNotPostYMove ? 0 : mPrevY - movY;
                dx *= mFlingAtt;
                dy *= mFlingAtt;
                if (!onScroll(-dx, -dy)) {
                    bMoveOk = false;
                }
                mFlingAtt -= FLING_ABATE;
                mFlingAtt = mFlingAtt < 0 ? 0 : mFlingAtt;
                mPrevX = movX;
                mPrevY = movY;
                if (!bMoveOk) {
                    stopFling();
                } else {
                    if (mListener != null) {
                        mListener.onFlinging(BounceImageViewTouch.this);
                    }

                    postFling();
                }
            }
        };

        /**
         * Bounds are checked on the position before this step, so the step that pushes an axis out
         * still applies and the next one freezes it. Returns false with no bitmap, which ends the
         * fling.
         */
        private boolean onScroll(float dx, float dy) {
            if (mBitmapDisplayed != null) {
                Matrix m = getImageViewMatrix();
                float[] topLeft = {0, 0};
                float[] botRight = {mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight()};
                translatePoint(m, topLeft);
                translatePoint(m, botRight);
                
                float deltaX = dx;
                float deltaY = dy;

                final float deltaYB = exceedYBound(topLeft, botRight);
                if (deltaYB != 0) {
                    deltaY = 0;
                    mbNotPostYMove = true;
                }
                final float deltaXB = exceedXBound(topLeft, botRight);
                if (deltaXB != 0) {
                    deltaX = 0;
                    mbNotPostXMove = true;
                }
                
                mSuppMatrix.postTranslate(deltaX, deltaY);
                updateImageMatrix();
                
                return !isStopFling();
            }
            return false;
        }
        
        /**
         * Also called by the runnable when the fling ends; notifies the listener even if nothing
         * was running.
         */
        public void stopFling() {
            mVelocityX = 0;
            mVelocityY = 0;
            mScroller.forceFinished(true);
            mScroller.abortAnimation();
            mFlingAtt = FLING_ATT_INIT;
            removeCallbacks(mFlingRunnable);
            if (mListener != null) {
                mListener.onFlingEnd(BounceImageViewTouch.this);
            }
        }
    }

}
