/*
 * Drawable that paints a bitmap into its bounds, using whatever paint the listener returns on each
 * draw. Its destination rectangle comes from Gravity.apply with FILL and is recomputed lazily on
 * the first draw after a bounds change. Intrinsic size is the bitmap size scaled to the screen
 * density, or -1 when constructed without a bitmap. After recycle frees the bitmap, draw paints
 * nothing.
 */
package com.jalmevia.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class ImageTouchDrawable extends Drawable {
	
	public interface OnDrawableTouchedListener {
		Paint touchPaint();
	}
	
	private Rect mDstRect;
	private Bitmap mBitmap;
    private int mGravity = Gravity.FILL;
    private boolean mApplyGravity;
	private int mDesity, mBitmapHeight, mBitmapWidth;
	private OnDrawableTouchedListener mCallback;
	
	public ImageTouchDrawable(Resources res, Bitmap bm, OnDrawableTouchedListener cb) {
		mDesity = res.getDisplayMetrics().densityDpi;
		mDstRect = new Rect();
		mBitmap = bm;
		mCallback = cb;
		if (bm != null) {
	        computeBitmapSize();
	    } else {
	        mBitmapHeight = -1;
	        mBitmapWidth = -1;
	    }
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Only marks the destination as stale; draw recomputes it, so repeated bounds changes cost
		// nothing until the next draw.
		mApplyGravity = true;
	}
	
    private void computeBitmapSize() {
    	mBitmapWidth = mBitmap.getScaledWidth(mDesity);
    	mBitmapHeight = mBitmap.getScaledHeight(mDesity);
    }
	
	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = mBitmap;
		OnDrawableTouchedListener cb = mCallback;
		if (bitmap != null && !bitmap.isRecycled()) {
			if (mApplyGravity) {
				Gravity.apply(mGravity, mBitmapWidth, mBitmapHeight, getBounds(), mDstRect);
				mApplyGravity = false;
			}
			// A null source rectangle draws the whole bitmap scaled into mDstRect; without a
			// listener the default paint is used.
			canvas.drawBitmap(bitmap, null, mDstRect, (cb != null) ? cb.touchPaint() : null);
		}
	}
	
	private RectF rectToRectF(Rect r) {
        return r == null ? null : new RectF(r.left, r.top, r.right, r.bottom);
    }
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }
    
    public void recycle() {
    	if (mBitmap != null && !mBitmap.isRecycled()) {
    		mBitmap.recycle();
    	}
    }

}
