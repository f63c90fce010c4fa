/*
 * Screen listing the user's saved gifts. It sets the title, makes the back button finish the
 * activity, and hands the list to MyGiftAdapter, calling loadMyGifts before setAdapter.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

public class MyGiftCenterActivity extends NdAnalyticsActivity implements View.OnClickListener {
	
	TextView titleView;
	TextView backView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_gift_mygift);
		titleView = (TextView) findViewById(R.id.market_nav_title);
		titleView.setText(getResources().getText(R.string.market_gift_mygift_title));
		backView = (TextView) findViewById(R.id.market_nav_back);
		backView.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.market_comment_all);
		// A transparent cache hint stops the list from drawing a solid background while scrolling.
		listView.setCacheColorHint(0);
		MyGiftAdapter giftAdapter = new MyGiftAdapter(this,listView);
		giftAdapter.loadMyGifts();
		listView.setAdapter(giftAdapter);
	}

	@Override
	public void onClick(View v) {
		// The activity listens only to the back button, and the id check makes any other view's
		// click do nothing.
		if(v.getId() == backView.getId()) {
			finish();
		}
		
	}

}
