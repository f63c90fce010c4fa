/*
 * Builds the game section of the market with three pages: recommended games, a game ranking list
 * and game categories. ListViewFactory builds each page from request URLs, and each is stored in
 * the inherited tabViews. An inline PagerAdapter serves those stored views to the pager, and a
 * fixed tab strip follows the pager. setupTabs must build the adapter first, because creating it
 * is what fills tabViews. onResume sets the shared AppFlags ready flag to true.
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

public class GameFocusFragment extends BaseTabFragment {

	@Override
	protected void setupTabs(CustomViewPager viewPager, FixedTabsView tabsView) {
		 // Must run before setAdapter so tabViews already holds all three pages when the pager
		 // first asks getCount.
		 PagerAdapter pagerAdapter = createPagerAdapter();

		   //使用ViewPager的setOffscreenPageLimit()方法设置ViewPager的应该被保留的非当前页的数量
		   //如果ViewPager在滑动过程中，被保留的页面只是还在进行移动的图形，而没有调整每个页面上面的布局等，这个数字可以设置的小些，反之则要设置的大一些
		   viewPager.setOffscreenPageLimit(0);
		   
		   viewPager.setAdapter(pagerAdapter);
		   viewPager.requestFocus();

		   // Tags the tab strip with the GAMEFOCUS source string.
		   tabsView.setFROM("GAMEFOCUS");
		   // Three titles in the same order as the views added to tabViews below.
		   tabsView.setAdapter(new FixedTabsAdapter((NdAnalyticsActivity) getActivity(), new int[] {
		       R.string.market_foucs_recommend, R.string.market_game_bangdan, R.string.market_foucs_category}));
		   // 设置Tab随着内容滚动
		   tabsView.setViewPager(viewPager);
		
	}
	
	private PagerAdapter createPagerAdapter() {
		// The recommendation URL is built for place 60 and then has its pid=82 parameter rewritten
		// to pid=6.
		NdAnalyticsActivity context = (NdAnalyticsActivity)getActivity();
		//拿到游戏的推荐
	    View view1 = ListViewFactory.createAppListView(context,
	            RequestUrls.buildDefaultPlacesUrl(60).replace("pid=82", "pid=6"),
	            RequestUrls.buildPhoneListUrl(),
	            false,
	            true,
	            false, 3);
	    tabViews.add(view1);
	    //拿到android的游戏排行榜
	    View view2 = ListViewFactory.createFocusView(context, RequestUrls.buildResTypeUrl(),true, 4, false, false);
	    tabViews.add(view2);
	    //拿到游戏的分类
	    View view3 = ListViewFactory.createCategoryView(context,RequestUrls.buildCategoryExtraUrl(), false);
	    tabViews.add(view3);
	    
	    return new PagerAdapter() {
	      @Override
	      public boolean isViewFromObject(View arg0, Object arg1) {
	        // Each page is its own key, since instantiateItem returns the view itself, so an
	        // identity check suffices.
	        return arg0 == arg1;
	      }

	      @Override
	      public int getCount() {
	        return tabViews.size();
	      }

	      @Override
	      public void destroyItem(ViewGroup container, int position, Object object) {
	        // Only detaches the page; it stays in tabViews so it can be added back later without
	        // being rebuilt.
	        container.removeView(tabViews.get(position));
	      }
	      
	      @Override
	    	public int getItemPosition(Object object) {
	    		// The default answer is POSITION_UNCHANGED, so notifyDataSetChanged never
	    		// recreates these pages.
	    		return super.getItemPosition(object);
	    	}

	      @Override
	      public Object instantiateItem(ViewGroup container, int position) {
	    	  View view = tabViews.get(position);
	    	  // 先从原父布局中移除，再添加到容器
	    	  if (view.getParent() != null) {
				   ((ViewGroup)view.getParent()).removeView(view);
			   }
	          // A view may have only one parent, hence the detach above before adding.
	          container.addView(view);
	          return view;
	      }
	    };
	  }

	
	@Override
	public void onResume() {
		super.onResume();
		// ShopFragment sets this same flag to false on resume, so it reflects which of the two was
		// resumed last.
		AppFlags.getInstance().setReady(true);
	}
	
}
