/*
 * Draws a photo slideshow that holds two slides, the one on screen and a queued one, and
 * cross-fades from the first to the second once the slideshow's duration has passed. onUpdate
 * drives it each frame: it advances a clock, calls performSetup to load whichever slot is null,
 * draws, and after the fade calls indexIncrement and exchange to promote the queued slide and
 * empty its slot for the next load. onNext and onPrev make the same jump on request and record the
 * direction in mCurrentDirIsNext, which decides whether the queued slide can be kept. One bitmap
 * may fill both slots, so exchange and onUpdate check identity before recycling.
 */
package com.jalmevia.photography.slideshow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

public class FadeEffect implements EffectInterface {

	/**
	 * Shared by all instances and its colour filter changes between draws, so each draw path sets
	 * or clears the filter before using it.
	 */
	private static final Paint sPaint = new Paint();
	static {
		sPaint.setFilterBitmap(true);
		sPaint.setDither(true);
	}

	/**
	 * Current slide and the slide queued to follow it; the queued slot may point at the same
	 * bitmap as the current one.
	 */
	private Bitmap mBitmap, mQueuedBitmap;

	/**
	 * Source rectangles covering each whole bitmap, paired with the destination rectangles below.
	 */
	private Rect mRect, mQueuedRect;

	/**
	 * Where each slide is drawn in view coordinates; rebuilt whenever its bitmap is loaded or the
	 * view size changes.
	 */
	private RectF mFrameRect, mQueuedFrameRect;

	/**
	 * Sequential position of the current slide, kept in 0..count-1 by fixCount; in random mode
	 * exchange copies it from mTmpSlideIndex instead of stepping it.
	 */
	private int mCurrentSlideIndex;

	private int mWidth, mHeight;

	/**
	 * mPrevTime is the uptime of the previous running frame and starts at 0, so the first step is
	 * cut to the 50 ms cap; mTimeElapsed is time spent on the current slide and is reset on each
	 * slide change.
	 */
	private long mPrevTime, mTimeElapsed;

	/**
	 * True when the queued slide was loaded going forward; onPrev sets it false so the queued
	 * slide is the one before.
	 */
	private boolean mCurrentDirIsNext = true;

	/**
	 * Index saved while queuing a random slide and restored by exchange when that slide is
	 * promoted.
	 */
	private int mTmpSlideIndex;

	@Override
	public void onCreate(Slideshow slideshow, int width, int height) {
		init(width, height);
	}

	@Override
	public void onChange(Slideshow slideshow, int width, int height,
			int format) {
		init(width, height);
	}

