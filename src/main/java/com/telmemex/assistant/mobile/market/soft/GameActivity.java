/*
 * Shows a single list loaded from the URL extra through a TwoColumnAdapter, under a top bar titled
 * with a fixed string resource rather than the TITLE extra. Tapped items open CategoryActivity,
 * with -1 passed as the group id.
 */
package com.telmemex.assistant.mobile.market.soft;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

public class GameActivity extends NdAnalyticsActivity {
    private String url;
    private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_game);
		this.title = getIntent().getStringExtra("TITLE");	
		this.url = getIntent().getStringExtra("URL");
		loadUpdateInfo();

		loadList(url);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The first back press while a waiting dialog shows only cancels the dialog. Any later
		// back press finishes the activity, as the top-bar back button does.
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
	
	private void loadUpdateInfo(){	    
        ActivityTopBarHelper.setTitleResource(this, R.string.market_name_game);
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
	
	void loadList(String url){
		ListView listView = (ListView)findViewById(R.id.market_scroll_tab_1);
		TwoColumnAdapter listViewManager = new TwoColumnAdapter(this, url, false);
		// setListView must come before bindItemClick, which installs its click listener on the
		// attached list.
		listViewManager.setListView(listView);
		listViewManager.bindItemClick(CategoryActivity.class, -1, R.string.market_soft_category_app);
	}
}
