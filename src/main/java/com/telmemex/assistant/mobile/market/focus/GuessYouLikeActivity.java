/*
 * Shows one recommendation list whose adapter loads six entries per page, with both the title
 * action and the back key leaving through loadUpdateInfo. When the activity is hosted in
 * MainActivity or GameMainActivity and the GROUPID extra is non-zero, the parent pops the child
 * page; otherwise the activity simply finishes.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.common.HeaderListView;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.support.RequestUrls;

public class GuessYouLikeActivity extends NdAnalyticsActivity {
	Context context;
	LinearLayout contentLayout;
	int groupId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.market_guessyoulike);
		// Becomes 0 when the extra is absent, which makes loadUpdateInfo finish the activity
		// instead of asking a parent to pop the page.
		groupId = getIntent().getIntExtra("GROUPID", 0);
		initContent();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed through loadUpdateInfo, so the default back handling
		// never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			loadUpdateInfo();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void loadUpdateInfo(){
		Activity parent = getParent();
		// instanceof is false for a null parent, so a stand-alone launch falls through to finish.
		if (parent instanceof MainActivity && this.groupId != 0) {
			MainActivity parentMainActivity = (MainActivity) parent;
			parentMainActivity.popChildPage(this.groupId, R.string.market_foucs_recommend, true);
		} else if(parent instanceof GameMainActivity && this.groupId != 0) {
			GameMainActivity parentMainActivity = (GameMainActivity) parent;
			parentMainActivity.popPage(this.groupId, R.string.market_foucs_recommend, true);
		} else {
			finish();
		}
	}
	
	private void initContent(){
		ActivityTopBarHelper.setTitleWithAction(this,
				R.string.market_detail_tab_recommend, new ActivityTopBarHelper.TitleAction() {
					@Override
					public void perform() {
						loadUpdateInfo();
					}
				});
		this.contentLayout = (LinearLayout) findViewById(R.id.market_content);
		// Passes the places URL built with 46 as the list key and the service URL built with 1 as
		// the id, with index numbers and prefetch both turned off.
		LinearLayout recommendView = createRecommendView(this, RequestUrls.buildDefaultPlacesUrl(46), RequestUrls.buildServiceUrl(1), false, -1, false);
		this.contentLayout.addView(recommendView);
	}
	
	private LinearLayout createRecommendView(Context context, String listKey, String id,
			boolean showNumber, int source, boolean isFloat) {
		HeaderListView listView = new HeaderListView(context, listKey, false,
				showNumber);
		LinearLayout view = new LinearLayout(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		view.setGravity(Gravity.CENTER);
		view.addView(listView);

		RecommendListAdapter listAdapter = new RecommendListAdapter(context,
				listView, id);
		listAdapter.setShowIndex(showNumber);
		// These settings are applied before loadMore, so the first load already uses them.
		listAdapter.pageStep = 6;
		listAdapter.setPrefetchEnabled(isFloat);
		listAdapter.loadMore();

		return view;
	}
}
