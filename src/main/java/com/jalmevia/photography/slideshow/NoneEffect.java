/*
 * Runs the same two-slot slideshow as the fade effect but cuts straight from one slide to the next
 * with no transition frames. Each onUpdate advances a capped clock, lets performSetup fill empty
 * slots, and draws the current slide until the slideshow's duration has passed; then
 * indexIncrement and exchange promote the queued slide in that frame without drawing. onNext and
 * onPrev jump at once and record the direction in mCurrentDirIsNext, and a backward-loaded queued
 * slide is replaced only at the moment of switching. Its own fitFrame refits both frames when the
 * view size changes.
 */
package com.jalmevia.photography.slideshow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

/**
 * Empty Effect
 *
 */
public class NoneEffect implements EffectInterface {

	/**
	 * Shared by all instances; each draw clears its colour filter first.
	 */
	private static final Paint sPaint = new Paint();
	static {
		sPaint.setFilterBitmap(true);
		sPaint.setDither(true);
	}

	/**
	 * Current slide and the slide queued to follow it; both slots may hold the same bitmap, so
	 * recycling checks identity where that matters.
	 */
	private Bitmap mBitmap, mQueuedBitmap;

	private Rect mRect, mQueuedRect;

	private RectF mFrameRect, mQueuedFrameRect;

	/**
	 * Sequential position of the current slide, wrapped into 0..count-1 by fixCount.
	 */
	private int mCurrentSlideIndex;

	private int mWidth, mHeight;

	/**
	 * mPrevTime starts at 0, so the first running frame adds only the 50 ms cap; mTimeElapsed is
	 * time on the current slide.
	 */
	private long mPrevTime, mTimeElapsed;

	/**
	 * True when the queued slide was loaded going forward; onPrev sets it false.
	 */
	private boolean mCurrentDirIsNext = true;

	/**
	 * Index saved while queuing a random slide and copied back by exchange.
	 */
	private int mTmpSlideIndex;

	@Override
	public void onCreate(Slideshow slideshow, int width, int height) {
		init(width, height);
	}

	@Override
	public void onChange(Slideshow slideshow, int width, int height, int format) {
		init(width, height);
	}

