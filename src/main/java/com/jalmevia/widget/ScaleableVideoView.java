/*
 * Zooms a video view by overriding measurement: with a zoom other than 1, the view measures itself
 * as a recorded base size times the zoom and ignores its parent's constraints. zoom records the
 * base from the current size the first time after a reset. zoomToOri recovers the base from the
 * current size and zoom. reset clears it so the next zoom captures a fresh base.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ScaleableVideoView extends VideoView {
    
    private float mZoom = 1f;
    
    private int mWidth;
    private int mHeight;

    public ScaleableVideoView(Context context) {
        super(context);
    }
    
    public ScaleableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScaleableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void reset() {
        mZoom = 1f;
        mWidth = 0;
        mHeight = 0;
        
        requestLayout();
        invalidate();
    }
    
    public void zoomToOri() {
        // Dividing by the zoom recovers the base size: 400 pixels at zoom 2 gives 200.
        int oldWidth = (int) (getWidth() / mZoom);
        int oldHeight = (int) (getHeight() / mZoom);
        
        mZoom = 1f;
        mWidth = oldWidth;
        mHeight = oldHeight;
        
        requestLayout();
        invalidate();
    }
    
    public void zoom(float rate) {
        
        mZoom = rate; 
        
        if (mWidth <= 0) {
            mWidth = getWidth();
        }
        
        if (mHeight <= 0) {
            mHeight = getHeight();
        }
        
        requestLayout();
        invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        if (mZoom == 1f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension((int)(mWidth * mZoom), (int) (mHeight * mZoom));
        }
    }
}
