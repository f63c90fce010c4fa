package com.telmemex.assistant.mobile.market.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.LocalHosts;
import com.telmemex.assistant.mobile.market.bean.AppBean;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "more apps of this developer" screen lists what the package lookup returns for the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    private HttpServer server;
    private volatile String body;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void developerAppsAreListed() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/action.ashx/distributeaction/5060", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] out = ("{\"List\":[{\"appId\":5,\"appName\":\"Other\",\"pkgName\":\"com.example.other\","
                    + "\"versionCode\":\"1\",\"sourceId\":3}],\"IsLastPage\":0}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        LocalHosts.routeTo(server.getAddress().getPort());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class);
        intent.putExtra("identifier", "com.example.notes");
        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.market_scroll_tab_1)).getAdapter();
        AppBean shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (int k = 0; k < adapter.getCount(); k++) {
                if (adapter.getItem(k) instanceof AppBean) {
                    shown = (AppBean) adapter.getItem(k);
                }
            }
        }

        assertEquals("Other", shown.name);
        assertEquals("com.example.notes", new JSONObject(body).getString("pkgName"));
        assertEquals(-1, new JSONObject(body).getInt("parentCategoryID"));
    }
}
