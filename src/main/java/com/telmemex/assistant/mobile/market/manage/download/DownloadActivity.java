/*
 * Shows the download manager screen. onCreate activates DownloadMgr with this activity, inflates
 * the layout, finds the expandable list, sets the top-bar title and its tap handler, and then
 * gives the list to a new DownloadExpandableListAdapter that fills and refreshes it. The back key
 * and a title tap follow the same rule. If the screen was opened from the notification and
 * FlowModeConfig.stateFlag is false, the whole app exits through PandaSpace.activityExit;
 * otherwise only this activity finishes.
 */
package com.telmemex.assistant.mobile.market.manage.download;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;

/**
 * 界面 - 下载管理
 * 
 */
public class DownloadActivity extends NdAnalyticsActivity implements EventCenter.EventListener2{

    
    ExpandableListView listView;

    DownloadExpandableListAdapter adapter;
    
    private boolean fromNotify;//是否从通知栏跳转而来
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadMgr.activate(this);
        setContentView(R.layout.market_download);

        // Must run before initAdapter, because it assigns listView, which setupListView receives;
        // with the order swapped the adapter would be handed null.
        loadUpdateInfo();
        initTitle();
        setupTitleClick();
        initAdapter();
        // Reading the extra last is enough, because the title and back handlers only read
        // fromNotify when they fire, after onCreate has returned.
        fromNotify = getIntent().getBooleanExtra("isFromNotify",false);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void loadUpdateInfo() {
        listView = (ExpandableListView) findViewById(R.id.market_download_task_view);
    }

    void initAdapter() {
        adapter = new DownloadExpandableListAdapter(this);
        adapter.setupListView(listView);
    }

    void initTitle() {
        ActivityTopBarHelper.setTitleResource(this, R.string.market_download_label_title);
    }
    
    
    /**
     * 初始化单击标题事件：从通知栏进入时退出应用，否则结束当前Activity
     */
    private void setupTitleClick() {
         TextView title = (TextView) findViewById(R.id.market_top_title);
         if (title != null) {
             title.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View view) {
                     // Same exit rule as the back key in onKeyDown, so a title tap and the back
                     // key end the screen the same way.
                     if (fromNotify && !FlowModeConfig.stateFlag) {
                         PandaSpace.activityExit(DownloadActivity.this);
                     } else {
                         finish();
                     }
                 }
             });
         }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (fromNotify && !FlowModeConfig.stateFlag) {
                    PandaSpace.activityExit(DownloadActivity.this);
                } else {
                    finish();
                 }
                // Consuming the event keeps the default back handling from running on top of the
                // exit or finish chosen above.
                return true;
            default:
            return super.onKeyDown(keyCode, event);
        }
    }


}