	/**
	 * Records the size and fits frames that already exist to it. Loading happens in performSetup.
	 */
	private void init(int width, int height) {
		mWidth = width;
		mHeight = height;

		if (mBitmap != null) {
			mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), width, height);
			fitFrame(mFrameRect, mRect, width, height);
		}
		if (mQueuedBitmap != null) {
			mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), width, height);
			fitFrame(mQueuedFrameRect, mQueuedRect, width, height);
		}
	}

	/**
	 * Loads whichever slot is null, current first so the queued slot can fall back to it. A
	 * sequential load that throws NoPhotoFoundException steps once more in the given direction and
	 * retries once; a second failure leaves the slot null.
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
					// Skip past the missing photo so the retry below loads its neighbour.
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
					// Example: view 1920x1080 and photo 4000x3000 give width 1440, so the frame
					// spans x 240..1680 at full height.
					scalePhotoWidth = photoWidth / deltaHeightScale;
					mFrameRect.left = (viewWidth - scalePhotoWidth)/2;
					mFrameRect.top = 0;
					mFrameRect.right = mFrameRect.left + scalePhotoWidth;
					mFrameRect.bottom = scalePhotoHeight;
				} else {
					fitFrame(mFrameRect, mRect, viewWidth, viewHeight);
				}

			}
		}

		// queued slide
		if (mQueuedBitmap == null) {
			boolean isRandom = slideshow.isRandomPlayback();
			if (isRandom) {
				// Random mode takes the queued slide straight from the slideshow and stores the
				// index for exchange to apply when it is promoted.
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
					if (next) {
						slideIdx = fixCount(slideshow, slideIdx + 1);
					} else {
						slideIdx = fixCount(slideshow, slideIdx - 1);
					}
				}

				try {
					if (mQueuedBitmap == null) {
						mQueuedBitmap = slideshow.getBitmap(slideIdx, isClickToNext ? false : true);
					}
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
				}
			}
			// With no loadable neighbour, reuse the current bitmap so the switch still has a slide
			// to show.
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
					fitFrame(mQueuedFrameRect, mQueuedRect, viewWidth, viewHeight);
				}
			}
		}
	}

	/**
	 * Wraps one step past either end: above count-1 becomes 0 and below 0 becomes count-1.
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

		// While paused only the current slide is drawn and the clock is left alone, so the first
		// frame after a pause is cut to 50 ms.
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

			boolean next = slideshow.isPause() ? mCurrentDirIsNext : true;
			performSetup(slideshow, frame.width(), frame.height(), next, false);

			if (mBitmap != null && !mBitmap.isRecycled()) {
				// Once the duration has passed the slide changes in this frame and nothing is
				// drawn until the next one.
				if (mTimeElapsed > slideshow.getDuration()) {
					// A slide queued while going backward is the wrong neighbour, so it is
					// released, unless shared with the current slide, and a forward one is loaded
					// before the switch.
					if (!mCurrentDirIsNext) {
						if (mQueuedBitmap != null && mQueuedBitmap != mBitmap) {
							mQueuedBitmap.recycle();
						}
						mQueuedBitmap = null;
						mCurrentDirIsNext = true;
						performSetup(slideshow, frame.width(), frame.height(), true, false);
					}
					// Step the index and promote the queued slide, restarting the display time.
					indexIncrement(slideshow, true);
					exchange(slideshow);
					mTimeElapsed = 0;
				} else {
					p.setColorFilter(null);
					canvas.drawBitmap(mBitmap, mRect, mFrameRect, p);
				}
			} else {
				// The current slide failed to load, so skip straight to the queued one.
				indexIncrement(slideshow, true);
				exchange(slideshow);
				mTimeElapsed = 0;
			}
		}
	}

	/**
	 * Steps the sequential index one place with wrap-around; random mode leaves it to exchange.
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
	 * Promotes the queued slide and empties the queued slots so the next performSetup loads a new
	 * one; the old current bitmap is recycled unless the queued slot shared it.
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

	@Override
	public void onNext(Slideshow slideshow) {
		// A forward-loaded queued slide is exactly the next one and is kept by exchange; otherwise
		// both slides are recycled and loaded again going forward.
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

		// isClickToNext is true here, so the loaders receive false.
		performSetup(slideshow, mWidth, mHeight, true, true);

		mTimeElapsed = 0;

		slideshow.requestUpdate();

		mCurrentDirIsNext = true;
	}

	@Override
	public void onPrev(Slideshow slideshow) {
		// Mirror of onNext: a forward-loaded queued slide is dropped, while a backward-loaded one
		// is the previous slide and is promoted.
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

		// Marks the queued slot as loaded backward; the switch in onUpdate replaces it with a
		// forward one.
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
		return 25;
	}

	/**
	 * Fits a slide into the view: landscape views take the full view height and center
	 * horizontally, as performSetup does; portrait views scale by the smaller ratio so the whole
	 * photo fits, centered on both axes.
	 */
	private void fitFrame(RectF frame, Rect rect, int viewWidth, int viewHeight) {
		final float photoWidth = rect.width();
		final float photoHeight = rect.height();
		if (viewWidth > viewHeight) {
			final float scalePhotoWidth = photoWidth / (photoHeight / viewHeight);
			frame.set((viewWidth - scalePhotoWidth) / 2.0f, 0, (viewWidth + scalePhotoWidth) / 2.0f, viewHeight);
		} else {
			// Example: view 1080x1920 and photo 4000x3000 give scale min(0.27, 0.64) = 0.27, a
			// 1080x810 frame, top 555 and bottom 1365.
			final float scale = Math.min(viewWidth / photoWidth, viewHeight / photoHeight);
			frame.set((viewWidth - photoWidth * scale) / 2.0f, (viewHeight - photoHeight * scale) / 2.0f,
					(viewWidth + photoWidth * scale) / 2.0f, (viewHeight + photoHeight * scale) / 2.0f);
		}
	}
}
