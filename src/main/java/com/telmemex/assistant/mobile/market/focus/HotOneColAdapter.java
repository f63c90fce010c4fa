/*
 * Shows a one-column list of apps: each row has a name, star rating, download count, version and
 * size, a download button with progress and a gift marker, and the adapter reports which rows have
 * been on screen. Rows get their views in findViews and their data in bindItem. When the list
 * settles, bindItem or onScroll passes the visible range to uploadRange on a background thread,
 * which reports only packages it has not queued before. With a nonzero categoryId, loadData
 * fetches category pages itself and trims them to maxCount; otherwise the inherited loading runs.
 * Gift-marked package names come from reloadHotList and event 16, and each update redraws the list
 * through refreshHandler.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.common.RecommendListAdapter;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes state inherited from RecommendListAdapter (items, autoLoad, refreshing,
 * scrolling, firstVisible, lastVisible, endReached, loadState, pageIndex), so its scroll and bind
 * callbacks depend on how the parent keeps those fields.
 */
public class HotOneColAdapter extends RecommendListAdapter {

    /**
     * 0 keeps the inherited loadData; any other value makes loadData request that category.
     */
    private int categoryId = 0;
    private int subCategoryId = -1;
    /**
     * Continuation key sent with the next category request; null before the first page. It is
     * replaced only when a result carries a nonempty nextKey, so an empty key keeps the previous
     * one.
     */
    private String pageKey2 = null;
    /**
     * Upper bound on the total number of rows, applied in truncateToLimit; Integer.MAX_VALUE means
     * no limit until setMaxCount is called.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Package identifiers that show the gift icon. Both reloadHotList and event 16 replace the
     * whole list; bindItem reads it while binding rows.
     */
    private ArrayList<String> hotPackageNames = new ArrayList<String>();
    /**
     * Created without a Looper argument, so it handles messages on the thread that built the
     * adapter; it only redraws the list.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
    /**
     * Set by every bindItem call, so onScroll cannot report until at least one row has been bound.
     */
    private boolean pageLoaded = false;
    /**
     * onScroll sets this when it starts a report. Only this class can change it, so later scroll
     * reports need refreshing to be set.
     */
    private boolean loadingMore = false;

    /**
     * Positions queued during the current uploadRange call only; they are cleared when the call
     * ends.
     */
    private List<Integer> unUploadedPositions = new ArrayList<Integer>();
    /**
     * Every package queued so far. Nothing in this class clears it, so each package is reported at
     * most once for the life of the adapter.
     */
    private List<String> unUploadedPackages = new ArrayList<String>();

    /**
     * Registers for event 16 and then starts the background fetch of gift-marked names.
     */
    public HotOneColAdapter(Context context, ListView listView, String title) {
        super(context, listView, title);
        // 16: hot list refresh event
        EventCenter.addListener(16, this);
        reloadHotList();
    }

    /**
     * Same as the first constructor, but the category ids are stored first so that loadData uses
     * the category request.
     */
    public HotOneColAdapter(Context context, ListView listView, String title, int categoryId,
            int subCategoryId) {
        super(context, listView, title);
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
        EventCenter.addListener(16, this);
        reloadHotList();
    }

    @Override
    public void onScroll(AbsListView absListView,
            int firstVisibleItems,
            int visibleItems,
            int totalItems) {
        Log.e("====", "====isAppStore:" + autoLoad);
        // In autoLoad mode, scrolling reports the visible rows. In the other mode it loads the
        // next page when the end of the list is near.
        if (autoLoad) {
            super.onScroll(absListView, firstVisibleItems, visibleItems, totalItems);

            // Reports once the first row has been bound and no report has started, or whenever the
            // parent has set refreshing, which is consumed here.
            if ((pageLoaded && !loadingMore)
                    || refreshing) {
                refreshing = false;
                loadingMore = true;
                // Positions are read now on the UI thread and captured as finals, because the list
                // can move before the background task runs.
                final int first = listView.getFirstVisiblePosition();
                final int last = listView.getLastVisiblePosition();
                Log.e("====", "====hotOne-onScrollfirstVisiblePosition：" + first
                        + "--lastVisiblePosition:"
                        + last);
                ThreadUtils.executeCached(new Runnable() {
                    @Override
                    public void run() {
                        // The last visible position is left out; for example, first 0 and last 5
                        // report positions 0 to 4.
                        uploadRange(first, last - 1);
                    }
                });
            }
        } else {
            // No paging for loadState 0, 3 or -2, for an empty list or in local-only mode; those
            // states are set by the parent.
            if (loadState == 0 ||
                    3 == loadState ||
                    loadState == -2 ||
                    totalItems == 0
                    || localOnly
            ) {
                return;
            }
            if (!DeviceUtil.isNetworkAvailable(context)) {
                // Without a network the footer shows a retry action instead of starting a load.
                footerView.showRetry(retryListener);
            } else if (firstVisibleItems + visibleItems >= totalItems - 1
                    && DeviceUtil.isNetworkAvailable(context)) {
                Log.e("AbsListViewAdapter onScroll",
                        firstVisibleItems + " " + visibleItems + " " + totalItems);
                // No load while the first visible row is 0 or 1, so scrolling that still shows the
                // top of the list never pages.
                if (firstVisibleItems > 1) {
                    loadMore();
                }
            }
        }
    }

