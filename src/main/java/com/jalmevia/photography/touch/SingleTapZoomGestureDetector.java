/*
 * Turns a one-finger vertical drag into zoom callbacks, starting from a down event handed in
 * through setDownEvent. setDownEvent must come first: it copies the down event as the reference
 * and fires onBeginZoom, and onTouchEvent refuses events until then. Each move sets the factor to
 * the current Y over the reference Y. When onZoom returns true, the move becomes the new
 * reference, so factors then compound step by step. Up or cancel fires onEndZoom and clears all
 * state.
 */
package com.jalmevia.photography.touch;

import android.content.Context;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.jalmevia.util.Log;

public class SingleTapZoomGestureDetector {
	
	private static final String TAG = "SingleTapZoomGestureDetector";
	
	private OnSingleTapZoomListener mListener;
	
	private float mPrevLen;
	private float mCurrLen;
	
	private MotionEvent mPrevEvent;
	private MotionEvent mCurrEvent;
	private float mScaleFactor;
	private boolean mIsPrepared;
	
	private float mPrevFingerDiffY;
	private float mCurrFingerDiffY;
	
	private float mFocusX = -1;
	private float mFocusY = -1;

	public SingleTapZoomGestureDetector(Context context, OnSingleTapZoomListener listener) {
		this.mListener = listener;
	}
	
	public void setDownEvent(MotionEvent event) {
		int action = event.getAction();
		switch ( action ) {
		case MotionEvent.ACTION_DOWN:
			// Only an unmasked ACTION_DOWN is accepted, and the copied events of any earlier
			// gesture are released before starting over.
			reset();
			
			// This must come before setContext, which reads the Y of this stored copy.
			mPrevEvent = MotionEvent.obtain(event);
			
			setContext(event);
			mFocusX = event.getX();
			mFocusY = event.getY();
			
			mIsPrepared = true;
			
			mListener.onBeginZoom(this);
			
			break;
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsPrepared) {
			Log.e(TAG, "there is no down event first init");
			return false;
		}
		int action = event.getAction();
		switch ( action & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setContext(event);
			
			mListener.onEndZoom(this);
			
			reset();
			break;
		case MotionEvent.ACTION_MOVE:
			setContext(event);
			
			if (mListener.onZoom(this)) {
				mPrevEvent.recycle();
				mPrevEvent = MotionEvent.obtain(event);
			}
			break;
		}
		return true;
	}
	
	private void setContext(MotionEvent curr) {
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
		}
		mCurrEvent = MotionEvent.obtain(curr);
		// -1 marks the cached spans and factor as stale. Spans are absolute values, so -1 never
		// matches a real one.
		mCurrLen = -1;
		mPrevLen = -1;
		mScaleFactor = -1;
		
		mPrevFingerDiffY = mPrevEvent.getY();
		mCurrFingerDiffY = curr.getY();
	}
	
	private void reset() {
		if (mPrevEvent != null) {
			mPrevEvent.recycle();
			mPrevEvent = null;
		}
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
			mCurrEvent = null;
		}
		mIsPrepared = false;
		
		mFocusX = -1;
		mFocusY = -1;
	}
	
	public float getCurrentSpan() {
		if (mCurrLen == -1) {
			final float cvy = mCurrFingerDiffY;
			mCurrLen = FloatMath.sqrt(cvy * cvy);
		}
		return mCurrLen;
	}
	
	public float getPreviousSpan() {
		if (mPrevLen == -1) {
			final float pvy = mPrevFingerDiffY;
			mPrevLen = FloatMath.sqrt(pvy * pvy);
		}
		return mPrevLen;
	}
	
	public float getZoomFactor() {
		if (mScaleFactor == -1) {
			// Example: a reference Y of 200 and a current Y of 300 give 300 / 200 = 1.5. A
			// reference Y of 0 gives an infinite factor under float division.
			mScaleFactor = getCurrentSpan() / getPreviousSpan();
		}
		return mScaleFactor;
	}
	
	public float getFocusX() {
		return mFocusX;
	}
	
	public float getFocusY() {
		return mFocusY;
	}
	
	public interface OnSingleTapZoomListener {
		public boolean onZoom(SingleTapZoomGestureDetector detector);
		
		public void onBeginZoom(SingleTapZoomGestureDetector detector);
		
		public void onEndZoom(SingleTapZoomGestureDetector detector);
	}

}