	/**
	 * Only records the size and fits frames that already exist to it. Slides are loaded later by
	 * performSetup.
	 */
	private void init(int width, int height) {
		mWidth = width;
		mHeight = height;

		if (mBitmap != null) {
			mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), width, height);
			SlideEffect.fitFrame(mFrameRect, mRect, width, height);
		}
		if (mQueuedBitmap != null) {
			mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), width, height);
			SlideEffect.fitFrame(mQueuedFrameRect, mQueuedRect, width, height);
		}
	}

	/**
	 * Fills whichever of the two slots is null, current first so the queued one can fall back to
	 * it. In sequential mode a failed load moves one step in the given direction and tries once
	 * more; a second failure leaves the slot null. isClickToNext is passed inverted to the
	 * Slideshow loaders.
	 */
	private void performSetup(Slideshow slideshow, int viewWidth, int viewHeight, boolean next, boolean isClickToNext) {
		// current slide 
		if (mBitmap == null) {
			boolean isRandom = slideshow.isRandomPlayback();
			if (isRandom) {
				mBitmap = slideshow.getRandomPlaybackBitmap(isClickToNext ? false : true, true);
			} else {
				try {
					mBitmap = slideshow.getBitmap(mCurrentSlideIndex, isClickToNext ? false : true);
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
					// Skip past the missing photo so the retry below loads its neighbour in the
					// same direction.
					indexIncrement(slideshow, next);
				}
				try {
					if (mBitmap == null) {
						mBitmap = slideshow.getBitmap(mCurrentSlideIndex, isClickToNext ? false : true);
					}
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
				}
			}
			if (mBitmap != null) {
				mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), viewWidth, viewHeight);

				float photoWidth = mRect.width();
				float photoHeight = mRect.height();

				mFrameRect = new RectF();
				// landscape view: scale the photo to the view height and center it
				if (viewWidth > viewHeight) {
					float scalePhotoWidth = viewHeight;
					float deltaHeightScale = photoHeight / viewHeight;
					float scalePhotoHeight = viewHeight;
					// Example: view 1920x1080 and photo 4000x3000 give scale 3000/1080 and width
					// 1440, so the frame spans x 240..1680 and y 0..1080; a photo wider than the
					// view gets a negative left edge.
					scalePhotoWidth = photoWidth / deltaHeightScale;
					mFrameRect.left = (viewWidth - scalePhotoWidth)/2;
					mFrameRect.top = 0;
					mFrameRect.right = mFrameRect.left + scalePhotoWidth;
					mFrameRect.bottom = scalePhotoHeight;
				} else {
					// portrait view: scale the photo to the view width and center it
					SlideEffect.fitFrame(mFrameRect, mRect, viewWidth, viewHeight);
				}

			}
		}

		// queued slide
		if (mQueuedBitmap == null) {
			boolean isRandom = slideshow.isRandomPlayback();
			if (isRandom) {
				// Random mode fetches the queued slide from the slideshow directly; the index at
				// this point is stored so exchange can apply it when the slide is promoted.
				int tmpIdx = mCurrentSlideIndex;
				mQueuedBitmap = slideshow.getRandomPlaybackBitmap(isClickToNext ? false : true, true);
				mTmpSlideIndex = mCurrentSlideIndex;
				mCurrentSlideIndex = tmpIdx >= 0 ? tmpIdx : mCurrentSlideIndex;
			} else {
				int slideIdx;
				if (next) {
					slideIdx = mCurrentSlideIndex + 1;
				} else {
					slideIdx = mCurrentSlideIndex - 1;
				}

				// Wrap the neighbour index: with 5 slides, 4+1 becomes 0 and 0-1 becomes 4.
				slideIdx = fixCount(slideshow, slideIdx);

				try {
					mQueuedBitmap = slideshow.getBitmap(slideIdx, isClickToNext ? false : true);
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
					// On failure step once more in the same direction for the single retry below.
					if (next) {
						slideIdx = slideIdx + 1;
					} else {
						slideIdx = slideIdx - 1;
					}
					slideIdx = fixCount(slideshow, slideIdx);
				}

				try {
					if (mQueuedBitmap == null) {
						mQueuedBitmap = slideshow.getBitmap(slideIdx, isClickToNext ? false : true);
					}
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
				}
			}
			// With no loadable neighbour, reuse the current bitmap so the fade still has something
			// to draw.
			if (mQueuedBitmap == null) {
				mQueuedBitmap = mBitmap;
			}
			if (mQueuedBitmap != null) {
				mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), viewWidth, viewHeight);

				float photoWidth = mQueuedRect.width();
				float photoHeight = mQueuedRect.height();

				mQueuedFrameRect = new RectF();
				if (viewWidth > viewHeight) {
					float scalePhotoWidth = viewHeight;
					float deltaHeightScale = photoHeight / viewHeight;
					float scalePhotoHeight = viewHeight;
					scalePhotoWidth = photoWidth / deltaHeightScale;
					mQueuedFrameRect.left = (viewWidth - scalePhotoWidth)/2;
					mQueuedFrameRect.top = 0;
					mQueuedFrameRect.right = mQueuedFrameRect.left + scalePhotoWidth;
					mQueuedFrameRect.bottom = scalePhotoHeight;
				} else {
					SlideEffect.fitFrame(mQueuedFrameRect, mQueuedRect, viewWidth, viewHeight);
				}
			}
		}
	}

	/**
	 * Wraps one step past either end: above count-1 becomes 0 and below 0 becomes count-1, so
	 * steps of +1 or -1 cycle through the slides.
	 */
	private int fixCount(Slideshow slideshow, int slideIdx) {
		if (slideIdx > slideshow.getCount() - 1) {
			slideIdx = 0;
		} else if (slideIdx < 0){
			slideIdx = slideshow.getCount() - 1;
		}
		return slideIdx;
	}

	@Override
	public void onUpdate(Slideshow slideshow, Canvas canvas, Rect frame) {

		final Paint p = sPaint;

		// While paused only the current slide is drawn and mPrevTime is not updated, so the first
		// frame after a pause is cut to the 50 ms cap.
		if (slideshow.isPause()) {
			p.setColorFilter(null);
			if (mBitmap != null && !mBitmap.isRecycled()) {            	
				canvas.drawBitmap(mBitmap, mRect, mFrameRect, p);
			}
		} else {
			final long time = SystemClock.uptimeMillis();

			long deltaTime = time - mPrevTime;

			// Cap the time step at 50 ms
			if (deltaTime > 50) {
				deltaTime = 50;
			}

			// Example: a 16 ms frame adds 16, while a 2 s stall adds only 50.
			mTimeElapsed += deltaTime;

			mPrevTime = time;

			// Playback moves forward, so a slide queued in the backward direction is reloaded.
			if (!mCurrentDirIsNext) {
				// Skip recycling when both slots share one bitmap, since the current slide still
				// draws it.
				if (mQueuedBitmap != null && mQueuedBitmap != mBitmap) {
					mQueuedBitmap.recycle();
				}
				mQueuedBitmap = null;
				mCurrentDirIsNext = true;
			}
			boolean next = slideshow.isPause() ? mCurrentDirIsNext : true;
			// Reloads the queued slot emptied above, and any slot that exchange left null.
			performSetup(slideshow, frame.width(), frame.height(), next, false);

			if (mBitmap != null && !mBitmap.isRecycled()) {
				if (mTimeElapsed > slideshow.getDuration()) {
					// Fade progress over 200 ms past the duration: with duration 3000 and 3100 ms
					// elapsed, blend is 0.5 and alpha 127; at 3200 ms it reaches 1.
					final float blend = (float) (mTimeElapsed - slideshow.getDuration())/(float)200;

					p.setColorFilter(null);
					canvas.drawBitmap(mBitmap, mRect, mFrameRect, p);
					int defaultAlpha = 255;
					int alpha = (int)(blend * defaultAlpha);
					int color = Color.argb(alpha, 0, 0, 0);
					// DST_IN keeps each drawn pixel and multiplies its alpha by the filter
					// colour's alpha; at blend 1 or more no filter is set and both draws below are
					// opaque.
					if (blend < 1.0f) {
						PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.DST_IN);
						p.setColorFilter(colorFilter);
					}
					// Covers the whole frame with the paint colour at that alpha, darkening the
					// current slide.
					canvas.drawRect(frame, p);

					if (mQueuedBitmap != null && !mQueuedBitmap.isRecycled()) {            	
						// Queued slide drawn with the same filter, so it fades in as the cover
						// darkens.
						canvas.drawBitmap(mQueuedBitmap, mQueuedRect, mQueuedFrameRect, p);
					}
					performUpdate(mQueuedFrameRect, deltaTime);

					// Fade finished: promote the queued slide and restart the clock; the next
					// frame's performSetup queues a new slide.
					if (blend >= 1.0f) {
						indexIncrement(slideshow, true);
						exchange(slideshow);
						mTimeElapsed = 0;
					}
				} else {

					p.setColorFilter(null);
					canvas.drawBitmap(mBitmap, mRect, mFrameRect, p);
				}
				performUpdate(mFrameRect, deltaTime);
			} else {
				// The current slide failed to load, so advance and promote the queued slide at
				// once without waiting for the duration.
				indexIncrement(slideshow, true);
				exchange(slideshow);
				mTimeElapsed = 0;
			}
		}
	}

	/**
	 * Steps the sequential index one place with wrap-around; does nothing in random mode, where
	 * the index comes from mTmpSlideIndex.
	 */
	private void indexIncrement(Slideshow slideshow, boolean next) {
		boolean isRandom = slideshow.isRandomPlayback();
		if (!isRandom) {
			if (next) {
				mCurrentSlideIndex++;
			} else {
				mCurrentSlideIndex--;
			}

			mCurrentSlideIndex = fixCount(slideshow, mCurrentSlideIndex);
		}
	}

	/**
	 * Promotes the queued slide to current and empties the queued slots, which makes the next
	 * performSetup load a new one. The old current bitmap is recycled unless the queued slot
	 * shared it.
	 */
	private void exchange(Slideshow slideshow) {
		mRect = mQueuedRect;
		if (mBitmap != null && mBitmap != mQueuedBitmap) {
			mBitmap.recycle();
		}
		boolean isRandom = slideshow.isRandomPlayback();
		if (isRandom) {
			mCurrentSlideIndex = mTmpSlideIndex;
		}
		mBitmap = mQueuedBitmap;
		mFrameRect = mQueuedFrameRect;

		mQueuedBitmap = null;
		mQueuedRect = null;
		mQueuedFrameRect = null;
	}

	@Override
	public void onDestroy(Slideshow slideshow) {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (mQueuedBitmap != null) {
			mQueuedBitmap.recycle();
		}
	}

	private Rect getRectToFitBitmap(int w, int h, int viewWidth, int viewHeight) {
		Rect r = new Rect();
		r.set(0, 0, w, h);
		return r;
	}
	
	private void performUpdate(RectF frame, long deltaTime) {
		
	}

	@Override
	public void onNext(Slideshow slideshow) {
		// Move the index first; a queued slide loaded going forward is exactly the next one, so
		// exchange keeps it, otherwise both slides are dropped and loaded again.
		indexIncrement(slideshow, true);
		if (mCurrentDirIsNext) {
			exchange(slideshow);
		} else {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mQueuedBitmap != null) {
				mQueuedBitmap.recycle();
				mQueuedBitmap = null;
			}

		}

		performSetup(slideshow, mWidth, mHeight, true, true);

		// Restart the full display time for the new slide and ask for a redraw.
		mTimeElapsed = 0;

		slideshow.requestUpdate();

		mCurrentDirIsNext = true;
	}

	@Override
	public void onPrev(Slideshow slideshow) {
		// Mirror of onNext: a forward-loaded queued slide is the wrong neighbour and is dropped,
		// while a backward-loaded one is the previous slide and is promoted.
		indexIncrement(slideshow, false);
		if (mCurrentDirIsNext) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mQueuedBitmap != null) {
				mQueuedBitmap.recycle();
				mQueuedBitmap = null;
			}

		} else {
			exchange(slideshow);
		}

		performSetup(slideshow, mWidth, mHeight, false, true);

		mTimeElapsed = 0;

		slideshow.requestUpdate();

		// Marks the queued slot as loaded backward; the next running onUpdate discards it and
		// resumes forward playback.
		mCurrentDirIsNext = false;
	}

	@Override
	public void onPause(Slideshow slideshow) {

	}

	@Override
	public void onResume(Slideshow slideshow) {

	}

	@Override
	public int getCurrentShowedIndex() {
		return mCurrentSlideIndex;
	}

	@Override
	public void setStartIndex(Slideshow slideshow, int idx) {
		mCurrentSlideIndex = idx;
	}

	@Override
	public boolean isSupportBestFit() {
		return true;
	}

	@Override
	public int effectLoopTime() {
		return 5;
	}
}