    /**
     * Runs on a background thread. Queues each position whose package was never queued before,
     * then reports those with a nonzero sourceId. For example, with 10 items, (0, 4) queues 0–4
     * and a later (3, 7) queues only 5–7.
     */
    private synchronized void uploadRange(int fromPosition, int toPosition) {
        // Both the onScroll and bindItem tasks call this, and the method is synchronized on the
        // adapter so they never change the two lists at once. The break makes a range that runs
        // past the end harmless.
        for (int pos = fromPosition; pos <= toPosition; pos++) {
            if (pos >= items.size()) {
                break;
            }
            String packageName = ((AppBean) items.get(pos)).identifier;

            // A linear scan over every queued package; if an identifier appears at two positions,
            // only the first position seen is queued.
            if (unUploadedPackages.size() > 0) {
                boolean canCon = false;
                for (int i = 0; i < unUploadedPackages.size(); i++) {
                    if (packageName.equals(unUploadedPackages.get(i))) {
                        canCon = true;
                    }
                }
                if (canCon)
                    continue;
                else {
                    unUploadedPositions.add(pos);
                    unUploadedPackages.add(packageName);
                }
            } else {
                unUploadedPositions.add(pos);
                unUploadedPackages.add(packageName);
            }
        }

        List<AppBean> unUploadedApps = new ArrayList<AppBean>();
        Log.e("====", "====unUploadedPos：" + unUploadedPositions.toString());
        // Only positions from this call are left, since the list is cleared at the end of every
        // call.
        for (int i = 0; i < unUploadedPositions.size(); i++) {
            AppBean app = (AppBean) items.get(unUploadedPositions.get(i));
            // Apps with sourceId 0 are skipped, but their package stays marked in
            // unUploadedPackages and is never tried again.
            if (app == null || app.sourceId == 0) {
                continue;
            }
            unUploadedApps.add(app);
        }
        // If autoLoad turned false, nothing is sent, yet the packages stay marked as queued.
        if (unUploadedApps.size() > 0 && autoLoad) {
            MarketApi.reportActions(context, UploadRecordReporter.typeOne, unUploadedApps);
            unUploadedApps.clear();
        }
        unUploadedPositions.clear();
    }

    /**
     * Adds the three views that only this row layout has; findViews fills them.
     */
    class HotOneColViewHolder extends ViewHolder {
        public TextView downloadCountText;
        public ImageView giftIcon;
        public TextView descText;
    }

    @Override
    protected Object createHolder(View rowView) {
        // Delegates to findViews, so every holder is a HotOneColViewHolder, which is what bindItem
        // casts to.
        return findViews(rowView);
    }

    @Override
    protected void bindRow(Object holder, ListKey item, int position) {
        bindItem((ViewHolder) holder, (AppBean) item, position);
    }

