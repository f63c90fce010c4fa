package com.zensalio.bsf.net;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zensalio.bsf.net.callback.AbstractAjaxCallback;

/**
 * Stand-in for the async HTTP helper's query front (a copy of AQuery's AbstractAQuery kept in
 * this package): invoke starts the callback's request.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractAQuery<T extends AbstractAQuery<T>> {
	protected final Context context;

	public AbstractAQuery(Activity act) {
		this.context = act;
	}

	public AbstractAQuery(Activity act, View root) {
		this.context = act;
	}

	public AbstractAQuery(Context context) {
		this.context = context;
	}

	public AbstractAQuery(View root) {
		this.context = root.getContext();
	}

	protected <K> T invoke(AbstractAjaxCallback<?, K> cb) {
		cb.async();
		return (T) this;
	}
}
