package com.telmemex.assistant.mobile.market.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.SkipPageHandler;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A topic link (act=228) opens the topic page: its header and its apps from the server. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {

    private MarketTestServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void topicLinkListsTheTopicsApps() throws Exception {
        server = new MarketTestServer(Collections.singletonMap("/soft/phone/list.aspx", "{\"Result\":{\"atLastPage\":true,"
                + "\"tag\":{\"name\":\"Everyday tools\",\"summary\":\"Small apps\"},\"items\":["
                + "{\"resId\":\"1001\",\"name\":\"Quick Notes\",\"identifier\":\"com.example.notes\",\"versionName\":\"2.3.0\"},"
                + "{\"resId\":\"1002\",\"name\":\"Bright Torch\",\"identifier\":\"com.example.torch\",\"versionName\":\"1.6\"}]}}"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new SkipPageHandler(from).handleUrl("http://topic.example/soft/phone/list.aspx?act=228&id=31&title=Everyday%20tools", -1);
        Intent topic = shadowOf(from).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());

        TopicActivity page = Robolectric.buildActivity(TopicActivity.class, topic).setup().get();
        ListView list = page.findViewById(R.id.market_scroll_tab_1);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < 200 && rows.getWrappedAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals(2, rows.getWrappedAdapter().getCount());
        assertEquals("Quick Notes", ((AppBean) rows.getWrappedAdapter().getItem(0)).name);
        assertEquals("Bright Torch", ((AppBean) rows.getWrappedAdapter().getItem(1)).name);
        assertTrue(((TextView) page.headerView.findViewById(R.id.market_desribe)).getText().toString().contains("Small apps"));
    }
}
