/*
 * Base adapter for app lists, where a subclass supplies each page through loadPage and may reshape
 * it in prepareItems. A page is fetched on a background thread and wrapped as ItemWrapper rows.
 * Back on the main thread, the rows are appended and pageIndex advances. Each row's style, 0 to 4,
 * picks both its layout and its holder, and the layout's position in viewTypes is the list view
 * type. The adapter listens to EventCenter events 1, 2, 4 and 16 to refresh rows or update the
 * highlighted identifiers. When autoLoad is on, the apps in the visible range are reported once
 * per identifier, from both scrolling and binding, and download clicks report as well.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.bean.home.AppSection;
import com.telmemex.assistant.mobile.market.bean.home.HomeSection;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.EventCenter.Event2;
import com.telmemex.assistant.mobile.market.core.EventCenter.EventListener2;
import com.telmemex.assistant.mobile.market.core.EventCenter.ListEvent;
import com.telmemex.assistant.mobile.market.core.EventCenter.NameEvent;
import com.telmemex.assistant.mobile.market.core.EventCenter.PathEvent;
import com.telmemex.assistant.mobile.market.core.EventCenter.StatusEvent;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.i.AlbumHolder;
import com.telmemex.assistant.mobile.market.i.AppItemHolder;
import com.telmemex.assistant.mobile.market.i.AppItemHolder.ItemVisibilityRule;
import com.telmemex.assistant.mobile.market.i.BannerHolder;
import com.telmemex.assistant.mobile.market.i.EntryGroupHolder;
import com.telmemex.assistant.mobile.market.i.SoftPaperHolder;
import com.telmemex.assistant.mobile.market.support.HotWordLoader;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用列表适配器基类
 */
public abstract class BaseSoftAdapter extends HolderListAdapter<ItemWrapper, ItemListener<ItemWrapper>> implements EventListener2, ItemVisibilityRule {

    /**
     * The order of this list defines the view type ids. getItemViewType returns a layout's index
     * here, and getViewTypeCount returns its size, which is 5.
     */
    private static List<Integer> viewTypes;
    
    protected String keyword = null;
    /**
     * Ensures the extra keyword-less search runs at most once per adapter, however many pages
     * load.
     */
    private boolean extraLoaded = false;
    
