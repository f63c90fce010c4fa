/*
 * Lays out category entries two per row, with the left tile at index 2*position and the right tile
 * at 2*position+1. getView binds both tiles through a PairViewHolder and wires taps to
 * openMarketItem. openMarketItem builds an intent for the stored target activity or for
 * GameActivity, then starts it or routes it through the hosting MainActivity or GameMainActivity
 * as a child page. bindItemClick has to run before any tap so that the target activity and the
 * group values are set.
 */
package com.telmemex.assistant.mobile.market.soft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.CategoryInfo;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.main.MainActivity;

public class TwoColumnAdapter extends AppListAdapter {
	
	private Class targetActivity;
	/**
	 * These are set only through bindItemClick and are read by openMarketItem on every tap.
	 */
	private int groupId, groupType;
	
	public TwoColumnAdapter(Context context, String categoryId) {
		super(context,categoryId);
	}
	
	public TwoColumnAdapter(Context context, String categoryId, boolean setCache) {
		super(context,categoryId,setCache);
	}
	
	@Override
	public void bindItemClick(Class targetActivity, int groupId, int groupType) {
		this.targetActivity = targetActivity;
		this.groupId = groupId;
		this.groupType = groupType;
	}

	
	public void openMarketItem(CategoryInfo item) {
		String url = item.getDescription();
		String title = item.getCategoryName();
		// Category 999 replaces the target intent before any extras are added, so either intent
		// carries URL, TITLE and CATE_ID.
		Intent intent = new Intent(context, targetActivity);
		if(item.getCategoryId()==999){//游戏分类
			intent = new Intent(context, GameActivity.class);
		}
		intent.putExtra("URL", url);
		intent.putExtra("TITLE", title);
		intent.putExtra("CATE_ID", item.getCategoryId());
		// A negative groupId starts the intent straight from the adapter's context.
		if(groupId < 0) {
			context.startActivity(intent);
		}
		intent.putExtra("GROUPID", groupId);
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			// When the context is an embedded child activity, its parent decides how the page is
			// shown, and parents of other types open nothing.
			Activity parent = activity.getParent();
			if(parent instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity)parent;
				mainActivity.showChildActivity(groupId, groupType, intent);
			} else if(parent instanceof GameMainActivity) {
				GameMainActivity gameActivity = (GameMainActivity)parent;
				gameActivity.pushPage(groupId, groupType, intent);
			}
		}
	}
	
	
    @Override
    public int getCount() {
        if(items!=null) {
             // This rounds up: 5 items give 3 rows, and the last row holds only a left tile.
             return (items.size()+1)/2;
        }else {
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        PairViewHolder holder = null;
        
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.market_sort_item2, null);
            holder = new PairViewHolder();
            holder.layout1 = convertView.findViewById(R.id.market_layout1);
            holder.icon1 = (ImageView)convertView.findViewById(R.id.market_icon1);
            holder.name1 = (TextView)convertView.findViewById(R.id.market_name1);
            holder.layout2 = convertView.findViewById(R.id.market_layout2);
            holder.icon2 = (ImageView)convertView.findViewById(R.id.market_icon2);
            holder.name2 = (TextView)convertView.findViewById(R.id.market_name2);
            convertView.setTag(holder);
        } else {
            holder = (PairViewHolder)convertView.getTag();
        }
        
        // The left tile always exists, because getCount never yields a row past the last item.
        // With 5 items, row 2 starts at index 4.
        final CategoryInfo item = items.get(position*2);
        holder.name1.setText(Html.fromHtml(item.getCategoryName()));
        //special handing for game zone
        if(item.getCategoryId()==999) {			
			boolean isRestrict = FlowModeConfig.saveFlowMode && !FlowModeConfig.wifiConnected;
			if(!isRestrict) {//非流量模式
				holder.icon1.setImageResource(R.drawable.market_category_game);
			} else {
				holder.icon1.setImageResource(R.drawable.market_icon_default);
			}	
		}else{
			// The placeholder is drawn first, so a reused row does not show the previous item's
			// icon while the new one loads.
			holder.icon1.setTag(item.getIconUrl());
	        holder.icon1.setImageResource(R.drawable.market_icon_default); 
	        loadIcon(item.getIconUrl(), holder.icon1);
		}
				       
        holder.layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMarketItem(item);
			}
		});
        
        final int index = position*2+1;
        // An odd item count leaves the last row's right tile empty. The tile is hidden but keeps
        // its space, and its listener is cleared so that the recycled view cannot open the old
        // item.
        if(index >= items.size()) {
        	holder.layout2.setVisibility(View.INVISIBLE);
        	holder.layout2.setOnClickListener(null);
        } else {
        	// Visibility is restored because this row may have been recycled from a last row that
        	// hid the tile.
        	holder.layout2.setVisibility(View.VISIBLE);
        	final CategoryInfo item2 = items.get(index);
        	holder.name2.setText(Html.fromHtml(item2.getCategoryName()));
        	holder.icon2.setTag(item2.getIconUrl());
        	holder.icon2.setImageResource(R.drawable.market_icon_default);
            loadIcon(item2.getIconUrl(), holder.icon2);
            holder.layout2.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				openMarketItem(item2);
    			}
    		});
        }
        return convertView;
    }
    
    /**
     * Holds the views of both tiles, looked up once when the row is inflated and then reused
     * through the row's tag.
     */
    class PairViewHolder {
    	View layout1, layout2;
    	ImageView icon1, icon2;
    	TextView name1, name2;
    }

    
    @Override
    void loadIcon(String url, ImageView view) {
		// A new loader is created for each call and is given the view and the default icon
		// drawable.
		ViewImageLoader loader = new ViewImageLoader(context, view, R.drawable.market_icon_default);
		loader.loadUrl(context, url);
	}

}
