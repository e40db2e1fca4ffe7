/*
 * Lays its children out one below another, each exactly the size of the pager. It moves between
 * them by drag, by fling or by snapToPage calls. A snap is driven by a Scroller that a posted
 * Runnable steps every 16 ms. When a snap ends, and after an instant snap, every listener gets
 * onViewScrollFinished with the page; every change of the scroll offset also reaches onScroll.
 * Touch handling takes over a vertical move once it passes the touch slop, follows the finger
 * within the first and last pages, then picks the target page from the release velocity.
 */
package com.selleto.gtap.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks its children vertically, each one page the size of the pager; dragging snaps to a page.
 */
public class VerticalPager extends ViewGroup {

	public interface OnScrollListener {
		/** scrollX is the vertical scroll offset in pixels. */
		void onScroll(int scrollX);

		void onViewScrollFinished(int currentPage);
	}

	private List<OnScrollListener> listeners = new ArrayList<OnScrollListener>();
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private float lastY;
	private boolean dragging;
	/**
	 * Page of the last snap, clamped into 0..childCount-1 (0 when there are no children).
	 */
	private int currentPage;

	// Advances the snap animation; posted rather than drawn so it runs without a visible surface.
	private Runnable scrollStep = new Runnable() {
		public void run() {
			// computeScrollOffset returns false once the animation has ended, which stops the
			// chain of reposts.
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
				if (scroller.isFinished()) {
					scrollFinished();
				} else {
					postDelayed(this, 16);
				}
			}
		}
	};

	public VerticalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		listeners.add(listener);
	}

	public int getPageHeight() {
		return getHeight();
	}

	public void snapToPage(int page) {
		// With three 800 px pages at scrollY 900, a request for page 5 clamps to 2, so dy = 1600 -
		// 900 = 700.
		currentPage = Math.max(0, Math.min(getChildCount() - 1, page));
		int dy = currentPage * getHeight() - getScrollY();
		// Stops any running animation so the new scroll starts from the current offset.
		scroller.forceFinished(true);
		scroller.startScroll(0, getScrollY(), 0, dy, 500);
		// Drops a pending step so only one chain drives the Scroller.
		removeCallbacks(scrollStep);
		post(scrollStep);
	}

	public void snapToPageNoAnimation(int page) {
		scroller.forceFinished(true);
		currentPage = Math.max(0, Math.min(getChildCount() - 1, page));
		scrollTo(0, currentPage * getHeight());
		scrollFinished();
	}

	public void scrollDown() {
		snapToPage(currentPage + 1);
	}

	private void scrollFinished() {
		for (OnScrollListener listener : listeners) {
			listener.onViewScrollFinished(currentPage);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollListener listener : listeners) {
			listener.onScroll(t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, i * height, r - l, (i + 1) * height);
		}
		// A layout change realigns the offset to the current page, unless an animation is moving
		// it.
		if (changed && scroller.isFinished()) {
			scrollTo(0, currentPage * height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// A touch that lands during an animation is taken at once, so the finger catches the
			// moving pages.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				lastY = ev.getY();
			}
			break;
		}
		// Once true, the children stop receiving this gesture and onTouchEvent handles the rest.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			removeCallbacks(scrollStep);
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving up (lastY greater than the new y) scrolls the content down by the
			// same number of pixels.
			int y = getScrollY() + (int) (lastY - ev.getY());
			lastY = ev.getY();
			// Clamped so a drag cannot go above the first page or below the last.
			scrollTo(0, Math.max(0, Math.min((getChildCount() - 1) * getHeight(), y)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			// At least 1, so the page divisions below never divide by zero before layout.
			int height = Math.max(1, getHeight());
			// A fling goes to the page in its direction, a slow release to the nearest page.
			if (Math.abs(velocity) > minFlingVelocity) {
				// An upward fling (negative velocity) goes to the next page: scrollY 900 with
				// height 800 gives 1 + 1 = 2. A downward fling stays on page 1.
				snapToPage(getScrollY() / height + (velocity < 0 ? 1 : 0));
			} else {
				// Rounds to the nearer page: (900 + 400) / 800 = 1.
				snapToPage((getScrollY() + height / 2) / height);
			}
			break;
		}
		// Returning true keeps the remaining events of the gesture coming here.
		return true;
	}
}
