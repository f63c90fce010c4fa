/*
 * Shows one topic as a header, holding an icon and HTML tag text, above an app list. Both come
 * from a single TagLoader request for the URL extra, and the title bar takes its text from that
 * URL's "title" parameter. onCreate's order matters: the header is inflated before setupList adds
 * it to the list, and setupList sets loadingHelper before loadTopic uses it. Back, from the key or
 * the title bar, pops this page from a MainActivity or GameMainActivity parent when groupId is
 * nonzero, and finishes otherwise.
 */
package com.telmemex.assistant.mobile.market.soft;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.CategoryInfo;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.common.RecommendListAdapter;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.support.TagLoader;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.util.List;

public class TopicActivity extends NdAnalyticsActivity {
    String url;
	/**
	 * Defaults to 0 when the GROUPID extra is absent, which makes returnToTab simply finish.
	 */
	int groupId;
	
	View headerView;
	LoadingPanel loadingHelper;
    RecommendListAdapter listManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_title_listview);
		url = getIntent().getStringExtra("URL");
		groupId = getIntent().getIntExtra("GROUPID", 0);
		
		initTitleBar();
		
		loadUpdateInfo();
		setupList();
		loadTopic();
	}
	
	private void loadTopic(){
		// Shown on every attempt, including retries from the failure panel.
		loadingHelper.showLoading();
		TagLoader.loadTags(TopicActivity.this, url, new TagLoader.TagLoadCallback(){
			@Override
			public void onTagLoaded(TagLoader.TagResult result, boolean iscache) {
				// A missing result, tag or item list each counts as failure. The retry listener
				// runs the whole request again.
				if(result == null
						|| result.tag == null
						|| result.items == null) {
					loadingHelper.showFailed(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadTopic();
						}
					});
					return;
				}
				
				showHeader(result.tag);
				// The cache flag is passed through so the list adapter can tell cached pages from
				// fresh ones.
				showTopicItems(result.items, iscache);
			}		
		});
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToTab();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	private void initTitleBar() {
	    ActivityTopBarHelper.setTitleTextWithAction(this, parseTitle(url), new ActivityTopBarHelper.TitleAction() {
            
            @Override
            public void perform() {
                returnToTab();
            }
        });
	}

	private void returnToTab() {
	    Activity parentActivity = getParent();
	    // Pops only when the parent is a known tab host and a group id was given. In every other
	    // case, including a standalone launch with no parent, the activity just finishes.
	    if( parentActivity instanceof MainActivity && groupId != 0) {
	        ((MainActivity) parentActivity).popChildPage(groupId, R.string.market_soft_topic_app, true);
	    } else if( parentActivity instanceof GameMainActivity && groupId != 0) {
	        ((GameMainActivity) parentActivity).popPage(groupId, R.string.market_soft_topic_app, true);
	    } else {
            finish();
        }
	}
	
	String parseTitle(String url) {
		UrlBuilder builder = new UrlBuilder(url);
		// Takes the title query parameter of url as parsed by UrlBuilder.
		return builder.getParam("title");
	}
	
	void loadUpdateInfo(){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.market_sort_head_item, null);
	}
	
	void setupList() {
		ListView listView = (ListView)findViewById(R.id.market_scroll_tab_1);
		// The header is added before RecommendListAdapter is built on this list, whose status view
		// then serves as loadingHelper.
		listView.addHeaderView(headerView);	
		listManager = new RecommendListAdapter(this, listView, url);
		loadingHelper = listManager.getStatusView();
		listView.setFocusable(true);
		listView.requestFocus();
	}

	void showHeader(CategoryInfo info) {
		if (info == null) {
			return;
		}
		ImageView iconView = (ImageView)headerView.findViewById(R.id.market_icon);
		TextView tagView = (TextView) headerView.findViewById(R.id.market_desribe);
		
		// A parse failure leaves the header text as it was, and the icon below still loads.
		try { // the tag text is HTML from the server and may fail to parse
		    tagView.setText(Html.fromHtml(info.getTag()));
        } catch (Exception e) {
            e.printStackTrace();
        }
	    
        // Starts with the default icon, which stays in place if loading the URL produces no image.
        new ViewImageLoader(this,
        iconView, R.drawable.market_icon_default).loadUrl(this, info.getIconUrl());
	}
	
	void showTopicItems(List<AppBean> items, boolean fromCache) {
		listManager.appendPage(items, fromCache, 0);
	}
}
