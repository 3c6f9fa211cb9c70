/*
 * Draws a photo slideshow in which each slide is shown whole and fitted to the view. After the
 * dwell time, the slide moves out to the left while the queued slide moves in from the right over
 * 1000 ms. Each of the two slots, current and queued, holds a bitmap, a source rectangle and a
 * destination frame. performSetup fills empty slots from the Slideshow, onUpdate advances time and
 * draws, and exchange promotes the queued slot when the slide-in completes. onNext and onPrev move
 * the index and then promote or discard the queued slot, depending on which direction it was
 * loaded for.
 */
package com.jalmevia.photography.slideshow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

public class SlideEffect implements EffectInterface {

	private RectF mFrameRect;
	private RectF mQueuedFrameRect;
	
	private Bitmap mBitmap;
	private Bitmap mQueuedBitmap;
	private Rect mRect;
	private Rect mQueuedRect;

	private static final Paint sPaint = new Paint();
	/**
	 * Milliseconds the current slide has played, summed from clamped deltas; it resets on
	 * promotion and on navigation.
	 */
	private long mTimeElapsed;

	private int mCurrentSlideIndex;

	/**
	 * Index kept during random playback until exchange copies it into mCurrentSlideIndex.
	 */
	private int mTmpSlideIndex;

	private int mWidth;

	private int mHeight;
	
	/**
	 * True when the queued slot holds the following slide, false after onPrev loaded the preceding
	 * one.
	 */
	private boolean mCurrentDirIsNext = true;
	
	/**
	 * Uptime of the previous unpaused frame; it starts at zero, so the first delta is clamped.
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
	 * Rebuilds each loaded slot's source rectangle and refits its frame to the new view with
	 * fitFrame.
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
	 * Loads only empty slots. A sequential current slide that throws NoPhotoFoundException moves
	 * the index once in the direction of next and is tried again. A failed neighbour is skipped by
	 * one further place and retried once. If nothing loads, the current bitmap also fills the
	 * queued slot, and the identity checks in exchange and onUpdate keep it from being recycled.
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
				
				try {
					if (mBitmap == null) {
						mBitmap = slideshow.getBitmap(mCurrentSlideIndex, !isClickToNext);
					}
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
				}
			}
			if (mBitmap != null) {
	            mRect = getRectToFitBitmap(mBitmap.getWidth(), mBitmap.getHeight(), viewWidth, viewHeight);
	            final float photoWidth = mRect.width();
	            final float photoHeight = mRect.height();
	            mFrameRect = new RectF();
	            // Landscape views fit the photo to the view height; other views fit it to the view
	            // width. For example, a 1200x1600 photo in an 800x480 view scales by 1600 / 480 to
	            // 360 px wide at (220, 0, 580, 480).
	            if (viewWidth > viewHeight) {
	            	final float scalePhotoHeight = viewHeight;
	            	final float scaleRatio = photoHeight / viewHeight;
	            	final float scalePhotoWidth = photoWidth / scaleRatio;
	            	mFrameRect.left = (viewWidth - scalePhotoWidth) / 2.0f;
	            	mFrameRect.top = 0;
	            	mFrameRect.right = mFrameRect.left + scalePhotoWidth;
	            	mFrameRect.bottom = scalePhotoHeight;
	            } else {
	            	fitFrame(mFrameRect, mRect, viewWidth, viewHeight);
	            }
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
				
				// Wraps the neighbour index, so with ten slides, 0 - 1 becomes 9.
				currentPos = fixCount(slideshow, currentPos);
				
				try {
					boolean animate = !isClickToNext;
					mQueuedBitmap = slideshow.getBitmap(currentPos, animate);
				} catch (NoPhotoFoundException e) {
					e.printStackTrace();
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
			
			if (mQueuedBitmap == null) {
				mQueuedBitmap = mBitmap;
			}
			
			if (mQueuedBitmap != null) {
	            mQueuedRect = getRectToFitBitmap(mQueuedBitmap.getWidth(), mQueuedBitmap.getHeight(), viewWidth, viewHeight);
	            final float photoWidth = mQueuedRect.width();
	            final float photoHeight = mQueuedRect.height();
	            mQueuedFrameRect = new RectF();
	            // Same fitting as for the current slot above.
	            if (viewWidth > viewHeight) {
	            	final float scalePhotoHeight = viewHeight;
	            	final float scaleRatio = photoHeight / viewHeight;
	            	final float scalePhotoWidth = photoWidth / scaleRatio;
	            	mQueuedFrameRect.left = (viewWidth - scalePhotoWidth) / 2.0f;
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
	 * Wraps one step past either end: past the last index to 0, below zero to the last index.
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
		
		// While paused, only the current slide is drawn and time does not advance.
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
			// Caps a step at 50 ms, so the first frame or a long gap cannot skip the slide.
			if(delta > 50) delta = 50;
			mTimeElapsed += delta;
			mPrevTime = now;
			
			// A backward-loaded queue is kept through the dwell time, then recycled unless it is
			// the current bitmap, so performSetup below loads the following slide before the
			// slide-out starts.
			if (!mCurrentDirIsNext && mTimeElapsed > slideshow.getDuration()) {
				if (mQueuedBitmap != null && mQueuedBitmap != mBitmap) {
					mQueuedBitmap.recycle();
				}
				mQueuedBitmap = null;
				mCurrentDirIsNext = true;
			}
			
			performSetup(slideshow, frame.width(), frame.height(), slideshow.isPause() ? mCurrentDirIsNext : true, false);
			if (mBitmap != null) {
				if(!mBitmap.isRecycled()) {
					if (mTimeElapsed > slideshow.getDuration()) {
						// The offset grows by one frame width per 1000 ms past the dwell time. At
						// 500 ms in an 800 px frame it is 400, so the current slide sits 400 px to
						// the left and the queued one starts 400 px from the left edge.
						float move = (mTimeElapsed - slideshow.getDuration()) * (frame.width() / 1000f);
						
						paint.setColorFilter(null);
						
						if (move < frame.width()) {
							// save and restore confine each translate to its own draw.
							c.save();
							c.translate(-move, 0);
							c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
							c.restore();
						} else {
							c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
						}
						
						if (move < frame.width()) {
							c.save();
							c.translate(-move + frame.width(), 0);
							if(mQueuedBitmap != null) {
								if(!mQueuedBitmap.isRecycled()) {
									c.drawBitmap(mQueuedBitmap, mQueuedRect, mQueuedFrameRect, paint);
								}
							}
							c.restore();
						} else if (mQueuedBitmap != null) {
							c.drawBitmap(mQueuedBitmap, mQueuedRect, mQueuedFrameRect, paint);
						}
						
						performUpdate(mQueuedFrameRect, delta);
						
						// The slide-in is complete, so the queued slide becomes current and the
						// timer restarts.
						if(move >= frame.width()) {
							indexIncrement(slideshow, true);
					    	exchange(slideshow);
					    	mTimeElapsed = 0;
						}
					} else {
				        paint.setColorFilter(null);
				        c.drawBitmap(mBitmap, mRect, mFrameRect, paint);
					}
			        performUpdate(mFrameRect, delta);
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
	 * Random playback leaves the index alone, because exchange sets it from mTmpSlideIndex.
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
	 * Promotes the queued slot to current, skipping recycling when both slots share one bitmap,
	 * then clears the queued slot so performSetup reloads it.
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
	
	/**
	 * Uses the whole bitmap as the source, so nothing is cropped and all fitting happens in the
	 * frame.
	 */
	private Rect getRectToFitBitmap(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
        Rect rect = new Rect();
        rect.set(0, 0, bitmapWidth, bitmapHeight);
        return rect;
    }
    
