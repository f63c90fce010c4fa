/*
 * Base for fragments that show a fixed tab strip over a swipeable pager. onCreateView inflates the
 * shared layout and finds the pager and the tab view. It then empties tabViews and passes both
 * widgets to the subclass's setupTabs, which fills tabViews with page views and binds the
 * adapters. Because the list is cleared first, pages from an earlier onCreateView do not pile up
 * when the view is recreated.
 */
package com.telmemex.assistant.mobile.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.felink.market91.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.viewpager.FixedTabsView;

import java.util.ArrayList;

public abstract class BaseTabFragment extends Fragment {
	
	protected LayoutInflater inflater;
	
	/**
	 * Page views for the subclass's pager adapter, in tab order; package-visible and refilled on
	 * every onCreateView.
	 */
	ArrayList<View> tabViews = new ArrayList<View>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflation uses the application context from AppGlobals, not the inflater passed in, and
		// the same inflater is kept for subclasses.
		LayoutInflater localinflater = LayoutInflater.from(AppGlobals.getAppContext());
		Log.i("QZS", "onCreateView: " + getActivity());
	    this.inflater=localinflater;
	    View view = localinflater.inflate(R.layout.fragment_soft_shop,container, false /*attachToRoot*/);

	    CustomViewPager viewPager = (CustomViewPager) view.findViewById(R.id.market_viewflow);
	    FixedTabsView tabsView = (FixedTabsView) view.findViewById(R.id.market_swipey_tabs);
	    // The hosting activity must be an NdAnalyticsActivity, or this cast throws
	    // ClassCastException.
	    tabsView.setActivity((NdAnalyticsActivity)getActivity());
	    tabViews.clear();
	    setupTabs(viewPager, tabsView);
	    return view;
	}
	
	/**
	 * Called once per onCreateView with tabViews empty; implementations add their page views and
	 * wire both widgets.
	 */
	protected abstract void setupTabs(CustomViewPager viewPager, FixedTabsView tabsView);
}