    /**
     * Identifiers delivered by event 16. shouldShowGift checks rows against this list.
     */
    private ArrayList<String> highlighted = new ArrayList<String>();
    /**
     * Created with no explicit looper, so it binds to the looper of the thread that builds the
     * adapter. That lets event 16, from whatever thread it arrives on, refresh the list on that
     * thread.
     */
    private Handler refreshHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
        
    };
    protected boolean sticky = false;
    /**
     * scrolled becomes true on the first bind. doUpload becomes true after the first scroll-driven
     * report, so scrolling reports only once unless refreshing is set. finished is set by each
     * loaded page and cleared by each scroll report.
     */
    private boolean scrolled = false;
    private boolean doUpload = false;
    private boolean finished = false;
    /**
     * Identifiers already reported. Nothing shown here removes entries, so each app is reported at
     * most once per adapter.
     */
    private List<String> uploadIds = new ArrayList<String>();
    static {
        // Layouts are added in a fixed order, so the same layout always maps to the same view
        // type.
        viewTypes = new ArrayList<Integer>();
        viewTypes.add(R.layout.market_main_recommend_item);
        viewTypes.add(R.layout.market_material_album_item);
        viewTypes.add(R.layout.market_material_single_banner_item);
        viewTypes.add(R.layout.market_material_soft_paper_item);
        viewTypes.add(R.layout.market_material_top_item);
    }
    
    public BaseSoftAdapter(Context context, ListView listView, String keyword) {
        super(context, listView, keyword);
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);
        EventCenter.addListener(16, this);
    }
    
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
    
    @Override
    protected void onItemClick2(View view, int position) {
        // Clicks past the data rows are ignored.
        if (position >= items.size()) {
            return;
        }
        ItemWrapper item = items.get(position);
        if (item.getValue() instanceof AppBean) {
            AppBean bean = (AppBean)item.getValue();
            DetailActivity.startFromPackage(context, bean.identifier, bean.sourceId, autoLoad, bean.viewType, bean.specialType);
            // Analytics fire only for the first 50 rows and only when pageStep is 2 or 3. For
            // example, position 7 sends the label "tj71". The context must be an
            // NdAnalyticsActivity for the cast to succeed.
            if(position < 50 && pageStep ==2)
            	((NdAnalyticsActivity) context).showMessage(context, 69001610, "tj" + position+"1");
            if(position < 50 && pageStep ==3)
            	((NdAnalyticsActivity) context).showMessage(context, 69001613, "tj" + position+"1");
        }
    }
    
    @Override
    protected void loadData(final String keyword) {
        loadData2(keyword);
    }
    
    /**
     * The page fetch, wrapping and prepareItems all run on a background thread. Appending the rows
     * and advancing pageIndex happen on the main thread.
     */
    private void loadData2(final String keyword) {
        ThreadUtils.executeCached(new Runnable() {
            
            @Override
            public void run() {
                final PageResult<AppBean> pageResult = loadPage(context, pageIndex);
                // An empty or null page shows the load end. pageIndex and finished are left
                // unchanged.
                if (pageResult.items == null || pageResult.items.size() == 0) {
                    AppGlobals.postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            showLoadEnd();
                        }

                    });
                    return;
                } 
                // With prefetch enabled, installed apps are filtered out of the page before it is
                // wrapped.
                if (prefetchEnabled) {
                    PackageFilter.removeInstalled(context, pageResult.items);
                }
                List<ItemWrapper> itemWrappers = new ArrayList<ItemWrapper>();
                for (AppBean appBean : pageResult.items) {
                    ItemWrapper itemWrapper = new ItemWrapper(appBean);
                    itemWrappers.add(itemWrapper);
                }
                // prepareItems is called off the main thread, so overrides must not touch views.
                final List<ItemWrapper> pageItems = prepareItems(itemWrappers, pageIndex);
                AppGlobals.postToMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        loadFirstPage(pageItems, pageResult.fromCache, 1);
                        // Setting finished lets the next onScroll send one report for the newly
                        // shown rows.
                        finished = true;
                        if (!autoLoad) {
                            HotWordLoader.handleHotWordResponse(context, keyword, pageResult.items, false);
                        }
                        // pageIndex is read at the start of the background fetch and advanced only
                        // here, after the page has been added.
                        pageIndex++;
                    }
                    
                });
            }
        });
        // When autoLoad is on, one keyword-less search runs alongside the first page, and its
        // results go to HotWordLoader flagged as the extra set.
        if (autoLoad && !extraLoaded) {
            extraLoaded = true;
            ThreadUtils.executeCached(new Runnable() {
                
                @Override
                public void run() {
                    final ArrayList<AppBean> appBeans = MarketApi.searchApps(context, "", autoLoad ? -1 : -2);
                    AppGlobals.postToMainThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            HotWordLoader.handleHotWordResponse(context, keyword, appBeans, true);
                        }
                        
                    });
                }
            });
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // A report needs a finished page load and either a first scroll after binding or a pending
        // refresh. The three flags are reset before reporting, so each page load yields at most
        // one scroll-driven report.
        if (((scrolled && !doUpload) || refreshing) && finished) {
            refreshing = false;
            doUpload = true;
            finished = false;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            int headerViews = listView.getHeaderViewsCount();
            // Positions are converted to data indices by subtracting the header rows and clamping
            // at 0. For example, visible rows 0 to 6 with 1 header become indices 0 to 5.
            lastVisiblePosition = (lastVisiblePosition - headerViews) > 0 ? (lastVisiblePosition - headerViews) : 0;
            firstVisiblePosition = (firstVisiblePosition - headerViews) > 0 ? (firstVisiblePosition - headerViews) : 0;
            Log.e("====", "====ListView-onScrollfirstVisiblePosition：" + firstVisiblePosition + "--lastVisiblePosition:" + lastVisiblePosition);
            uploadData(firstVisiblePosition, lastVisiblePosition);
        }
    }
    
    private void uploadData(int firstVisiblePosition, int lastVisiblePosition) {
    	Log.d("BaseSoftAdapter", String.format(
    			"uploadData: firstVisiblePosition=%d, lastVisiblePosition=%d", firstVisiblePosition, lastVisiblePosition));
        // Without autoLoad, nothing is reported.
        if (!autoLoad) {
            return;
        }
        final List<AppBean> uploadAppList = new ArrayList<AppBean>();
        
        // The range is inclusive at both ends and stops at the end of items, so an end past the
        // data is harmless.
        for (int j = firstVisiblePosition; j <= lastVisiblePosition && j < items.size(); j++) {
            ItemWrapper temp = items.get(j);
            if (temp != null) {
                if (temp.getValue() instanceof AppBean) {
                    AppBean appBean = (AppBean) temp.getValue();
                    // Only apps with an identifier and a positive sourceId are reported. The
                    // identifier is recorded straight away, so a repeat inside the same range is
                    // also skipped.
                    if (appBean.identifier != null && !uploadIds.contains(appBean.identifier) && appBean.sourceId > 0) {
                        uploadAppList.add(appBean);
                        uploadIds.add(appBean.identifier);
                    }
                } else if (temp.getValue() instanceof HomeSection) {
                    HomeSection homeSection = (HomeSection) temp.getValue();
                    List<AppBean> appList = homeSection.getAppList();
                    if (appList != null) {
                        for (AppBean appBean : appList) {
                            if (appBean.identifier != null && !uploadIds.contains(appBean.identifier) && appBean.sourceId > 0) {
                                uploadAppList.add(appBean);
                                uploadIds.add(appBean.identifier);
                            }
                        }
                    }
                }
            }
        }
        
        // The network report runs on a background thread and only when at least one new app was
        // found.
        if (!uploadAppList.isEmpty()) {
            ThreadUtils.executeCached(new Runnable() {
                
                @Override
                public void run() {
                    MarketApi.reportActions(context, UploadRecordReporter.typeOne, uploadAppList);
                }
            });
        }
    }
    
    @Override
    protected void bindItem(ItemListener<ItemWrapper> viewAdapter, ItemWrapper item, int position) {
        super.bindItem(viewAdapter, item, position);
        // Any bind counts as scrolled, which lets the next onScroll report once a page has
        // finished loading.
        scrolled = true;
        if(listView != null && autoLoad && !refreshing) {
            int headerViews = listView.getHeaderViewsCount();
            // The visible range is mapped to data indices the same way onScroll does it. Once the
            // end is reached and the list is shorter, the end is clamped to the last row.
            int endedPos = lastVisible - headerViews > 0 ? lastVisible - headerViews : 0;
            int startPos = firstVisible - headerViews > 0 ? firstVisible - headerViews : 0;
            if (endReached && items.size() <= endedPos) {
                endedPos = items.size() - 1;
            }
            // Reporting happens only when the row being bound is the last visible one and the list
            // is not scrolling. For example, firstVisible 2, lastVisible 9 and 1 header give
            // indices 1 to 8, so binding row 8 calls uploadData(1, 8).
            if (lastVisible != 0 && position == endedPos && !scrolling && firstVisible <= lastVisible) {
            	// Any failure in reporting is printed and swallowed, so binding continues.
            	try{
            		uploadData(startPos, endedPos);
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
        }
    }
    
    @Override
    protected void bindRow(ItemListener<ItemWrapper> viewAdapter, ItemWrapper item, final int position) {
        super.bindRow(viewAdapter, item, position);
        
        // The base binding still runs for a null item. Only the extra wiring below is skipped.
        if (item == null) {
            return;
        }
        if (item.getValue() instanceof AppBean && viewAdapter instanceof AppItemHolder) {
            final AppBean app = (AppBean) item.getValue();
            final AppItemHolder tmpAppItemHolder = (AppItemHolder) viewAdapter;
            // The listener is replaced on every bind, so a recycled holder always acts on the app
            // of its current position.
            tmpAppItemHolder.getStateButton().setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// 下载统计
                	if(position < 50 && pageStep ==2 && "下载".equals(((TextView) v).getText())  )
                    ((NdAnalyticsActivity) context).showMessage(context, 69001610, "tjxz" + position + "1");
                	if(position < 50 && pageStep ==3 && "下载".equals(((TextView) v).getText()))
                    ((NdAnalyticsActivity) context).showMessage(context, 69001613, "tjxz" + position + "1");
                	
                    // Only when the button shows the download string: with autoLoad on, it builds
                    // the upload file, where failures are printed, and reports the download on the
                    // serial executor. The button action and the progress update run for every
                    // click.
                    if(context.getString(R.string.market_common_download).equals(((TextView) v).getText())) {
                        if (autoLoad) {
                            try {
                                FileUtils.buildUploadFile(app);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ThreadUtils.executeSerial(new Runnable() {
        
                                @Override
                                public void run() {
                                    MarketApi.reportAction(context, UploadRecordReporter.typeTwo, app);
                                }
                            });
                        }
                    }
                    ServerUtil.setBtnAction(context, app, tmpAppItemHolder.getStateButton());
                    DownloadHelp.updateProgress(listView, app, context);
                }
            });
        }
    }

    @Override
    protected View createView(int position) {
        // The layout is chosen from the row's style by getItemLayout.
        return View.inflate(context, getItemLayout(position), null);
    }
    
    @Override
    protected ItemListener<ItemWrapper> createHolderAt(View view, int position) {
        ItemListener<ItemWrapper> holder = null;
        ItemWrapper wrapper = (ItemWrapper) getItemAt(position);
        // A style outside 0 to 4 returns a null holder.
        switch (wrapper.getStyle()) {
            case 0:
                holder = new AppItemHolder(view, this);
                break;
            case 1:
                holder = new EntryGroupHolder(view);
                break;
            case 2:
                holder = new BannerHolder(view);
                break;
            case 3:
                holder = new AlbumHolder(view);
                break;
            case 4:
                holder = new SoftPaperHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, style 3 maps to the album layout, which is index 1 in viewTypes, and style
        // 1 maps to the top item layout, which is index 4.
        return viewTypes.indexOf(getItemLayout(position));
    }
    
    private int getItemLayout(int position) {
        ItemWrapper item = (ItemWrapper) getItemAt(position);
        // Any style outside 0 to 4 falls back to the plain app row layout.
        int defaultLayout = R.layout.market_main_recommend_item;
        switch (item.getStyle()) {
            case 0:
                defaultLayout = R.layout.market_main_recommend_item;
                break;
            case 1:
                defaultLayout = R.layout.market_material_top_item;
                break;
            case 2:
                defaultLayout = R.layout.market_material_single_banner_item;
                break;
            case 3:
                defaultLayout = R.layout.market_material_album_item;
                break;
            case 4:
                defaultLayout = R.layout.market_material_soft_paper_item;
                break;
        }
        
        return defaultLayout;
    }
    
    @Override
    public int getViewTypeCount() {
        return viewTypes.size();
    }

    @Override
    public void onEvent(int event, Event2 data) {
        String packageName = null;
        boolean all = false;
        // Events 1, 2 and 4 carry a package name. For event 4, flag set to true means refresh every
        // row.
        switch (event) {
            case 1: {
                PathEvent pathEvent = (PathEvent) data;
                packageName = pathEvent.path;
                break;
            }
            case 2: {
                NameEvent nameEvent = (NameEvent) data;
                packageName = nameEvent.name;
                break;
            }
            case 4: {
                StatusEvent statusEvent = (StatusEvent) data;
                all = statusEvent.flag;
                packageName = statusEvent.status;
                break;
            }
        }
        
        // Without the all flag, the rows are scanned in order. A matching AppBean refreshes the
        // list and ends the scan, and each AppSection met before a match triggers its own refresh.
        // With no match and no section, nothing is refreshed.
        if (event == 2 || event == 1 || event == 4) {
            if (!all) {
                for (ItemWrapper item : items) {
                    if (item.getValue() instanceof AppBean) {
                        if (packageName != null && packageName.equals(((AppBean) item.getValue()).identifier)) {
                            notifyDataSetChanged();
                            return;
                        }
                    }else if(item.getValue() instanceof AppSection) {
                        notifyDataSetChanged();
                    }
                }
            } else { // all
                notifyDataSetChanged();
            }
        } else if (event == 16) {
            // A data object that is not a ListEvent is printed and ignored. The refresh goes
            // through refreshHandler rather than a direct call.
            try {
                ListEvent listEvent = (ListEvent) data;
                highlighted = listEvent.items;
                refreshHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public boolean shouldShowGift(AppBean appBean) {
        // A null list means no app is highlighted.
        return highlighted != null && highlighted.contains(appBean.identifier);
    }

    @Override
    public boolean shouldShowDivider(int position) {
        // Row 0 never has a divider. Any other row gets one only when the row before it uses the
        // plain app layout, which covers style 0 and unknown styles.
        return position == 0 ? false : (getItemLayout(position - 1) == R.layout.market_main_recommend_item);
    }
    
    /**
     * Called on a background thread with the current pageIndex. It must return a non-null result,
     * because its items field is read straight away.
     */
    protected abstract PageResult<AppBean> loadPage(Context context, int index);
    
    /**
     * Runs on the background thread with the raw wrapped page and its index. The default returns
     * the list unchanged.
     */
    protected List<ItemWrapper> prepareItems(List<ItemWrapper> itemWrappers, int index) {
        return itemWrappers;
    }
    
}
