/*
 * An ImageView that shows a bitmap through two matrices: a base matrix that fits the bitmap inside
 * the view and centres it, and a supplementary matrix that holds the user's pan and zoom. The view
 * draws with base followed by supplementary. setImageBitmapResetBase puts the bitmap into its
 * typed slot, rebuilds the base matrix and zoom limits, and waits until layout if the view has no
 * size yet. Pinch, pan and double-tap code change mSuppMatrix and then push the combined matrix to
 * the view. Animations are Runnables that re-post themselves until their duration ends and report
 * each frame to OnZoomFinishListener.
 */
package com.jalmevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalmevia.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own OnDrawableTouchedListener so that every ImageTouchDrawable it creates gets this
 * view's filtered paint when no outside listener is set.
 */
public class ImageViewTouch extends ImageView implements ImageTouchDrawable.OnDrawableTouchedListener {

	private static final String TAG = "ImageViewTouch";

	/**
	 * Caps for the double-tap target and for pinch zoom. Both are compared with the supplementary
	 * scale, so they are multiples of the fitted size.
	 */
	private static final float DEFAULT_DOUBLE_TAP_ZOOM = 3.0f;
	private static final float DEFAULT_MAX_ZOOM = 6.0f;

	/**
	 * Type codes choose a bitmap slot. TYPE_NONE matches no slot, so getBitmap returns the
	 * displayed bitmap for it.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_MINI = 1;
	public static final int TYPE_THUMB = 2;
	public static final int TYPE_LARGE = 3;

	private Bitmap mMiniThumbBitmap;
	private Bitmap mThumbBitmap;
	private Bitmap mLargeBitmap;

	protected Paint mDefaultBitmapDrawPaint;

	/**
	 * mDisplayMatrix is scratch storage that getImageViewMatrix rebuilds on each call. Callers get
	 * that same instance back, and updateImageMatrix changes it in place.
	 */
	protected Matrix mBaseMatrix;
	protected Matrix mSuppMatrix;
	protected Matrix mDisplayMatrix;
	protected Context mContext;
	protected Bitmap mBitmapDisplayed;
	private OnZoomFinishListener mOnZoomFinishListener;

	private ImageTouchDrawable.OnDrawableTouchedListener mOnDrawableTouchedListener;

	/**
	 * Shared buffer for getValue. Every read overwrites it, so a value must be taken out before
	 * the next read.
	 */
	private float[] mMatrixValues = new float[9];
	/**
	 * Set together in setBaseMatrix each time a non-null bitmap is applied to a view that has a
	 * size.
	 */
	private float mBaseMatrixMinZoom;
	private float mMaxZoom;
	private float mDoubleTapZoom;
	/**
	 * Holds at most one call deferred until layout. A later deferral replaces an earlier one, so
	 * only the newest bitmap request survives.
	 */
	private Runnable mOnLayoutRunnable;

	private boolean mIsStopOnDraw;
	private int mCurrentType;

	/**
	 * A fair lock guards slot swaps, bitmap reads and pinch zoom. Pans, centring and animation
	 * frames change the matrices without it.
	 */
	private ReentrantLock mLocker;

	public int mDebugId;

	/**
	 * onDoubleTapZooming fires on every unfinished animation frame and onDoubleTapZoomFinish on
	 * the last one. onEmergency fires after pinch zoom resets a matrix that produced NaN.
	 */
	public static interface OnZoomFinishListener {

		public void onPinchToZoomFinish(float atX, float atY);

		public void onDoubleTapZooming(float atX, float atY);

		public void onDoubleTapZoomFinish(float atX, float atY);
		
		public void onEmergency();

	}

	public void setOnZoomFinishListener(OnZoomFinishListener l) {
		mOnZoomFinishListener = l;
	}

	public void setOnDrawableTouchedListener(ImageTouchDrawable.OnDrawableTouchedListener l) {
		mOnDrawableTouchedListener = l;
	}

	public ImageViewTouch(Context context) {
		super(context);
		mDefaultBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		init(context);

	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		init(context);

	}

