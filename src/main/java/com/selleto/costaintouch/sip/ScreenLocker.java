package com.selleto.costaintouch.sip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Black overlay of the call screen (layout id lockerOverlay): while shown it covers the screen and
 * swallows every touch, so the ear presses nothing during a call. Hidden at start.
 */
public class ScreenLocker extends View {

	private Activity activity;

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setVisibility(GONE);
	}

	public void setActivity(Activity activity) {
		// Must be set before show, hide or tearDown, which all post through it.
		this.activity = activity;
	}

	public void show() {
		setLocked(true);
	}

	public void hide() {
		setLocked(false);
	}

	public void tearDown() {
		hide();
	}

	private void setLocked(final boolean locked) {
		// Posted to the UI thread, so show and hide may be called from any thread. The change
		// takes effect later, not at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(locked ? VISIBLE : GONE);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only receives touches while VISIBLE, since a GONE view gets none.
		return true;
	}
}
