/*
 * Makes the tab views for FixedTabsView: one centred TextView per string resource id in titles.
 */
package com.telmemex.assistant.mobile.market.viewpager;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

/**
 * One text tab per title; a selected tab shows the title colour.
 */
public class FixedTabsAdapter {

	private final NdAnalyticsActivity activity;
	private final int[] titles;

	public FixedTabsAdapter(NdAnalyticsActivity activity, int[] titles) {
		this.activity = activity;
		this.titles = titles;
	}

	public int getCount() {
		return titles.length;
	}

	public View getView(int position) {
		TextView tab = new TextView(activity);
		// The titles are string resource ids; a position outside the array throws.
		tab.setText(titles[position]);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(16);
		// ColorStateList picks the first matching state set, so the selected state must come
		// before the empty catch-all set; otherwise every tab would get the unselected colour.
		tab.setTextColor(new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { activity.getResources().getColor(R.color.common_title_color),
						activity.getResources().getColor(R.color.market_text_appearance_h1) }));
		return tab;
	}
}
