/*
 * Shows app search results in a paged list and binds a download button on every row. The first row
 * uses a larger layout when its item has a source type. Pages are fetched on a worker thread
 * through MarketApi.searchAppsPage, which also returns a session key that is sent with the next
 * page request. Results return to the main thread and pass through the handler into loadFirstPage.
 * As rows are bound or the list scrolls, a range of visible rows is collected, and items with a
 * source id are reported in the background, at most once per identifier. Event-center events that
 * match an item's identifier, or that carry a refresh-all flag, redraw the list.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.common.BaseListAdapter;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.common.LoadingPanel;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.DownloadDialogs;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.zensalio.ads.ZensaLioAdHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseListAdapter<AppBean, Object>
        implements EventCenter.EventListener2 {

    public static final int[] supportedTypes = new int[]{2};

    /**
     * Shared by every instance. It is written into the search URL at construction and reset to 0
     * right after.
     */
    private static int sSearchFrom;
    private boolean loading = false;
    private boolean fromRecommend = false;
    /**
     * Searched by findBean when a row is opened. When it holds no match, the detail screen gets no
     * BEAN extra.
     */
    public ArrayList<AppBean2> beans = new ArrayList<AppBean2>();
    private String keyword;
    protected boolean showNumbers = false;
    private LayoutInflater inflater2;

    private ListView listView2;
    /**
     * Continuation key taken from the last page result and sent with the next page request. It
     * keeps its old value when a result carries no key.
     */
    public String searchSession = null;
    private boolean firstLoad = true;


    @Override
    protected Object createHolder(View view) {
        return createEmptyHolder(view);
    }

    /**
     * These base-class hooks call the same binders getView uses, and their casts assume the holder
     * is a SearchViewHolder.
     */
    @Override
    protected void bindItem(Object holder, AppBean item, int position) {
        bindDownloadButton((SearchViewHolder) holder, (AppBean) item, position);
    }

    @Override
    protected void bindItemScrolling(Object holder, AppBean item, int position) {
        bindCachedDownloadButton((SearchViewHolder) holder, (AppBean) item, position);
    }

    /**
     * Bound to the looper of the thread that creates the adapter. Both message codes lead to
     * loadFirstPage with the page's items, cache flag and total. The two codes differ only in
     * whether the search came from recommendations.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    PageResult result = (PageResult) msg.obj;
                    loadFirstPage(result.items, result.fromCache, result.total);
                    break;
                }
                case 101: {
                    PageResult pageresult = (PageResult) msg.obj;
                    loadFirstPage(pageresult.items, pageresult.fromCache, pageresult.total);
                    break;
                }
            }
        }
    };

    @Override
    protected void bindRow(Object holder, AppBean item, int position) {
        fillSearchItem((SearchViewHolder) holder, (AppBean) item, position);
    }

    /**
     * The base class is given an empty URL, and requestUrl is then set from buildSearchUrl.
     * loadData ignores its URL argument and queries MarketApi with the keyword instead.
     */
    public SearchResultAdapter(Context context, ListView obj, String keyword2, View rootView,
                               boolean fromRecommend2) {
        super(context, obj, "");
        requestUrl = buildSearchUrl(keyword2, sSearchFrom, fromRecommend2);
        this.listView2 = obj;

        this.fromRecommend = fromRecommend2;
        // The pending origin value is used for this search only.
        if (sSearchFrom != 0) {
            sSearchFrom = 0;
        }
        this.keyword = keyword2;

        //注册监听事件
        EventCenter.addListener(1, this);
        // onEvent handles the event codes 1, 2 and 4 registered here.
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);

        inflater2 = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the status view with one built from the search-failure layout, and creates an empty
     * vertical header.
     */
    @Override
    public void initStatusView() {
        statusView = new LoadingPanel(context, View.inflate(context,
                R.layout.market_search_fail, null));
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Opens the detail screen for the tapped row and puts the identifier in both IDENTIFIER and
     * PACKAGENAME. FROMSEARCH is set only when the search did not come from recommendations.
     */
    @Override
    protected void onItemClick2(View view, int position) {
        AppBean appBean = items.get(position);
        String url = appBean.detailUrl;
        UrlBuilder ub = new UrlBuilder();
        ub.parseUrl(url);
        RequestUrls.addCommonParams(ub);
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("VERSION", 2);
        intent.putExtra("IDENTIFIER", appBean.identifier);
        intent.putExtra("FROM_TYPE", appBean.viewType);
        intent.putExtra("SP", appBean.specialType);
        intent.putExtra("PACKAGENAME", appBean.identifier);
        intent.putExtra("SOURCEID", appBean.sourceId);
        if (!fromRecommend) {
            intent.putExtra("FROMSEARCH", true);
        }
        AppBean2 bean = findBean(appBean.identifier);
        if (bean != null) {
            intent.putExtra("BEAN", bean.toJson());
        }
        context.startActivity(intent);
    }


    /**
     * Runs the request on a cached worker thread, asking for page pageIndex with 20 items, then
     * switches to the main thread. A page with items goes to the handler and advances pageIndex by
     * one. A null or empty result calls showLoadEnd instead.
     */
    @Override
    protected void loadData(String requestUrl) {
        ThreadUtils.executeCached(new Runnable() {
            @Override
            public void run() {

                final PageResult result = MarketApi.searchAppsPage(context, keyword, searchSession, 1, fromRecommend, pageIndex, 20);
                // Only a non-empty key replaces the session. It is written on the worker thread
                // before the next request reads it.
                if (result != null && !TextUtils.isEmpty(result.nextKey)) {
                    searchSession = result.nextKey;
                }
                AppGlobals.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.items != null && result.items.size() != 0) {
                            if (fromRecommend) {
                                Message msg = handler.obtainMessage();
                                msg.what = 101;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 100;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }

                            // pageIndex advances only after a page with items, so it is unchanged
                            // after an empty or failed result.
                            pageIndex++;
                        } else {
                            showLoadEnd();
                        }
                    }
                });
            }
        });
    }

    /**
     * listShown becomes true once any row has been bound, and scrollHandled becomes true once
     * onScroll has reported a range. Together with refreshing, these two flags decide whether
     * onScroll reports.
     */
    private boolean listShown = false;
    private boolean scrollHandled = false;

    /**
     * Past the base call, this reports only when refreshing is true, or when rows exist and no
     * scroll range has been reported yet. Reporting clears refreshing and sets scrollHandled, so
     * later scrolls return early until refreshing is set again. run() is called directly, so the
     * upload bookkeeping happens on the scroll callback's thread.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (!listShown || scrollHandled || refreshing) {
            if (!refreshing) {
                return;
            }
        }

        refreshing = false;
        scrollHandled = true;

        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        Log.e("====", "====search-onScrollfirstVisiblePosition：" + firstVisiblePosition + "--lastVisiblePosition:" + lastVisiblePosition);
        // The range ends two rows above the last visible row, clamped at 0. Example: visible rows
        // 3 to 9 report 3 to 7.
        int lastVisible2 = lastVisiblePosition - 2;
        final int lastVisible = lastVisible2 > 0 ? lastVisible2 : 0;

        new Runnable() {
            @Override
            public void run() {
                uploadVisibleRange(firstVisiblePosition, lastVisible);
            }
        }.run();

    }

    /**
     * Fills one row's text and images with either the big-layout fields or the compact ones,
     * chosen by isBigItem, and may then report exposure. A new icon loader is made on every bind,
     * replacing the one from createViewHolder. With showNumbers on, the name gets a rank that
     * counts from 1, so position 0 shows "1. " before the name.
     */
    protected void fillSearchItem(SearchViewHolder holder, AppBean bean, int pos) {
        Context context = this.context;

        holder.iconLoader = new ViewImageLoader(this.context, holder.icon,
                R.drawable.market_icon_default);
        if (showNumbers) {
            holder.name.setText((pos + 1) + ". " + bean.name);
        } else {
            holder.name.setText(bean.name);
        }
        UiHelper.hideLayout(context, holder.starLayout, bean.star,
                R.drawable.market_star_choose,
                R.drawable.market_star_unchoose);

        boolean bigItem = isBigItem(pos);
        if (bigItem) {
            holder.size.setText(context.getString(R.string.market_search_size,
                    FormatUtils.formatBytes(bean.fileSize)));
            holder.category.setText(context.getString(R.string.market_search_cate, bean.sortKey));
            holder.version.setText(context.getString(R.string.market_search_version, bean.versionName));
            holder.summary.setText(bean.remark);

            // The big row's snapshot image is loaded from the item's subtitle field.
            holder.snapshotLoader.load(this.context, NetworkImageSource.createDefault(bean.subtitle));
        } else {
            DownloadDialogs.bindSizeText(context, bean, holder.downloadCount, 12);
            String text = context.getString(R.string.market_soft_download_num,
                    bean.downloadCount);
            // The number view is looked up from the layout, and its text is set only when the
            // lookup found it.
            if (holder.number != null) {
                holder.number.setText(text);
            }
        }

        holder.downloadButton.resetButton();

        Log.e("====","======pos："+pos);

        // Marks that rows exist, which lets onScroll make its first report.
        listShown = true;

        // Picks one trigger row whose binding reports exposure. If the list is at the top, it is
        // lastVisible; otherwise it is lastVisible - 2, clamped to 0. Example: visible 4
        // to 10 makes row 8 the trigger.
        if (listView != null && !refreshing) {
            int position = 0;
            if (firstVisible == 0) {
                position = lastVisible;
            } else {
                int lastVisible2 = lastVisible - 2;
                position = lastVisible2 > 0 ? lastVisible2 : 0;
            }
            // After the last page has loaded, the trigger row is capped at the last item, so short
            // lists still report. Example: with 5 items and trigger 8, row 4 becomes the trigger.
            if (endReached) {
                if (items.size() <= position) {
                    position = items.size() - 1;
                }
            }

            if (autoLoad) {
                // A report happens only while binding the trigger row with lastVisible non-zero.
                // It is skipped while scrolling and when firstVisible is greater than lastVisible.
                if ((lastVisible != 0) && pos == position) {
                    if (scrolling) {
                        return;
                    }

                    if (firstVisible > lastVisible) {
                        return;
                    }
                    try {
                        final int pos2 = pos;
                        new Runnable() {
                            @Override
                            public void run() {
                                // The range starts two rows above the first visible row and ends
                                // at the trigger row. Example: first visible 4, trigger 8 reports
                                // 2 to 8. firstVisible is read at bind time.
                                int firstVisiblePosition = firstVisible == 0 ? 0 : firstVisible - 2;
                                if (firstVisiblePosition <= 0) {
                                    firstVisiblePosition = 0;
                                }
                                uploadVisibleRange(firstVisiblePosition, pos2);
                            }
                        }.run();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

        }

    }


    //保存临时变量
    private List<Integer> unuploadedPositions = new ArrayList<>();
    /**
     * Every identifier this adapter has queued. It is never cleared, so each identifier is queued
     * at most once. unuploadedPositions, by contrast, is emptied after every pass.
     */
    private List<String> unuploadedPackages = new ArrayList<>();

    /**
     * Queues rows first through last whose identifier has not been seen, then reports the queued
     * rows with a non-zero source id in one background call when autoLoad is on. Equal bounds
     * report nothing. Example: rows 2 to 5, with row 3's identifier seen before, queue 2, 4 and 5.
     * An index past the end of items throws and is caught before the positions are cleared, so
     * rows queued up to that point stay for the next pass.
     */
    private void uploadVisibleRange(int firstVisiblePosition, int lastVisiblePosition) {
        if (firstVisiblePosition == lastVisiblePosition) {
            return;
        }

        try {
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                String identifier = items.get(i).identifier;

                if (unuploadedPackages.size() > 0) {
                    boolean have = false; //是否包含
                    for (int k = 0; k < unuploadedPackages.size(); k++) {
                        if (identifier.equals(unuploadedPackages.get(k))) {
                            have = true;
                        }
                    }
                    if (!have) {
                        unuploadedPositions.add(i);
                        unuploadedPackages.add(identifier);
                    }
                } else {
                    unuploadedPositions.add(i);
                    unuploadedPackages.add(identifier);
                }
            }

            List<AppBean> beans = new ArrayList<>();
            Log.e("====", "====unUploadedPos：" + unuploadedPositions.toString());

            for (int j = 0; j < unuploadedPositions.size(); j++) {
                AppBean appBean = items.get(unuploadedPositions.get(j));
                if (appBean != null) {
                    if (appBean.sourceId != 0) {
                        beans.add(appBean);
                    }
                }
            }
            if (beans.size() > 0) {
                if (autoLoad) {
                    // The worker gets a copy, so clearing beans right after does not empty the
                    // list being reported.
                    final List<AppBean> reported = new ArrayList<>(beans);
                    ThreadUtils.executeCached(new Runnable() {
                        @Override
                        public void run() {
                            MarketApi.reportActions(context, UploadRecordReporter.typeOne, reported);
                        }
                    });
                    beans.clear();
                }
            }
            // Positions are dropped even when autoLoad is off, but their identifiers stay
            // recorded, so those rows are never reported later.
            unuploadedPositions.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full bind, used when the list is not scrolling: loads the network icon, sets the click
     * action and refreshes the button text and progress. A click while the button text equals the
     * fixed label string builds an upload file and, when autoLoad is on, reports the action on the
     * serial executor. Every click is then passed to ServerUtil.setBtnAction and the progress is
     * refreshed. Bidding items also notify a click to the ad helper.
     */
    protected void bindDownloadButton(SearchViewHolder holder, final AppBean bean, int pos) {
        final ProgressButton button = holder.downloadButton;

        holder.iconLoader.load(context, NetworkImageSource.create(bean.iconUrl));

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("下载".equals(((TextView) v).getText())) {
                    if (autoLoad) {
                        try {
                            FileUtils.buildUploadFile(bean);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        ThreadUtils.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                MarketApi.reportAction(context, UploadRecordReporter.typeTwo, bean);
                            }
                        });
                    }
                }
                ServerUtil.setBtnAction(context, bean, button);
                DownloadHelp.updateProgress(button, bean, context);

                if (bean.fromBidding) {
                    ZensaLioAdHelper.notifyClick(bean.appKey, "market_91launcher_search");
                }
            }
        });
        // The button is tagged with the item's resource id before the text and progress are set
        // from the item's state.
        holder.downloadButton.setTag(bean.resId);


        ServerUtil.setBtnText(context, bean, holder.downloadButton);
        DownloadHelp.updateProgress(listView, bean, context);
    }

    /**
     * Light bind, used while scrolling: the icon is loaded with the cache flag and the button text
     * comes from cached state. No click listener is set here, so the row keeps whatever listener
     * its last full bind set.
     */
    protected void bindCachedDownloadButton(SearchViewHolder holder, final AppBean bean, int pos) {

        holder.downloadButton.setTag(bean.resId);
        holder.iconLoader.loadUrl(context, bean.iconUrl, true);

        ServerUtil.setBtnTextFromCache(context, bean, holder.downloadButton);
    }

    protected SearchViewHolder createEmptyHolder(View view) {
        return null;
    }

    /**
     * Type 1 is the big first row and type 0 is every other row. Because getViewTypeCount returns
     * 2, the list only recycles a view into rows of the same type, which getView relies on when it
     * reuses the holder from the tag.
     */
    @Override
    public int getItemViewType(int position) {
        if (isBigItem(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    protected View createItemView() {
        return null;
    }

    protected View createItemView(int position) {
        if (isBigItem(position)) {
            return View.inflate(context, R.layout.market_search_big_app_view, null);
        } else {
            return View.inflate(context, R.layout.market_main_recommend_item, null);
        }
    }

    /**
     * Builds or reuses a row, fills it, then binds the button either fully or from cache depending
     * on scrolling. Bidding items report an impression on every bind, so a row scrolled back into
     * view reports again.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup arg2) {
        SearchViewHolder holder = null;

        if (convertView == null) {
            convertView = createItemView(pos);
            holder = createViewHolder(convertView, pos);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        fillSearchItem(holder, (AppBean) getItemAt(pos), pos);
        if (!scrolling) {
            bindDownloadButton(holder, (AppBean) getItemAt(pos), pos);
        } else {
            bindCachedDownloadButton(holder, (AppBean) getItemAt(pos), pos);
        }

        AppBean item = (AppBean) getItemAt(pos);
        if (item.fromBidding) {
            ZensaLioAdHelper.notifyImpression(item.appKey, "market_91launcher_search");
        }

        return convertView;
    }

    // The first item is shown with the large layout when it has a source type.
    private boolean isBigItem(int position) {
        if (position == 0) {
            AppBean appBean = (AppBean) getItemAt(0);
            return appBean.sourceType != 0;
        }
        return false;
    }

    /**
     * Looks up the view ids of whichever layout createItemView chose for the same position. The
     * other layout's fields stay null, for example size and summary on compact rows.
     */
    protected SearchViewHolder createViewHolder(View view, int position) {
        SearchViewHolder holder = new SearchViewHolder();
        if (!isBigItem(position)) {
            holder.icon = (ImageView) view.findViewById(R.id.market_icon);
            holder.iconLoader = new ViewImageLoader(context, holder.icon, R.drawable.market_icon_default);
            holder.appType = (ImageView) view.findViewById(R.id.market_app_type);
            holder.number = (TextView) view.findViewById(R.id.market_number);
            holder.name = (TextView) view.findViewById(R.id.market_name);
            holder.starLayout = (LinearLayout) view.findViewById(R.id.market_star);
            holder.downloadCount = (TextView) view.findViewById(R.id.market_downloadcount_size);
        } else {
            holder.icon = (ImageView) view.findViewById(R.id.market_search_app_icon);
            holder.iconLoader = new ViewImageLoader(context, holder.icon, R.drawable.market_icon_default);
            holder.starLayout = (LinearLayout) view.findViewById(R.id.market_search_star_ll);
            holder.name = (TextView) view.findViewById(R.id.market_search_app_name);
            holder.size = (TextView) view.findViewById(R.id.market_search_app_size);
            holder.category = (TextView) view.findViewById(R.id.market_search_app_cate);
            holder.version = (TextView) view.findViewById(R.id.market_search_app_version);
            holder.summary = (TextView) view.findViewById(R.id.market_search_app_summary);
            holder.snapshot = (ImageView) view.findViewById(R.id.market_search_snapshot_iv);
            holder.snapshotLoader = new ViewImageLoader(context, holder.snapshot, R.drawable.market_icon_default);
        }

        holder.downloadButton = (ProgressButton) view.findViewById(R.id.market_state);

        return holder;
    }

    /**
     * Holds the views for either row layout. Each branch of fillSearchItem writes only the fields
     * its layout sets.
     */
    public class SearchViewHolder {
        public ImageView icon;
        public ViewImageLoader iconLoader;
        public ImageView appType;
        public TextView number;
        public TextView name;
        public LinearLayout starLayout;
        public TextView downloadCount;
        public ProgressButton downloadButton;

        public TextView size;
        public TextView category;
        public TextView version;
        public TextView summary;
        public ImageView snapshot;
        public ViewImageLoader snapshotLoader;

    }

    /**
     * Events 1, 2 and 4 take the identifier from a path, name or status field, and event 4 may
     * instead ask for a full redraw. A match with any item's identifier triggers one
     * notifyDataSetChanged and returns, and a null identifier never matches.
     */
    @Override
    public void onEvent(int what, EventCenter.Event2 event) {
        String identifier = null;
        boolean refreshAll = false;
        switch (what) {
            case 1:
                EventCenter.PathEvent pathEvent = (EventCenter.PathEvent) event;
                identifier = pathEvent.path;
                break;
            case 2:
                EventCenter.NameEvent nameEvent = (EventCenter.NameEvent) event;
                identifier = nameEvent.name;
                break;
            case 4:
                EventCenter.StatusEvent event2 = (EventCenter.StatusEvent) event;
                identifier = event2.status;
                refreshAll = event2.flag;
                break;
        }

        switch (what) {
            case 4:
            case 1:
            case 2:
                if (refreshAll) {
                    notifyDataSetChanged();
                } else {
                    for (AppBean appBean : items) {
                        if (identifier != null && identifier.equals(appBean.identifier)) {
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * The keyword is encoded with the platform default charset before it is added. Searches from
     * recommendations also get a bcid parameter.
     */
    public static String buildSearchUrl(String key, int sFrom, boolean fromRecommend) {
        UrlBuilder ub = new UrlBuilder();
        ub.parseUrl(AppConstants.resSearchHost);
        ub.appendPath("service.ashx");
        ub.putParam("act", "203");
        ub.putParam("size", "25");
        ub.putIntParam("proj", 5300);
        ub.putParam("kfrom", "" + sFrom);
        ub.putParam("keyword", URLEncoder.encode(key));
        ub.putIntParam("iv", 10);
        ub.putIntParam("client", 18);

        if (fromRecommend) {
            ub.putIntParam("bcid", 32);
        }
        return ub.toString();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Searches linearly by identifier and returns the first match. A null or empty identifier
     * returns null without scanning.
     */
    public AppBean2 findBean(String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }

        for (AppBean2 bean : beans) {
            if (identifier.equals(bean.identifier)) {
                return bean;
            }
        }

        return null;
    }
}
