/*
 * A pull-to-refresh list that adds an advertising header, built through AdHeaderView, when it is
 * given a type id. Touches that land on that header are left for the header to handle instead of
 * being intercepted by the list. recycle() removes the header and releases its helper.
 */
package com.telmemex.assistant.mobile.market.activity.common;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.common.ad.AdHeaderView;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

public class HeaderListView extends PullToRefreshListView{
    
	private AdHeaderView headerHelper;
	private View headerView;
	private Context context;
	
	/**
	 * A null typeId gives a plain list with no header. headerHelper and headerView then stay null,
	 * and the touch and recycle paths both check for that.
	 */
	public HeaderListView(Context context, String typeId, boolean isSysHost, boolean isNeedGProxy) {
		super(context);
		this.context = context;
		this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		this.setCacheColorHint(0);
		this.setHeaderDividersEnabled(true);
		this.setFooterDividersEnabled(false);
		this.setDivider(context.getResources().getDrawable(R.drawable.market_search_item_divideline));
		this.setVerticalFadingEdgeEnabled(false);
		if (typeId != null) {
			headerHelper = new AdHeaderView(this.context, this, typeId, isNeedGProxy);
			headerView = headerHelper.createView();
			this.addHeaderView(headerView);
		}
	}
	
	/**
	 * Returns the view's bounds in screen coordinates so they can be compared with MotionEvent raw
	 * coordinates. For example, a 480x200 view at (0,150) gives left 0, right 480, top 150 and
	 * bottom 350.
	 */
	private RectF getViewRect(View v) {
        if (v == null) {
            return null;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        RectF r = new RectF();
        r.left = l[0];
        r.right = l[0] + v.getWidth();
        r.top = l[1];
        r.bottom = l[1] + v.getHeight();
        return r;
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (headerView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        RectF rf;
        rf = getViewRect(headerView);
        // 触摸点落在头部控件内时交给头部处理
        if (rf != null && rf.contains(ev.getRawX(), ev.getRawY())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
	}
	

	@Override
	public void recycle() {
		super.recycle();
		// The helper is released after the list's own recycling. headerView is cleared only when a
		// helper exists, which is the only case in which headerView was ever set.
		this.removeHeaderView(headerView);
		if (headerHelper != null) {
			headerHelper.release();
			headerView = null;
		}
	}
}
