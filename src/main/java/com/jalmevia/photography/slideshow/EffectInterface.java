package com.jalmevia.photography.slideshow;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Slideshow effect interface
 *
 */
public interface EffectInterface {

	/**
	 * This indicate Slideshow is starting, data is prepared to load.
	 * @param slideshow
	 * @param width
	 * @param height
	 */
	void onCreate(Slideshow slideshow, int width, int height);

	/**
	 * Trigger when App metrics changed. Normally it is orientation changes.
	 * @param slideshow
	 * @param width
	 * @param height
	 * @param format
	 */
	void onChange(Slideshow slideshow, int width, int height, int format);
	
	/**
	 * Indicate Slideshow already like to render a new frame. normally the effect shall render next frame.
	 * @param slideshow
	 * @param canvas
	 * @param frame Current available size to render
	 */
	void onUpdate(Slideshow slideshow, Canvas canvas, Rect frame);
	
	/**
	 * Clear all resource for system free.
	 * @param slideshow
	 */
	void onDestroy(Slideshow slideshow);
	
	/**
	 * Trigger when skip to next
	 * @param slideshow
	 */
	void onNext(Slideshow slideshow);
	
	/**
	 * Trigger when skip to previous.
	 * @param slideshow
	 */
	void onPrev(Slideshow slideshow);
	
	/**
	 * Called when playback pauses. Both effects shown leave this empty and instead check
	 * Slideshow.isPause() on each onUpdate, drawing the current slide still.
	 */
	void onPause(Slideshow slideshow);
	
	/**
	 * Called when playback resumes. The effects' 50 ms cap on the time step in onUpdate keeps the
	 * paused gap from jumping the timer ahead.
	 */
	void onResume(Slideshow slideshow);
	
	/**
	 * The effect internal maintained index. It may not the same as Slideshow index
	 */
	int getCurrentShowedIndex();
	
	/**
	 * It will change photo index to the first start index without regard for the previous set index.
	 * @param slideshow
	 * @param idx Start index
	 */
	void setStartIndex(Slideshow slideshow, int idx);

	/**
	 * Return TRUE if the effect support best fit
	 */
	boolean isSupportBestFit();
	
	/**
	 * Effect runing time before it repeat the effect
	 */
	int effectLoopTime();
}
