/*
 * Panel that fetches one BannerItem (MarketApi.getAd with 10) on a cached worker thread and
 * signals completion by posting 0x64 to messageHandler, which must be set before getData is
 * called.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.telmemex.assistant.mobile.market.bean.BannerItem;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

public class GiftPanelView extends RelativeLayout
{
    private BannerItem giftData;
    private Context context;

    /**
     * load data
     */
    public void getData()
    {
        ThreadUtils.executeCached(new Runnable()
        {
            @Override
            public void run()
            {
                // giftData is written on the worker thread; the handler message is the cue to read
                // it.
                giftData = MarketApi.getAd(context, 10);
                messageHandler.sendEmptyMessage(0x64);
            }
        });
    }

    Handler messageHandler;

    public GiftPanelView(Context context)
    {
        super(context);
        this.context = context;
    }
}