	/**
	 * Fits rect into the view as performSetup does: to the view height in landscape, to its
	 * width otherwise, centred. FadeEffect shares it.
	 */
	static void fitFrame(RectF frame, Rect rect, int viewWidth, int viewHeight) {
		final float photoWidth = rect.width();
		final float photoHeight = rect.height();
		if (viewWidth > viewHeight) {
			final float scalePhotoWidth = photoWidth / (photoHeight / viewHeight);
			frame.set((viewWidth - scalePhotoWidth) / 2.0f, 0, (viewWidth + scalePhotoWidth) / 2.0f, viewHeight);
		} else {
			// For example, a 1200x1600 photo in a 480x800 view scales by 1200 / 480 to 640 px
			// high, giving the frame (0, 80, 480, 720).
			final float scalePhotoHeight = photoHeight / (photoWidth / viewWidth);
			frame.set(0, (viewHeight - scalePhotoHeight) / 2.0f, viewWidth, (viewHeight + scalePhotoHeight) / 2.0f);
		}
	}
    
    private void performUpdate(RectF rect, long delta) {
    }

	/**
	 * Moves one slide forward. A forward-loaded queue is promoted; otherwise both slots are
	 * recycled and performSetup reloads them.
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
		slideshow.requestUpdate();
		mCurrentDirIsNext = true;
	}

	/**
	 * Mirrors onNext backward: a forward-loaded queue is discarded, while a backward-loaded one is
	 * promoted.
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
		slideshow.requestUpdate();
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
	public boolean isSupportBestFit() {
		return true;
	}
	
	@Override
	public void setStartIndex(Slideshow slideshow, int index) {
		mCurrentSlideIndex = index;
	}

	@Override
	public int effectLoopTime() {
		return 5;
	}
}
