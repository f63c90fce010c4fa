/*
 * Shows one game's gifts. It parses the game from the "game_json" intent extra, builds a header
 * for it and a GameGiftAdapter linked to that header, then has the adapter load the game's details
 * in the background.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.GameBean;

import org.json.JSONException;

public class GameGiftDetailActivity extends NdAnalyticsActivity {

	private TextView backView;
	ListView giftListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		GameBean game = null;
		try {
			// If parsing throws JSONException, the stack trace is printed and game stays null.
			game = GameBean.fromJson(getIntent().getStringExtra("game_json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.market_gift_game_gift_detail);
		
		TextView titleTextView = (TextView) findViewById(R.id.market_nav_title);
		titleTextView.setText(R.string.market_game_center);
		
		backView = (TextView) findViewById(R.id.market_nav_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		giftListView = (ListView) findViewById(R.id.game_gift_detail_lists);
		GameGiftHeaderView headerView2 = new GameGiftHeaderView(GameGiftDetailActivity.this);
		headerView2.setGameBean(game);
		// On older Android releases, ListView accepts header views only before setAdapter, so the
		// header is added first.
		giftListView.addHeaderView(headerView2);
		GameGiftAdapter giftAdapter = new GameGiftAdapter(this, giftListView, null);
		giftAdapter.setHeaderView(headerView2);
		game.clearGifts();
		// Details arrive on a worker thread; when they do, showGameDetail appends the gifts and
		// rebuilds this header again.
		giftAdapter.loadGameDetail(game);
		giftListView.setAdapter(giftAdapter);
		// A cache color hint of 0 (transparent) keeps the list from drawing a solid background
		// while scrolling.
		giftListView.setCacheColorHint(0);
	}
	
}
