/*
 * Feeds raw touch events to three recognisers and turns their callbacks into calls on one
 * OnTouchListener. Multi-pointer events go to the platform ScaleGestureDetector. While no pinch is
 * running, events go either to the GestureDetector or, after a long press, to
 * SingleTapZoomGestureDetector, so a one-finger drag zooms. Both zoom paths report through the
 * same begin, zoom and end pinch callbacks. Flags set by the inner listeners (pinch running, pinch
 * just ended, long pressed, flinging) steer the routing and the final up report in onTouchEvent.
 */
package com.jalmevia.photography.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.MotionEvent;

import com.jalmevia.util.Log;

public class TouchDelagate {

	private static final String TAG = "TouchDelagate";
	private OnTouchListener mTouchListener;

	private ScaleGestureDetector mPinchZoomDetector;
	private GestureDetector mGestureDetector;
	
	private boolean mPinchZoom;
	private boolean mOnPinchZoomEndCalled = false;
	private boolean mIsLongPressed;
	private boolean mIsOnFling;
	private boolean mIsSupportPinchToZoom;
	private boolean mIsSupportSingleTapZoom;
	
	private PinchToZoomListener mPinchZoomListener;
	private SingleTapZoomListener mSingleZoomListener;
	
	private GestureDetector.OnGestureListener mDoubleTapListener;
	private SingleTapZoomGestureDetector mSingleTapDetector;

	public TouchDelagate(Context context, OnTouchListener listener, boolean isSupportPinchToZoom, boolean isSupportSingleTapZoom) {
		mIsSupportPinchToZoom = isSupportPinchToZoom;
		mDoubleTapListener = new DoubleTapListener();
		mGestureDetector = new GestureDetector(context, mDoubleTapListener);
		
		if (isSupportPinchToZoom) {
			try {
				mPinchZoomListener = new PinchToZoomListener();
				mPinchZoomDetector = new ScaleGestureDetector(context, mPinchZoomListener);
			}catch(NoClassDefFoundError err) {
				//un-support older android version
				Log.e(TAG, "Older android", err);
			}
			
		}
		
		mTouchListener = listener;

		// A long press is what switches a gesture into single-tap zoom, so long presses are
		// detected only while that mode is on.
		mGestureDetector.setIsLongpressEnabled(isSupportSingleTapZoom);
		mIsSupportSingleTapZoom = isSupportSingleTapZoom;
		if (isSupportSingleTapZoom) {
			mSingleZoomListener = new SingleTapZoomListener();
			mSingleTapDetector = new SingleTapZoomGestureDetector(context, mSingleZoomListener);
		}
	}
	
	public void setPinchZoomEnabled(boolean enabled) {
		mIsSupportPinchToZoom = enabled;
	}
	
	public void setSingleTapZoomEnabled(boolean singleTapEnable) {
		// The single-tap detector is created only in the constructor. If it was not created there,
		// the null check in onTouchEvent keeps events on the GestureDetector even after this
		// enables the mode.
		mIsSupportSingleTapZoom = singleTapEnable;
		mGestureDetector.setIsLongpressEnabled(singleTapEnable);
	}
	
	
	public interface OnTouchListener {
		public void onDoubleClick(MotionEvent ev, float screenX, float screenY);

		public void onDown(MotionEvent ev, float screenX, float screenY);

		public void onMove(MotionEvent ev, float distanceX, float distanceY);
		
		public void onMoveUp(MotionEvent ev, boolean outsize);
		
		public void onFling(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY);
		
		public void onFlingUp(MotionEvent ev);

		public void onLongPressed(MotionEvent ev);

		public void onSingleTapUp(MotionEvent ev);
		
		public void onBeginPinchToZoom(MotionEvent ev, float[] midPoint);
		
		public void onPinchToZoom(MotionEvent ev, float[] midPoint, float factor);
		
		public void onEndPinchToZoom();
	}
	
