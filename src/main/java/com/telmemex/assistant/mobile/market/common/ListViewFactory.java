/*
 * Static builders for the market's list pages: each creates or inflates a ListView, builds the
 * matching adapter around it, configures it and returns the view to place on screen. The two
 * app-list builders wrap a new HeaderListView in a centered, full-size LinearLayout. The focus and
 * category builders inflate the pull-to-refresh layout and use its market_scroll_tab_1 list. Every
 * builder except createCategoryView calls loadMore after all setters, so the adapter is configured
 * before loading starts. The adapters themselves are not returned.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.common.HeaderListView;
import com.telmemex.assistant.mobile.market.focus.HotOneColAdapter;
import com.telmemex.assistant.mobile.market.listing.ListDataAdapter;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.soft.FourColumnAdapter;

public class ListViewFactory {

    public static View createListView(Context context, String categoryId,
            String refId, boolean showLocalOnly, int count,
            boolean prefetchEnabled, int mode, boolean cacheFirst,int pageStep,boolean autoLoad) {
        // The list gets categoryId, showLocalOnly and autoLoad. The adapter gets refId as its log
        // tag, plus mode.
        ListView listView = new HeaderListView(context, categoryId, showLocalOnly,autoLoad);
        listView.setFadingEdgeLength(0);
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(listView);

        
        AppListAdapter adapter = new AppListAdapter(context, listView, refId, mode);
        // pageStep is set directly; onItemClick2 and the download button use it to pick the
        // analytics event.
        adapter.pageStep=pageStep;
        adapter.setAutoLoad(autoLoad);
        adapter.setLocalOnly(showLocalOnly);
        adapter.setPrefetchEnabled(prefetchEnabled);
        adapter.setCacheFirst(cacheFirst);
        adapter.loadMore();
        return layout;
    }

    public static View createPullToRefreshView(Context context) {
        // Returns null for a null context. createFocusView and createCategoryView call
        // findViewById on the result, so they need a non-null context.
        if (context != null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            return mInflater.inflate(
                    R.layout.market_list_view_pulltorefresh,
                    null);
        } else {
            return null;
        }
    }

    public static View createFocusView(Context context, String refId,
            boolean cacheFirst,int pageStep,boolean autoLoad,boolean prefetchEnabled) {
        View view = createPullToRefreshView(context);
        ListView listView = (ListView) view
                .findViewById(R.id.market_scroll_tab_1);
        HotOneColAdapter adapter = new HotOneColAdapter(context, listView, refId);
        adapter.setAutoLoad(autoLoad);
        adapter.setCacheFirst(cacheFirst);
        adapter.setPrefetchEnabled(prefetchEnabled);
        adapter.pageStep=pageStep;
        adapter.loadMore();
        listView.setFocusable(true);
        listView.requestFocus();
        return view;
    }

    public static View createAppListView(Context context, String refId, String refId2,
            boolean cacheFirst, boolean prefetchEnabled,boolean autoLoad,int mode) {
        // Unlike createListView, the list gets no category id and local-only display off. The
        // adapter gets refId2 and mode.
        ListView listView = new HeaderListView(context, null, false, autoLoad);
        listView.setDivider(null);
        listView.setSelector(android.R.color.transparent);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(listView);


        ListDataAdapter adapter = new ListDataAdapter(context, listView,
                refId2,mode);
        adapter.setCacheFirst(cacheFirst);
        adapter.setPrefetchEnabled(prefetchEnabled);
        adapter.setAutoLoad(autoLoad);
        adapter.loadMore();

        return layout;
    }

    /**
     * No load is started here. Soft and game categories both open CategoryActivity, which tells
     * them apart by CATE_ID.
     */
    public static View createCategoryView(Context context,String refId, boolean appMode) {
        View view = createPullToRefreshView(context);
        ListView listView = (ListView) view
                .findViewById(R.id.market_scroll_tab_1);
        listView.setDivider(null);
        // The list is attached through setListView after construction, and clicks are bound to
        // CategoryActivity with -1 and the app-category title resource.
        FourColumnAdapter adapter = new FourColumnAdapter(context,refId, appMode);
        adapter.setListView(listView);
        adapter.bindItemClick(CategoryActivity.class, -1,
                R.string.market_soft_category_app);
        return view;
    }
}
