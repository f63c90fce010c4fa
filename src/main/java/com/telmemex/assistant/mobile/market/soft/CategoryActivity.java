/*
 * Parses the category id, title, url and list limit either from the launch URI's query or from
 * intent extras. It fills the shared DeviceInfo statics only when they are still empty, then
 * builds a two-tab ViewPager. Each page is a pull-to-refresh list driven by a HotOneColAdapter
 * that reads cateId and limit when it is created. That is why onCreate must parse the intent
 * before initViewPager. Tab clicks and page swipes both funnel into updateTabs, which keeps the
 * two tab backgrounds and colors in step with the visible page.
 */
package com.telmemex.assistant.mobile.market.soft;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.focus.HotOneColAdapter;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

import java.util.ArrayList;

public class CategoryActivity extends NdAnalyticsActivity {
    private CustomViewPager viewPager;
    private int[] titleResIds;
    private PagerAdapter pagerAdapter = null;
    private TextView tabNewView;
    private TextView tabRankView;
    private int selectedColor;
    private int currentPage = 0;
    /**
     * Integer.MAX_VALUE means no cap. Only the LIMIT_LIST_COUNT extra can lower it, and the
     * data-URI path never sets it.
     */
    private int limit = Integer.MAX_VALUE;
    ArrayList<View> pageViews = new ArrayList<View>();
    /**
     * Stays 0 when CATE_ID is missing or not a number. For example, CATE_ID=abc, or an absent
     * parameter (null), makes Integer.valueOf throw NumberFormatException, which the catch
     * swallows.
     */
    public int cateId = 0;
    private String title = "";
    private String url;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_viewflow_two);
		selectedColor = getResources().getColor(R.color.common_title_color);
		Intent intent = getIntent();
		if(intent != null) {
			// A data URI takes precedence over the extras. In that case url and limit stay at
			// their defaults.
			Uri data = getIntent().getData();
			if(data != null) {
				try {
				    String e = data.getQueryParameter("CATE_ID");
					cateId = Integer.valueOf(e);
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				title = data.getQueryParameter("TITLE");
			} else {
				url = intent.getStringExtra("URL");
				cateId = intent.getIntExtra("CATE_ID", 0);
				title = intent.getStringExtra("TITLE");
				limit  = intent.getIntExtra("LIMIT_LIST_COUNT", Integer.MAX_VALUE);
			}
			
			// Existing non-empty values are kept. An absent extra writes null, which the next
			// launch will again treat as unset.
			if("".equals(DeviceInfo.cuid) || DeviceInfo.cuid == null) //cuid not set yet, take it from the intent
                DeviceInfo.cuid =  intent.getStringExtra("baidu_launcher_cuid");
		    if("".equals(DeviceInfo.actId) || DeviceInfo.actId == null) //actId not set yet, take it from the intent
                DeviceInfo.actId =  intent.getStringExtra("act_id");
		    String tempChannel = intent.getStringExtra("chl");
		    // The channel is replaced only when the extra is present, so an absent "chl" never
		    // clears it.
		    if(tempChannel != null && ("".equals(DeviceInfo.channel) || DeviceInfo.channel == null))
		        DeviceInfo.channel = tempChannel;
		}
		// loadUpdateInfo must come after parsing, because it writes title into the top bar.
		loadUpdateInfo();
		initViewPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press while a waiting dialog shows only cancels the dialog and consumes
        // the key. A later back press closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && WaitingView.isShow()) {
            WaitingView.cancelProgress();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    private void loadUpdateInfo() {
        Button backBtn = (Button) findViewById(R.id.market_nav_back);
        if(backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView viewTitle = (TextView) findViewById(R.id.market_nav_title);
        if(viewTitle != null) {
            viewTitle.setText(title);
        }
        ActivityTopBarHelper.setBackClickListener(this, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }   
    
    private void closeActivity() {
        finish();
    }

	private void initViewPager(){
	    titleResIds =  new int[]{
	            R.string.market_soft_category_new,
	            R.string.market_soft_category_rank
	    };
	    pagerAdapter = createPagerAdapter();
	    viewPager = (CustomViewPager) findViewById(R.id.market_viewflow);
	    // ViewPager treats any limit below 1 as 1, so both pages of this two-page pager stay
	    // attached.
	    viewPager.setOffscreenPageLimit(0);
	    viewPager.setAdapter(pagerAdapter);
	    viewPager.requestFocus();
	    viewPager.setCurrentItem(currentPage);
	    tabNewView = (TextView) findViewById(R.id.tab1);
	    tabRankView = (TextView) findViewById(R.id.tab2);
	    tabNewView.setText(R.string.market_soft_category_new);
	    tabRankView.setText(R.string.market_soft_category_rank);
	    
	    // Tab clicks update the tabs at once and switch pages without animation. onPageSelected
	    // then calls updateTabs again with the same index, which is harmless.
	    tabNewView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabs(0);
                viewPager.setCurrentItem(0, false);
            }
	        
        });
	    tabRankView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTabs(1);
                viewPager.setCurrentItem(1, false);
            }
            
        });
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {               
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                updateTabs(arg0);
            }
	       
	    });
	    // Sets the initial highlight to match currentPage 0, because setCurrentItem to the page
	    // already shown does not fire onPageSelected.
	    updateTabs(0);	    
	}
	
	/**
	 * pageViews gets one page for each tab: the new list, then the rank list with its indexes.
	 */
	private PagerAdapter createPagerAdapter(){
            // Both pages are built eagerly, and each calls loadMore, so both lists start loading
            // when the activity is created, not when a tab is shown.
            View v = createPageView(this, 0, "", false);
            pageViews.add(v);
            pageViews.add(createPageView(this, 1, "", true));
            return new PagerAdapter() {
                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    // Matches by identity because instantiateItem returns the page view itself as
                    // its key object.
                    return arg0 == arg1;
                }

                @Override
                public int getCount() {
                    return pageViews.size();
                }

                @Override
                public void destroyItem(ViewGroup container, int position,
                        Object object) {
                    // pageViews holds the views for the whole activity. Destroying a page only
                    // detaches its view, so reattaching it reuses the same list and its loaded
                    // data.
                    container.removeView(pageViews.get(position));
                }

                @Override
                public int getItemPosition(Object object) {
                    return super.getItemPosition(object);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(pageViews.get(position));
                    return pageViews.get(position);
                }           

            };
        
	}

    View createPageView(Context context, int index, String url, boolean showIndex) {
        // Delegates with catagoryCount 0 and groupCount 1.
        return createPageView(context, index, url, showIndex, 0, 1);
    }
	
	View createPageView(Context context, int index, String url, boolean showIndex, int catagoryCount, int groupCount) {
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView = inflater.inflate(R.layout.market_list_view_pulltorefresh, null);
        ListView listView = (ListView)gridView.findViewById(R.id.market_scroll_tab_1);
        listView.setBackgroundResource(R.drawable.market_list_item_background_pressed);
        // The adapter receives cateId at construction, so it must already hold its parsed value
        // when this runs.
        HotOneColAdapter listViewManager = new HotOneColAdapter(context, listView, "http://api.market.example/", cateId, -1);
        listViewManager.setShowIndex(showIndex);
        listViewManager.setAutoLoad(true);
        listViewManager.setPrefetchEnabled(true);
        // Caps the list at limit items; the default Integer.MAX_VALUE leaves it uncapped.
        listViewManager.setMaxCount(limit);
        listViewManager.loadMore();
        listView.setFocusable(true);
        listView.requestFocus();
		return gridView;
	}
    
    private void setLeftTabSelected(Context context, boolean selected) {
        tabNewView.setBackgroundDrawable(selected ? 
                context.getResources().getDrawable(R.drawable.myphone_seclevel_tab_left_selected) :
                context.getResources().getDrawable(R.drawable.myphone_seclevel_tab_left));
        // The selected tab gets white text on the selected drawable. The unselected tab uses
        // common_title_color.
        tabNewView.setTextColor(selected ?
                Color.WHITE : selectedColor);
    }
    
    private void setRightTabSelected(Context context, boolean selected) {
        tabRankView.setBackgroundDrawable(selected ? 
                context.getResources().getDrawable(R.drawable.myphone_seclevel_tab_right_selected) :
                context.getResources().getDrawable(R.drawable.myphone_seclevel_tab_right));
        tabRankView.setTextColor(selected ?
                Color.WHITE : selectedColor);
    }
    
    private void updateTabs(int selected) {
       // Page 0 highlights the left tab and page 1 the right one. With only two pages and
       // non-negative indexes, the modulo never leaves 0 or 1.
       int s = selected % 2;
       if(0 == s) {
           setLeftTabSelected(this, true);
           setRightTabSelected(this, false);
       } else if(1 == s) {
           setLeftTabSelected(this, false);
           setRightTabSelected(this, true);
       }
    }
}
