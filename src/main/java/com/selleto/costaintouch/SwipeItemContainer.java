/*
 * RelativeLayout that watches touch events on their way to its children and feeds them to an
 * OnSwipeTouchListener created in setup. Each detected direction runs its callback only when that
 * callback is non-null. No event is consumed, so children still get their touches. Until setup is
 * called, no swipes are detected.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.selleto.costaintouch.chatvoip.OnSwipeTouchListener;
import com.selleto.gtap.utils.CallBack;

public class SwipeItemContainer extends RelativeLayout implements View.OnTouchListener {

    private OnSwipeTouchListener swipeDetector;

    public SwipeItemContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwipeItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeItemContainer(Context context) {
        super(context);
    }

    /**
     * Any callback may be null. Each runs through execute with no arguments, and its return value
     * is ignored. Calling setup again replaces the detector.
     */
    public void setup(CostaActivity ctx, final CallBack onLeft, final CallBack onTop, final CallBack onRight, final CallBack onBottom) {

        swipeDetector = new OnSwipeTouchListener(ctx) {

            @Override
            public void onSwipeLeft() {
                if (onLeft != null) {
                    onLeft.execute();
                }
            }

            @Override
            public void onSwipeRight() {
                if (onRight != null) {
                    onRight.execute();
                }
            }

            @Override
            public void onSwipeTop() {
                if (onTop != null) {
                    onTop.execute();
                }
            }

            @Override
            public void onSwipeBottom() {
                if (onBottom != null) {
                    onBottom.execute();
                }
            }
        };

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v("mylog", "onInterceptTouchEvent event="+ev);
        // The event is only observed here. Returning false keeps the layout from taking over the
        // gesture, so children keep receiving touches.
        if (swipeDetector != null)
            swipeDetector.onTouch(this, ev);

        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.v("mylog", "onTouch event="+event);

        return false;
    }

}
