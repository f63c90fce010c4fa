/*
 * Base adapter for a paged list shown in a ListView. It holds the loaded items, a status panel for
 * an empty list and a footer row for later pages, and it starts loading from the scroll position.
 * A subclass fetches data in loadData and passes the results back through loadFirstPage or
 * appendPage, which both lead into appendItems. appendItems removes items whose key was already
 * seen, stores the rest and moves loadState, and setLoadState then decides whether the panel or
 * the footer shows loading, empty or failed. Pages are addressed either by a cursor sent as an
 * index parameter or by a page number. The ListView must be attached before any state change,
 * because setLoadState uses the footer.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * B is the row data, whose key is used to drop repeated items; H is the per-row holder stored as
 * the tag of each recycled row view.
 */
public abstract class BaseListAdapter<B extends ListKey, H> extends BaseAdapter implements
        AbsListView.OnScrollListener {

    /**
     * Added above the rows only if it is set before attachListView runs; once a list is attached,
     * attachListView returns early and the header is not added.
     */
    public LinearLayout headerView;
    protected ListView listView;
    protected LayoutInflater inflater;
    protected List<B> items = new ArrayList<B>();
    protected LoadingPanel statusView;
    protected FooterView footerView;

    protected Context context;
    protected String requestUrl;

    public int pageStep = 0;
    // -2 initial, 0 loading, 1 empty, 2 failed, 3 pull-to-refresh loading, -1 loaded
    protected int loadState = -2;

    /**
     * Starts at 1, is set back to 1 by refresh and reset, and is lowered on failure but never
     * below 1; loadFirstPage stores the cache only while it is 1.
     */
    protected int pageIndex = 1;
    protected boolean localOnly = false;
    protected boolean prefetchEnabled = false;

    /**
     * Cursor that came with the last page; index-paged lists send it as the index parameter of the
     * next request.
     */
    protected int pageCursor = 0;
    /**
     * Last page number asked for in page-numbered mode: requestNextPage raises it before building
     * the url, and the empty and failed states lower it again.
     */
    protected int pageNumber = 0;
    protected boolean endReached = false;
    protected boolean scrolling = false;
    /**
     * Selects cursor paging through the index parameter instead of page numbers; it also keeps
     * appendItems from clearing the items on page 1.
     */
    protected boolean indexPaged;
    protected boolean footerAttached = false;
    protected boolean refreshing = false;
    /**
     * Keys of items already shown, read by filterDuplicates; cleared by reset, by release and when
     * the pull listener reports state 0.
     */
    private HashMap<String, String> seenKeys = new HashMap<String, String>();
    protected boolean autoLoad = true;
    protected String logTag = "AbsListViewAdapter";

    protected int firstVisible;
    protected int lastVisible;
    protected String emptyText;
    /**
     * The first page each cache-first list last got, by its request url. Such a list shows it
     * before its first request and keeps it only until its own first page comes.
     */
    private static final HashMap<String, List> firstPages = new HashMap<String, List>();
    private boolean cacheFirst = false;
    private boolean showingCache = false;

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setCacheFirst(boolean cacheFirst) {
        this.cacheFirst = cacheFirst;
    }

    public BaseListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The status panel is built before attachListView because attaching hooks the panel to the
     * list.
     */
    public BaseListAdapter(Context context, ListView listView, String requestUrl) {
        this(context);
        if (listView == null) {
            throw new NullPointerException("listview is null");
        }
        initStatusView();
        this.requestUrl = requestUrl;
        attachListView(listView);
    }

    /**
     * 允许子类修改statusView参数
     */
    public void initStatusView() {
        statusView = new LoadingPanel(context);
    }

    /**
     * 设置空数据时显示的文字
     * 
     * @param emptyText 空数据时显示的文字
     */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public LoadingPanel getStatusView() {
        return statusView;
    }

    /**
     * Leaves the adapter in state -2, in which onScroll starts no loading. The
     * notifyDataSetChanged call here does not switch to the empty state, because that needs state
     * -1.
     */
    public void reset() {
        seenKeys.clear();
        items.clear();
        pageNumber = 0;
        pageCursor = 0;
        pageIndex = 1;
        endReached = false;
        loadState = -2;
        notifyDataSetChanged();
    }

    public void setPrefetchEnabled(boolean prefetchEnabled) {
        this.prefetchEnabled = prefetchEnabled;
    }

    /**
     * Creates the footer once and adds it to the list once; the footerAttached flag keeps a second
     * call from adding it twice.
     */
    protected void attachFooter() {
        if (!footerAttached) {
            if (footerView == null) {
                footerView = new FooterView(inflater);
            }
            footerView.hide();
            listView.addFooterView(footerView.getView());
            footerAttached = true;
        }
    }

    /**
     * Called once the last page has arrived, so no loading row shows past the end.
     */
    public void detachFooter() {
        if (footerAttached) {
            if (footerView != null && footerView.getView() != null) {
                listView.removeFooterView(footerView.getView());
                footerAttached = false;
            }
        }
    }

    /**
     * Binds only once: a second call returns at once, so a different list cannot replace the first
     * one.
     */
    public void attachListView(ListView listView) {
        if (this.listView != null) {
            return;
        }
        this.listView = listView;
        if (null != headerView) {
            this.listView.addHeaderView(headerView);
        }
        attachFooter();

        // A pull-to-refresh list gets this adapter through its own setAdapter and reports its pull
        // states to onPullStateChanged.
        if (this.listView instanceof PullToRefreshListView) {
            ((PullToRefreshListView)this.listView).setAdapter(this);
            ((PullToRefreshListView)this.listView)
                    .setListener(new PullToRefreshListView.P2RListViewStateListener() {
                        @Override
                        public void onStateChanged(int state) {
                            BaseListAdapter.this.onPullStateChanged(state);
                        }
                    });
        } else {
            this.listView.setAdapter(this);
        }
        statusView.attachTo(listView);

        this.listView.setOnScrollListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count the header rows, so the header count is subtracted to get
                // item indexes; clicks outside 0..size-1 are ignored. Example: with one header, a
                // tap at position 3 opens item 2.
                if (BaseListAdapter.this.listView.getHeaderViewsCount() > 0
                        || BaseListAdapter.this.listView.getFooterViewsCount() > 0) {
                    position -= BaseListAdapter.this.listView.getHeaderViewsCount();
                }
                if (position >= 0 && position < items.size()) {
                    BaseListAdapter.this.onItemClick2(view, position);
                }
            }
        });

        // Returns false so touches still reach the list's own handling.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Starts the next request only while more pages exist and none is loading; state 0 is set
     * first, so scroll events during the request start no second one.
     */
    public void loadMore() {
        if (!endReached) {
            if (loadState != 0) {
                setLoadState(0);
                requestNextPage();
            }
        }

    }

    /**
     * A local-only list passes an empty url to loadData; a blank request url goes straight to the
     * failed state.
     */
    protected void requestNextPage() {
        if (localOnly) {
            this.loadData("");
            return;
        } else if (FormatUtils.isBlank(requestUrl)) {
            setLoadState(2);
            return;
        }
        // An empty list shows the first page stored for this url at once. appendItems leaves the
        // state at loaded or empty, so state 0 is set again afterwards. The cached keys enter
        // seenKeys, which is why loadFirstPage resets before it adds the real page.
        if (cacheFirst && items.isEmpty() && firstPages.containsKey(requestUrl)) {
            appendItems(new ArrayList<B>(firstPages.get(requestUrl)), false);
            showingCache = true;
            // still loading: the shown page stays until the first page comes
            setLoadState(0);
        }
        String url = null;

        if (indexPaged) {
            UrlBuilder builder = new UrlBuilder(requestUrl);
            builder.putParam("index", String.valueOf(pageCursor));
            url = builder.toString();
        } else {
            // The page number is raised before the url is built, so from 0 the first request asks
            // for page 1.
            pageNumber++;
            url = RequestUrls.buildPageUrl(requestUrl, pageNumber);
        }
        this.loadData(url);
    }

    /**
     * Does nothing in this class; results come back to the adapter through loadFirstPage,
     * appendPage or showLoadEnd.
     */
    protected void loadData(String url) {

    }

    /**
     * Reloads from index 0 or page 1, or asks again for the failed page when a page-numbered list
     * already shows items outside a pull refresh. The current items stay until results arrive.
     */
    protected void refresh() {
        refreshing = true;
        if (localOnly) {
            loadData("");
            return;
        } else if (FormatUtils.isBlank(requestUrl)) {
            // Without a url there is nothing to reload, so the list is marked loaded rather than
            // failed.
            setLoadState(-1);
            return;
        }
        String url = null;
        if (indexPaged) {
            UrlBuilder builder = new UrlBuilder(requestUrl);
            builder.putParam("index", String.valueOf(0));
            url = builder.toString();
        } else if (3 != loadState && !items.isEmpty()) {
            pageNumber++;
            url = RequestUrls.buildPageUrl(requestUrl, pageNumber);
        } else {
            url = RequestUrls.buildPageUrl(requestUrl, 1);
        }
        pageIndex = 1;

        loadData(url);
    }

    /**
     * Marks the end and, outside a pull refresh, shows the failed state with its retry. Here only
     * onPullStateChanged sets state 3, and attachListView registers that only on a
     * PullToRefreshListView, so the cast holds.
     */
    public void showLoadEnd() {
        endReached = true;
        if (3 == loadState) {
            setLoadState(-1);
            ((PullToRefreshListView)listView).setRecover();
        } else {
            setLoadState(2);
        }
    }

    /**
     * The first switch places the footer: states 0, 1 and 2 need it attached, state 3 leaves it as
     * it is, and -1 or -2 hide it. The second switch picks where the message goes: the full-screen
     * panel while no items are shown, otherwise the footer row.
     */
    protected void setLoadState(int loadState) {
        this.loadState = loadState;
        switch (this.loadState) {
            case 0:
            case 1:
            case 2:
                attachFooter();
                break;
            case 3:
                break;
            default:
                footerView.hide();
        }
        switch (this.loadState) {
            case 0:
                if (items.isEmpty()) {
                    statusView.showLoading();
                } else {
                    footerView.showWaiting();
                }
                break;
            case 1:
                // An empty result lowers the page number, not below 0, so the same page is asked
                // for again.
                pageNumber--;
                if (pageNumber < 0) {
                    pageNumber = 0;
                }
                // A null text falls back to the default string resource, and the field keeps that
                // text afterwards.
                if (null == emptyText) {
                    emptyText = context.getString(R.string.market_loading_list_null);
                }
                if (items.isEmpty()) {
                    statusView.showMessage(emptyText, retryListener);
                } else {
                    footerView.showRetryWithText(emptyText, retryListener);
                }
                // reset clears the items and leaves the state at -2, so auto loading stops until
                // the retry listener calls refresh.
                reset();
                break;
            case 2:
                pageNumber--;
                if (pageNumber < 0) {
                    pageNumber = 0;
                }
                if (items.isEmpty()) {
                    statusView.showFailed(retryListener);
                } else {
                    footerView.showRetry(retryListener);
                }
                // Example: a failed page 2 leaves pageNumber at 1, and pageIndex is lowered but
                // never below 1.
                pageIndex--;
                if (pageIndex < 1) {
                    pageIndex = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null list counts as a failed request. At the end of the call the state is 1 when no items
     * remain, otherwise -1.
     */
    public void appendItems(List<B> dataResult, boolean endReached) {
        if (null == dataResult) {
            setLoadState(2);
            return;
        }
        this.endReached = endReached;
        if (!dataResult.isEmpty()) {
            // Page 1 of a page-numbered list replaces the items, which is how a refresh and the
            // cache replacement drop the old rows.
            if (!indexPaged && pageNumber == 1) {
                items.clear();
            }
            items.addAll(filterDuplicates(dataResult));
            notifyDataSetChanged();
        }
        if (this.endReached) {
            detachFooter();
        }
        if (items.isEmpty()) {
            onEmpty();
        }
        boolean isempty = items.size() == 0 ? true : false;
        Log.e("====", "====dataResult:" + items.size());
        if (isempty) {
            setLoadState(1);
        } else {
            setLoadState(-1);
        }
    }

    protected void onEmpty() {

    }

    /**
     * Handles the first page. After a pull refresh, the adapter is reset and pageNumber is forced
     * to 1 so that appendItems drops the old items. A cached page shown first gives way to it the
     * same way.
     */
    public void loadFirstPage(List<B> dataResult, boolean endReached, int cursor) {
        // reset would leave pageNumber at 0, and the next request would then ask again for the
        // page delivered now, so the page number asked for is kept across the reset.
        if (showingCache) {
            showingCache = false;
            int requestedPage = pageNumber;
            reset();
            pageNumber = requestedPage;
        }
        // Only first pages that actually arrive are stored; a null result keeps the old cache.
        if (cacheFirst && pageIndex == 1 && dataResult != null) {
            firstPages.put(requestUrl, new ArrayList<B>(dataResult));
        }
        // onLoadingComplete ends the pull animation before the old items are dropped.
        if (3 == loadState) {
            ((PullToRefreshListView)listView).onLoadingComplete();
            reset();
            pageNumber = 1;
        } else {
            // The refresh time is updated for a first page, when the cursor is still 0 or the page
            // number is 1.
            if (0 == pageCursor || 1 == pageNumber) {
                if (listView instanceof PullToRefreshListView) {
                    ((PullToRefreshListView)listView).setRefreshTime();
                }
            }
        }
        pageCursor = cursor;
        appendItems(dataResult, endReached);
    }

    /**
     * Raises pageNumber, keeps the cursor for the next index request and appends the page.
     */
    public void appendPage(List<B> dataResult, boolean endReached, int cursor) {
        pageNumber++;
        pageCursor = cursor;
        appendItems(dataResult, endReached);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public B getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * bindRow runs for every row; bindItem runs while the list is idle and bindItemScrolling while
     * it scrolls. After scrolling stops, the handler redraws the list so the visible rows get
     * bindItem.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;

        if (convertView == null) {
            convertView = createItemView();
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (H)(convertView.getTag());
        }
        bindRow(holder, this.getItemAt(position), position);
        if (!scrolling) {
            bindItem(holder, this.getItemAt(position), position);
        } else {
            bindItemScrolling(holder, this.getItemAt(position), position);
        }
        return convertView;
    }

    protected abstract View createItemView();

    protected abstract H createHolder(View convertView);

    /**
     * Runs for every drawn row, whether the list scrolls or not.
     */
    protected abstract void bindRow(H holder, B data, int position);

    protected void bindItem(H holder, B data, int position) {
    }

    protected void bindItemScrolling(H holder, B data, int position) {
    }

    /**
     * The retry buttons of the footer and of the panel reload through refresh.
     */
    protected View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // No request starts while one runs, during a pull refresh, before the first load, with no
        // rows or for local lists. Otherwise loading starts once the last visible row is within
        // one of totalItemCount, which counts header and footer rows: first 10, 8 visible and 19
        // in total gives 18 >= 18.
        if (loadState == 0 || 3 == loadState || -2 == loadState || 0 == totalItemCount
                || localOnly)
            return;
        // With no network, the footer offers a retry instead of loading.
        if (!DeviceUtil.isNetworkAvailable(context)) {
            footerView.showRetry(retryListener);
        } else if (firstVisibleItem + visibleItemCount >= totalItemCount - 1
                && DeviceUtil.isNetworkAvailable(context)) {
            Log.e("AbsListViewAdapter onScroll", firstVisibleItem + " " + visibleItemCount + " "
                    + totalItemCount);
            if (firstVisibleItem > 1) {
                loadMore();
            } else {
                loadMore();
            }
        }
    }

    /**
     * Rebinds the rows once scrolling has stopped; if scrolling has started again before the
     * message is handled, nothing happens.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!scrolling) {
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.debugWithCaller(MessageFormat.format("current state:{0}", scrollState));
        // Local lists never set the scrolling flag, so their rows are always bound with bindItem.
        if (this.localOnly)
            return;
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.scrolling = true;
        } else {
            this.scrolling = false;
            // Visible positions are saved in protected fields each time scrolling stops.
            firstVisible = listView.getFirstVisiblePosition();
            lastVisible = listView.getLastVisiblePosition();

            Log.e("====", "====000000000000000000--stop---firstVisiblePosition:" + firstVisible
                    + "--lastPos:" + lastVisible);
            scrollHandler.sendEmptyMessage(500);
        }
    }

    @Override
    public void notifyDataSetChanged() {

        // A loaded list with no items switches to the empty state. That goes through reset, which
        // calls back here in state -2, so it does not loop.
        if (loadState == -1 && items.isEmpty()) {
            setLoadState(1);
        }

        super.notifyDataSetChanged();
    }

    /**
     * 用户进行下拉刷新行为当手指释放时触发，此时应该开始进行数据的刷新动作
     */
    protected void onPullStateChanged(int state) {
        // State 1 starts a refresh unless a load or a pull refresh is already running; state 3 is
        // set first, so refresh asks for page 1 and loadFirstPage drops the old rows. State 0
        // forgets the seen keys.
        switch (state) {
            case 1:
                if (0 == loadState || 3 == loadState) {
                    return;
                }
                setLoadState(3);
                refresh();
                break;
            case 0:
                seenKeys.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Afterwards the adapter has no list and no items, so it must not be used again.
     */
    public void release() {
        listView.setAdapter(null);
        items.clear();
        items = null;
        listView = null;
        seenKeys.clear();
    }

    /**
     * Removes, in place, each item whose key was seen before, including repeats within this batch,
     * records the new keys and returns the same list. Items with no key are kept and not recorded.
     * Example: with a already seen, [a, b, b, c] becomes [b, c].
     */
    public List<B> filterDuplicates(List<B> originalList) {
        if (localOnly)
            return originalList;
        if (null == seenKeys)
            return originalList;
        // remove the ones which already are in the result
        Iterator<B> itor = originalList.iterator();
        while (itor.hasNext()) {
            B nextApp = itor.next();
            if (null == nextApp || TextUtils.isEmpty(nextApp.getKey())) {
                continue;
            }
            if (seenKeys.containsKey(nextApp.getKey())) {
                itor.remove();
            } else {
                seenKeys.put(nextApp.getKey(), "");
            }
        }
        return originalList;
    }

    /**
     * Gets only positions that fall inside the items once header rows are subtracted.
     */
    protected void onItemClick2(View view, int position) {

    }
}
