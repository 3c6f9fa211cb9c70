package com.jalmevia.photography.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.util.Log;

public class Slideshow extends SurfaceView implements SurfaceHolder.Callback {

	protected static final String TAG = "Slideshow";
	
	/**
	 * Shared by all instances and set only by the AttributeSet constructor, as the longer display
	 * side capped at 800. For example, 1080x1920 gives 800 and 320x480 gives 480.
	 */
	private static int FULL_SIZE = 0;
	
	private Paint mBackgroundPaint;
	private Album mAlbum;
	
	public static final int SLIDESHOW_DURATION = 3000;
	private int mDuration;
	
	private boolean mVisible = true;
	private boolean mIsPause;
	private boolean mIsRandomPlayback;
	private boolean mIsBestFit;

	private final Handler mHandler = new Handler();
	private final Runnable mDrawFrame = new Runnable() {
		@Override
		public void run() {
			drawFrame();
		}
	};
	
	private EffectInterface mEffect;

	public Slideshow(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.BLACK);
	}
	
	public Slideshow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		FULL_SIZE = Math.max(width, height);
		FULL_SIZE = (FULL_SIZE <= 800) ? FULL_SIZE : 800;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.BLACK);
	}
	
	/**
	 * Set a new reference for album object.
	 * 
	 * @param album
	 */
	public void setAlbum(Album album) {
		mAlbum = album;
	}

	/**
	 * Set a new reference of effect.
	 * 
	 * @param effect
	 */
	public void setEffect(EffectInterface effect) {
		// The index shown by the old effect is carried to the new one, and the old effect is
		// destroyed before it is replaced. If no effect was set yet, or it reports a negative
		// index, the new effect keeps its own start.
		int pos = -1;
		if (mEffect != null) {
			pos = mEffect.getCurrentShowedIndex();
			mEffect.onDestroy(this);
		}
		mEffect = effect;
		if (pos >= 0) {
			mEffect.setStartIndex(this, pos);
		}
	}
	
	/**
	 * Set a slideshow start position.
	 * 
	 * @param index
	 */
	public void setStartPos(int index) {
		if (mEffect != null) {
			mEffect.setStartIndex(this, index);
		}
	}
	
	/**
	 * Get a slide that is currently showed.
	 * 
	 * @return
	 */
	public int getCurrentSlidePos() {
		if (mEffect != null) {
			return mEffect.getCurrentShowedIndex();
		}
		// -1 means no effect is set.
		return -1;
	}
	
	/**
	 * Enable/Disable random playback slideshow.
	 * 
	 * @param randomPlay
	 */
	public void setRandomPlayback(boolean randomPlay) {
		mIsRandomPlayback = randomPlay;
	}
	
	/**
	 * Slideshow is random playback now?
	 * 
	 * @return
	 */
	public boolean isRandomPlayback() {
		return mIsRandomPlayback;
	}
	
	/**
	 * Set slideshow photo to best fit.
	 * 
	 * In the case the screen has larger width and photo has longer height,
	 * it would rotation photo to best fit viewing.
	 * 
	 * @param bestFit
	 */
	public void setBestFit(boolean bestFit) {
		mIsBestFit = bestFit;
	}
	
	/**
	 * Is slideshow turn on best fit mode?
	 * 
	 * @return
	 */
	public boolean isBestFit() {
		return mIsBestFit;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged");
		// The post runs after this callback returns, so the effect learns the new size before the
		// next frame is drawn.
		mHandler.post(mDrawFrame);
		if (mEffect != null) {
			mEffect.onChange(this, width, height, format);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		mHandler.post(mDrawFrame);
		if (mEffect != null) {
			Rect frame = holder.getSurfaceFrame();
			// A null frame is reported to the effect as size 0x0.
			int width = (frame != null) ? frame.width() : 0;
			int height = (frame != null) ? frame.height() : 0;
			mEffect.onCreate(this, width, height);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
	}

	/**
	 * Pause this slideshow. Please refer to {@link #setPause(boolean)}.
	 */
	private void pause() {
		mIsPause = true;
		// Removing the pending frame is what stops the loop; mIsPause keeps drawFrame from posting
		// it again.
		mHandler.removeCallbacks(mDrawFrame);
		if (mEffect != null) {
			mEffect.onPause(this);
		}
	}

	/**
	 * Resume this slideshow. Please refer to {@link #setPause(boolean)}.
	 */
	private void resume() {
		mIsPause = false;
		mHandler.post(mDrawFrame);
		if (mEffect != null) {
			mEffect.onResume(this);
		}
	}

	/**
	 * Go to next photo.
	 */
	public void next() {
		if (mEffect != null) {
			mEffect.onNext(this);
		}
	}

	/**
	 * Go to previous photo.
	 */
	public void prev() {
		if (mEffect != null) {
			mEffect.onPrev(this);
		}
	}
	
	/**
	 * Set pause this slideshow.
	 * 
	 * @param pause
	 */
	public void setPause(boolean pause) {
		if (pause == true) {
			pause();
		} else {
			resume();
		}
	}

	/**
	 * Is this slideshow in pause?
	 * Please refer {@link #setPause(boolean)}
	 * 
	 * @return
	 */
	public boolean isPause() {
		return mIsPause;
	}
	
	/**
	 * Draw a frame by calling effect onUpdate function.
	 * 
	 * If you want to draw it manually, it would be better to call 
	 * {@link Slideshow#requestUpdate()}.
	 */
	public void drawFrame() {
		final SurfaceHolder holder = getHolder();
		final Rect frame = holder.getSurfaceFrame();

		Canvas c = null;
		try {
			// lockCanvas returns null while the surface is not ready; the frame is then skipped
			// but the loop still reschedules.
			c = holder.lockCanvas();
			if (c != null) {
				c.drawRect(frame, mBackgroundPaint);
				if (mEffect != null) {
					mEffect.onUpdate(this, c, frame);
				}
			}
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
		
		// Clearing first keeps at most one pending frame, so direct calls to drawFrame and posted
		// ones never stack into parallel loops.
		mHandler.removeCallbacks(mDrawFrame);
		// The loop reschedules itself only while visible and not paused; resume() and
		// requestUpdate() restart it. Without an effect it polls every 25 ms.
		if (mVisible && !mIsPause) {
			mHandler.postDelayed(mDrawFrame, (mEffect != null) ? mEffect.effectLoopTime() : 25 );
		}
	}

	/**
	 * Get a bitmap of photo when there is random playback.
	 * 
	 * @param large - Is it a full size photo?
	 * @param save - Record the chosen position as the effect's start index?
	 * @return
	 */
	public Bitmap getRandomPlaybackBitmap(boolean large, boolean save) {
		Bitmap bitmap = null;
		if (mAlbum != null) {
			double p = Math.random();
			// Math.random() is below 1, so i stays within 0 to count-1. For example, count 10 and
			// p 0.97 give 9.
			int i = (int) (p * mAlbum.getCount());
			Photo image = mAlbum.getPhotoAt(i);
			if (image == null) {
				return null;
			}
			// The index is recorded before decoding, so it is kept even when decoding fails and
			// null is returned.
			if (mEffect != null && save) {
				mEffect.setStartIndex(this, i);
			}
			try {
				Media media = null;
				if (large) {
					media = image.fullSizeBitmap(FULL_SIZE);
				} else {
					media = image.thumbBitmap();
				}
				bitmap = bestFit((media != null) ? media.mBitmap : null);
			} catch (DecodeFailException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Get a bitmap of photo by a specify position.
	 * 
	 * @param pos
	 * @param large
	 * @return
	 * @throws NoPhotoFoundException - Cannot find photo on this position.
	 */
	public Bitmap getBitmap(int pos, boolean large) throws NoPhotoFoundException {
		Bitmap bitmap = null;
		if (mAlbum != null) {
			Photo image = mAlbum.getPhotoAt(pos);
			// A missing photo throws, but a decode failure only logs and returns null.
			if (image == null) {
				throw new NoPhotoFoundException("There is no photo for position " + pos);
			}
			try {
				Media media = null;
				if (large) {
					media = image.fullSizeBitmap(FULL_SIZE);
				} else {
					media = image.thumbBitmap();
				}
				bitmap = bestFit((media != null) ? media.mBitmap : null);
			} catch (DecodeFailException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Rotate bitmap to best fit this view's width and height.
	 * 
	 * Please note: the bitmap you input may not the same as you output. 
	 * If it needs to rotate, it would generate a new bitmap and let old one to recycle.
	 * 
	 * @param ori
	 * @return
	 */
	public Bitmap bestFit(Bitmap ori) {
		// Landscape view with a portrait photo turns it 270 degrees; any other view (portrait or
		// square) with a landscape photo turns it 90. Square photos are never turned. When a new
		// bitmap comes back, the input is recycled, so callers must use only the returned bitmap.
		if (ori != null && !ori.isRecycled() && mEffect != null && mEffect.isSupportBestFit()) {
			if (mIsBestFit) {
				int viewWidth = getWidth();
				int viewHeight = getHeight();
				int oriWidth = ori.getWidth();
				int oriHeight = ori.getHeight();
				if (viewWidth > viewHeight) {
					if (oriWidth < oriHeight) {
						Bitmap result = BitmapUtils.rotate(ori, 270);
						if (result != ori) {
							ori.recycle();
						}
						return result;
					}
				} else {
					if (oriWidth > oriHeight) {
						Bitmap result = BitmapUtils.rotate(ori, 90);
						if (result != ori) {
							ori.recycle();
						}
						return result;
					}
				}
			}
		}
		return ori;
	}
	
	/**
	 * Request to redraw image on canvas.
	 */
	public void requestUpdate() {
		mHandler.post(mDrawFrame);
	}
	
	// Handle a visibility change.
	public void onVisibilityChanged(boolean visible) {
		mVisible = visible;
		// Pending frames are dropped when hidden. The single drawFrame below still paints once,
		// but it reschedules only if visible.
		if (!visible) {
			mHandler.removeCallbacks(mDrawFrame);
		}
		drawFrame();
	}

	/**
	 * Turn off slideshow.
	 * Please call this function when you need to destroy application.
	 */
	public void release() {
		// Stops the draw loop and destroys the effect, but the effect stays referenced.
		mHandler.removeCallbacks(mDrawFrame);
		if (mEffect != null) {
			mEffect.onDestroy(this);
		}
	}
	
	/**
	 * Get the count of photos that this slideshow is managing.
	 * 
	 * @return
	 */
	public int getCount() {
		return (mAlbum != null) ? mAlbum.getCount() : 0;
	}
	
	/**
	 * Get the time interval between effect.
	 * 
	 * @return
	 */
	public int getDuration() {
		return mDuration;
	}
	
	/**
	 * Set the time interval between each slide.
	 * 
	 * @param time
	 */
	public void setDuration(int time) {
		mDuration = time;
	}
}
