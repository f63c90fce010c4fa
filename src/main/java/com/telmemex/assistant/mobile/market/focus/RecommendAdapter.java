/*
 * Offers up to nine recommended apps that are not installed, shown as tiles the user can check,
 * and starts downloads for the checked ones. loadRecommendations clears the list on a worker
 * thread, takes entries from queryRecommendList and, when it has fewer than nine, calls
 * loadFromServer, which requests up to three pages. Background code adds to items while holding
 * that list's lock and then sends message 100; the handler copies items into shownItems on the UI
 * thread. getView, countSelected and getSelectedItems read only that copy. itemsByPackage stops a
 * package from being added twice, and exhausted blocks further server requests.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendAdapter extends BaseAdapter {

    private Context context;

    /**
     * Once true, loadFromServer makes no request until setExhausted(false). Volatile because
     * background loads write it.
     */
    private volatile boolean exhausted = false;

    /**
     * Filled by background loads; clear, add and the handler's copy all synchronize on this list.
     */
    private ArrayList<AppSummaryBean> items = new ArrayList<AppSummaryBean>();
    /** Copy of `items` taken on the UI thread; the grid reads only this list. */
    private ArrayList<AppSummaryBean> shownItems = new ArrayList<AppSummaryBean>();
    /**
     * Every package added so far. loadRecommendations does not clear it, so a package added by an
     * earlier load is skipped by later ones.
     */
    private HashMap<String, AppSummaryBean> itemsByPackage = new HashMap<String, AppSummaryBean>();
    /**
     * Selects the server request type and the download code passed to downloadDirectly.
     */
    private boolean isTablet;

    public void setExhausted(boolean val) {
        exhausted = val;
    }

    /**
     * Created without a Looper argument, so message 100 is handled on the thread that built the
     * adapter.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                synchronized (items) {
                    // The copy is taken while holding the lock, so it cannot overlap an add from a
                    // background load.
                    shownItems = new ArrayList<AppSummaryBean>(items);
                }
                notifyDataSetChanged();
                break;

            default:
                break;
            }
        }

    };

    public RecommendAdapter(Context context, boolean isTablet) {
        this.context = context;
        this.isTablet = isTablet;
    }

    @Override
    public int getCount() {
        // items can grow past nine (for example, 8 plus a page adding 6 gives 14), but only the
        // first nine are shown.
        if (shownItems.size() >= 9) {
            return 9;
        }
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.market_recommend_item, null);
        final AppSummaryBean summary = (AppSummaryBean) getItem(position);
        view.setTag(getItem(position));
        final ImageView selectedView = (ImageView) view
                .findViewById(R.id.app_recommend_selected);
        selectedView.setImageResource(summary.checked ? R.drawable.recommend_selected
                : R.drawable.recommend_unselected);
        // The tag mirrors summary.checked; the listener changes tag, image and summary together,
        // so the check survives a redraw.
        selectedView.setTag(Boolean.valueOf(summary.checked));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((Boolean) selectedView.getTag()) {
                    selectedView
                            .setImageResource(R.drawable.recommend_unselected);
                    selectedView.setTag(new Boolean(false));
                    summary.checked = false;
                } else {
                    selectedView
                            .setImageResource(R.drawable.recommend_selected);
                    selectedView.setTag(new Boolean(true));
                    summary.checked = true;
                }
            }
        });
        TextView nameView = (TextView) view
                .findViewById(R.id.app_recommend_name);
        nameView.setText(summary.name);
        TextView sizeView = (TextView) view
                .findViewById(R.id.app_recommend_size);
        sizeView.setText(summary.size);
        ImageView icon = (ImageView) view.findViewById(R.id.app_recommend_icon);
        new ViewImageLoader(context, icon, R.drawable.market_icon_default)
                .load(context, NetworkImageSource.create(summary.iconUrl));
        return view;
    }

    public int countSelected() {
        int count = 0;
        // Iterates up to getCount, so only the nine shown tiles count.
        for (int i = 0; i < getCount(); i++) {
            final AppSummaryBean summary = shownItems.get(i);
            if (summary.checked) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<AppSummaryBean> getSelectedItems() {
        final ArrayList<AppSummaryBean> list = new ArrayList<AppSummaryBean>();
        for (int i = 0; i < getCount(); i++) {
            final AppSummaryBean summary = shownItems.get(i);
            if (summary.checked) {
                list.add(summary);
            }
        }
        return list;
    }

    public void loadRecommendations() {
        ThreadUtils.executeCached(new Runnable() {
            public void run() {
                synchronized (items) {
                    items.clear();
                }
                ArrayList<AppSummaryBean> list = queryRecommendList();
                if (list != null) {
                    for (AppSummaryBean summary : list) {
                        // Installed packages and packages already known are skipped, and the loop
                        // stops once nine are held.
                        if (!AppInstaller.isPackageInstalled(context,
                                summary.identifier)
                                && !itemsByPackage
                                        .containsKey(summary.identifier)) {
                            synchronized (items) {
                                items.add(summary);
                            }
                            itemsByPackage.put(summary.identifier, summary);
                        }
                        if (items.size() >= 9) {
                            break;
                        }
                    }
                }
                // Publishes what the local list gave before any network request.
                handler.sendEmptyMessage(100);
                if (items.size() < 9) {
                    // 缓存中读取不足则要从服务器读取
                    loadFromServer();
                }
            }
        });
    }

    /**
     * With this body it returns a new empty list, so loadRecommendations takes every entry from
     * loadFromServer.
     */
    public ArrayList<AppSummaryBean> queryRecommendList() {
        final ArrayList<AppSummaryBean> list = new ArrayList<AppSummaryBean>();
        return list;
    }

    /**
     * Runs on the caller's thread and makes blocking requests; loadRecommendations calls it from
     * its worker. Tablets request type -1 and other devices type -2.
     */
    public void loadFromServer() {
        int requestType = isTablet ? -1 : -2;
        int pageIndex = 1;
        // At most three pages. The loop also ends once exhausted is set, which happens at nine or
        // more items, on a cached result or on a null result.
        while (items.size() <= 9 && !exhausted && pageIndex <= 3) {
            ArrayList<AppSummaryBean> list = new ArrayList<AppSummaryBean>();
            PageResult<AppBean> result = MarketApi.getListPage(context,
                    null, 101, pageIndex, 20, requestType);
            if (result == null) {
                // A null page stops this call and, through exhausted, every later one until
                // setExhausted(false).
                exhausted = true;
                break;
            }
            if (result.items != null && result.items.size() > 0) {
                for (AppBean app : result.items) {
                    AppSummaryBean summary = new AppSummaryBean();
                    summary.copyFrom(app);
                    list.add(summary);
                }
            }

            boolean isChange = false;
            for (int i = 0; i < list.size(); i++) {
                AppSummaryBean summary = list.get(i);
                if (AppInstaller.isPackageInstalled(context,
                        summary.identifier)) {
                    continue;
                }
                if (!itemsByPackage.containsKey(summary.identifier)) {
                    synchronized (items) {
                        items.add(summary);
                    }
                    itemsByPackage.put(summary.identifier, summary);
                    isChange = true;
                }
            }
            // Publishes only when the page added something, so the grid is not redrawn for pages
            // of duplicates.
            if (isChange) {
                handler.sendEmptyMessage(100);
            }
            // For example, page 1 adds 5 and page 2 adds 6: with 11 items the loop ends and the
            // grid shows 9.
            if (items.size() >= 9 || result.fromCache) {
                exhausted = true;
            } else {
                pageIndex++;
            }
        }
        // A final publish, so the grid updates even when no page added anything.
        handler.sendEmptyMessage(100);
    }

    public void downloadSelected() {
        final ArrayList<AppSummaryBean> list = getSelectedItems();
        for (AppSummaryBean summary : list) {
            // Without an apk URL the app is downloaded by identifier, with code 37 on tablets and
            // 38 otherwise; with a URL that URL is used.
            if (TextUtils.isEmpty(summary.apkUrl)) {
                if (isTablet) {
                    ServerUtil.downloadDirectly(context, summary.identifier,
                            summary.name, summary.iconUrl,
                            37);
                } else {
                    ServerUtil
                            .downloadDirectly(context, summary.identifier,
                                    summary.name, summary.iconUrl,
                                    38);
                }
            } else {
                ServerUtil.downloadUseDownloadUrl(context, summary.identifier,
                        summary.name, summary.iconUrl, summary.apkUrl);
            }
        }
    }
}
