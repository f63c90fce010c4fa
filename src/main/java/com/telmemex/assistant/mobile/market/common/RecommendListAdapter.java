/*
 * Shows a ListView of apps and loads each page on a cached background thread, posting the result
 * or the end of the list back to the main thread. pageStep picks the request and its parameters,
 * and the server's nextKey replaces the stored pageKey cursor. A row gets a full bind of its text,
 * badge, size and stars, then its icon and download button; while the list scrolls, a lighter bind
 * takes the icon and button state from cache. The adapter registers for EventCenter types 1, 2 and
 * 4 and redraws when an event names a shown package or asks for a full refresh.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.BadgeHelper;
import com.telmemex.assistant.mobile.market.support.DownloadDialogs;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

public class RecommendListAdapter extends BaseListAdapter implements EventCenter.EventListener2{

	/**
	 * When true, each row shows its 1-based position in indexView; when false, that view is
	 * hidden.
	 */
	protected boolean showIndex = false;
	private boolean loading = false;
	/**
	 * Server paging cursor sent with getListPage requests; only a non-empty nextKey from a page
	 * replaces it.
	 */
	private String pageKey;

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}

	@Override
	protected void bindItem(Object holder, ListKey item, int position) {
		bindDownloadButton((ViewHolder) holder, (AppBean) item, position);
	}

	@Override
	protected void bindItemScrolling(Object holder, ListKey item, int position) {
		bindCachedState((ViewHolder) holder, (AppBean) item, position);
	}

	/**
	 * The casts make Java pick the ViewHolder/AppBean overload of bindItem, the full text bind,
	 * not the bindItem override above, which binds the download button.
	 */
	@Override
	protected void bindRow(Object holder, ListKey item, int position) {
		bindItem((ViewHolder) holder, (AppBean) item, position);
	}
	
	/**
	 * These three registrations match the types onEvent handles; events of any other type reach no
	 * code there.
	 */
	public RecommendListAdapter(Context context, ListView listView, String key) {
		super(context, listView, key);
		EventCenter.addListener(1, this);
		EventCenter.addListener(2, this);
		EventCenter.addListener(4, this);
	}

	public void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}

	/**
	 * Opens the detail screen for the tapped app; for the first 50 rows on page steps 1 and 4 it
	 * also sends an analytics message whose label is "rm" plus the 1-based row, e.g. index 0 gives
	 * "rm1".
	 */
	@Override
	protected void onItemClick2(View view, final int index) {			
		AppBean appBean = (AppBean) items.get(index);
		String url = appBean.detailUrl;
		DetailActivity.startFromPackage(context,appBean.identifier,appBean.sourceId,autoLoad,appBean.viewType, appBean.specialType);
		if(index < 50 && pageStep == 1){
			((NdAnalyticsActivity)context).showMessage(context, 69001610,"rm"+(index+1));
		}
		
		if(index < 50 && pageStep == 4){
			((NdAnalyticsActivity)context).showMessage(context, 69001613,"rm"+(index+1));
		}
	}

	@Override
	protected void loadData(String pageKey) {	
		// The network request runs off the main thread; all adapter and view changes are posted
		// back through AppGlobals.postToMainThread.
		ThreadUtils.executeCached(new Runnable() {	
			@Override
			public void run() {
				PageResult<AppBean> page = null;
				// pageStep picks the request. Steps 1, 4 and 6 ask for 20 items with type 101, and
				// steps 2 and 3 ask for 50 with type 100. Step 5 fetches one fixed list, step 7 the other
				// apps of the author of the URL's "pkg" (CommonListActivity). Any other
				// value leaves page null, which ends loading.
				if(pageStep == 4){
					page = MarketApi.getListPage(context, RecommendListAdapter.this.pageKey, 101,pageIndex,20,-2);
				}else if(pageStep == 3){
					page = MarketApi.getListPage(context, RecommendListAdapter.this.pageKey, 100,pageIndex,50,-2);
				}else if(pageStep == 1){
					page = MarketApi.getListPage(context, RecommendListAdapter.this.pageKey, 101,pageIndex,20,-1);
				}else if(pageStep == 2){
					page = MarketApi.getListPage(context, RecommendListAdapter.this.pageKey, 100,pageIndex,50,-1);
				} else if(pageStep == 5){
					page = MarketApi.getListByIdentification(context, "综合");
				} else if(pageStep == 6){
					page = MarketApi.getListPage(context, RecommendListAdapter.this.pageKey, 101,pageIndex,20,0);
				} else if(pageStep == 7){
					page = MarketApi.getAppsByPackage(context, Uri.parse(requestUrl).getQueryParameter("pkg"), -1);
				}
				
				// An empty or missing nextKey keeps the old cursor, so the next request reuses the
				// previous key.
				if((page != null) && !TextUtils.isEmpty(page.nextKey)){
					RecommendListAdapter.this.pageKey = page.nextKey;
				}
				// A null page, null item list or empty list all end loading instead of adding
				// rows.
				if (page == null || page.items == null || page.items.size() == 0) {					
					AppGlobals.postToMainThread(new Runnable() {				
						@Override
						public void run() {
							showLoadEnd();
						}
					});
				} else {
					// Installed apps are dropped from the page before it is shown, so the list
					// passed on may be shorter than the server returned.
					if (prefetchEnabled) {
						PackageFilter.removeInstalled(context, page.items);
					}
					final PageResult<AppBean> result = page;
					AppGlobals.postToMainThread(new Runnable() {					
						@Override
						public void run() {
							// pageIndex grows only after a non-empty page is handed to the
							// adapter, so a failed or empty fetch asks for the same index again.
							loadFirstPage(result.items,result.fromCache,1);
							pageIndex++;
						}
					});
				}
			}		
		});
	}
	
	
	/**
	 * Creates a fresh image loader for the row's icon view, replacing the one made in findViews,
	 * then fills every text field and resets the button; the icon itself is loaded later in
	 * bindDownloadButton.
	 */
	protected void bindItem(ViewHolder holder, AppBean item, int position){
		Context context = this.context;
		holder.icon = new ViewImageLoader(this.context,holder.iconView, R.drawable.market_icon_default);
		if (holder.indexView != null) {
			if (showIndex) {
				// Addition runs before string concatenation, so position 4 shows "5".
				holder.indexView.setText(position + 1 + "");
				holder.indexView.setVisibility(View.VISIBLE);
			} else {
				holder.indexView.setVisibility(View.GONE);
			}
		}
		holder.nameView.setText(item.name);
		String temp = item.downloadCount;
		holder.numberView.setText(context.getString(R.string.market_soft_download_num, temp));

		BadgeHelper.setBadgeByFlag(holder.typeView, item.markType);

		DownloadDialogs.bindSizeText(context, item, holder.versionSizeView, 12);
		UiHelper.hideLayout(context, holder.starLayout, item.star, R.drawable.market_star_choose, R.drawable.market_star_unchoose);
		holder.stateButton.resetButton();
	}

	/**
	 * Loads the icon, then attaches a click listener that captures this item and position, so a
	 * recycled row's button always acts on the app bound last.
	 */
	protected void bindDownloadButton(final ViewHolder holder,
			final AppBean item, final int position) {
		final ProgressButton button = holder.stateButton;
		
		
		holder.icon.load(context, NetworkImageSource.create(item.iconUrl));	
		holder.stateButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Only the first 50 rows on steps 1 and 4 are reported, with label "rmxz" plus the
				// 1-based row, e.g. position 2 gives "rmxz3".
				if(position < 50 && pageStep == 1 &&  
					"下载".equals(((TextView) v).getText())){
					((NdAnalyticsActivity)context).showMessage(context, 69001610,"rmxz" + (position+1));
				}
				if(position < 50 && pageStep == 4 &&
					"下载".equals(((TextView) v).getText())){
					((NdAnalyticsActivity)context).showMessage(context, 69001613,"rmxz" + (position+1));
				}
				
				//点击下载时记录用户行为并上报
				if(context.getString(R.string.market_common_download).equals(((TextView) v).getText()) && autoLoad)
				{
					// A failure while building the upload file is only logged; the report and the
					// button action still run.
					try {
						FileUtils.buildUploadFile(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					ThreadUtils.executeSerial(new Runnable() {
						
						@Override
						public void run() {							
							MarketApi.reportAction(context, UploadRecordReporter.typeTwo, item);					
						}
					});				
				}			
				
				// Runs the button's action for the item, then refreshes progress through the whole
				// list view rather than this button alone.
				ServerUtil.setBtnAction(context, item, button);
				DownloadHelp.updateProgress(listView,item,context);
			}
		});
		holder.stateButton.setTag(item.resId);	

		// The text is set from the item's current state before progress is drawn on the same
		// button.
		ServerUtil.setBtnText(context, item, holder.stateButton);
		DownloadHelp.updateProgress(holder.stateButton,item, context);
		
	}

	/**
	 * Lighter bind used while scrolling: it sets the same resId tag, loads the icon from its URL
	 * with the flag true, and takes the button text from cached state.
	 */
	protected void bindCachedState(ViewHolder holder, AppBean item, int position) {
		holder.stateButton.setTag(item.resId);
		holder.icon.loadUrl(context, item.iconUrl,true);
		ServerUtil.setBtnTextFromCache(context, item, holder.stateButton);
	}

	@Override
	protected View createItemView() {
		// Inflated with no parent; the list attaches the view itself.
		return View.inflate(context, R.layout.market_old_main_recommend, null);
	}
	
	
	protected ViewHolder findViews(View convertView){
		ViewHolder holder = new ViewHolder();
		holder.iconView = (ImageView) convertView.findViewById(R.id.market_icon);
		holder.icon = new ViewImageLoader(context,holder.iconView, R.drawable.market_icon_default);
		holder.typeView = (ImageView) convertView.findViewById(R.id.market_app_type);
		holder.numberView = (TextView) convertView.findViewById(R.id.market_number);
		holder.nameView = (TextView) convertView.findViewById(R.id.market_name);
		holder.indexView = (TextView) convertView.findViewById(R.id.index);
		holder.starLayout = (LinearLayout) convertView.findViewById(R.id.market_star);
		holder.versionSizeView = (TextView) convertView.findViewById(R.id.market_version_size);
		holder.stateButton = (ProgressButton) convertView.findViewById(R.id.market_state);
		return holder;
	}

	/**
	 * Caches a row's child views so rebinding a recycled row skips findViewById.
	 */
	public class ViewHolder {

		public ImageView iconView;
		public ViewImageLoader icon;
		public ImageView typeView;
		public TextView nameView;
		public TextView indexView;
		public TextView numberView;
		public LinearLayout starLayout;
		public TextView versionSizeView;
		public ProgressButton stateButton;

	}

	@Override
	public void onEvent(int type, EventCenter.Event2 e) {
		String packageName = null;
		boolean updateAll = false;

		// 1、2、4 为构造时注册的事件类型
		switch (type) {
			case 1:
				packageName = ((EventCenter.PathEvent) e).path;
				break;
			case 2:
				packageName = ((EventCenter.NameEvent) e).name;
				break;
			case 4:
				EventCenter.StatusEvent event = (EventCenter.StatusEvent) e;
				updateAll = event.flag;
				packageName = event.status;
				break;
		}
	    if(type == 1
	    		|| type == 2
	    		|| type == 4) {

			// Without a full refresh, the list is redrawn only if a shown app's identifier equals
			// the package name; a null name never matches, and the scan stops at the first match.
			if (!updateAll) {
				for (Object appBean : items) {
					if (packageName != null && packageName.equals(((AppBean) appBean).identifier)) {
						notifyDataSetChanged();
						break;
					}
				}
			} else {
				notifyDataSetChanged();
			}

		}
	}
  
}
