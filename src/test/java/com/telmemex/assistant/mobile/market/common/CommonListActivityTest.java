package com.telmemex.assistant.mobile.market.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "More apps by this author" on a detail page opens the list of the author's other apps, rated in stars. */
@RunWith(RobolectricTestRunner.class)
public class CommonListActivityTest {

    private MarketTestServer server;

    @After
    public void stop() {
        server.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static String app(int id, String name) {
        return "{\"appId\":" + id + ",\"appName\":\"" + name + "\",\"pkgName\":\"com.example." + id + "\",\"versionName\":\"1.0\"}";
    }

    @Test
    public void moreAppsOfTheAuthorAreListed() throws Exception {
        Map<String, String> replies = new HashMap<String, String>();
        replies.put("/soft/phone/detail.aspx", "{\"Code\":0,\"Result\":{\"resId\":77,\"resName\":\"Notes\",\"identifier\":"
                + "\"com.example.notes\",\"author\":\"Jo Dev\",\"version\":\"1.2\",\"versionCode\":\"12\",\"star\":4}}");
        replies.put("/action.ashx/distributeaction/5060", "{\"List\":[" + app(8, "Jo Clock") + "," + app(9, "Jo Maps") + "],\"IsLastPage\":0}");
        server = new MarketTestServer(replies);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("IDENTIFIER", "com.example.notes");
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        await(() -> detail.findViewById(R.id.market_more_app) != null
                && "Notes".equals(((TextView) detail.findViewById(R.id.market_name)).getText().toString()));

        detail.findViewById(R.id.market_more_app).performClick();
        Intent more = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommonListActivity.class.getName(), more.getComponent().getClassName());
        final ListView list = Robolectric.buildActivity(CommonListActivity.class, more).setup().get().findViewById(R.id.market_scroll_tab_1);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() - ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() == 2);

        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("Jo Clock", ((AppBean) rows.getItem(0)).name);
        assertEquals("Jo Maps", ((AppBean) rows.getItem(1)).name);
        // the rating row shows its five stars
        assertEquals(5, ((ViewGroup) rows.getView(0, null, list).findViewById(R.id.market_star)).getChildCount());
        assertEquals("com.example.notes", new JSONObject(server.bodies.get("/action.ashx/distributeaction/5060")).getString("pkgName"));
    }
}
