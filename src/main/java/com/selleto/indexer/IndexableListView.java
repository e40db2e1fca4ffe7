/*
 * Draws a column of section labels over the right edge of the list and turns touches in that
 * column into jumps. The column exists only while fast scroll was switched on through the
 * overridden setter and the adapter is a SectionIndexer with at least one section. getSections
 * returns null otherwise, and both drawing and touch handling check for that. A touch that starts
 * in the column is intercepted, and each later event of that gesture keeps jumping until it ends.
 */
package com.selleto.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView that, with fast scroll enabled, shows the sections of its SectionIndexer adapter in
 * a column on the right; touching a section jumps to its position.
 */
public class IndexableListView extends ListView {

	private boolean indexEnabled;
	private boolean tracking;
	private Paint paint;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// Super is not called, so this setter only switches the index column.
		indexEnabled = enabled;
		invalidate();
	}

	private Object[] getSections() {
		if (!indexEnabled || !(getAdapter() instanceof SectionIndexer))
			return null;
		Object[] sections = ((SectionIndexer) getAdapter()).getSections();
		return sections == null || sections.length == 0 ? null : sections;
	}

	private float getIndexWidth() {
		return 24 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSections();
		if (sections != null) {
			// Each section gets an equal slice of the height. The text size is 80% of the smaller
			// of the slice and the column width, and the baseline sits 80% down the slice.
			float h = (float) getHeight() / sections.length;
			paint.setTextSize(Math.min(h, getIndexWidth()) * 0.8f);
			for (int i = 0; i < sections.length; i++)
				canvas.drawText(String.valueOf(sections[i]), getWidth() - getIndexWidth() / 2, h * i + h * 0.8f, paint);
		}
	}

	private boolean inIndex(MotionEvent ev) {
		return getSections() != null && ev.getX() > getWidth() - getIndexWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return (ev.getAction() == MotionEvent.ACTION_DOWN && inIndex(ev)) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			tracking = inIndex(ev);
		if (!tracking)
			return super.onTouchEvent(ev);
		Object[] sections = getSections();
		if (sections != null) {
			// Maps y to a slice and clamps it, because a drag can leave the view. With 4 sections
			// and height 400, y=250 gives 2 and y=450 gives 3.
			int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() * sections.length / getHeight())));
			setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
			tracking = false;
		return true;
	}
}
