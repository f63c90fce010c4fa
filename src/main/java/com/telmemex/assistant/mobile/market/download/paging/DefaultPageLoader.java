/*
 * Fetches each recommended-apps page by its index alone and keeps no state between requests, so
 * any page can be requested on its own.
 */
package com.telmemex.assistant.mobile.market.download.paging;

import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.util.AppGlobals;

/**
 * The recommended apps from the server.
 */
public class DefaultPageLoader extends PagedLoader<AppBean> {

    @Override
    protected PageResult<AppBean> loadPage(int pageIndex) {
        return MarketApi.getSoftList(AppGlobals.getAppContext(), pageIndex, 20, 0);
    }
}
