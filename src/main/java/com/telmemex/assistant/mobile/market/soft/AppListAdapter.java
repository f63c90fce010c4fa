/*
 * Fetches the category list with MarketApi on a cached worker thread and applies the result on the
 * main thread, swapping the whole items list and redrawing. The first load starts in the
 * constructor, before any ListView is attached, so the result handlers must tolerate a null
 * listView. setListView has to run before bindItemClick, which uses listView directly. A
 * pull-to-refresh list adds a second path through refresh, which the list's state listener
 * triggers.
 */
package com.telmemex.assistant.mobile.market.soft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.CategoryInfo;
import com.telmemex.assistant.mobile.market.common.FooterView;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists categories fetched by MarketApi on a background thread and applied on the main thread. A
 * loading panel shows while the list is empty, and the footer shows otherwise.
 */
@SuppressWarnings("rawtypes")
public class AppListAdapter extends BaseAdapter {
	Context context;
	ListView listView;
	/**
	 * Starts empty, so the first loadData shows the full loading panel. A successful fetch
	 * replaces the whole list rather than appending to it.
	 */
	List<CategoryInfo> items = new ArrayList<CategoryInfo>();
	String categoryUrl;
	FooterView footer;
	LoadingPanel emptyView;
	LayoutInflater inflater;
	/**
	 * Chooses the last argument to getCategories: -1 when true and -2 when false. Both calls pass
	 * 10 as the middle argument.
	 */
	private boolean useNewOrder = true;

	class AppViewHolder {
		ImageView icon;
		TextView name;
		TextView desc;

		/**
		 * Stays -1 until getView binds the holder to a row.
		 */
		int position = -1;
	}
	public AppListAdapter(Context context, String url) {
		this.context = context;
		this.categoryUrl = url;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = new FooterView(inflater);
		emptyView = new LoadingPanel(context);
		loadData(url);
	}
	
    public AppListAdapter(Context context, String url, boolean useNewOrder) {
        this.context = context;
        this.categoryUrl = url;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = new FooterView(inflater);
        emptyView = new LoadingPanel(context);
        this.useNewOrder = useNewOrder;
        loadData(url);
    }

	void loadData(final String url) {		
		// An empty list shows the full-screen loading panel. A list that already has rows keeps
		// them and shows the footer's waiting state instead.
		if (items.isEmpty()) {
			emptyView.showLoading();
		} else {
			footer.showWaiting();
		}

        ThreadUtils.executeCached(new Runnable() {
            public void run() {
                final List<CategoryInfo> list = useNewOrder ? MarketApi.getCategories(context, 10, -1) : MarketApi.getCategories(context, 10, -2);
                AppGlobals.postToMainThread(new Runnable() {
                    public void run() {
                        // A null list means the fetch failed. The retry listener calls loadData
                        // again with the same url, which runs the same empty-or-footer choice.
                        if (list != null) {
                            // Checked because this callback can arrive before setListView has
                            // attached a list.
                            if (listView != null) {
                                listView.removeFooterView(footer.getView());
                            }
                            items = list;
                            notifyDataSetChanged();
                        } else {
                            View.OnClickListener listener = new View.OnClickListener() {
                                public void onClick(View v) {
                                    loadData(url);
                                }
                            };
                            if (items.isEmpty()) {
                                emptyView.showFailed(listener);
                            } else {
                                footer.showRetry(listener);
                            }
                        }
                    }
                });
            }
        });
	}

	/**
	 * Unlike loadData, this shows no loading UI and casts listView to PullToRefreshListView. It is
	 * reached only from the listener that setListView installs when the list is that type. On
	 * failure the list is told to recover and the old items stay.
	 */
	protected void refresh(String url) {
        ThreadUtils.executeCached(new Runnable() {
            public void run() {
                final List<CategoryInfo> list = useNewOrder ? MarketApi.getCategories(context, 10, -1) : MarketApi.getCategories(context, 10, -2);
                AppGlobals.postToMainThread(new Runnable() {
                    public void run() {
                        if (list != null) {
                            if (listView != null) {
                                listView.removeFooterView(footer.getView());
                            }
                            items = list;
                            notifyDataSetChanged();
                            ((PullToRefreshListView) listView).onLoadingComplete();
                        } else {
                            ((PullToRefreshListView) listView).setRecover();
                        }
                    }
                });
            }
        });
	}
	
