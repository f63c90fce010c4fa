package com.telmemex.assistant.mobile.market.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.LocalHosts;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.gift.GiftStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The detail page opened by an IDENTIFIER intent loads the app and its gifts from a local server,
 * and a gift is claimed from it. The code's https market host reaches the local server through
 * LocalHosts; the http detail host is the one AppConstants holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static final String PKG = "com.example.notes";

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final List<String> bodies = new ArrayList<String>();
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/soft/phone/detail.aspx", "{\"Code\":0,\"ErrorDesc\":\"\",\"Result\":{\"resId\":77,\"resName\":\"Notes\","
                + "\"identifier\":\"" + PKG + "\",\"version\":\"1.2\",\"versionCode\":\"12\",\"size\":\"2.0M\",\"star\":4,"
                + "\"desc\":\"A notebook\",\"downloadUrl\":\"http://127.0.0.1/notes.apk?resId=77&identifer=" + PKG
                + "&versionName=1.2&resName=Notes\"}}");
        reply("/action.ashx/otheraction/9017", "{\"List\":[{\"Package\":\"" + PKG + "\",\"Gifts\":[{\"Id\":\"g1\","
                + "\"Title\":\"《Notes》Starter pack\",\"CardInfo\":\"10 gold\",\"Desc\":\"use it\",\"EndTime\":\"2030-01-01\"}]}]}");
        reply("/action.ashx/distributeaction/5055", "{\"List\":[{\"appId\":77,\"appName\":\"Notes\",\"pkgName\":\"" + PKG
                + "\",\"versionName\":\"1.2\",\"versionCode\":\"12\",\"sourceId\":3}]}");
        reply("/action.ashx/distributeaction/5056", "{}");
        reply("/softs.ashx", "{\"Code\":\"0\",\"Result\":{\"name\":\"Notes\",\"previewUrl\":\"p\",\"downloadUrl\":\"http://d/notes\"}}");
        reply("/action.ashx/otheraction/9018", "{\"Id\":1,\"CurrentTime\":\"2026-12-16\",\"Type\":1,\"Cards\":[\"CODE-123\"]}");
        server.start();
        LocalHosts.routeTo(server.getAddress().getPort());
        AppConstants.bbxHost = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void reply(String path, String json) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().toString().replaceFirst("^http://[^/]*", ""));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] out = json.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
    }

    @After
    public void stopServer() {
        // a live detail page would keep listening to later tests' install events
        for (ActivityController<?> page : opened) {
            page.pause().stop().destroy();
        }
        server.stop(0);
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private DetailActivity openByIdentifier() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("IDENTIFIER", PKG);
        opened.add(Robolectric.buildActivity(DetailActivity.class, intent).setup());
        final DetailActivity activity = (DetailActivity) opened.get(opened.size() - 1).get();
        await(() -> activity.findViewById(R.id.market_gift_name) != null
                && "Starter pack".equals(((TextView) activity.findViewById(R.id.market_gift_name)).getText().toString()));
        return activity;
    }

    @Test
    public void identifierIntentLoadsTheAppAndItsGifts() throws Exception {
        DetailActivity activity = openByIdentifier();

        assertTrue(requests.get(0), requests.get(0).contains("identifier=" + PKG));
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.market_nav_title)).getText().toString());
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.market_name)).getText().toString());
    }

    @Test
    public void packageLinkOpensTheDetailAndReportsTheView() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        DetailActivity.startFromPackage(from, PKG, 3, true, 2, 44);
        Intent intent = shadowOf(from).getNextStartedActivity();
        opened.add(Robolectric.buildActivity(DetailActivity.class, intent).setup());
        final DetailActivity activity = (DetailActivity) opened.get(opened.size() - 1).get();
        await(() -> "Notes".equals(((TextView) activity.findViewById(R.id.market_nav_title)).getText().toString())
                && requests.contains("/action.ashx/distributeaction/5056"));

        assertEquals(PKG, new JSONObject(bodies.get(requests.indexOf("/action.ashx/distributeaction/5055"))).getString("pkgNameList"));
        JSONObject report = new JSONObject(bodies.get(requests.indexOf("/action.ashx/distributeaction/5056")));
        assertEquals(3, report.getJSONArray("appList").getJSONObject(0).getInt("sourceId"));
    }

    @Test
    public void shareButtonOffersTheAppToShare() throws Exception {
        final DetailActivity activity = openByIdentifier();

        activity.findViewById(R.id.market_share).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Notes"));
        assertTrue(requests.toString(), requests.contains("/softs.ashx?act=105&iv=2&resId=77"));
    }

    @Test
    public void giftIsClaimedFromTheDetailPageOfAnInstalledGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = 12;
        shadowOf(app.getPackageManager()).installPackage(info);
        DetailActivity activity = openByIdentifier();

        activity.findViewById(R.id.market_gift_getgift).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> dialog.findViewById(R.id.getting_gift_value) != null
                && "CODE-123".equals(((TextView) dialog.findViewById(R.id.getting_gift_value)).getText().toString()));

        assertTrue(requests.toString(), requests.contains("/action.ashx/otheraction/9018"));
        boolean saved = false;
        for (GameGiftBean gift : GiftStore.queryGifts(app)) {
            saved |= "g1".equals(gift.giftId) && "CODE-123".equals(gift.value);
        }
        assertTrue(saved);

        // closing the result reorders the gifts: the claimed one now offers its code to copy
        dialog.findViewById(R.id.getting_gift_close).performClick();
        final String copy = activity.getString(R.string.market_gift_copy);
        await(() -> copy.equals(((TextView) activity.findViewById(R.id.market_gift_getgift)).getText().toString()));
        assertEquals("CODE-123", ((TextView) activity.findViewById(R.id.market_gift_content)).getText().toString());
    }
}
