/*
 * Draws a photo slideshow in which each slide is cropped to the view's aspect ratio, slowly zoomed
 * by growing its destination frame, and then cross-faded over 2000 ms into a queued neighbour. Two
 * slots, current and queued, each hold a bitmap, a source crop and a destination frame.
 * performSetup fills empty slots from the Slideshow, onUpdate advances time and draws, and
 * exchange promotes the queued slot once a fade completes. onNext and onPrev move the index and
 * then promote or discard the queued slot, depending on which direction it was loaded for. The
 * zoom splits live in static vectors, so every instance of this class shares them.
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

class ScaleTranslateEffect implements EffectInterface {
	
	/**
	 * Fractions that split a frame's growth between top and bottom (x) and between left and right
	 * (y). They are set from Math.random or to zero, and are static, so every instance shares
	 * them.
	 */
	private static final Vector3f sGrow = new Vector3f();
	private static final Vector3f sQueuedGrow = new Vector3f();

	private RectF mFrameRect;
	private RectF mQueuedFrameRect;
	
	private Bitmap mBitmap;
	private Bitmap mQueuedBitmap;
	private Rect mRect;
	private Rect mQueuedRect;

	private static final Paint sPaint = new Paint();
	/**
	 * Milliseconds the current slide has played, summed from clamped frame deltas; it resets to
	 * zero on every promotion or navigation.
	 */
	private long mTimeElapsed;

	private int mCurrentSlideIndex;

	/**
	 * Index kept during random playback from the queued load until exchange copies it into
	 * mCurrentSlideIndex.
	 */
	private int mTmpSlideIndex;

	private int mWidth;

	private int mHeight;
	
	/**
	 * True when the queued slot holds the following slide, false after onPrev loaded it for the
	 * preceding one.
	 */
	private boolean mCurrentDirIsNext = true;
	
	/**
	 * Uptime of the previous unpaused frame; it starts at zero, so the first delta is huge and
	 * gets clamped.
	 */
	private long mPrevTime;
	
	static {
		sPaint.setFilterBitmap(true);
		sPaint.setDither(true);
	}

	@Override
	public void onCreate(Slideshow slideshow, int width, int height) {
		init(width, height);
	}

	@Override
	public void onChange(Slideshow slideshow, int width, int height, int format) {
		init(width, height);
	}

	/**
	 * Recomputes each loaded slot's crop for the new size and resets only the frame's right and
	 * bottom edges to the view size, so left and top keep any growth they already had.
	 */
	private void init(int width, int height) {
		mWidth = width;
		mHeight = height;
		
		if (mBitmap != null) {
		    mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), width, height);
		    mFrameRect.right = width;
		    mFrameRect.bottom = height;
		}
		if (mQueuedBitmap != null) {
			mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), width, height);
			mQueuedFrameRect.right = width;
			mQueuedFrameRect.bottom = height;
		}
	}
	
	/**
	 * Loads only slots that are empty, so calling it every frame is cheap. If the sequential
	 * current slide throws NoPhotoFoundException, the index steps once in the direction of next
	 * and the load is tried one more time. Each slot it loads gets a frame equal to the view and
	 * fresh random growth splits.
	 */
	private void performSetup(Slideshow slideshow, int viewWidth, int viewHeight, boolean next, boolean isClickToNext) {
        if(mBitmap == null) {
			boolean isRandom = slideshow.isRandomPlayback();
			if (isRandom) {
				mBitmap = slideshow.getRandomPlaybackBitmap(!isClickToNext, true);
			} else {
				try {
					mBitmap = slideshow.getBitmap(mCurrentSlideIndex, !isClickToNext);
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
					indexIncrement(slideshow, next);
	            }
				
				if (mBitmap == null) {
					try {
						mBitmap = slideshow.getBitmap(mCurrentSlideIndex, !isClickToNext);
					} catch (NoPhotoFoundException e) {
						e.printStackTrace();
					}
				}
			}
			if (mBitmap != null) {
	            mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), viewWidth, viewHeight);
	            mFrameRect = new RectF();
	            mFrameRect.right = viewWidth;
	            mFrameRect.bottom = viewHeight;
	            sGrow.set((float) Math.random(), (float) Math.random(), 0.0f);
			}
        }
        
        if (mQueuedBitmap == null) {
			boolean isRandom = slideshow.isRandomPlayback();
			if (isRandom) {
				int randomSlidePos = mCurrentSlideIndex;
				mQueuedBitmap = slideshow.getRandomPlaybackBitmap(!isClickToNext, true);
				mTmpSlideIndex = mCurrentSlideIndex;
				if (randomSlidePos >= 0) {
					mCurrentSlideIndex = randomSlidePos;
				}
			} else {
				int currentPos;
			
				if (next) {
					currentPos = mCurrentSlideIndex + 1;
				} else {
					currentPos = mCurrentSlideIndex - 1;
				}
				
				// Wraps the neighbour index, for example 9 + 1 with ten slides becomes 0.
				currentPos = fixCount(slideshow, currentPos);
				
				try {
					boolean animate = !isClickToNext;
					mQueuedBitmap = slideshow.getBitmap(currentPos, animate);
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
					// A neighbour that fails to load is skipped by one further place, and the
					// retry below runs once.
					if (next) {
						currentPos = fixCount(slideshow, currentPos + 1);
					} else {
						currentPos = fixCount(slideshow, currentPos - 1);
					}
				}
				
				try {
					boolean animate = !isClickToNext;
					if (mQueuedBitmap == null) {
						mQueuedBitmap = slideshow.getBitmap(currentPos, animate);
					}
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
				}
			}
			
			// If no neighbour loads, the current bitmap is reused, and the identity checks in
			// exchange and onUpdate keep that shared bitmap from being recycled.
			if (mQueuedBitmap == null) {
				mQueuedBitmap = mBitmap;
			}
			
			if (mQueuedBitmap != null) {
	            mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), viewWidth, viewHeight);
	            mQueuedFrameRect = new RectF();
	            mQueuedFrameRect.right = viewWidth;
	            mQueuedFrameRect.bottom = viewHeight;
	            sQueuedGrow.set((float) Math.random(), (float) Math.random(), 0.0f);
			}
        }
	}
	
	/**
	 * Wraps an index into [0, getCount() - 1] by clamping to the opposite end, not by modulo. With
	 * five slides, 5 or 7 becomes 0 and -1 or -3 becomes 4.
	 */
	private int fixCount(Slideshow slideshow, int count) {
		if(count > slideshow.getCount() - 1) {
			count = 0;
		} else if (count < 0) {
			count = slideshow.getCount() - 1;
		}
		return count;
	}

	@Override
	public void onUpdate(Slideshow slideshow, Canvas c, Rect frame) {
		final Paint paint = sPaint;
		
		// While paused, only the current slide is drawn; neither the time nor the frame advances.
		if (slideshow.isPause()) {
			paint.setColorFilter(null);
			
			if (mBitmap != null) {
				if(!mBitmap.isRecycled()) {
					c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
				}
			}
		} else {
			final long now = SystemClock.uptimeMillis();
			long delta = now - mPrevTime;
			// Caps each step at 50 ms, so the first frame or a long gap advances the animation by
			// one short step instead of jumping ahead.
			if(delta > 50) delta = 50;
			mTimeElapsed += delta;
			mPrevTime = now;
			
			// Playback moves forward, so a slide queued in the backward direction is reloaded.
			if (!mCurrentDirIsNext) {
				if (mQueuedBitmap != null && mQueuedBitmap != mBitmap) {
					mQueuedBitmap.recycle();
				}
				mQueuedBitmap = null;
				mCurrentDirIsNext = true;
			}
			
			// Refills any slot emptied by exchange or by the reset above, so a neighbour is ready
			// before the fade begins.
			performSetup(slideshow, frame.width(), frame.height(), slideshow.isPause() ? mCurrentDirIsNext : true, false);
			if (mBitmap != null) {
				if(!mBitmap.isRecycled()) {
					if (mTimeElapsed > slideshow.getDuration()) {
						// Fade progress past the dwell time: 0 at duration and 1 at duration plus
						// 2000 ms, so 500 ms past the dwell time gives 0.25.
						float alpha = (float) (mTimeElapsed - slideshow.getDuration()) / 2000f;
						
						paint.setColorFilter(null);
						c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
						
						if (alpha < 1.0f) {
							int alphaValue = (int) (255f * alpha);
							int srcColor = Color.argb(alphaValue, 0, 0, 0);
							// DST_IN scales each pixel of the next bitmap drawn by this colour's
							// alpha, so the queued slide appears over the current one at that
							// alpha; 0.25 gives 63.
							PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(srcColor, PorterDuff.Mode.DST_IN);
							paint.setColorFilter(colorFilter);
						}
						
						if(mQueuedBitmap != null) {
							if(!mQueuedBitmap.isRecycled()) {
								c.drawBitmap(mQueuedBitmap, mQueuedRect, mQueuedFrameRect, paint);
							}
						}
						
						// During the fade both frames keep growing, each by its own splits.
						performUpdate(mQueuedFrameRect, sQueuedGrow, delta);
						
						// At full opacity the queued slide becomes current and the timer restarts.
						if(alpha >= 1.0f) {
							indexIncrement(slideshow, true);
					    	exchange(slideshow);
					    	mTimeElapsed = 0;
						}
					} else {
				        paint.setColorFilter(null);
				        c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
					}
					
			        performUpdate(mFrameRect, sGrow, delta);
			    } else {
			    	// A recycled current bitmap is replaced by the queued one at once.
			    	indexIncrement(slideshow, true);
			    	exchange(slideshow);
			    	mTimeElapsed = 0;
			    }
			} else {
			    indexIncrement(slideshow, true);
		    	exchange(slideshow);
		    	mTimeElapsed = 0;
			}
		}
	}

	/**
	 * Random playback leaves the index unchanged, because exchange sets it from mTmpSlideIndex.
	 */
	private void indexIncrement(Slideshow slideshow, boolean next) {
		boolean isRandom = slideshow.isRandomPlayback();
		if (!isRandom) {
			if (next) {
				++mCurrentSlideIndex;
			} else {
				--mCurrentSlideIndex;
			}
			
			mCurrentSlideIndex = fixCount(slideshow, mCurrentSlideIndex);
		}
	}

	/**
	 * Promotes the queued slot to current, skipping recycling when both slots share one bitmap.
	 * Clearing the queued slot lets the next performSetup load a new neighbour.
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
		sGrow.set(sQueuedGrow);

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
	
	/**
	 * Returns the largest centred crop with the view's aspect ratio. For a 1600x1200 bitmap in a
	 * 480x800 view, the ratio is 800/480 and a full-width crop would need 2667 rows, more than
	 * 1200, so the crop is 720 wide at (440, 0, 1160, 1200). The else branch trims height instead.
	 */
	private Rect getRectToFitBitmap(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
        Rect rect = new Rect();
        
        final float viewAspectRatio = (float) viewHeight / viewWidth;
        float imageWidth = bitmapWidth * viewAspectRatio;
        
        if (bitmapHeight < imageWidth) {
        	imageWidth = bitmapHeight / viewAspectRatio;
           	rect.set((int) (bitmapWidth / 2 - imageWidth / 2), 0, (int) (bitmapWidth / 2 + imageWidth / 2), bitmapHeight);
        } else {
        	float imageHeight = bitmapWidth * viewAspectRatio;
        	rect.set(0, (int) (bitmapHeight / 2 - imageHeight / 2), bitmapWidth, (int) (bitmapHeight / 2 + imageHeight / 2));
        }
        
        return rect;
    }
    
    /**
     * Grows the frame by a fifteenth of its current width per second, so the zoom compounds while
     * the aspect ratio holds. For an 800x480 frame and a 50 ms delta, the width grows by about
     * 2.67 px and the height by 1.6 px.
     */
    private void performUpdate(RectF rect, Vector3f grow, long delta) {

        final float deltaSeconds = delta / 1000f;
        final float amountToGrowX = deltaSeconds * (rect.width() / 15.f);
        final float amountToGrowY = amountToGrowX * (rect.height() / rect.width());

        // grow the frame outward, splitting the growth between opposite edges by grow.x / grow.y
        rect.top -= amountToGrowY * grow.x;
        rect.left -= amountToGrowX * grow.y;
        rect.bottom += amountToGrowY * (1 - grow.x);
        rect.right += amountToGrowX * (1 - grow.y);
    }

	/**
	 * Moves one slide forward. A forward-loaded queue already holds that slide and is promoted; a
	 * backward-loaded one is dropped along with the current slot, and both are reloaded. Zeroing
	 * the splits afterwards makes the new frames grow only rightward and downward.
	 */
	@Override
	public void onNext(Slideshow slideshow) {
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

		mTimeElapsed = 0;
		sQueuedGrow.set(0, 0, 0);
		sGrow.set(0, 0, 0);
		slideshow.requestUpdate();
		mCurrentDirIsNext = true;
	}

	/**
	 * Mirrors onNext going backward: a forward-loaded queue is discarded, while a backward-loaded
	 * one is promoted.
	 */
	@Override
	public void onPrev(Slideshow slideshow) {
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
		sQueuedGrow.set(0, 0, 0);
		sGrow.set(0, 0, 0);
		slideshow.requestUpdate();
		mCurrentDirIsNext = false;
	}

	@Override
	public void onPause(Slideshow slideshow) {
		
	}

	@Override
	public void onResume(Slideshow slideshow) {
		// Gives both slots fresh random zoom directions on resume.
		sQueuedGrow.set((float) Math.random(), (float) Math.random(), 0.0f);
        sGrow.set((float) Math.random(), (float) Math.random(), 0.0f);
	}

	@Override
	public int getCurrentShowedIndex() {
		return mCurrentSlideIndex;
	}
	
	@Override
	public void setStartIndex(Slideshow slideshow, int index) {
		mCurrentSlideIndex = index;
	}

	@Override
	public boolean isSupportBestFit() {
		return false;
	}

	@Override
	public int effectLoopTime() {
		return 5;
	}
}
