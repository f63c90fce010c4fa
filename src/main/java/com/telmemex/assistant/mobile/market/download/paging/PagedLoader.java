/*
 * Each loadNextPage call fetches the next page index on a new thread through the subclass's
 * loadPage. Back on the main thread it stores the items and the end flag, then notifies the
 * callback, which reads them through the getters.
 */
package com.telmemex.assistant.mobile.market.download.paging;

import android.os.Handler;
import android.os.Looper;

import com.telmemex.assistant.mobile.market.common.PageResult;

import java.util.List;

/**
 * Loads a list page by page on a worker thread and reports each page on the main thread.
 */
public abstract class PagedLoader<T> {

    public interface LoadCallback {
        void onLoaded(PagedLoader loader);
    }

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private LoadCallback callback;

    private int pageIndex = 1;

    private boolean lastPage;

    private List<T> lastResult;

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public void loadNextPage() {
        // The index is taken and advanced on the calling thread, starting at 1, so back-to-back
        // calls request pages 1, 2 and 3 without waiting. Their results land in whatever order
        // they finish.
        final int index = pageIndex++;
        new Thread() {
            public void run() {
                final PageResult<T> page = loadPage(index);
                mainHandler.post(new Runnable() {
                    public void run() {
                        // 失败或标记为最后一页时不再翻页
                        lastResult = page == null ? null : page.items;
                        lastPage = page == null || page.fromCache;
                        if (callback != null) {
                            callback.onLoaded(PagedLoader.this);
                        }
                    }
                });
            }
        }.start();
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public List<T> getLastResult() {
        return lastResult;
    }

    protected abstract PageResult<T> loadPage(int pageIndex);
}
