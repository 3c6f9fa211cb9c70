/*
 * Draws a bitmap in one of two modes. The size constructor crops the bitmap's centered square,
 * inset 10 px per edge, and scales it into a size-by-size square that is also reported as its
 * dimensions. The one-argument constructor draws the whole bitmap from the origin at its own size.
 * Drawing is skipped for a null or recycled bitmap, and alpha and color filters are ignored.
 */
package com.jalmevia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable {

    private static final String TAG = "FastBitmapDrawable";

    private static final int BLACK_BORDER_FILTER = 10;
    
    private static final int DRAW_TYPE_SQUARE = 1;
    private static final int DRAW_TYPE_BITMAP = 2;

    private Bitmap mBitmap;
    private int mGridSize;
    Rect mSrcRect;
    Rect mDestRect;
    private int mDrawType = DRAW_TYPE_SQUARE;

    public FastBitmapDrawable(Bitmap b, int size) {
        mBitmap = b;
        mGridSize = size;
        mDestRect = new Rect(0, 0, size, size);
        calcMovement();
    }

    /**
     * Example for a 400 by 300 bitmap: the short side is 300, and centers 200,150 against 150,150
     * give offsets 50 and 0. The source is therefore (60, 10, 340, 290), a 280 px square.
     */
    private void calcMovement() {
        Bitmap b = mBitmap;
        int tmpWidth = b.getWidth();
        int tmpHeight = b.getHeight();
        int shortSide = Math.min(tmpWidth, tmpHeight);

        int tmpBmpCenterX = tmpWidth / 2;
        int tmpBmpCenterY = tmpHeight / 2;
        int retBmpCenterX = shortSide / 2;
        int retBmpCenterY = shortSide / 2;

        int movementX = Math.abs(tmpBmpCenterX - retBmpCenterX);
        int movementY = Math.abs(tmpBmpCenterY - retBmpCenterY);

        mSrcRect = new Rect(movementX + BLACK_BORDER_FILTER, movementY + BLACK_BORDER_FILTER, movementX + shortSide - BLACK_BORDER_FILTER,
                movementY + shortSide - BLACK_BORDER_FILTER);
    }

    /**
     * Leaves both rectangles null; only square mode uses them.
     */
    public FastBitmapDrawable(Bitmap b) {
        mDrawType = DRAW_TYPE_BITMAP;
        mBitmap = b;
    }

    @Override
    public void draw(Canvas canvas) {
        int type = mDrawType;
        Bitmap b = mBitmap;
        if (b == null || b.isRecycled()) {
            return;
        }
        if (type == DRAW_TYPE_SQUARE) {
            canvas.drawBitmap(b, mSrcRect, mDestRect, null);
        } else {
            canvas.drawBitmap(b, 0, 0, null);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Bitmap mode reads the bitmap's own size, so it needs a non-null bitmap.
        return mDrawType == DRAW_TYPE_SQUARE ? mGridSize : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawType == DRAW_TYPE_SQUARE ? mGridSize : mBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return mDrawType == DRAW_TYPE_SQUARE ? mGridSize : mBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return mDrawType == DRAW_TYPE_SQUARE ? mGridSize : mBitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
