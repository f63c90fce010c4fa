package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.telmemex.assistant.mobile.market.R;

/**
 * The pull state of a LoadingLayout header, shared by the pull-to-refresh views. The header is
 * hidden by a negative top padding and shown as far as the finger pulls it.
 */
class PullHeader {

	static final int RESET = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	// The header follows the finger at half speed.
	private static final float FRICTION = 2f;

	final LoadingLayout layout;
	int state = RESET;
	boolean enabled = true;

	private final int height;
	private final int touchSlop;
	private float startY = -1;
	private PullToRefreshListView.P2RListViewStateListener listener;

	PullHeader(Context context) {
		layout = new LoadingLayout(context, 1,
				context.getString(R.string.market_overefresh_release),
				context.getString(R.string.market_overefresh_pull),
				context.getString(R.string.market_overefresh_refreshing));
		layout.measure(0, 0);
		height = layout.getMeasuredHeight();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setTop(-height);
	}

	/**
	 * The listener hears 0 when a pull starts and 1 when the header is released to refresh.
	 */
	void setListener(PullToRefreshListView.P2RListViewStateListener listener) {
		this.listener = listener;
	}

	/**
	 * atTop tells whether the content shows its first line. Returns true while the touch moves
	 * the header, so the content must not take it.
	 */
	boolean onTouch(MotionEvent ev, boolean atTop) {
		if (!enabled || state == REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = atTop ? ev.getY() : -1;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0) {
					// The content reached its top during this touch.
					if (atTop) {
						startY = ev.getY();
					}
					return false;
				}
				float pulled = ev.getY() - startY;
				if (state == RESET) {
					if (pulled <= touchSlop) {
						return false;
					}
					state = PULL;
					notifyState(0);
				}
				if (pulled <= 0) {
					hide();
					return false;
				}
				int top = (int) (pulled / FRICTION) - height;
				if (top >= 0 && state == PULL) {
					state = RELEASE;
					layout.releaseToRefresh();
				} else if (top < 0 && state == RELEASE) {
					state = PULL;
					layout.pullToRefresh();
				}
				setTop(top);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == RELEASE) {
					state = REFRESHING;
					setTop(0);
					layout.refreshing();
					notifyState(1);
					return true;
				} else if (state == PULL) {
					hide();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Hides the header and resets its label, arrow and update time.
	 */
	void hide() {
		state = RESET;
		layout.reset();
		setTop(-height);
	}

	private void setTop(int top) {
		layout.setPadding(0, top, 0, 0);
	}

	private void notifyState(int s) {
		if (listener != null) {
			listener.onStateChanged(s);
		}
	}
}
