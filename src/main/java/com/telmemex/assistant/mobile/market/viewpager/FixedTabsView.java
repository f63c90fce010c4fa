package com.telmemex.assistant.mobile.market.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

/**
 * A row of equal tabs over a pager: tapping a tab turns the pager to its page, and turning the
 * pager selects its tab.
 */
public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {

	private NdAnalyticsActivity activity;
	private String from;
	private ViewPager pager;

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * The screen that hosts the tabs; tab taps are reported through it.
	 */
	public void setActivity(NdAnalyticsActivity activity) {
		this.activity = activity;
	}

	/**
	 * "GAMEFOCUS" for the game screens; the tab taps are then reported as game ones.
	 */
	public void setFROM(String from) {
		this.from = from;
	}

	public void setAdapter(FixedTabsAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View tab = adapter.getView(i);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity != null) {
						activity.showMessage(activity, "GAMEFOCUS".equals(from) ? 69001613 : 69001610,
								"tab" + (position + 1));
					}
					if (pager != null) {
						pager.setCurrentItem(position);
					}
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(pager == null ? 0 : pager.getCurrentItem());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
