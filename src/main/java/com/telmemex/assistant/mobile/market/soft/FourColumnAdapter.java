/*
 * Lays out category entries as rows of four tiles in a list, and each tile shows a name and an
 * icon and opens the category's page when tapped. getCount turns the item count into a row count.
 * getView maps a row position to four consecutive items and passes each one to bindItem through a
 * RowHolder of four ItemHolder slots. bindItemClick must be called before any tile is tapped,
 * because openMarketItem builds its intent from the target activity and the group values that it
 * stores.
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

import java.util.ArrayList;
import java.util.List;

public class FourColumnAdapter extends AppListAdapter {
	
	/**
	 * These are set only through bindItemClick, and openMarketItem reads them on every tap.
	 */
	private Class targetActivity;
	private int groupId, groupType;
	
	public FourColumnAdapter(Context context, String categoryId, boolean setCache) {
		super(context, categoryId, setCache);
	}
	
	@Override
	public void bindItemClick(Class targetActivity, int groupId, int groupType) {
		this.targetActivity = targetActivity;
		this.groupId = groupId;
		this.groupType = groupType;
	}
	
	/**
	 * Category id 999 opens GameActivity instead of targetActivity. A negative groupId starts the
	 * intent directly; otherwise it is pushed as a child page of a MainActivity or GameMainActivity
	 * host, and other hosts open nothing.
	 */
	public void openMarketItem(CategoryInfo item) {
		String url = item.getDescription();
		String title = item.getCategoryName();
		// The target intent is built first and is replaced for category 999, so the URL, TITLE and
		// CATE_ID extras below are added to whichever intent was chosen.
		Intent intent = new Intent(context, targetActivity);
		if(item.getCategoryId()==999){//游戏分类
			intent = new Intent(context, GameActivity.class);
		}
		intent.putExtra("URL", url);
		intent.putExtra("TITLE", title);
		intent.putExtra("CATE_ID", item.getCategoryId());
		// The return keeps a directly started intent from also reaching the host-page routing
		// below.
		if(groupId < 0) {
			context.startActivity(intent);
			return;
		}
		// GROUPID is added only on the hosted path, so activities started directly never receive
		// it.
		intent.putExtra("GROUPID", groupId);
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			// getParent is the enclosing activity when this context runs as an embedded child; a
			// null parent matches neither check, so nothing opens.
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
		if(items != null) {
             // This is ceiling division by four: 9 items give (9+3)/4 = 3 rows, 8 items give 2
             // rows, and 0 items give 0 rows.
             return (items.size()+getColumnCount()-1)/getColumnCount();
        } else {
            return 0;
        }
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        RowHolder holder = null;
        // A new row is inflated and its four slots are bound once; a recycled row reuses the
        // holder stored in its tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.market_category_item_col_4, null);
            holder = new RowHolder();
            holder.initItems(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder)convertView.getTag();
        }
        // A recycled row may still show tiles from a fuller row, so slots 2 to 4 are hidden first.
        // Slot 1 is left alone because every row holds at least one item, and bindItem makes each
        // filled slot visible again.
        holder.hideExtraItems();
        for(int i=0; i< getColumnCount(); ++i) {
        	// Row 2 covers indices 8 to 11; with 9 items only index 8 exists, so the loop binds
        	// one tile and stops.
        	int index = getColumnCount() * position + i;
        	if(index >= items.size()) {
        		break;
        	}
        	CategoryInfo item = items.get(index);
        	bindItem(holder.getItemHolder(i), item);
        }
        return convertView;
	}
	
	private void bindItem(ItemHolder holder, final CategoryInfo item) {
		// getItemHolder returns null for a slot index outside 0 to 3, and the getView loop never
		// asks for one.
		if(holder == null) {
			return;
		}
		holder.itemLayout.setVisibility(View.VISIBLE);
		holder.name.setText(Html.fromHtml(item.getCategoryName()));
        if(item.getCategoryId()==999) {//游戏
        	// The game tile shows its bundled artwork unless flow-saving mode is on and wifi is
        	// off. In that case it shows the default icon, and no icon load is started.
        	boolean isRestrict = FlowModeConfig.saveFlowMode && !FlowModeConfig.wifiConnected;
        	if(!isRestrict) {//非流量模式
        		holder.icon.setImageResource(R.drawable.market_category_game);
			} else {
				holder.icon.setImageResource(R.drawable.market_icon_default);
			}
        } else {
        	// The URL tag is set and the placeholder is drawn before the load starts, so a
        	// recycled ImageView does not keep showing the previous item's picture.
        	holder.icon.setTag(item.getIconUrl());
        	holder.icon.setImageResource(R.drawable.market_icon_default);
        	loadIcon(item.getIconUrl(), holder.icon);
        }
		// A new listener is set on every bind and replaces the one from this tile's previous item.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMarketItem(item);
			}
		});
	}
	
	@Override
	void loadIcon(String url, ImageView view) {
		// A new loader is created for each call and is given the view and the default icon
		// drawable.
		ViewImageLoader loader = new ViewImageLoader(context, view, R.drawable.market_icon_default);
		loader.loadUrl(context, url);
	}
	
	private int getColumnCount() {
		// The count is fixed at four, which matches the four slot containers in
		// market_category_item_col_4.
		return 4;
	}
	
	static private class RowHolder {
		/**
		 * initItems fills this list in slot order, so list index i is tile i of the row.
		 */
		List<ItemHolder> items = new ArrayList<FourColumnAdapter.ItemHolder>();
		
		private void hideExtraItems() {
			for(int i=1; i<items.size(); ++i) {
				items.get(i).itemLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * This must run once on a freshly inflated row before getItemHolder or hideExtraItems is
		 * used.
		 */
		private void initItems(View itemsView) {
			ItemHolder item;
			item = new ItemHolder();
			item.bindSlot1(itemsView);
			items.add(item);
			item = new ItemHolder();
			item.bindSlot2(itemsView);
			items.add(item);
			item = new ItemHolder();
			item.bindSlot3(itemsView);
			items.add(item);
			item = new ItemHolder();
			item.bindSlot4(itemsView);
			items.add(item);
		}
		
		private ItemHolder getItemHolder(int index) {
			if(index >= 0 && index < items.size()) {
				return items.get(index);
			} else {
				return null;
			}
	    }
	}
	
	/**
	 * Holds one tile's container, icon and label. The bindSlot methods differ only in the
	 * container id they look up, and each finds the icon and the label inside that container.
	 */
	static private class ItemHolder {
		ImageView icon;
		TextView name;
		View itemLayout;
		
		void bindSlot1(View itemsView) {
			itemLayout = itemsView.findViewById(R.id.item_1);
			icon = (ImageView)itemLayout.findViewById(R.id.item_icon);
			name = (TextView)itemLayout.findViewById(R.id.item_text);
		}
		void bindSlot2(View itemsView) {
			itemLayout = itemsView.findViewById(R.id.item_2);
			icon = (ImageView)itemLayout.findViewById(R.id.item_icon);
			name = (TextView)itemLayout.findViewById(R.id.item_text);
		}
		void bindSlot3(View itemsView) {
			itemLayout = itemsView.findViewById(R.id.item_3);
			icon = (ImageView)itemLayout.findViewById(R.id.item_icon);
			name = (TextView)itemLayout.findViewById(R.id.item_text);
		}
		void bindSlot4(View itemsView) {
			itemLayout = itemsView.findViewById(R.id.item_4);
			icon = (ImageView)itemLayout.findViewById(R.id.item_icon);
			name = (TextView)itemLayout.findViewById(R.id.item_text);
		}
	}

}