	public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDefaultBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		init(context);

	}

	private void init(Context context) {
		// Goes through super because this class's own setScaleType throws.
		super.setScaleType(ImageView.ScaleType.MATRIX);
		mContext = context;
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDisplayMatrix = new Matrix();
		mLocker = new ReentrantLock(true);

		mDefaultBitmapDrawPaint.setDither(true);
		mDefaultBitmapDrawPaint.setFilterBitmap(true);

	}

	public Matrix getImageViewMatrix() {
		// The base matrix maps bitmap pixels to fitted view pixels, then the supplementary matrix
		// applies the user's transform on top.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public Matrix getSuppMatrix() {
		return mSuppMatrix;
	}

	protected void updateImageMatrix() {
		Matrix m = getImageViewMatrix();
		if (m == null) {
			setImageMatrix(null);
		} else {
			// never hand an exact identity matrix to the view
			if (m.isIdentity()) {
				m.postScale(0.99999f, 0.99999f);
			}
			setImageMatrix(m);
		}
	}

	public int getDisplayedBitmapType() {
		return mCurrentType;
	}

	/**
	 * The type is stored even when the call is deferred. If width or height is still zero, the
	 * call re-runs itself from onLayout with the same arguments. Only the slot named by type is
	 * replaced. Its old bitmap is recycled only when canRecyle is set and it is a different
	 * object. A null bitmap clears the slot but leaves the base matrix and the displayed drawable
	 * as they were.
	 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final int type,
			final boolean resetSupp, final boolean canRecyle) {
		mLocker.lock();
		mCurrentType = type;
		try {
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			if (viewWidth <= 0 || viewHeight <= 0) {
				// not laid out yet, retry after layout
				mOnLayoutRunnable = new Runnable() {
					@Override
					public void run() {
						setImageBitmapResetBase(bitmap, type, resetSupp,
								canRecyle);
					}
				};
				return;

			}

			if ((type == TYPE_MINI) && mMiniThumbBitmap != bitmap) {
				if (canRecyle && mMiniThumbBitmap != null) {
					mMiniThumbBitmap.recycle();
				}
				mMiniThumbBitmap = bitmap;
			}
			if ((type == TYPE_THUMB) && mThumbBitmap != bitmap) {
				if (canRecyle && mThumbBitmap != null) {
					mThumbBitmap.recycle();
				}
				mThumbBitmap = bitmap;
			}
			if ((type == TYPE_LARGE) && mLargeBitmap != bitmap) {
				if (canRecyle && mLargeBitmap != null) {
					mLargeBitmap.recycle();
				}
				mLargeBitmap = bitmap;
			}

			if (bitmap != null) {
				setBaseMatrix(bitmap, mBaseMatrix);
				setImageBitmap(bitmap);

			}

			if (resetSupp) {
				mSuppMatrix.reset();
			}
			updateImageMatrix();
		} finally {
			mLocker.unlock();
		}

	}

	/**
	 * Fills a slot without taking the lock, recycling or changing what is shown. A null bitmap is
	 * ignored.
	 */
	public void setBitmap(int type, Bitmap b) {
		if (b != null) {
			if (type == TYPE_MINI) {
				mMiniThumbBitmap = b;
			} else if (type == TYPE_THUMB) {
				mThumbBitmap = b;
			} else if (type == TYPE_LARGE) {
				mLargeBitmap = b;
			}
		}
	}

	/**
	 * The base zoom must be stored before the max and double-tap ratios are worked out, because
	 * both read getBaseZoomRatio. Example: a 1080x1920 view and a 2160x1440 bitmap give min(0.5,
	 * 1.333) = 0.5. The scaled size is 1080x720, so the bitmap is translated by (0, 600).
	 */
	protected void setBaseMatrix(Bitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();
		float baseZoom = calBaseMinZoomRatio(viewWidth, viewHeight, bitmapWidth,
				bitmapHeight);
		setBaseZoomRatio(baseZoom);
		setMaxZoomRatio(calMaxZoomRatio(viewWidth, viewHeight, bitmapWidth,
				bitmapHeight));
		setDoubleTapZoomRatio(calDoubleTapZoomRatio(viewWidth, viewHeight,
				bitmapWidth, bitmapHeight));
		matrix.reset();
		float scale = getBaseZoomRatio();
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2F,
				(viewHeight - bitmapHeight * scale) / 2F);

	}

	protected float calBaseMinZoomRatio(float viewWidth, float viewHeight,
			float bitmapWidth, float bitmapHeight) {
		return Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
	}

	/**
	 * For any base ratio that is not NaN, this returns 6. Ratios at or below 1, or at or above 11,
	 * take the first branch. Ratios between 1 and 11 give more than 6 and are capped. For example,
	 * 0.5 gives |5.5| >= 5, so 6, and 1.5 gives 9, capped to 6.
	 */
	protected float calMaxZoomRatio(float viewWidth, float viewHeight,
			float bitmapWidth, float bitmapHeight) {
		float zoom = 6.0f;
		float baseZoom = getBaseZoomRatio();
		if (Math.abs(6.0f - baseZoom) >= 5.0f) {
			zoom = DEFAULT_MAX_ZOOM;
		} else {
			zoom = 6.0f * getBaseZoomRatio();
			if (zoom > DEFAULT_MAX_ZOOM) {
				zoom = DEFAULT_MAX_ZOOM;
			}
		}
		return zoom;
	}

	/**
	 * The same shape with 3 and 2: ratios at or below 1, or at or above 5, take the first branch,
	 * and ratios in between are capped at 3. For example, 0.5 gives 3 and 2.0 gives 6, capped to
	 * 3.
	 */
	protected float calDoubleTapZoomRatio(float viewWidth, float viewHeight,
			float bitmapWidth, float bitmapHeight) {
		float zoom = DEFAULT_DOUBLE_TAP_ZOOM;
		float baseZoom = getBaseZoomRatio();
		if (Math.abs(DEFAULT_DOUBLE_TAP_ZOOM - baseZoom) >= 2.0f) {
			zoom = DEFAULT_DOUBLE_TAP_ZOOM;
		} else {
			zoom = DEFAULT_DOUBLE_TAP_ZOOM * getBaseZoomRatio();
			if (zoom > DEFAULT_DOUBLE_TAP_ZOOM) {
				zoom = DEFAULT_DOUBLE_TAP_ZOOM;
			}
		}
		return zoom;
	}

	public Bitmap getDisplayedBitmap() {
		mLocker.lock();
		try {
			return mBitmapDisplayed;
		} finally {
			mLocker.unlock();
		}
	}

	/**
	 * Any code other than the three slot types, including TYPE_NONE, falls through to the bitmap
	 * currently shown.
	 */
	public Bitmap getBitmap(int type) {
		mLocker.lock();
		try {
			if (type == TYPE_MINI) {
				return mMiniThumbBitmap;
			} else if (type == TYPE_THUMB) {
				return mThumbBitmap;
			} else if (type == TYPE_LARGE) {
				return mLargeBitmap;
			}
			return mBitmapDisplayed;
		} finally {
			mLocker.unlock();
		}
	}

	/**
	 * Each bitmap is wrapped in a new ImageTouchDrawable and installed through super, because this
	 * class's setImageDrawable throws. No matrix is touched here, so callers must call
	 * updateImageMatrix afterwards.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		ImageTouchDrawable.OnDrawableTouchedListener listener = null;
		if (mOnDrawableTouchedListener == null) {
			listener = this;
		} else {
			listener = mOnDrawableTouchedListener;
		}
		ImageTouchDrawable d = new ImageTouchDrawable(mContext.getResources(),
				bitmap, listener);
		super.setImageDrawable(d);
		Drawable dd = getDrawable();
		if (dd != null) {
			dd.setDither(true);
		}
		mBitmapDisplayed = bitmap;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The field is cleared before running. If the view still has no size, the re-run can then
		// store a fresh deferral without it being wiped.
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * Reads mDisplayMatrix as last built by getImageViewMatrix, not a freshly combined matrix.
	 */
	protected float getRealScale() {
		return getScale(mDisplayMatrix);
	}

	/**
	 * Uses only the X scale entry, which equals the zoom factor only while the matrix has no
	 * rotation or skew.
	 */
	private float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	protected float getTouchTranslateX() {
		return getTranslateX(mSuppMatrix);
	}

	protected float getTouchTranslateY() {
		return getTranslateY(mSuppMatrix);
	}

	public float getTouchScale() {
		return mSuppMatrix != null ? getScale(mSuppMatrix) : 1.f;
	}

	public float getSkewY(Matrix matrix) {
		return matrix != null ? getValue(matrix, Matrix.MSKEW_Y) : 0.f;
	}

	public float getSkewX(Matrix matrix) {
		return matrix != null ? getValue(matrix, Matrix.MSKEW_X) : 0.f;
	}

	private float getTranslateY(Matrix matrix) {
		return matrix != null ? getValue(matrix, Matrix.MTRANS_Y) : 0.f;
	}

	private float getTranslateX(Matrix matrix) {
		return matrix != null ? getValue(matrix, Matrix.MTRANS_X) : 0.f;
	}

	protected void translatePoint(Matrix matrix, float xy[]) {
		matrix.mapPoints(xy);
	}

	public boolean mapRect(Matrix matrix, RectF dst, RectF src) {
		return matrix.mapRect(dst, src);
	}

	/**
	 * Maps the point (point, 0) and keeps the mapped x, truncated toward zero.
	 */
	public int mapXPoint(Matrix matrix, int point) {
		float[] dst = new float[2];
		float[] src = new float[] { point, 0 };
		matrix.mapPoints(dst, src);
		return (int) dst[0];
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	/**
	 * No bounds are applied, so the image can be panned fully off-screen.
	 */
	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		updateImageMatrix();
	}

	private void setDoubleTapZoomRatio(float zoomRatio) {
		mDoubleTapZoom = zoomRatio;
	}

	private void setMaxZoomRatio(float maxZoomRatio) {
		mMaxZoom = maxZoomRatio;
	}

	private void setBaseZoomRatio(float baseZoomRatio) {
		mBaseMatrixMinZoom = baseZoomRatio;
	}

	protected float getDoubleTapZoomRatio() {
		return mDoubleTapZoom;
	}

	protected float getMaxZoomRatio() {
		return mMaxZoom;
	}

	protected float getBaseZoomRatio() {
		return mBaseMatrixMinZoom;
	}

	/**
	 * A bitmap must be displayed, because its size is read directly. remainX and remainY are how
	 * far the move overshoots an edge. Example: left edge at -30 and x = 50 gives a left edge at
	 * 20 > 0, so remainX = -20. With limitedX the move becomes 30, so the edge lands on 0.
	 * Afterwards the limited axes are re-centred, which also centres content smaller than the
	 * view.
	 */
	public float[] innerPan(float x, float y, boolean limitedX,
			boolean limitedY) {
		Matrix mat = getImageViewMatrix();
		float[] leftTop = new float[] { 0, 0 };
		float[] rightBottom = new float[] { mBitmapDisplayed.getWidth(),
				mBitmapDisplayed.getHeight() };
		translatePoint(mat, leftTop);
		translatePoint(mat, rightBottom);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float remainX = 0;
		float remainY = 0;
		if (leftTop[0] + x > 0) {
			// move to left side
			remainX = 0 - (leftTop[0] + x);
			x = (limitedX) ? -leftTop[0] : x;
		} else if (rightBottom[0] + x < viewWidth) {
			// move to right side
			remainX = viewWidth - (rightBottom[0] + x);
			x = (limitedX) ? viewWidth - rightBottom[0] : x;
		}

		if (leftTop[1] + y > 0) {
			// top side
			remainY = 0 - (leftTop[1] + y);
			y = (limitedY) ? -leftTop[1] : y;
		} else if (rightBottom[1] + y < viewHeight) {
			// bottom side
			remainY = viewHeight - (rightBottom[1] + y);
			y = (limitedY) ? viewHeight - rightBottom[1] : y;
		}

		postTranslate(x, y);
		// center takes (vertical, horizontal), so limitedY goes first.
		center(limitedY, limitedX);
		return new float[] { remainX, remainY };
	}

	/**
	 * Scales about the view centre with no max-zoom check, then clamps both axes.
	 */
	public void zoomInAtCenter(float scale) {
		int width = getWidth();
		int height = getHeight();
		mSuppMatrix.postScale(scale, scale, width / 2, height / 2);
		center(true, true);
	}

	/**
	 * A step that would pass the max is dropped entirely, not clipped. A step below 1 instead
	 * scales by 1/curScale, which returns the supplementary scale to exactly 1 about the focus.
	 * Example: current 1.2 and step 0.8 give 0.96, so the matrix is scaled by 0.833 back to 1.0.
	 * Pan is not clamped here.
	 */
	public void pinchToZoomAt(float scale, float atX, float atY) {
		mLocker.lock();
		try {
			float curScale = getTouchScale();
			float estimateScale = scale * curScale;
			if (estimateScale > getMaxZoomRatio()) {
				return;
			}
			if (estimateScale < 1) {
				mSuppMatrix
						.postScale(1 / curScale, 1 / curScale, atX, atY);
			} else {
				mSuppMatrix.postScale(scale, scale, atX, atY);
			}
			// Comparisons with NaN are false, so a NaN scale reaches postScale above. It is caught
			// only here, and the matrix is then reset.
			if (Float.isNaN(curScale) || Float.isNaN(estimateScale)) {
				Log.e(TAG, "matrix calculate enter a mass mode, RESET");
				mSuppMatrix.reset();
				updateImageMatrix();
				if (mOnZoomFinishListener != null) {
					mOnZoomFinishListener.onEmergency();
				}
			} else {
				updateImageMatrix();
			}

		} finally {
			mLocker.unlock();
		}
	}

	/**
	 * At or below scale 1 this zooms to the double-tap ratio at the tap point. Otherwise it
	 * returns to 1 about the view centre.
	 */
	@Deprecated
	public void doubleTapZoom(final float atX, final float atY,
			final float durationMs) {
		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		float zoomRatio = 1;
		float zoomX = atX;
		float zoomY = atY;
		if (getTouchScale() <= 1) {
			zoomRatio = getDoubleTapZoomRatio();
		} else {
			zoomX = getWidth() / 2;
			zoomY = getHeight() / 2;
		}
		doubleTapZoom(zoomRatio, zoomX, zoomY, durationMs);
	}

	/**
	 * isNeedZoomAnimation does not turn animation on or off. It decides whether the tapped point
	 * is moved to the view centre. Zooming out always goes through zoomOutByTime.
	 */
	public void doubleTapZoom(boolean isNeedZoomAnimation, final float atX, final float atY,
			final float durationMs) {
		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		if (getTouchScale() <= 1) {
			doubleTapZoomByTime(isNeedZoomAnimation, getDoubleTapZoomRatio(), (int)atX, (int)atY, durationMs);
		} else {
			zoomOutByTime(1, getWidth() / 2, getHeight() / 2, durationMs);
		}
	}
	
	/**
	 * Each frame scales by target/current, not by a fixed step, so the scale follows the linear
	 * target even if something else changed it. A zero rate means nothing is posted and the
	 * listener is not called.
	 */
	@Deprecated
	protected void doubleTapZoom(final float scale, final float atX,
			final float atY, final float durationMs) {
		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		final float oldScale = getTouchScale();
		final float dPerMs = (scale - oldScale) / durationMs;
		if (dPerMs == 0) {
			return;
		}
		final long startTime = System.currentTimeMillis();
		post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				final float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + dPerMs * currentMs;
				float curScale = getTouchScale();
				float deltaScale = target / curScale;
				mSuppMatrix.postScale(deltaScale, deltaScale, atX, atY);
				center(true, true);
				if (currentMs < durationMs) {
					post(this);
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZooming(atX,
								atY);
					}
				} else {
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZoomFinish(atX,
								atY);
					}
				}
			}
		});
	}

	/**
	 * Works in fitted-bitmap pixels. cx and cy are the current scroll, the negated base
	 * translation. mx and my are the fit margins. dx and dy are the tap's offset from the bitmap's
	 * corner. cx2 and cy2 are the scroll that keeps the tap fixed after zooming by zoomRatio.
	 * Example: a 1080x1920 view and a 1080x720 fitted bitmap give mx = 0 and my = 600. A tap at
	 * (540, 960) with ratio 3 gives dx = 540, dy = 360, cx2 = 1080 and cy2 = 120.
	 */
	protected void doubleTapZoomByTime(boolean isNeedZoomAnimation, float zoomRatio,
			int atx, int aty, float durationMs) {

		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		int cx = (int) -getTranslateX(mBaseMatrix);
		int cy = (int) -getTranslateY(mBaseMatrix);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bmpWidth = (int) (mBitmapDisplayed.getWidth() * getScale(mBaseMatrix));
		int bmpHeight = (int) (mBitmapDisplayed.getHeight() * getScale(mBaseMatrix));
		
		int mx = (viewWidth - bmpWidth) / 2;
		int my = (viewHeight - bmpHeight)  / 2;
		
		int dx = atx - mx;
		int dy = aty - my;
		
		int cx2 = (int) (dx * (zoomRatio - 1)) - mx;
		int cy2 = (int) (dy * (zoomRatio - 1)) - my;

		int tx = viewWidth / 2 - atx;
		int ty = viewHeight / 2 - aty;
		
		// shift so the tapped point ends up in the middle of the view
		if (isNeedZoomAnimation) {
			cx2 -= tx;
			cy2 -= ty;
		}
		
		int maxx = (int) (bmpWidth * zoomRatio);
		int maxy = (int) (bmpHeight * zoomRatio);
		
		// The upper bound is applied before the lower one. When the zoomed content is shorter than
		// the view, the scroll therefore ends at 0.
		if ((cx2 + viewWidth) > maxx) {
			cx2 = maxx - viewWidth;
		}
		if ((cy2 + viewHeight) > maxy) {
			cy2 = maxy - viewHeight;
		}
		
		if (cx2 < 0) {
			cx2 = 0;
		}
		if (cy2 < 0) {
			cy2 = 0;
		}

		float currScale = getTouchScale();
		zoomAnimationByTime(zoomRatio, atx, aty, cx, cy, cx2, cy2, currScale, durationMs);
	}

	/**
	 * Interpolates scale from the current value to zoomRatio, and translation from the current
	 * value to 0. On the final frame the matrix is only reset, so it ends at identity whatever
	 * zoomRatio is.
	 */
	protected void zoomOutByTime(final float zoomRatio, final int atx, final int aty, final float durationMs) {

		if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled()) {
			return;
		}
		final int currX = (int) getTranslateX(mSuppMatrix);
		final int currY = (int) getTranslateY(mSuppMatrix);
		final float currScale = getTouchScale();
		final long startTime = System.currentTimeMillis();
		post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				final float currentMs = Math.min(durationMs, now - startTime);
				final float scale = currScale + (zoomRatio - currScale)
						* (currentMs / durationMs);
				float x = currX - (currX + 0)
						* (currentMs / durationMs);
				float y = currY - (currY + 0)
						* (currentMs / durationMs);
				mSuppMatrix.reset();
				if (currentMs != durationMs) {
					mSuppMatrix.setScale(scale, scale);
					mSuppMatrix.postTranslate(x, y);
				}
				updateImageMatrix();

				if (currentMs < durationMs) {
					post(this);
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZooming(atx,
								aty);
					}
				} else {
					requestLayout();
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZoomFinish(atx,
								aty);
					}
				}
			}
		});
	}
	
	/**
	 * Each frame solves for a supplementary translation that puts the bitmap's corner at base
	 * translation minus the interpolated scroll. Combining base b, t with supplementary s gives
	 * s·b·p + t − x. At the end this is −cx2. In the example the y corner goes from 600 to −120,
	 * and fitted row 360 × 3 − 120 = 960 keeps the tap in place. The scroll starts from the fitted
	 * position, not from any current pan.
	 */
	private void zoomAnimationByTime(final float zoomRatio, final int atx, final int aty,
			final int cx, final int cy, final int cx2, final int cy2, final float currScale, final float durationMs) {
		final long startTime = System.currentTimeMillis();
		post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				final float currentMs = Math.min(durationMs, now - startTime);
				int baseTransX = (int) getTranslateX(mBaseMatrix);
				int baseTransY = (int) getTranslateY(mBaseMatrix);
				
				int x = (int) ((cx2 - cx) * (currentMs / durationMs));
				int y = (int) ((cy2 - cy) * (currentMs / durationMs));
				final float finalScale = currScale + (zoomRatio - currScale)
						* (currentMs / durationMs);
				float afterScaleX = baseTransX * finalScale;
				float afterScaleY = baseTransY * finalScale;
				float finalx = baseTransX - x;
				float finaly = baseTransY - y;
				float suppx = -(finalx - afterScaleX);
				float suppy = -(finaly - afterScaleY);
				mSuppMatrix.reset();
				mSuppMatrix.setScale(finalScale, finalScale);
				mSuppMatrix.postTranslate(-suppx, -suppy);
				updateImageMatrix();

				if (currentMs < durationMs) {
					post(this);
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZooming(atx,
								aty);
					}
				} else {
					if (mOnZoomFinishListener != null) {
						mOnZoomFinishListener.onDoubleTapZoomFinish(atx,
								aty);
					}
				}
			}
		});
	}
	
	/**
	 * Works per axis. Content smaller than the view is centred. Otherwise a gap at the top or left
	 * is closed first, and then a gap at the bottom or right. Example: a height of 720 in a 1920
	 * view with its top at 500 gives deltaY = 600 − 500 = 100.
	 */
	public void center(boolean vertical, boolean horizontal) {
		if (mBitmapDisplayed == null) {
			return;
		}
		Matrix m = getImageViewMatrix();

		float[] topleft = new float[] { 0, 0 };
		float[] bottomright = new float[] { mBitmapDisplayed.getWidth(),
				mBitmapDisplayed.getHeight() };
		translatePoint(m, topleft);
		translatePoint(m, bottomright);

		float height = bottomright[1] - topleft[1];
		float width = bottomright[0] - topleft[0];

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - topleft[1];
			} else if (topleft[1] > 0) {
				deltaY = -topleft[1];
			} else if (bottomright[1] < viewHeight) {
				deltaY = getHeight() - bottomright[1];
			}
		}

		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - topleft[0];
			} else if (topleft[0] > 0) {
				deltaX = -topleft[0];
			} else if (bottomright[0] < viewWidth) {
				deltaX = viewWidth - bottomright[0];
			}
		}

		postTranslate(deltaX, deltaY);
		updateImageMatrix();
	}

	/**
	 * All three setters below throw, so the drawable is always an ImageTouchDrawable and the scale
	 * type stays MATRIX.
	 */
	@Override
	public void setImageDrawable(Drawable d) {
		throw new UnsupportedOperationException(
				"This class doesn't support this function");
	}

	@Override
	public void setImageResource(int resId) {
		throw new UnsupportedOperationException(
				"This class doesn't support this function");
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		throw new UnsupportedOperationException(
				"This class doesn't support this function, only can use matrix");
	}

	/**
	 * Clears only the user transform, so the bitmap returns to its fitted, centred base position.
	 */
	public void resetToBeginState() {
		mSuppMatrix.reset();
		updateImageMatrix();
	}

	@Override
	public Paint touchPaint() {
		return mDefaultBitmapDrawPaint;
	}

	/**
	 * When disabled, super.onDraw is skipped, so the image is not drawn.
	 */
	public void setEnabledOnDraw(boolean enabled) {
		mIsStopOnDraw = !enabled;
	}
	
	public void setDebugId(int id) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!mIsStopOnDraw) {
			super.onDraw(canvas);
		}
	}

	/**
	 * Caps at the max and scales relative to the current supplementary scale. center then pushes
	 * the matrix again after clamping.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}

		float oldScale = getTouchScale();
		float deltaScale = scale / oldScale;

		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Each frame sets an absolute linear target through the single-step zoomTo, so the max cap
	 * holds on every frame. No listener is called.
	 */
	protected void zoomTo(float scale, final float centerX,
			final float centerY, final float durationMs) {
		final float incrementPerMs = (scale - getTouchScale()) / durationMs;
		float oldScale = getTouchScale();
		final long startTime = System.currentTimeMillis();
		final float oldScale2 = oldScale;

		post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale2 + (incrementPerMs * currentMs);
				zoomTo(target, centerX, centerY);

				if (currentMs < durationMs) {
					post(this);
				}
			}
		});
	}
}
