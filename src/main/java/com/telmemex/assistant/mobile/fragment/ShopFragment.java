/*
 * Builds the software section of the market with the same pager-and-tabs structure as the game
 * section. Its three pages are recommended apps, a hot ranking and categories, each built by
 * ListViewFactory and stored in the inherited tabViews. It differs from the game section in its
 * request URLs and factory flags, and it sets no source tag on the tab strip. On resume it sets
 * the shared AppFlags ready flag to false.
 */
package com.telmemex.assistant.mobile.fragment;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.felink.market91.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.common.ListViewFactory;
import com.telmemex.assistant.mobile.market.util.AppFlags;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.viewpager.FixedTabsAdapter;
import com.telmemex.assistant.mobile.market.viewpager.FixedTabsView;

public class ShopFragment extends BaseTabFragment {
	
	@Override
	protected void setupTabs(CustomViewPager viewPager, FixedTabsView tabsView) {
	   // Filling tabViews happens inside createPagerAdapter, so this must precede setAdapter.
	   PagerAdapter pagerAdapter = createPagerAdapter();

	   //使用ViewPager的setOffscreenPageLimit()方法设置ViewPager的应该被保留的非当前页的数量
	   //如果ViewPager在滑动过程中，被保留的页面只是还在进行移动的图形，而没有调整每个页面上面的布局等，这个数字可以设置的小些，反之则要设置的大一些
	   viewPager.setOffscreenPageLimit(0);
	   
	   viewPager.setAdapter(pagerAdapter);
	   viewPager.requestFocus();

	   // Tab titles must match the order of the recommended, hot and category pages added below.
	   tabsView.setAdapter(new FixedTabsAdapter((NdAnalyticsActivity) getActivity(), new int[] {
	       R.string.market_foucs_recommend, R.string.market_foucs_hot, R.string.market_foucs_category }));
	   // 设置Tab随着内容滚动
	   tabsView.setViewPager(viewPager);
	}
	
	private PagerAdapter createPagerAdapter() {
		// The recommendation URL uses place 44, then swaps its pid=82 parameter for pid=6.
		NdAnalyticsActivity context = (NdAnalyticsActivity)getActivity();
		//拿到软件的推荐
	    View view1 = ListViewFactory.createAppListView(context,
	            RequestUrls.buildDefaultPlacesUrl(44).replace("pid=82", "pid=6"),
	            RequestUrls.buildTagOneUrl(1), false,
	            true,
	            true, 2);
	    // Index 0 of tabViews; the adapter maps pager positions straight onto list indexes.
	    tabViews.add(view1);
	    //拿到android的软件排行榜
	    View view2 = ListViewFactory.createFocusView(context, RequestUrls.buildTagThreeUrl(1), true,
	            1, true, true);
	    tabViews.add(view2);
	    //拿到android的分类
	    View view3 = ListViewFactory.createCategoryView(context,
	            RequestUrls.buildCategoryUrl(), true);
	    tabViews.add(view3);
	    
	    return new PagerAdapter() {
	      @Override
	      public boolean isViewFromObject(View arg0, Object arg1) {
	        // Pages double as their own keys because instantiateItem returns the view itself.
	        return arg0 == arg1;
	      }

	      @Override
	      public int getCount() {
	        return tabViews.size();
	      }

	      @Override
	      public void destroyItem(ViewGroup container, int position, Object object) {
	        // The view is detached but kept in tabViews for reuse when the page comes back.
	        container.removeView(tabViews.get(position));
	      }
	      
	      @Override
	    	public int getItemPosition(Object object) {
	    		// POSITION_UNCHANGED by default, so pages are never rebuilt on a data-set change.
	    		return super.getItemPosition(object);
	    	}

	      @Override
	      public Object instantiateItem(ViewGroup container, int position) {
	    	  View view = tabViews.get(position);
	    	  // 先从原父布局中移除，再添加到容器
	    	  if (view.getParent() != null) {
				   ((ViewGroup)view.getParent()).removeView(view);
			   }
	          // Safe to add only because any previous parent was removed just above.
	          container.addView(view);
	          return view;
	      }
	    };
	  }

	@Override
	public void onResume() {
		super.onResume();
		// The opposite value from the game section's onResume, on the same shared flag.
		AppFlags.getInstance().setReady(false);
	}
}
