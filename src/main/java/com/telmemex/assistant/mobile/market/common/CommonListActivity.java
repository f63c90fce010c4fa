/*
 * Screen that shows a list loaded from a URL passed in the starting intent, under the title from
 * the intent's title extra. onCreate reads the title, the URL and an optional empty-list text, and
 * loadUpdateInfo then binds a RecommendListAdapter to the list view and asks for the first page.
 */
package com.telmemex.assistant.mobile.market.common;

import android.os.Bundle;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

public class CommonListActivity extends NdAnalyticsActivity {

    public static String NO_DATA_KEY = "NO_DATA";

    String url;

    String noDataValue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_title_listview2);
        ActivityTopBarHelper.setTitleText(this, getIntent().getStringExtra("TITLE"));
        url = getIntent().getStringExtra("URL");

        // May be null; the adapter then shows its default empty text.
        noDataValue = getIntent().getStringExtra(NO_DATA_KEY);
        loadUpdateInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void loadUpdateInfo() {
        ListView listView = (ListView)findViewById(R.id.market_scroll_tab_1);
        RecommendListAdapter adapter = new RecommendListAdapter(CommonListActivity.this, listView, url);
        adapter.pageStep = 7;
        adapter.setEmptyText(noDataValue);
        adapter.loadMore();
    }

}
