/*
 * Feeds a two-column app list in which each ListView row holds two AppBean items: the even
 * position goes in the left cell and the odd one in the right. Pages are fetched on a background
 * pool and merged on the main thread. When cacheFirst is set, a locally served copy is shown first
 * and flagged by needsClear, and the first network page then replaces it. Binding is split into a
 * light pass (icon and cached button text), a full pass (download state and clicks) and a details
 * pass (name, size, star). The details pass, together with onScroll, works out which item
 * positions are on screen and reports packages not seen before. EventCenter events 1, 2, 4 and 16
 * refresh rows or the gift highlights.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.api.RequestCallback;
import com.telmemex.assistant.mobile.market.api.RequestHelper;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.HotWordLoader;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListAdapter extends PairedListAdapter implements
        EventCenter.EventListener2 {

    /**
     * Key for the next page, taken from a response's nextKey. It stays unchanged when a response
     * has none.
     */
    public String nextUrl = null;
    protected int mode = 0;
    /**
     * Set the first time loadFromNetwork runs with autoLoad on, so the empty-query hot-word search
     * runs at most once per adapter.
     */
    private boolean localQueried = false;
    /**
     * Read by loadData to choose the local path first. loadFromNetwork turns it off after its
     * first non-empty page, so later loads go straight to the network.
     */
    private boolean cacheFirst = false;

    /**
     * Set when a local result has been shown, so the next network page clears items before adding
     * its own instead of appending to the local copy.
     */
    private boolean needsClear = false;
    private String lastRequestKey = null;

    private String countFormat = "%1$s";

    /**
     * Identifiers that get the gift icon. Event 16 replaces the list wholesale and may leave it
     * null, which is why the bind methods check it.
     */
    private ArrayList<String> highlightedPackages = new ArrayList<String>();
    private boolean autoLoad2 = true;
    /**
     * A Handler built with no Looper binds to the thread that constructs the adapter, so event 16
     * refreshes on that thread whatever thread delivers the event.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
    protected boolean showLocalOnly = false;
    /**
     * itemsRendered, scrollHandled and pendingScroll gate onScroll. A report needs pendingScroll
     * armed by a network page and, unless refreshing is set, at least one bound item and no report
     * handled before.
     */
    private boolean itemsRendered = false;
    private boolean scrollHandled = false;
    private boolean pendingScroll = false;
    /**
     * Positions queued in the current report pass; cleared at the end of every
     * reportVisiblePositions call.
     */
    private List<Integer> pendingPositions = new ArrayList<Integer>();
    /**
     * Packages already queued for a report. Nothing in this class clears it, so a package counts
     * once for the adapter's whole life, across refreshes too.
     */
    private List<String> pendingPackages = new ArrayList<String>();

    @Override
    protected Object createHolder(View v) {
        return createRowHolder(v);
    }

    /**
     * Each bind hook casts the holder to RowHolder and the item to AppBean, so the base class has
     * to pass holders made by createHolder and AppBean items.
     */
    @Override
    protected void bindItem(Object holder, ListKey item, int position) {
        bindRowDownload((RowHolder) holder, (AppBean) item, position);
    }

    @Override
    protected void bindItemScrolling(Object holder, ListKey item, int position) {
        bindRowDetails((RowHolder) holder, (AppBean) item, position);
    }

    @Override
    protected void bindRow(Object holder, ListKey item, int position) {
        bindRowEven((RowHolder) holder, (AppBean) item, position);
    }

    public AppListAdapter(Context context, ListView listView, String logTag,
            int mode) {
        super(context, listView, logTag);
        // Registers for exactly the event ids that onEvent handles. Mode 1 swaps countFormat for
        // the download-count string resource.
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);

        EventCenter.addListener(16, this);
        this.mode = mode;
        if (this.mode == 1) {
            countFormat = this.context
                    .getString(R.string.market_soft_download_num);
        }
    }

    public void setCacheFirst(boolean cacheFirst) {
        this.cacheFirst = cacheFirst;
    }

    public void setLocalOnly(boolean localOnly) {
        this.showLocalOnly = localOnly;
    }

    @Override
    protected void onItemClick2(View view, int position) {
        // Positions at or past the end of items are ignored.
        if (position >= items.size())
            return;
        AppBean bean = (AppBean) items.get(position);
        String detailUrl = bean.detailUrl;
        DetailActivity.startFromPackage(context, bean.identifier, bean.sourceId,
                autoLoad, bean.viewType, bean.specialType);

        // Only the first 50 positions are reported, and only on pageStep 2 or 3, each with its own
        // event id and a one-based label, so position 0 sends "tj1". context must be an
        // NdAnalyticsActivity or the cast throws.
        if (position < 50 && pageStep == 2) {
            ((NdAnalyticsActivity) context).showMessage(context, 69001610,
                    "tj" + (position + 1));
        }
        if (position < 50 && pageStep == 3) {
            ((NdAnalyticsActivity) context).showMessage(context, 69001613,
                    "tj" + (position + 1));
        }
    }

    @SuppressWarnings("unchecked")
    public void loadLocalData(final String url) {

        Logger.debug(logTag, "本地数据请求");
        if (TextUtils.isEmpty(url))
            return;
        // The url's hashCode string is the key. Asking again for the same key as the previous call
        // skips the local request and loads from the network directly.
        final String requestKey = String.valueOf(url.hashCode());
        if (lastRequestKey != null && lastRequestKey.equals(requestKey)) {
            loadFromNetwork(url);
            return;
        }
        lastRequestKey = requestKey;

        RequestCallback callback = new RequestCallback() {

            @Override
            public Object parseResponse(JSONObject response)
                    throws JSONException {
                return parseBean(response);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Logger.debug(logTag, "获取本地数据失败");
                loadFromNetwork(url);
            }

            @Override
            public void onSuccess(PageResult res) {
                Logger.debug(logTag, "获取到数据");
                // Shows the local page with its total and marks it to be replaced. Success and
                // failure both end in loadFromNetwork, so a network fetch always follows.
                needsClear = true;
                if (prefetchEnabled) {
                    PackageFilter.removeInstalled(context, res.items);
                }
                loadFirstPage(res.items, res.fromCache, res.total);
                HotWordLoader.handleHotWordResponse(context, url, res.items,
                        true);

                loadFromNetwork(url);
            }

            public AppBean parseBean(JSONObject info) throws JSONException {
                AppBean bean = new AppBean();
                bean.fillFromAppJson(info);
                return bean;
            }
        };
        RequestHelper.sendRequestAsync(url, callback);
    }

    @Override
    protected void loadData(final String url) {
        // 优先读取缓存数据，之后再请求网络
        if (cacheFirst) {
            loadLocalData(url);
        } else {
            loadFromNetwork(url);
        }
    }

    private void loadFromNetwork(final String url) {
        ThreadUtils.executeCached(new Runnable() {
            public void run() {
                PageResult res;
                // The last argument is the only difference between the two branches: -1 with
                // autoLoad, -2 without. Both ask for 50 items at pageIndex after nextUrl.
                if (autoLoad) {
                    res = MarketApi.getListPage(context, nextUrl, 100,
                            pageIndex, 50, -1);
                } else {
                    res = MarketApi.getListPage(context, nextUrl, 100,
                            pageIndex, 50, -2);
                }
                // 获取后续页面请求url
                if (res != null && !TextUtils.isEmpty(res.nextKey)) {
                    nextUrl = res.nextKey;
                }
                // A null, item-less or empty page ends paging on the main thread and leaves items,
                // pageIndex and the cache untouched.
                if (res == null || res.items == null || res.items.size() == 0) {
                    AppGlobals.postToMainThread(new Runnable() {
                        public void run() {
                            showLoadEnd();
                        }
                    });
                    return;
                }
                // With prefetchEnabled, installed packages are dropped from the page before it is
                // shown.
                if (prefetchEnabled) {

                    PackageFilter.removeInstalled(context, res.items);
                }
                // The merge is posted to the main thread; the worker only fetches and filters.
                final PageResult loaded = res;
                AppGlobals.postToMainThread(new Runnable() {
                    public void run() {
                        // needsClear comes from a local success, so the first network page
                        // replaces the local copy while later pages append.
                        if (needsClear) {
                            Logger.debug(logTag, "清除数据");
                            items.clear();
                            needsClear = false;
                        }

                        // 在解析完数据后显示在列表中
                        loadFirstPage(loaded.items, loaded.fromCache, 1);
                        // Arms onScroll to report the newly shown items.
                        pendingScroll = true;
                        if (!autoLoad){
                            HotWordLoader.handleHotWordResponse(context, url,
                                loaded.items, false);
                        }
                        // pageIndex advances only after a page is merged, so an empty page does
                        // not move it.
                        pageIndex++;
                    }
                });
                // The first network page of a cache-first load turns cacheFirst off and, if the
                // page has a title, writes that title to the url's cache path. A write failure is
                // only printed.
                if (cacheFirst) {
                    cacheFirst = false;
                    String title = res.title;
                    if (TextUtils.isEmpty(title))
                        return;
                    try {
                        FileUtils.writeText(HttpClient2.cachePath(url),
                                title, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs once per adapter and only with autoLoad: an empty-query app search whose result
        // goes to HotWordLoader on the main thread.
        if (autoLoad && !localQueried) {
            localQueried = true;
            ThreadUtils.executeCached(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<AppBean> list = MarketApi.searchApps(
                            context, "", autoLoad ? -1 : -2);
                    AppGlobals.postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            HotWordLoader.handleHotWordResponse(context, url,
                                    list, true);

                        }
                    });
                }
            });

        }
    }

    /**
     * Light bind, reached through bindRowDetails, which skips null beans. Button text comes from
     * cache only, without the progress update that bindDownloadButtons does.
     */
    void bindItemView(ItemHolder holder, final AppBean bean,
            final int position) {
        if (bean == null)
            return;
        // INVISIBLE rather than GONE keeps the cell's layout the same whether or not the gift icon
        // shows.
        if (highlightedPackages != null) {
            if (highlightedPackages.contains(bean.identifier)) {
                holder.giftIcon.setVisibility(View.VISIBLE);
            } else {
                holder.giftIcon.setVisibility(View.INVISIBLE);
            }
        }
        holder.iconLoader.loadSource(context,
                NetworkImageSource.create(bean.iconUrl), true);
        // 滑动的过程中不需要判断下载状态
        holder.actionButton.resetButton();
        ServerUtil.setBtnTextFromCache(context, bean, holder.actionButton);

    }

    /**
     * Full bind: live button text and download progress, plus button and cell click listeners that
     * capture this bean and position until the cell is bound again.
     */
    void bindDownloadButtons(ItemHolder holder, final AppBean bean,
            final int position) {
        if (bean == null)
            return;
        if (highlightedPackages != null) {
            if (highlightedPackages.contains(bean.identifier)) {
                holder.giftIcon.setVisibility(View.VISIBLE);
            } else {
                holder.giftIcon.setVisibility(View.INVISIBLE);
            }
        }
        holder.iconLoader.load(context, NetworkImageSource.create(bean.iconUrl));
        // 设置按钮文字
        ServerUtil.setBtnText(context, bean, holder.actionButton);
        DownloadHelp.updateProgress(holder.actionButton, bean, context);

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limits as onItemClick2, but only while the button reads "下载"; position 4 on
                // pageStep 2 sends "tjxz5".
                if (position < 50 && pageStep == 2
                        && "下载".equals(((TextView) v).getText())) {
                    ((NdAnalyticsActivity) context).showMessage(context,
                            69001610, "tjxz" + (position + 1));
                }

                if (position < 50 && pageStep == 3
                        && "下载".equals(((TextView) v).getText())) {
                    ((NdAnalyticsActivity) context).showMessage(context,
                            69001613, "tjxz" + (position + 1));
                }

                if (context.getString(R.string.market_common_download).equals(
                        ((TextView) v).getText()) && autoLoad) { // 当为下载按钮时，记录下载行为
                    // The upload file is built on the click thread and the report is queued on the
                    // serial executor. A failure building the file is printed and the report is
                    // still queued.
                    try {
                        FileUtils.buildUploadFile(bean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ThreadUtils.executeSerial(new Runnable() {
                        public void run() {

                        	MarketApi.reportAction(
                                    context, UploadRecordReporter.typeTwo,
                                    bean);

                        }
                    });

                }
                // The button's own action runs after the record, and progress is then refreshed
                // through the whole listView.
                ServerUtil.setBtnAction(context, bean, holder.actionButton);

                DownloadHelp.updateProgress(listView, bean, context);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick2(v, position);
            }
        });

    }

    // 获取第一项和最后一项，遍历判断这项是否已上报
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Reports the first time after items are bound, and again whenever refreshing is set. It
        // also needs pendingScroll from loadFromNetwork. refreshing and pendingScroll are cleared
        // and scrollHandled is set, so one armed page gives one report.
        if ((itemsRendered && !scrollHandled) || refreshing) {
            if (pendingScroll) {
                refreshing = false;
                scrollHandled = true;
                pendingScroll = false;
                // Uses the ListView's own visible range rather than the scroll arguments.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                int newFirstVisiblePosition = 0;
                int newLastVisiblePosition = 0;
                int headerViewsCount = listView.getHeaderViewsCount();
                // ListView positions count rows, headers included, and each row holds two items.
                // With one header, last row 3 maps to item 5 and first row 3 to item 4, while rows
                // at or before position 1 map to item 0.
                if (headerViewsCount == 1) {
                    if (lastVisiblePosition - 1 > 0) {
                        newLastVisiblePosition = lastVisiblePosition * 2 - 1;
                    }
                } else if (headerViewsCount == 2) {
                    lastVisiblePosition = lastVisiblePosition - 1;
                    if (lastVisiblePosition > 0) {
                        newLastVisiblePosition = lastVisiblePosition * 2 - 1;
                    }
                }
                if (headerViewsCount == 1) {
                    if (firstVisiblePosition - 1 > 0) {
                        newFirstVisiblePosition = firstVisiblePosition * 2 - 2;
                    }
                } else if (headerViewsCount == 2) {
                    firstVisiblePosition = firstVisiblePosition - 1;
                    if (firstVisiblePosition > 0) {
                        newFirstVisiblePosition = firstVisiblePosition * 2 - 2;
                    }
                }
                Log.e("====", "====ListView-onScrollfirstVisiblePosition："
                        + newFirstVisiblePosition + "--lastVisiblePosition:"
                        + newLastVisiblePosition);
                final int from = newFirstVisiblePosition;
                final int to = newLastVisiblePosition;
                reportVisiblePositions(from, to);
            }
        }
    }

    /**
     * Runs on the main thread, and the report itself is sent on the cached pool. Positions at or
     * past items.size() are skipped, and a package
     * already in pendingPackages is not queued again. Beans with version 0 are left out. Without
     * autoLoad nothing is sent, but the packages still count as seen.
     */
    private void reportVisiblePositions(int firstVisible, int lastVisible) {

        // Inclusive range, so 0 to 5 covers six positions.
        for (int i = firstVisible; i <= lastVisible; i++) {
            Log.d("lh-123", "SIZE:" + items.size() + "---i:" + i);

            if (i < items.size()) {
                String pack = ((AppBean) items.get(i)).identifier;
                // A linear scan of pendingPackages decides whether this package is new. An empty
                // list takes the else branch and queues it directly.
                if (pendingPackages.size() > 0) {
                    Boolean isPackageExits = false;
                    for (int j = 0; j < pendingPackages.size(); j++) {
                        if (pack.equals(pendingPackages.get(j))) {
                            isPackageExits = true;
                        }

                    }
                    if (!isPackageExits) {
                        pendingPositions.add(i);
                        pendingPackages.add(pack);
                    }
                } else {
                    pendingPositions.add(i);
                    pendingPackages.add(pack);
                }

            }

        }
        final List<AppBean> listAppBean = new ArrayList<AppBean>();
        Log.e("====", "====unUploadedPos：" + pendingPositions.toString()+ "firstVisiblePosition:" + firstVisible+ "-lastVisiblePosition:" + lastVisible);
        for (int i = 0; i < pendingPositions.size(); i++) {
            AppBean temp = (AppBean) items.get(pendingPositions.get(i));
            // Beans with sourceId 0 are not sent.
            if (temp != null && temp.sourceId != 0) {
                listAppBean.add(temp);
            }

        }
        // The send runs on a cached-pool thread with the list built here. pendingPositions is
        // cleared either way, so the next call sees only its own range.
        if (listAppBean.size() > 0) {
            if (autoLoad) {
                ThreadUtils.executeCached(new Runnable() {
                    public void run() {
                        MarketApi.reportActions(context, UploadRecordReporter.typeOne, listAppBean);
                        listAppBean.clear();
                    }
                });
            }
        }
        pendingPositions.clear();
    }

    void bindItemDetails(ItemHolder holder, final AppBean bean,
            final int position) {
        final Context context = this.context;
        // A null bean hides the cell with INVISIBLE, keeping its space in the row.
        if (bean == null) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        holder.nameText.setText(bean.name);
        holder.countText.setText(FormatUtils.formatBytes(bean.fileSize));
        UiHelper.hideImage(context, holder.starIcon, bean.star);
        holder.actionButton.setTag(bean.resId);
        // Records that an item has been bound, which onScroll needs before its first report.
        itemsRendered = true;
        if (listView != null && autoLoad && !refreshing) { // 如果这个list当前的autoLoad是打开的，并且不是刚刷新
            int firstVisiblePosition = 0;
            int lastVisiblePosition = 0;
            int headerViewsCount = listView.getHeaderViewsCount();
            Log.e("====", "======pos：" + position + "--headerViewsCount:" + headerViewsCount);

            if (firstVisible == 0) {// 如果listView的第一项可视化item是第一项,list列表从1开始排列
                // At the top, firstVisiblePosition stays 0. With one header, last row 3 maps to
                // (3+1)*2-1 = 7; with two headers it maps to 3*2-1 = 5; a last row of 1 or less
                // gives 0.
                if (headerViewsCount == 1) {
                    if (lastVisible - 1 > 0) {
                        lastVisiblePosition = (lastVisible + 1) * 2 - 1;
                    } else {
                        lastVisiblePosition = 0;
                    }
                } else if (headerViewsCount == 2) {
                    if (lastVisible - 1 > 0) {
                        lastVisiblePosition = lastVisible * 2 - 1;
                    } else {
                        lastVisiblePosition = 0;
                    }
                }

            } else {// list列表从0开始排列
                // Away from the top, last row 5 maps to 5*2-1 = 9 with one header and to (5-1)*2-1
                // = 7 with two.
                if (headerViewsCount == 1) {
                    if (lastVisible - 1 > 0) {
                        lastVisiblePosition = lastVisible * 2 - 1;
                    } else {
                        lastVisiblePosition = 0;
                    }
                } else if (headerViewsCount == 2) {
                    if (lastVisible - 1 > 0) {
                        lastVisiblePosition = (lastVisible - 1) * 2 - 1;
                    } else {
                        lastVisiblePosition = 0;
                    }

                }
                // Once endReached is set, the last position is clamped to the final item, so 9
                // becomes 7 with 8 items. This clamp applies only away from the top.
                if (endReached && items.size() <= lastVisiblePosition) {
                    lastVisiblePosition = items.size() - 1;
                }
                // First row 4 maps to item 6 with one header and to (4-1)*2-2 = 4 with two; first
                // rows of 1 or less leave it at 0.
                if (headerViewsCount == 1) {
                    if ((firstVisible - 1) > 0) {
                        firstVisiblePosition = firstVisible * 2 - 2;
                    }
                } else if (headerViewsCount == 2) {
                    if ((firstVisible - 1) > 0) {
                        firstVisiblePosition = (firstVisible - 1) * 2 - 2;
                    }
                }
            }
            // The report fires only from the bind of the computed last item, when not scrolling
            // and with first at or before last. Any exception is printed and binding goes on.
            if (lastVisible != 0) {
                if (position == lastVisiblePosition && !scrolling) {
                    if (firstVisible > lastVisible) { // 如果是快速滑动过程中不走这一步
                        return;
                    }
                    // 滑动停止的时候调用
                    try {
                        final int from = firstVisiblePosition;
                        final int to = lastVisiblePosition;
                        reportVisiblePositions(from, to);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Unlike the other two row binders, this one passes a null bean on, so bindItemDetails can
     * hide the cell.
     */
    protected void bindRowEven(RowHolder row, AppBean bean, int position) {
        if (position % 2 == 0) { // handle left item
            bindItemDetails(row.left, bean, position);
        } else
            bindItemDetails(row.right, bean, position);
    }

    protected void bindRowDownload(RowHolder row, AppBean bean, int position) {
        if (bean == null)
            return;
        // Even positions bind the left cell and odd ones the right, so items 6 and 7 share a row.
        if (position % 2 == 0) {
            bindDownloadButtons(row.left, bean, position); // handle left item
        } else {
            bindDownloadButtons(row.right, bean, position);
        }
    }

    protected void bindRowDetails(RowHolder row, AppBean bean, int position) {
        if (bean == null)
            return;
        if (position % 2 == 0) {
            bindItemView(row.left, bean, position); // handle left item
        } else
            bindItemView(row.right, bean, position);
    }

    /**
     * The two cells of one row, built by createRowHolder.
     */
    public class RowHolder {
        ItemHolder left;
        ItemHolder right;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // After the base view is built, a button in either cell that shows the smart-upgrade
        // string is relabelled with the update tip. The row's tag must be the RowHolder from
        // createHolder.
        View view = super.getView(position, convertView, parent);
        RowHolder holder = (RowHolder) view.getTag();
        if ((holder.left.actionButton.getText().toString()).equals(context
                .getResources().getString(
                        R.string.market_common_smart_upgrade))) {
            holder.left.actionButton.setText(R.string.market_soft_update_tip);
        }
        if ((holder.right.actionButton.getText().toString()).equals(context
                .getResources().getString(
                        R.string.market_common_smart_upgrade))) {
            holder.right.actionButton.setText(R.string.market_soft_update_tip);
        }
        return view;
    }

    public class ItemHolder {
        public TextView nameText;
        public TextView countText;
        public ProgressButton actionButton;
        public ViewImageLoader iconLoader;
        public ImageView typeIcon, starIcon, giftIcon;
        public View itemView;

    }

    @Override
    protected View createItemView() {
        return View.inflate(context, R.layout.market_main_recommend_item2,
                null);
    }

    protected RowHolder createRowHolder(View v) { // 将listview的Item view抽象为holder
        RowHolder row = new RowHolder();
        row.left = new ItemHolder();
        // The two cells are found by their container ids, and the rest is looked up under each
        // cell.
        row.left.itemView = v.findViewById(R.id.market_LinearLayout00);
        initItemViews(row.left, v);

        row.right = new ItemHolder();
        row.right.itemView = v.findViewById(R.id.market_LinearLayout20);
        initItemViews(row.right, v);

        return row;
    }

    private void initItemViews(ItemHolder holder, View v) {
        // Lookups start from holder.itemView rather than the row view v. Both cells use the same
        // child ids, so a search from v would find the left cell's views for both; itemView must
        // therefore be set first.
        ImageView icon = (ImageView) holder.itemView.findViewById(R.id.market_icon);
        holder.iconLoader = new ViewImageLoader(context, icon,
                R.drawable.market_icon_default);
        holder.typeIcon = (ImageView) holder.itemView
                .findViewById(R.id.market_app_type);
        holder.nameText = (TextView) holder.itemView.findViewById(R.id.market_name);
        holder.giftIcon = (ImageView) holder.itemView
                .findViewById(R.id.market_gift_hasGift);
        holder.starIcon = (ImageView) holder.itemView.findViewById(R.id.market_star);
        holder.countText = (TextView) holder.itemView
                .findViewById(R.id.market_downloadcount_size);
        holder.actionButton = (ProgressButton) holder.itemView
                .findViewById(R.id.market_state);
    }

    /**
     * Events 1, 2 and 4 refresh only if the named package is in items, found by a linear scan.
     * Event 4 with flag set refreshes regardless. These refresh on the delivering thread,
     * unlike event 16.
     */
    @Override
    public void onEvent(int eventId, EventCenter.Event2 event) {
        String packageName = null;
        boolean isAll = false;
        switch (eventId) {
        // Events 1, 2 and 4 carry the package name in different fields: path, name and status.
        case 1:
            packageName = ((EventCenter.PathEvent) event).path;
            break;
        case 2:
                EventCenter.NameEvent ne = (EventCenter.NameEvent) event;
                packageName=ne.name;
                break;
        case 4:
            EventCenter.StatusEvent se = (EventCenter.StatusEvent) event;
            isAll = se.flag;
            packageName = se.status;
            break;
        
        default:
            break;
        }
        if (eventId == 1
                || eventId == 2
                || eventId == 4) {
            if (isAll) {
                notifyDataSetChanged();
                return;
            }
            for (Object bean : items) {
                if (packageName != null
                        && packageName.equals(((AppBean) bean).identifier)) {
                    notifyDataSetChanged();
                    break;
                }
            }
        } else if (eventId == 16) {
            // Event 16 swaps in a new highlight list and refreshes through refreshHandler. A cast
            // failure is printed and ignored.
            try {
                highlightedPackages = ((EventCenter.ListEvent) event).items;
                refreshHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void refresh() {
        // Clearing nextUrl before the base refresh makes the next fetch pass a null nextUrl, as on
        // the first load.
        nextUrl = null;
        super.refresh();
    }
}
