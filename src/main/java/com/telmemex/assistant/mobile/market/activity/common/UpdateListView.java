/*
 * A ListView that takes over a touch stream only when the scroll is at least as vertical as it is
 * horizontal, judged by a GestureDetector fed from onInterceptTouchEvent.
 */
package com.telmemex.assistant.mobile.market.activity.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 更新列表页面的列表控件(特有手势监听, 防止与水平滑屏的手势冲突) 
 */
public class UpdateListView extends ListView{

	private GestureDetector gestureDetector;
	public UpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gestureDetector = new GestureDetector(new ScrollDirectionListener());
		this.setFadingEdgeLength(0);
	}
	public UpdateListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.gestureDetector = new GestureDetector(new ScrollDirectionListener());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both conditions must hold. Because && short-circuits, the detector only sees events that
		// the base ListView already wants to intercept. A scroll that is mostly horizontal makes
		// onScroll return false, so the event stays with the child views.
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}

	class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// 纵向滑动距离不小于横向时才视为纵向滚动
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}
}
