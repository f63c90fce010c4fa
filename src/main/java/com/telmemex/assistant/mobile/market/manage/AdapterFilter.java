/*
 * Holds one optional filter string that matchesFilter compares with values by exact equality. A
 * null filter or a null value never matches. notifyAdapter refreshes the stored adapter only when
 * it is a BaseAdapter or a BaseExpandableListAdapter.
 */
package com.telmemex.assistant.mobile.market.manage;

import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import com.telmemex.assistant.mobile.market.util.FormatUtils;

public class AdapterFilter {

	String filterText = null;
	Object adapter;

	public void clearFilter() {
		this.filterText = null;
	}

	public void setFilter(String filterText) {
		// Setting the same text twice turns the filter off: setFilter("a") followed by
		// setFilter("a") leaves filterText null, so matchesFilter returns false for every value.
		if (FormatUtils.emptyIfBlank(this.filterText).equals(filterText)) {
			this.filterText = null;
		} else {
			this.filterText = filterText;
		}

		notifyAdapter();
	}

	public boolean matchesFilter(String value) {
		if (this.filterText != null && value != null) {
			return filterText.equals(String.valueOf(value));
		} else {
			return false;
		}
	}

	public void notifyAdapter() {
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		} else if (adapter instanceof BaseExpandableListAdapter) {
			((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
		}
	}

}