    @Override
    protected void bindItem(final ViewHolder holder, final AppBean bean, final int position) {
        final HotOneColViewHolder appHolder = (HotOneColViewHolder) holder;

        if (holder.indexView != null) {
            if (showIndex) {
                holder.indexView.setVisibility(View.VISIBLE);
                UiHelper.setCategoryColor(context, holder.indexView, position);
                // The index is 1-based: position 0 shows "1".
                holder.indexView.setText(position + 1 + "");
            } else {
                holder.indexView.setVisibility(View.GONE);
            }
        }

        holder.nameView.setText(bean.name);
        UiHelper.hideLayout(context, holder.starLayout, bean.star,
                R.drawable.market_star_choose, R.drawable.market_star_unchoose);
        appHolder.downloadCountText.setText(String.format(
                context.getString(R.string.market_soft_download_num),
                FormatUtils.formatCount(bean.downloadCount)));

        holder.versionSizeView.setText(context.getString(
                R.string.market_soft_version_size,
                bean.versionName,
                (FormatUtils.formatBytes(bean.fileSize))));
        appHolder.descText.setText(bean.desc);

        // When the installed-apps map holds this package with a savePath that is neither empty nor
        // "0", the size line is rebuilt. For example, with size "12M" and savePath "8M" the text
        // part is "12M  8M": characters pos to pos+3 get a strikethrough and pos+5 to pos+7 get
        // the upgrade colour.
        if (InstalledAppUpdater.getInstalledApps().containsKey(bean.identifier)) {
            ApkBean apk = InstalledAppUpdater.getInstalledApps().get(bean.identifier);
            if (!TextUtils.isEmpty(apk.savePath) && !apk.savePath.equals("0")) {
                String size = bean.size + "  " + apk.savePath;
                String text = context.getString(R.string.market_soft_size_number,
                        size,
                        bean.downloadCount);
                int pos = text.indexOf(size);
                SpannableStringBuilder style = new SpannableStringBuilder(
                        text);
                style.setSpan(new StrikethroughSpan(), pos, pos
                        + bean.size.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new ForegroundColorSpan(ProgressButton.SMART_UPGRADE_COLOR), pos
                        + bean.size.length()
                        + 2, pos + size.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.versionSizeView.setText(style);
            }
        }

        // The row's button may still show another app's state, so it is reset before the new text
        // and progress are applied.
        holder.stateButton.resetButton();
        ServerUtil.setBtnText(context, bean, holder.stateButton);
        DownloadHelp.updateProgress(holder.stateButton, bean, context);
        holder.stateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click runs the action for the app's current state, then refreshes progress
                // through the whole list view.
                ServerUtil.setBtnAction(context, bean, holder.stateButton);
                DownloadHelp.updateProgress(listView, bean, context);
            }
        });

        if (hotPackageNames != null) {
            if (hotPackageNames.contains(bean.identifier)) {
                appHolder.giftIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not they have a gift.
                appHolder.giftIcon.setVisibility(View.INVISIBLE);
            }
        }

        pageLoaded = true;

        Log.e("====", "======hotOne-pos：" + position);
        // The row whose binding triggers a report. For example, firstVisible 0 and lastVisible 6
        // give 6, firstVisible 3 and lastVisible 9 give 8, and lastVisible 0 gives 0.
        int lastPos = firstVisible == 0 ? lastVisible : (lastVisible - 1) > 0 ? lastVisible - 1 : 0;
        // At the end of the data the row is clamped to the last item; for example, 5 items and
        // lastPos 6 give 4.
        if (endReached && items.size() <= lastPos) {
            lastPos = items.size() - 1;
        }

        // A report is sent only in autoLoad mode, when not refreshing or scrolling, and only while
        // row lastPos is bound, so a settled screen triggers one report.
        if (listView != null && autoLoad && !refreshing) {
            if (lastVisible != 0 && position == lastPos && !scrolling) {

                if (firstVisible > lastVisible) {
                    return;
                }
                try {
                    final int fLastPos = lastPos;
                    ThreadUtils.executeCached(new Runnable() {
                        @Override
                        public void run() {
                            // Computed when the task runs, so it uses firstVisible at that moment,
                            // while fLastPos was fixed at bind time. For example, firstVisible 3
                            // gives the range 2 to 8.
                            int first = firstVisible == 0 ? 0
                                    : ((firstVisible - 1) > 0 ? firstVisible - 1 : 0);
                            uploadRange(first, fLastPos);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void loadData(final String title) {
        if (categoryId != 0) {
            ThreadUtils.executeCached(new Runnable() {
                public void run() {
                    // pageIndex and pageKey2 are copied before the request; pageIndex only
                    // advances on the main thread after the page is applied.
                    final int toLoadPageIndex = pageIndex;
                    final String nextKey = pageKey2;
                    final PageResult<AppBean> result = MarketApi.getCategoryAppList(
                            context,
                            nextKey,
                            categoryId, 10, subCategoryId, toLoadPageIndex, 20);
                    if (result != null && !TextUtils.isEmpty(result.nextKey)) {
                        pageKey2 = result.nextKey;
                    }
                    // A null or empty page ends loading, and showLoadEnd runs on the main thread.
                    if (result == null || result.items == null || result.items.size() == 0) {
                        AppGlobals.postToMainThread(new Runnable() {
                            public void run() {
                                showLoadEnd();
                            }
                        });
                        return;
                    }

                    // Installed apps are removed before trimming, so maxCount counts only rows
                    // that will be shown.
                    if (prefetchEnabled) {
                        PackageFilter.removeInstalled(context, result.items);
                    }
                    truncateToLimit(result);
                    AppGlobals.postToMainThread(new Runnable() {
                        public void run() {
                            // The page is applied and the index is advanced together on the main
                            // thread, so the next request asks for the following page.
                            loadFirstPage(result.items, result.fromCache, 1);
                            pageIndex++;
                        }
                    });
                }
            });
        } else {
            super.loadData(title);
        }
    }

    private void truncateToLimit(PageResult<AppBean> result) {
        if (result.items == null || result.items.size() <= 0) {
            return;
        }

        // Counts the rows already loaded, or 0 when loadState is 3. For example, with maxCount 30,
        // 25 rows and 20 new items, 5 are kept; with 30 rows the page becomes empty.
        int currentCount = (3 != this.loadState) ? getCount() : 0;
        if (result.items.size() + currentCount > maxCount) {
            int kept = maxCount - currentCount;
            if (kept > 0) {
                // subList returns a view of the backing list, so it is copied into a list of its
                // own.
                result.items = new ArrayList<AppBean>(result.items.subList(0, kept));
            } else {
                result.items = new ArrayList<AppBean>();
            }
            // Set only when the page was trimmed; the flag goes to loadFirstPage with the items.
            result.fromCache = true;
        }
    }

    public void reloadHotList() {
        ThreadUtils.executeCached(new Runnable() {
            @Override
            public void run() {
                // The names are fetched off the UI thread and then assigned on the main thread,
                // where bindItem reads them.
                final ArrayList<String> names = MarketApi.getPackageNames(context);
                AppGlobals.postToMainThread(new Runnable() {
                    public void run() {
                        hotPackageNames = names;
                        // The handler queues the redraw, so the list updates on a later pass of
                        // the main loop.
                        refreshHandler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    @Override
    protected View createItemView() {
        return View
                .inflate(context, R.layout.market_focus_hotonecol_item, null);
    }

    @Override
    protected ViewHolder findViews(View rowView) {
        HotOneColViewHolder holder = new HotOneColViewHolder();
        ImageView iconView = (ImageView) rowView.findViewById(R.id.market_icon);
        // The icon is wrapped in a ViewImageLoader that shows market_icon_default until an image
        // is loaded.
        holder.icon = new ViewImageLoader(context, iconView,
                R.drawable.market_icon_default);
        holder.nameView = (TextView) rowView.findViewById(R.id.market_name);
        holder.indexView = (TextView) rowView.findViewById(R.id.index);
        holder.versionSizeView = (TextView) rowView
                .findViewById(R.id.market_version_size_number);
        holder.stateButton = (ProgressButton) rowView
                .findViewById(R.id.market_state);
        holder.starLayout = (LinearLayout) rowView.findViewById(R.id.market_star);
        holder.downloadCountText = (TextView) rowView
                .findViewById(R.id.market_recommed_desc);
        holder.giftIcon = (ImageView) rowView.findViewById(R.id.market_gift_has);
        holder.descText = (TextView) rowView.findViewById(R.id.market_desc);
        return holder;
    }

    @Override
    public void onEvent(int eventCode, EventCenter.Event2 data) {
        // The parent's handling runs first. If event 16 carries data of another type, the cast
        // fails, the error is logged and the list stays unchanged.
        super.onEvent(eventCode, data);
        switch (eventCode) {
        case 16:
            try {
                EventCenter.ListEvent event = (EventCenter.ListEvent) data;
                hotPackageNames = event.items;
                refreshHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only pages loaded later are trimmed; rows already loaded stay.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
}