	public void setListView(ListView view) {
		listView = view;
		// The footer is added before the adapter is set. On older Android versions, ListView
		// rejects addFooterView after setAdapter.
		listView.addFooterView(footer.getView());
		if (listView instanceof PullToRefreshListView) {
            ((PullToRefreshListView)listView).setAdapter(this);
            ((PullToRefreshListView)listView).setListener(new PullToRefreshListView.P2RListViewStateListener() {
                
                @Override
                public void onStateChanged(int state) {
                    // Only state 1 starts a refresh; every other state is ignored.
                    if (state == 1) {
                        refresh(categoryUrl);
                    }
                }
            });
        } else {
            listView.setAdapter(this);
        }
		emptyView.attachTo(view);
	}
	
	/**
	 * 绑定列表项的点击事件
	 * @param targetActivity 目标Activity
	 * @param groupId 所属组Id
	 */
	public void bindItemClick(final Class targetActivity, final int groupId, final int groupType) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Converts the list position to an index into items. For example, with one header
				// a tap at position 1 reads item 0, and a tap on the header gives -1 and is
				// ignored below.
				if(listView.getHeaderViewsCount() > 0){
					position -= listView.getHeaderViewsCount();
				}
				if (position < 0) return;
				String url = items.get(position).getDescription();
                String title = items.get(position).getCategoryName();
				Intent intent = new Intent(context, targetActivity);
				intent.putExtra("URL", url);
				intent.putExtra("TITLE", title);
				// A negative groupId starts the target directly in a new task. Any other value is
				// routed through the parent activity. Nothing happens if the context is not an
				// Activity, or if its parent is neither MainActivity nor GameMainActivity.
				if(groupId < 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }					
				intent.putExtra("GROUPID", groupId);
				
				if(context instanceof Activity) {
					Activity c = (Activity)context;
					Activity parentActivity = c.getParent();					
					if(parentActivity instanceof MainActivity) {
						MainActivity mainActivity = (MainActivity)parentActivity;
						mainActivity.showChildActivity(groupId, groupType, intent);
					} else if(parentActivity instanceof GameMainActivity) {
					    GameMainActivity gameActivity = (GameMainActivity)parentActivity;
					    gameActivity.pushPage(groupId, groupType, intent);
					}
				}
			}
		});
	}

	@Override
	public int getCount() {
		// Guards against a null items list, which makes the count 0.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AppViewHolder holder;
		
	    if (convertView == null) {			
			convertView = (RelativeLayout)inflater.inflate(R.layout.market_sort_item, null);
			holder = new AppViewHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.market_icon);
			holder.name=(TextView)convertView.findViewById(R.id.market_name);
			holder.desc=(TextView)convertView.findViewById(R.id.market_desribe);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder)convertView.getTag();
		}
		
	    CategoryInfo category = items.get(position);
	    holder.position = position;
        
        // A nonzero parentId is appended in parentheses, so the name "Games" with parentId 12
        // shows "Games(12)". Concatenating the Spanned converts it to a plain String, so HTML
        // styling is kept only in the parentId == 0 branch.
        if (category.getParentId() == 0) {
            holder.name.setText(Html.fromHtml(category.getCategoryName()));
        } else {
            holder.name.setText(Html.fromHtml(category.getCategoryName()) + "(" + String.valueOf(category.getParentId()) + ")");
        }
        
    	holder.desc.setText(category.getTag());
    	// The default image is set before the asynchronous load, so a recycled row never keeps the
    	// previous category's icon while the new one loads.
    	holder.icon.setTag(category.getIconUrl());
    	holder.icon.setImageResource(R.drawable.market_icon_default);
    	
    	loadIcon(category.getIconUrl(),holder.icon);
		return convertView;
	}

	void loadIcon(String url, ImageView imageView) {
		// Creates a new loader for each bind; the loader falls back to the same default drawable.
		new ViewImageLoader(context, imageView, R.drawable.market_icon_default).loadUrl(context, url);
	}
}
