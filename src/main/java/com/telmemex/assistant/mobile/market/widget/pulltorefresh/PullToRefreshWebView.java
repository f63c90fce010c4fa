package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * A WebView under a pull-down header. Releasing the header reloads the page; the page's client
 * calls onRefreshComplete when the load ends.
 */
public class PullToRefreshWebView extends LinearLayout {

	private final PullHeader mHeader;
	private final WebView mWebView;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = new PullHeader(context);
		mHeader.setListener(new PullToRefreshListView.P2RListViewStateListener() {
			@Override
			public void onStateChanged(int state) {
				if (state == 1) {
					mWebView.reload();
				}
			}
		});
		addView(mHeader.layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mWebView = new WebView(context);
		addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public WebView getRefreshableView() {
		return mWebView;
	}

	/**
	 * The space uncovered by a pull shows a plain white background instead of the page's own
	 * over-scroll glow.
	 */
	public void setOverBackGround() {
		setBackgroundColor(Color.WHITE);
		mWebView.setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public boolean isRefreshing() {
		return mHeader.state == PullHeader.REFRESHING;
	}

	public void onRefreshComplete() {
		if (isRefreshing()) {
			mHeader.hide();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mHeader.onTouch(ev, mWebView.getScrollY() == 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mHeader.onTouch(ev, mWebView.getScrollY() == 0);
		return true;
	}
}
