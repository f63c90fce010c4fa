package com.telmemex.assistant.mobile.market.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.PageResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A market list page fetched by MarketApi from a local server (LocalHosts sends the code's https
 * host there) and parsed into beans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarketApiTest {

    private HttpServer server;
    private final List<String> paths = new ArrayList<String>();
    private final List<String> bodies = new ArrayList<String>();
    private final List<String> signs = new ArrayList<String>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            signs.add(exchange.getRequestHeaders().getFirst("Sign"));
            bodies.add(read(exchange.getRequestBody()));
            byte[] reply = ("{\"List\":[{\"appId\":42,\"apkId\":7,\"appName\":\"Notes\",\"pkgName\":\"com.example.notes\","
                    + "\"apkUrl\":\"http://127.0.0.1/notes.apk\",\"fileSize\":2048,\"versionName\":\"1.2\","
                    + "\"versionCode\":12,\"sourceId\":3,\"appDownCount\":\"123456\"}],"
                    + "\"hasNext\":1,\"contextData\":\"page2key\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        LocalHosts.routeTo(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) != -1) {
            bo.write(b, 0, n);
        }
        return bo.toString("UTF-8");
    }

    @Test
    public void listPageIsPostedSignedAndParsedIntoBeans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PageResult<AppBean> page = MarketApi.getListPage(app, "", 101, 1, 20, -1);

        assertEquals("/action.ashx/distributeaction/5054", paths.get(0));
        JSONObject body = new JSONObject(bodies.get(0));
        assertEquals(101, body.getInt("ListType"));
        assertEquals(1, body.getInt("PageIndex"));
        assertEquals(-1, body.getInt("parentCategoryID"));
        assertNotNull(signs.get(0));
        assertEquals(32, signs.get(0).length());

        assertEquals(1, page.items.size());
        AppBean bean = page.items.get(0);
        assertEquals("Notes", bean.name);
        assertEquals("com.example.notes", bean.identifier);
        assertEquals("42", bean.resId);
        assertEquals("http://127.0.0.1/notes.apk", bean.downloadUrl);
        assertEquals(3, bean.sourceId);
        assertEquals("12.3万", bean.downloadCount);
        assertEquals("2.0K", bean.size);
        assertFalse(page.fromCache);
        assertEquals("page2key", page.nextKey);

        // the next page carries the key the server gave with this one
        MarketApi.getListPage(app, page.nextKey, 101, 2, 20, -1);
        assertEquals("page2key", new JSONObject(bodies.get(1)).getString("ContextData"));
    }

    @Test
    public void failedRequestEndsTheList() {
        server.stop(0);
        PageResult<AppBean> page = MarketApi.getListPage(RuntimeEnvironment.getApplication(), "", 101, 1, 20, -1);
        assertTrue(page.fromCache);
        assertTrue(page.items == null || page.items.isEmpty());
    }
}
