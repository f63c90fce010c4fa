/*
 * ListView that takes over a touch gesture from its children only when its own interception logic
 * agrees and the drag so far is at least as vertical as it is horizontal. Mostly sideways drags
 * therefore stay with the child views.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class UpdateListView extends ListView {

    class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int direction = distanceY > 0 ? 1 : (distanceY == 0 ? 0 : -1);
            // Equal movement on both axes counts as vertical.
            return Math.abs(distanceY) >= Math.abs(distanceX);
        }
    }

    private GestureDetector gestureDetector;

    public UpdateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(new VerticalScrollDetector());
        setFadingEdgeLength(0);
    }

    public UpdateListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(new VerticalScrollDetector());
    }

    public UpdateListView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(new VerticalScrollDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both checks must pass; the detector reports true only from onScroll, so a down event
        // alone is not intercepted.
        return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
    }

}
