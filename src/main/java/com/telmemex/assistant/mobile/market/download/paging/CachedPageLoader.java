/*
 * Fetches hot-list pages, sending with each request the continuation key the server returned with
 * the previous page.
 */
package com.telmemex.assistant.mobile.market.download.paging;

import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.util.AppGlobals;

/**
 * The market's hot list, used when the recommended apps run out.
 */
public class CachedPageLoader extends PagedLoader<AppBean> {

    private String nextKey;

    @Override
    protected PageResult<AppBean> loadPage(int pageIndex) {
        PageResult<AppBean> page = MarketApi.getListPage(AppGlobals.getAppContext(), nextKey, 100, pageIndex, 20, -1);
        if (page != null) {
            // A failed load keeps the previous key; the first request sends null.
            nextKey = page.nextKey;
        }
        return page;
    }
}
