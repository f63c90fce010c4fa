/*
 * Pull-to-refresh list that keeps the adapter passed to setAdapter in a field cast to
 * GameGiftAdapter2, so any adapter given to it must be of that type.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

public class GiftListView extends PullToRefreshListView {
	
	GameGiftAdapter2 adapter;
	
	@Override
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = (GameGiftAdapter2) adapter;
	}
	
	public GiftListView(Context context) {
		super(context);
	}
    public GiftListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	this.mContext = context;
    }
	
}
