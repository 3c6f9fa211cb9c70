/*
 * Draws a grid thumbnail with optional overlays: a play or corrupt icon centered for video items,
 * and a checkbox in the bottom-right corner in check mode. Icon bitmaps, the grid size and overlay
 * positions live in static fields shared by every instance. init decodes the icons once and
 * derives the positions from the grid size. GridView pushes a new size through
 * preDefineGridItemSize, which raises sChangeDimen so the next onDraw reruns init and recomputes
 * the shared positions. setImageBitmap keeps the bitmap for getBitmap and sets the corrupt flag
 * that onDraw reads.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalmevia.photography.R;

public class GridImageView extends ImageView {
    
    /**
     * Zero means unset; init then loads the value from the photogrid_image_grid_size dimension
     * resource.
     */
    private static int DEFAULT_GRID_SIZE = 0;
    protected static int sGridSize;
    
    private static int CHECKED_ICON_X = 0;
    private static int CHECKED_ICON_Y = 0;
    
    private static int PLAYBACK_DRAW_OFFSET_X = 0;
	private static int PLAYBACK_DRAW_OFFSET_Y = 0;
    
    private static Bitmap sCheckedDrawable, sUnCheckedDrawable, sPlaybackDrawable, sCorruptDrawable;
    /**
     * Set when the grid size changes and cleared at the end of init, so one view's redraw updates
     * the shared offsets for all views.
     */
    private static boolean sChangeDimen = false;
    private boolean mIsCheckMode, mIsChecked, mIsVideo, mIsCorrput;
    
    private Bitmap mBitmap;
    
    public GridImageView(Context context) {
        super(context);
        init();
    }
    
    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public GridImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Records the size only when it differs, so repeated calls with the same width leave
     * sChangeDimen false and cause no recomputation.
     */
    public static void preDefineGridItemSize(int size) {
        if (size != DEFAULT_GRID_SIZE) {
            DEFAULT_GRID_SIZE = size;
            sChangeDimen = true;
        }
    }
    
    protected void init() {
        if (sCheckedDrawable == null) {
            sCheckedDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.common_checkbox_on);
        }
        if (sUnCheckedDrawable == null) {
            sUnCheckedDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.common_checkbox_off);
        }
        if (DEFAULT_GRID_SIZE == 0) {
            DEFAULT_GRID_SIZE = getResources().getDimensionPixelSize(R.dimen.photogrid_image_grid_size);
        }
        sGridSize = DEFAULT_GRID_SIZE;
        // The checkbox sits 2 pixels in from the bottom-right corner; with a grid of 114 and a
        // 30-pixel icon, X is 114 - 30 - 2 = 82.
        if (CHECKED_ICON_X == 0 || sChangeDimen) {
            CHECKED_ICON_X = DEFAULT_GRID_SIZE - sCheckedDrawable.getWidth() - 2;
        }
        if (CHECKED_ICON_Y == 0 || sChangeDimen) {
            CHECKED_ICON_Y = DEFAULT_GRID_SIZE - sCheckedDrawable.getHeight() - 2;
        }
        
		if (sPlaybackDrawable == null || sChangeDimen) {
		    if (sPlaybackDrawable == null) {
		        sPlaybackDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.ic_playback);
		    }
		    if (PLAYBACK_DRAW_OFFSET_X == 0 || PLAYBACK_DRAW_OFFSET_Y == 0 || sChangeDimen) {
	            int w = sPlaybackDrawable.getWidth();
	            int h = sPlaybackDrawable.getHeight();
	            // Centers the playback icon: a 40-pixel icon in a 114 grid gives (114 - 40) / 2 =
	            // 37. The corrupt icon is drawn at these same offsets.
	            PLAYBACK_DRAW_OFFSET_X = (sGridSize - w) / 2;
	            PLAYBACK_DRAW_OFFSET_Y = (sGridSize - h) / 2;
		    }
		}
		if (sCorruptDrawable == null) {
		    sCorruptDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.ic_corrupt);
		}
		sChangeDimen = false;
        setScaleType(ImageView.ScaleType.FIT_XY);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            // A bitmap of exactly 36 by 36 marks the item corrupt, which swaps the playback
            // overlay for the corrupt icon in onDraw.
            setCorrupt(width == 36 && height == 36);
            super.setImageDrawable(new FastBitmapDrawable(bm, sGridSize));
        } else {
            super.setImageBitmap(null);
        }
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    public void setCheckMode(boolean enable) {
        mIsCheckMode = enable;
    }
    
    public void setChecked(boolean check) {
        mIsChecked = check;
    }
    
    public boolean isChecked() {
        return mIsChecked;
    }
    
    public void setVideoType(boolean video) {
        mIsVideo = video;
    }
    
    public boolean isVideo() {
        return mIsVideo;
    }
    
    private void setCorrupt(boolean corrupt) {
        mIsCorrput = corrupt;
    }
    
    public boolean isCorrupt() {
        return mIsCorrput;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (sChangeDimen) { // grid size changed
            init(); // reinit again in onDraw so we have to reload size again.
        }
        
        // Skips the base image when the bitmap is missing or recycled, but the overlays below are
        // still drawn.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        // Overlays are drawn after the image so they appear on top of it.
        if (mIsVideo) {
            canvas.drawBitmap((!mIsCorrput) ? sPlaybackDrawable : sCorruptDrawable, PLAYBACK_DRAW_OFFSET_X,
					PLAYBACK_DRAW_OFFSET_Y, null);
        }
        
        if (mIsCheckMode) {
            Bitmap draw = (mIsChecked) ? sCheckedDrawable : sUnCheckedDrawable;
            canvas.drawBitmap(draw, CHECKED_ICON_X, CHECKED_ICON_Y, null);
        }
    }
    
}
