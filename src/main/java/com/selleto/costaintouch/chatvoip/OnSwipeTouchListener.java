/*
 * Passes every touch event to a GestureDetector and turns a fling into one of four swipe
 * callbacks, which do nothing unless a subclass overrides them.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings into onSwipeLeft/Right/Top/Bottom, which subclasses override. onTouch never
 * consumes the event.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The detector can report a fling without its start event; with no start point, no
				// direction can be worked out.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The longer axis decides the direction: dx=150, dy=-40 counts as horizontal, and
				// if both thresholds pass, onSwipeRight is called.
				if (Math.abs(dx) > Math.abs(dy)) {
					// The fling must cover 100 pixels and reach 100 pixels per second along that
					// axis; a short flick or a slow drag is ignored.
					if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
						return false;
					}
					if (dx > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
				} else {
					if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
						return false;
					}
					if (dy > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning false leaves the event to the view, so its own taps and scrolls still work.
		return false;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