	public void onTouchEvent(MotionEvent ev) {
		int point = ev.getPointerCount();
		// The scale detector sees an event only while two or more pointers are down, so it never
		// receives the final one-finger ACTION_UP.
		if (mIsSupportPinchToZoom && mPinchZoomDetector != null && point > 1) {
			mPinchZoomDetector.onTouchEvent(ev);
		}
		// Once onScaleBegin sets mPinchZoom, neither gesture recogniser gets events until the
		// pinch ends.
		if (!mPinchZoom) {
			if (mIsSupportSingleTapZoom && mIsLongPressed && mSingleTapDetector != null) {
				mSingleTapDetector.onTouchEvent(ev);
			} else {
				mGestureDetector.onTouchEvent(ev);
			}
		}
		
		// Skips the up handling for an event during which onScaleEnd ran. The flag is cleared
		// right after, so it affects only that event.
		if (!mOnPinchZoomEndCalled) {
			int action = ev.getAction();
			
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				
				// A finished gesture is reported once: as onFlingUp if onFling fired since the
				// last down, otherwise as onMoveUp.
				if (mIsOnFling) {
					mTouchListener.onFlingUp(ev);
				} else {
					mTouchListener.onMoveUp(ev, false);
				}
				mIsLongPressed = false;
				mIsOnFling = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture also ends any long press or fling state.
				mIsLongPressed = false;
				mIsOnFling = false;
				break;
			default:
				break;
			}
		}
		
		mOnPinchZoomEndCalled = false;
		
		// The scale detector missed the last up, so a pinch still marked as running is ended here
		// by calling onScaleEnd directly.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mPinchZoom) {
            	mPinchZoomListener.onScaleEnd(mPinchZoomDetector);
            }
        }
	}

	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap");
			mTouchListener.onDoubleClick(e, e.getX(), e.getY());
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Reports the gesture's first down event, not the latest move, together with the
			// scroll deltas.
			mTouchListener.onMove(e1, distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mIsOnFling = false;
			mTouchListener.onDown(e, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			mIsOnFling = true;
			// The fling velocities are passed in the listener's distance parameters.
			mTouchListener.onFling(e1, e2, velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only once the GestureDetector has ruled out a double tap.
			mTouchListener.onSingleTapUp(e);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			Log.v(TAG, "onLongPress");
			// From now on onTouchEvent routes the gesture to the single-tap detector. The event
			// passed in is the gesture's down event, which setDownEvent requires.
			mIsLongPressed = true;
			mTouchListener.onLongPressed(e);
			if (mSingleTapDetector != null) {
				mSingleTapDetector.setDownEvent(e);
			}
		}
	}
	
	private class PinchToZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		/**
		 * The same array is reused for every callback, so the listener must copy it to keep a
		 * value.
		 */
		private float[] midPoint = new float[2];
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			
			midPoint(midPoint, focusX, focusY);
			
			mTouchListener.onPinchToZoom(null, midPoint, scaleFactor);
			
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchZoom = true;
			
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			
			midPoint(midPoint, focusX, focusY);
			
			mTouchListener.onBeginPinchToZoom(null, midPoint);
			
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Tells onTouchEvent to skip its up report for the current event.
			mOnPinchZoomEndCalled = true;
			reset();
			
            mTouchListener.onEndPinchToZoom();
		}
		
		private void midPoint(float[] midPoint, float x, float y) {
			midPoint[0] = x;
			midPoint[1] = y;
		}
		
		private void reset() {
			mPinchZoom = false;
			midPoint(midPoint, 0, 0);
		}
	}
	
	private class SingleTapZoomListener implements SingleTapZoomGestureDetector.OnSingleTapZoomListener {

		private float[] midPoint = new float[2];
		
		@Override
		public void onBeginZoom(SingleTapZoomGestureDetector detector) {
			// A fresh array is built on each call. The focus stays at the long-press point for the
			// whole drag.
			float[] midPoint = {detector.getFocusX(), detector.getFocusY()};
			
			mTouchListener.onBeginPinchToZoom(null, midPoint);
		}
		
		@Override
		public boolean onZoom(SingleTapZoomGestureDetector detector) {
			float scaleFactor = detector.getZoomFactor();
			
			float[] midPoint = {detector.getFocusX(), detector.getFocusY()};
			
			mTouchListener.onPinchToZoom(null, midPoint, scaleFactor);
			
			// This always returns true, so the detector takes each move as the new reference and
			// every factor is relative to the previous move.
			return true;
		}

		@Override
		public void onEndZoom(SingleTapZoomGestureDetector detector) {
			mTouchListener.onEndPinchToZoom();
			
			reset();
		}
		
		private void reset() {
			midPoint(midPoint, 0, 0);
		}
		
		private void midPoint(float[] midPoint, float x, float y) {
			midPoint[0] = x;
			midPoint[1] = y;
		}
		
	};
}
