/*
 * Robolectric test that a topic link tapped inside WebViewActivity opens TopicActivity, which
 * lists the topic's apps and shows its description in a header. The MarketServer from StandIn runs
 * for each test's duration. The link goes straight to the WebView's client through
 * shouldOverrideUrlLoading, and the intent the client starts is used to build TopicActivity. The
 * list's wrapped adapter is then polled until the server's apps arrive.
 */
package com.telmemex.assistant.mobile.market.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.web.WebViewActivity;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshWebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.MarketServer;
import standin.StandIn;

/** A topic link (act=228) opens the topic page as the app starts it: the topic's header and apps from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TopicActivityTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void topicLinkListsTheTopicsApps() throws Exception {
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("URL", "http://pages.example/week.html");
        WebViewActivity inner = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView webView = ((PullToRefreshWebView) inner.findViewById(R.id.market_webview)).getRefreshableView();
        // the user taps a topic link in the page
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://api.market.example/soft/phone/list.aspx?act=228&id=32&title=Stay%20in%20touch&use91InnerBrowser=1");
        // The client turns the tapped URL into an activity start, and the queued intent must
        // target TopicActivity.
        Intent topic = shadowOf(inner).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        TopicActivity page = Robolectric.buildActivity(TopicActivity.class, topic).setup().get();
        ListView list = page.findViewById(R.id.market_scroll_tab_1);
        // The list has a header view, so its adapter is a HeaderViewListAdapter. Counts and items
        // are read from the wrapped adapter, which leaves the header out.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // Polls up to 200 rounds, advancing the main looper's clock 100 ms and sleeping 20 ms each
        // time, until two apps are in.
        for (int i = 0; i < 200 && rows.getWrappedAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals(2, rows.getWrappedAdapter().getCount());
        assertEquals("Hello Chat", ((AppBean) rows.getWrappedAdapter().getItem(0)).name);
        assertEquals("Photo Wall", ((AppBean) rows.getWrappedAdapter().getItem(1)).name);
        // headerView is read straight from the activity, and its market_desribe text must include
        // the topic's description.
        assertTrue(((TextView) page.headerView.findViewById(R.id.market_desribe)).getText().toString()
                .contains("Chat and share with friends"));
    }
}
