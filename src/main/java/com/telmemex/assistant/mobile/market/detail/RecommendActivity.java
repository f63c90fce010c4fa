/*
 * Shows a titled recommendation list for one identifier passed in the Intent. onCreate and
 * onNewIntent both run setupView, which sets the title (falling back to a string resource), wires
 * the back button to finish, and reads identifier and ISAPPSTORE. A missing identifier shows an
 * error toast and closes the screen; otherwise loadUpdateInfo fills the list.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

public class RecommendActivity extends NdAnalyticsActivity {
    public static String NO_DATA_VALUE = "NO_DATA";
    String identifier;
    String title = null;
    private boolean isAppStore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_title_listview2);
        setupView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, setupView's getIntent calls would keep reading the extras from the
        // first launch.
        setIntent(intent);
        setupView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void loadUpdateInfo() {
        // Each call builds a new RecommendSection over the same ListView. The ISAPPSTORE flag,
        // true when absent, becomes its auto-load setting.
        ListView listView = (ListView)findViewById(R.id.market_scroll_tab_1);

        RecommendSection section = new RecommendSection(this,listView,"http://api.market.example/");
        section.setPackageName(identifier);
        section.setAutoLoad(isAppStore);
        section.loadMore();
    }

    void setupView() {
        String str = getIntent().getStringExtra("TITLE");
        if (TextUtils.isEmpty(str)) {
            str = getResources().getString(R.string.market_foucs_recommend_list);
        }
        Button b = (Button) findViewById(R.id.market_nav_back);
        // The null checks cover a layout without the back button or title view.
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView tv = (TextView) findViewById(R.id.market_nav_title);
        if (tv != null) {
            tv.setText(str);
        }

        identifier = getIntent().getStringExtra("identifier");
        isAppStore = getIntent().getBooleanExtra("ISAPPSTORE", true);
        if (TextUtils.isEmpty(identifier)) {
            Toast.makeText(this, getResources().getString(R.string.market_common_request_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            loadUpdateInfo();
        }
    }

}
