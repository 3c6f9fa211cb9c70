/*
 * Image view that draws only while the last bitmap given to setImageBitmap is non-null and not
 * recycled, so a recycled bitmap leaves the view blank.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SecureImageView extends ImageView {

    private Bitmap mBitmap;
    
    public SecureImageView(Context context) {
        super(context);
    }

    public SecureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // An image set without setImageBitmap is drawn only if an earlier bitmap is still held
        // here.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }
}
