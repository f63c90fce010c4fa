/*
 * A ScrollView that stops intercepting touches that land in the middle half of a descendant
 * carrying the tag string, so that view can handle its own gestures. Touches anywhere else are
 * handled as in a normal ScrollView.
 */
package com.telmemex.assistant.mobile.market.activity.common;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ViewFlowScroller  extends ScrollView{
    public ViewFlowScroller(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewFlowScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewFlowScroller(Context context) {
        super(context);
    }
    
    /**
     * Any descendant whose tag equals this value becomes the pass-through area. Only the first
     * match that findViewWithTag returns is used.
     */
    public static String tag = "ignorView";

    /**
     * 取控件在屏幕上的中间一半宽度的区域
     */
    private RectF getRectF(View v) {
        if (v == null) {
            return null;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        RectF r = new RectF();
        r.left = l[0] + v.getWidth()*1/4;
        r.right = l[0] + v.getWidth()*3/4;
        r.top = l[1];
        r.bottom = l[1] + v.getHeight();
        return r;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	View v = findViewWithTag(tag);
    	try {
    		if (v == null) {
                return super.onInterceptTouchEvent(ev);
            }
            RectF rf;
            try {
                rf = getRectF(v);
                // 触摸点落在带标记的控件区域内时不拦截
                if (rf != null && rf.contains(ev.getRawX(), ev.getRawY())) {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                
            }
            return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
		}
        // Reached when anything inside the outer try throws, including the base class's
        // interception. The scroll view then claims the touch.
        return true;
    }
}
