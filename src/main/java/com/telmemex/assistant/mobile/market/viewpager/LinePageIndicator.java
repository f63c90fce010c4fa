/*
 * Draws a row of short horizontal lines, one per adapter page, and highlights the current page. It
 * tracks the page through the pager's change callback or setCurrentItem, and redraws on each
 * change.
 */
package com.telmemex.assistant.mobile.market.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One short line per page of a pager, centred; the current page's line is drawn white, the others
 * grey.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float lineWidth;
	private final float gap;
	private ViewPager pager;
	private int current;

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in dp: with density 2, each line is 24px long with 8px gaps and is 4px thick.
		lineWidth = 12 * density;
		gap = 4 * density;
		paint.setStrokeWidth(2 * density);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// ViewPager keeps one such listener, so this replaces any listener set earlier on the same
		// pager.
		pager.setOnPageChangeListener(this);
		current = pager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		if (pager != null) {
			pager.setCurrentItem(item);
		}
		current = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a pager or adapter nothing is drawn, so the view stays blank until setViewPager
		// is called.
		int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// The row is centred: with density 2, three pages and a 200px width, left = (200 - 72 -
		// 16) / 2 = 56, so the lines start at 56, 88 and 120.
		float left = (getWidth() - count * lineWidth - (count - 1) * gap) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// current is not clamped, so if it is past the page count, no line is white.
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			float x = left + i * (lineWidth + gap);
			canvas.drawLine(x, y, x + lineWidth, y, paint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
