package com.telmemex.assistant.mobile.market.focus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.common.ListViewFactory;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;
import com.telmemex.assistant.mobile.market.support.RequestUrls;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HotOneColAdapterTest {

    private MarketTestServer server;

    @Before
    public void startServer() throws Exception {
        Map<String, String> replies = new HashMap<String, String>();
        replies.put("/action.ashx/distributeaction/5054", "{\"List\":["
                + "{\"appId\":1,\"appName\":\"Alpha\",\"pkgName\":\"com.example.alpha\",\"sourceId\":1,\"fileSize\":1024},"
                + "{\"appId\":2,\"appName\":\"Beta\",\"pkgName\":\"com.example.beta\",\"sourceId\":2,\"fileSize\":2048}],"
                + "\"contextData\":\"\",\"hasNext\":0}");
        replies.put("/action.ashx/otheraction/9016", "{\"List\":[{\"Id\":5,\"Package\":\"com.example.beta\"}]}");
        server = new MarketTestServer(replies);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void hotListRowsShowTheGiftIconOfGiftPackages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = ListViewFactory.createFocusView(activity, RequestUrls.buildTagThreeUrl(1), true, 1, true, true);
        ListView listView = (ListView) view.findViewById(R.id.market_scroll_tab_1);
        Adapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        for (int i = 0; i < 100 && !(adapter.getCount() == 2 && giftOf(adapter, listView, 1) == View.VISIBLE); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(2, adapter.getCount());
        assertEquals("Beta", ((TextView) adapter.getView(1, null, listView).findViewById(R.id.market_name)).getText().toString());
        assertEquals(View.VISIBLE, giftOf(adapter, listView, 1));
        assertEquals(View.INVISIBLE, giftOf(adapter, listView, 0));
    }

    private static int giftOf(Adapter adapter, ListView listView, int position) {
        return adapter.getView(position, null, listView).findViewById(R.id.market_gift_has).getVisibility();
    }
}
