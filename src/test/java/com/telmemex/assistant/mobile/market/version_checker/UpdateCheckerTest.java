package com.telmemex.assistant.mobile.market.version_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateCheckerTest {
    private HttpServer server;
    private String reply;
    private String oldHost;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        oldHost = AppConstants.sjUpdateHost;
        AppConstants.sjUpdateHost = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppConstants.sjUpdateHost = oldHost;
        server.stop(0);
        ServerUtil.downloadTasklist.clear();
    }

    private <T> T waitFor(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    @Test
    public void offersANewerVersionAndDownloadsIt() throws Exception {
        reply = "{\"versionCode\":5,\"versionName\":\"2.0\",\"resId\":\"77\",\"downloadUrl\":\"http://127.0.0.1/market.apk\"}";
        new UpdateChecker().checkUpdate(activity, 1, true, 0);

        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.common_dialog_right_button).performClick();

        Intent start = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("91MARKET_RESID_77", start.getStringExtra("identification"));
        assertEquals("http://127.0.0.1/market.apk", start.getStringExtra("downloadUrl"));
    }

    @Test
    public void aManualCheckWithNothingNewerSaysSo() throws Exception {
        reply = "{\"versionCode\":1,\"versionName\":\"1.0\",\"downloadUrl\":\"http://127.0.0.1/market.apk\"}";
        new UpdateChecker().checkUpdate(activity, 1, true, 0);

        String toast = waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.market_update_latest), toast);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
