/*
 * Supplies recommended apps in batches to a caller through TaskCallback. Pages come from the
 * remote loader until it reports its last page, then from the cached local loader. Each page is
 * deduplicated by package name, items that are already downloaded, queued or installed are
 * dropped, and loading continues until more than five remain or both sources run out. Handed-out
 * items leave the queue, and those with a positive sourceId are reported as typeOne actions. Only
 * one pending request is held at a time.
 */
package com.telmemex.assistant.mobile.market.download.adapter;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.paging.CachedPageLoader;
import com.telmemex.assistant.mobile.market.download.paging.DefaultPageLoader;
import com.telmemex.assistant.mobile.market.download.paging.PagedLoader;
import com.telmemex.assistant.mobile.market.util.ApkUtil;
import com.telmemex.assistant.mobile.market.util.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueue implements PagedLoader.LoadCallback {

    CachedPageLoader localSource;

    DefaultPageLoader remoteSource;

    /**
     * Starts at the remote loader and switches to the local loader once the remote one reports its
     * last page.
     */
    private PagedLoader<AppBean> currentSource;

    private List<AppBean> tasks;

    /**
     * Holds every package ever accepted and is never trimmed when tasks are taken, so no package
     * is offered twice across batches.
     */
    private List<String> packageNames;

    /**
     * A later requestTasks replaces this callback, so an earlier waiting caller is never called
     * back.
     */
    private TaskCallback pendingCallback;

    /**
     * 请求数量
     */
    private int requestCount;

    /**
     * Set only after the local loader reports its last page; from then on requestData delivers
     * whatever is left.
     */
    private boolean finished;

    public DownloadQueue() {
        localSource = new CachedPageLoader();
        localSource.setCallback(this);

        remoteSource = new DefaultPageLoader();
        remoteSource.setCallback(this);

        currentSource = remoteSource;

        tasks = new ArrayList<AppBean>();

        packageNames = new ArrayList<String>();
    }

    private void requestData() {
        if (!finished) {
            currentSource.loadNextPage();
        }
        else {
            deliverPending();
        }
    }

    /**
     * 载入成功
     * 
     * @param loader
     */
    @Override
    public void onLoaded(PagedLoader loader) {
        // A final remote page only moves loading to the local source, and only a final local page
        // ends loading.
        if (loader.isLastPage()) {
            if (loader == remoteSource) {
                currentSource = localSource;
            }
            else {
                finished = true;
            }
        }
        List<AppBean> lastResult = loader.getLastResult();
        if (lastResult != null) {
            for (AppBean item : lastResult) {
                if (!isDuplicate(item)) {
                    tasks.add(item);
                    packageNames.add(item.getPackageName());
                }
            }
        }

        // More than five usable tasks ends loading even if fewer were requested. For example, a
        // request for 10 with 6 tasks left delivers 6.
        if (hasEnoughTasks()) {
            deliverPending();
        }
        else if (!finished) {
            requestData();
        }
        else {
            deliverPending();
        }

    }

    /**
     * 已经被下载
     * 
     * @param appBean
     * @return true 表示被下载
     */
    public boolean isAlreadyDownloaded(AppBean appBean) {
        // A match in any of these checks counts as downloaded: a finished or active task by
        // resource key or by package name, an existing downloaded file, or an installed package.
        String key = "91MARKET_RESID_" + appBean.resId;
        String packageName = appBean.getPackageName();

        if (ServerUtil.findFinishTask(key) != null || ServerUtil.findTask(key) != null) {
            return true;
        }
        if (ServerUtil.findFinishTaskByPkgName(packageName) != null || ServerUtil.findTaskByPkgName(packageName) != null) {
            return true;
        }
        File f = DownloadFileLocator.locate(appBean.name, appBean.versionName, appBean.resId);
        if (f != null && f.exists()) {
            return true;
        }
        if (ApkUtil.isPackageInstalled(AppGlobals.getAppContext(), appBean.getPackageName())) {
            return true;
        }
        return false;
    }

    public boolean isDuplicate(AppBean item) {
        String packageName = item.getPackageName();
        // A null package name counts as a duplicate, so such items are never queued.
        if (packageName == null) {
            return true;
        }
        return packageNames.contains(packageName);
    }

    private boolean hasEnoughTasks() {
        removeDownloaded();

        int size = tasks.size();

        // The threshold is fixed and does not depend on requestCount.
        return size > 5;
    }

    /**
     * 去除已经下载的
     */
    public void removeDownloaded() {
        List<AppBean> items = new ArrayList<AppBean>();
        for (AppBean item : tasks) {
            if (isAlreadyDownloaded(item)) {
                items.add(item);
            }
        }

        if (!items.isEmpty()) {
            tasks.removeAll(items);
        }
    }

    private void deliverPending() {
        //如果请求的数量大于已有的， 则只取已有的
        int count = requestCount > tasks.size() ? tasks.size() : requestCount;

        List<AppBean> result = takeTasks(count);
        if (pendingCallback != null) {
            //回调
            pendingCallback.onTasksReady(result);
        }
        pendingCallback = null;
    }

    /**
     * 请求任务
     * 
     * @param count
     * @param callback
     */
    public void requestTasks(int count, TaskCallback callback) {
        // The check is strict: asking for 3 with exactly 3 queued still loads another page before
        // delivering.
        if (tasks.size() > count) {
            List<AppBean> result = takeTasks(count);
            if (callback != null) {
                callback.onTasksReady(result);
            }
        }
        else {
            this.pendingCallback = callback;
            this.requestCount = count;
            requestData();
        }
    }

    private List<AppBean> takeTasks(int count) {
        // A count of zero or less, or more than the queue holds, returns null rather than an empty
        // or partial list.
        if (count <= 0 || count > tasks.size()) {
            //返回null
            return null;
        }
        // The sublist is copied before removeAll because a subList is a view of the list being
        // changed.
        List<AppBean> result = new ArrayList<AppBean>(tasks.subList(0, count));

        tasks.removeAll(result);

        reportTasks(result);

        return result;
    }

    public void reportTasks(List<AppBean> tasks) {
        if (tasks != null) {
            List<AppBean> items = new ArrayList<AppBean>();
            for (AppBean item : tasks) {
                // Items with a sourceId of zero or less are handed out but not reported; the rest
                // are sent together in one typeOne report.
                if (item.sourceId > 0) {
                    // 当orderA大于零的时候才算数
                    items.add(item);
                }
            }

            // 上报记录
            if (!items.isEmpty()) {
                MarketApi.reportActions(AppGlobals.getAppContext(), UploadRecordReporter.typeOne, items);
            }
        }
    }

    public interface TaskCallback {
        void onTasksReady(List<AppBean> items);
    }

}
