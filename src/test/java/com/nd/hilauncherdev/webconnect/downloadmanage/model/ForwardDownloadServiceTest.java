package com.nd.hilauncherdev.webconnect.downloadmanage.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ServerUtil's downloads reach the forward service, which runs them through the app's engine
 * (DownloadMgr / DownloadTask) against a local server; its broadcasts drive ServerUtil's tasks
 * the way the screens' receivers do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForwardDownloadServiceTest {
    private HttpServer server;
    private byte[] body;
    private ForwardDownloadService service;
    private Context context;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // a real apk: the app's own packaged resources
        body = Files.readAllBytes(new File("target/app-resources.ap_").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("RANGE");
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    Thread.sleep(30);
                }
            } catch (Exception e) {
                // the client went away (pause, cancel)
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        // what the screens' receivers do (FocusActivity, DetailActivity)
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                ServerUtil.updateProgressUI(context, intent.getStringExtra("identification"), intent.getIntExtra("state", 6),
                        intent.getIntExtra("progress", 0), intent.getStringExtra("packageName"), null,
                        intent.getStringExtra("download_size") + "/" + intent.getStringExtra("total_size"));
            }
        }, new IntentFilter(LauncherConfig.downloadStateAction));
        service = Robolectric.buildService(ForwardDownloadService.class).create().get();
        // the tasks of other tests in this JVM (the service's task list is static)
        ForwardDownloadService.tasks.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ServerUtil.downloadTasklist.clear();
        ServerUtil.finishTasklist.clear();
        ForwardDownloadService.tasks.clear();
    }

    private AppBean bean(String resId) {
        AppBean bean = new AppBean();
        bean.resId = resId;
        bean.name = "App";
        bean.versionName = "1.0";
        bean.identifier = "com.example.app" + resId;
        bean.iconUrl = "";
        bean.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        return bean;
    }

    /** Hands ServerUtil's service intents to the service and runs the main looper until the wanted state is broadcast. */
    private Intent waitFor(String id, int state, boolean withProgress) throws Exception {
        return waitFor(id, state, withProgress, 1);
    }

    private Intent waitFor(String id, int state, boolean withProgress, int times) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : received) {
                int progress = intent.getIntExtra("progress", 0);
                if (id.equals(intent.getStringExtra("identification")) && intent.getIntExtra("state", 6) == state
                        && (!withProgress || progress > 0 && progress < 100) && ++seen == times) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no state " + state + " for " + id);
        return null;
    }

    @Test
    public void downloadsTheFileWithProgressAndTheButtonTurnsToInstall() throws Exception {
        AppBean bean = bean("1");
        ServerUtil.startDownloadTask(context, bean);

        waitFor("91MARKET_RESID_1", 0, true);
        Intent done = waitFor("91MARKET_RESID_1", 3, false);
        assertEquals(100, done.getIntExtra("progress", 0));

        File file = new File(StorageDir.SOFT.getAppsDir() + "App_1.0_1.apk");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(3, ServerUtil.getBtnState(context, bean));
        JSONArray tasks = new JSONArray(IPluginDownloadForwardService.Stub.asInterface(service.onBind(null)).getDownloadTasks());
        assertEquals("91MARKET_RESID_1", tasks.getJSONObject(0).getString("resId"));
        assertEquals(3, tasks.getJSONObject(0).getInt("state"));
        assertEquals(file.getPath(), tasks.getJSONObject(0).getString("filepath"));
    }

    @Test
    public void pausesContinuesAndCancels() throws Exception {
        AppBean bean = bean("2");
        ServerUtil.startDownloadTask(context, bean);
        waitFor("91MARKET_RESID_2", 0, true);
        ServerUtil.pauseDownloadTask(context, ServerUtil.findTask("91MARKET_RESID_2"));
        // paused once on request, once more when the download thread has stopped
        waitFor("91MARKET_RESID_2", 1, false, 2);
        File file = new File(StorageDir.SOFT.getAppsDir() + "App_1.0_2.apk");
        assertFalse(file.exists());

        ServerUtil.continueDownloadTask(context, ServerUtil.findTask("91MARKET_RESID_2"));
        waitFor("91MARKET_RESID_2", 3, false);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        AppBean other = bean("3");
        ServerUtil.startDownloadTask(context, other);
        waitFor("91MARKET_RESID_3", 0, true);
        ServerUtil.cancelDownloadTask(context, ServerUtil.findTask("91MARKET_RESID_3"));
        waitFor("91MARKET_RESID_3", 2, false);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ServerUtil.findTask("91MARKET_RESID_3"));
        assertFalse(new File(StorageDir.SOFT.getAppsDir() + "App_1.0_3.apk.tmp").exists());
        assertTrue(ServerUtil.getBtnState(context, other) != 3);
    }
}
