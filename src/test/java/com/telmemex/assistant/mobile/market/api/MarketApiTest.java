package com.telmemex.assistant.mobile.market.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.PageResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.MarketServer;
import standin.StandIn;

/**
 * Market list pages fetched by MarketApi from the stand-in server (the market.server setting sends
 * the code's https host there) and parsed into beans.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MarketApiTest {

    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    @Test
    public void listPagesArePostedAndParsedIntoBeans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the games (category -2) ranked by downloads (list 100), two a page
        PageResult<AppBean> page = MarketApi.getListPage(app, "", 100, 1, 2, -2);

        assertEquals(2, page.items.size());
        AppBean bean = page.items.get(0);
        assertEquals("Block Puzzle", bean.name);
        assertEquals("com.example.blocks", bean.identifier);
        assertEquals("2001", bean.resId);
        assertTrue(bean.downloadUrl, bean.downloadUrl.startsWith(server.url() + "/standin/apk/com.example.blocks-14.apk?"));
        assertEquals(1, bean.sourceId);
        // The download count comes back as formatted display text, not as a number.
        assertEquals("87.0万", bean.downloadCount);
        assertEquals("12.0M", bean.size);
        assertEquals("Street Racer", page.items.get(1).name);
        // fromCache is false because this page came from the live server.
        assertFalse(page.fromCache);
        // nextKey is the key the server handed out for the following page; the next request sends
        // it back.
        assertEquals("standin-page-2", page.nextKey);

        // the next page carries the key the server gave with this one
        PageResult<AppBean> next = MarketApi.getListPage(app, page.nextKey, 100, 2, 2, -2);
        assertEquals("Card Masters", next.items.get(0).name);
        assertEquals("Word Garden", next.items.get(1).name);
    }

    @Test
    public void failedRequestEndsTheList() {
        Application app = RuntimeEnvironment.getApplication();
        // Stopping the server before the call makes the request fail, which is the case under
        // test.
        server.stop();
        PageResult<AppBean> page = MarketApi.getListPage(app, "", 101, 1, 20, -1);
        assertTrue(page.fromCache);
        // Either a null item list or an empty one counts as the end of the list.
        assertTrue(page.items == null || page.items.isEmpty());
    }
}
