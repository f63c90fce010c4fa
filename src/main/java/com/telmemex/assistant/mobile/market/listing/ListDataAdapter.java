/*
 * Pages a market app list into a ListView. Each page is fetched with the inherited keyword as a
 * cursor, and the response's nextKey moves that cursor forward. Each page's items then pass
 * through a RecommendMixer. The pageStep given at construction is mapped to one result code, which
 * both the mixer and every page request use.
 */
package com.telmemex.assistant.mobile.market.listing;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.action.RecommendMixer;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.common.BaseSoftAdapter;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.core.ResultCodeMapper;

import java.util.List;

public class ListDataAdapter extends BaseSoftAdapter {

    private RecommendMixer processor;

    public ListDataAdapter(Context ctx, ListView view, String nextKey, int pageStep) {
        super(ctx, view, nextKey);
        this.pageStep = pageStep;
        processor = new RecommendMixer(ResultCodeMapper.toResultCode(pageStep));
    }

    @Override
    protected PageResult<AppBean> loadPage(Context context, int originKeyword) {
        // Loading page 1 means a fresh listing, so the mixer's state is reset before any items are
        // mixed again.
        if (originKeyword == 1) {
            processor.refresh();
        }
        PageResult<AppBean> rs = MarketApi.getListPage(context, keyword, 100, originKeyword, 50, ResultCodeMapper.toResultCode(pageStep));
        // On a null result or an empty nextKey the keyword is left unchanged, so the next request
        // repeats the previous cursor.
        if (rs != null && !TextUtils.isEmpty(rs.nextKey))
            keyword = rs.nextKey;
        return rs;
    }

    @Override
    protected List<ItemWrapper> prepareItems(List<ItemWrapper> adapters, int currentPageIndex) {
        return processor.mix(adapters, currentPageIndex);
    }

}
