/*
 * Query helper built on AbstractAQuery that keeps the Activity or Context it was created with in
 * headContext; invoke only delegates to the parent.
 */
package com.zensalio.bsf.net;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zensalio.bsf.net.callback.AbstractAjaxCallback;

public class HeadFilterQuery extends AbstractAQuery<HeadFilterQuery> {

	private final static String TAG = HeadFilterQuery.class.getSimpleName();

	private Context headContext;

	public HeadFilterQuery(Activity act) {
		super(act);
		headContext = act;
	}

	public HeadFilterQuery(Activity act, View root) {
		super(act, root);
		headContext = act;
	}

	public HeadFilterQuery(Context context) {
		super(context);
		headContext = context;
	}

	/**
	 * Both View-based constructors leave headContext null, because no Context is available to
	 * them.
	 */
	public HeadFilterQuery(View root) {
		super(root);
	}

	public HeadFilterQuery(View root, String key, String value) {
		super(root);
	}

	@Override
	protected <K> HeadFilterQuery invoke(AbstractAjaxCallback<?, K> cb) {
		return super.invoke(cb);
	}

}
