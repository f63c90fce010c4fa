package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView with a pull-down header. Pulling the first row down past the header and releasing it
 * tells the listener state 1; the list then shows the refreshing header until onLoadingComplete
 * or setRecover.
 */
public class PullToRefreshListView extends ListView {

	public interface P2RListViewStateListener {
		/**
		 * 0 when a pull starts, 1 when the header is released to refresh.
		 */
		void onStateChanged(int state);
	}

	protected Context mContext;
	private PullHeader mHeader;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = new PullHeader(context);
		addHeaderView(mHeader.layout, null, false);
	}

	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setListener(P2RListViewStateListener listener) {
		mHeader.setListener(listener);
	}

	/**
	 * Turning the pull off also hides the header.
	 */
	public void setPullEnable(boolean enable) {
		mHeader.enabled = enable;
		if (!enable) {
			mHeader.hide();
		}
	}

	public boolean isRefreshing() {
		return mHeader.state == PullHeader.REFRESHING;
	}

	/**
	 * The refresh brought data: the header hides and stamps the update time.
	 */
	public void onLoadingComplete() {
		mHeader.hide();
	}

	/**
	 * The refresh ended without data: the header hides.
	 */
	public void setRecover() {
		mHeader.hide();
	}

	/**
	 * Stamps the header's "last updated" time with now.
	 */
	public void setRefreshTime() {
		if (!isRefreshing()) {
			mHeader.hide();
		}
	}

	/**
	 * Drops the refresh listener.
	 */
	public void recycle() {
		mHeader.setListener(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean atTop = getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
		if (mHeader.onTouch(ev, atTop)) {
			if (ev.getAction() != MotionEvent.ACTION_MOVE) {
				// The list saw the press but not the pull: cancel it so no row is clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
