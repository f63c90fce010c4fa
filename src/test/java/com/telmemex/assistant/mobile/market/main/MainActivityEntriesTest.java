package com.telmemex.assistant.mobile.market.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.DownloadManagementActivity;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.web.WebViewActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's own entries into MainActivity (a link, the download-manager action, the launcher) run
 * to their results: the page the link names, the desktop shortcut, the self-update offer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEntriesTest {

    private static final String PKG = "com.example.notes";

    private MarketTestServer server;
    private final Map<String, String> replies = new HashMap<String, String>();
    private String updateHost;

    @Before
    public void setUp() throws Exception {
        ChildActivities.enable();
        replies.put("/action.ashx/distributeaction/5055", "{\"List\":[{\"appId\":77,\"appName\":\"Notes\",\"pkgName\":\""
                + PKG + "\",\"versionName\":\"1.2\",\"versionCode\":\"12\",\"sourceId\":3}]}");
        server = new MarketTestServer(replies);
        updateHost = AppConstants.sjUpdateHost;
        // the self-update client takes no proxy: its host is pointed at the local server itself
        AppConstants.sjUpdateHost = "http://127.0.0.1:" + System.getProperty("http.proxyPort");
    }

    @After
    public void tearDown() {
        AppConstants.sjUpdateHost = updateHost;
        server.stop();
    }

    private static MainActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent started(MainActivity main, Class<?> page) {
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (page.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(page.getName() + " not started");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void linksAndTheDownloadActionOpenTheirPages() throws Exception {
        Intent detail = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/detail?PACKAGENAME=" + PKG))), DetailActivity.class);
        final DetailActivity page = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        await(() -> "Notes".equals(((TextView) page.findViewById(R.id.market_nav_title)).getText().toString()));

        Intent category = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/category?CATE_ID=12&TITLE=Tools"))), CategoryActivity.class);
        assertEquals(12, category.getIntExtra("CATE_ID", 0));
        assertEquals("Tools", category.getStringExtra("TITLE"));

        Intent web = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/innerweb?URL=http%3A%2F%2Fweb.example%2Fa"))), WebViewActivity.class);
        assertEquals("http://web.example/a", web.getStringExtra("URL"));

        started(start(new Intent("com.nd.android.pandahome2.downloadmanager.SHOW")), DownloadManagementActivity.class);
    }

    @Test
    public void theDesktopShortcutIsMadeOnce() {
        start(new Intent(Intent.ACTION_MAIN));
        start(new Intent(Intent.ACTION_MAIN));

        int made = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                made++;
                assertEquals(MainActivity.class.getName(), ((Intent) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                        .getComponent().getClassName());
            }
        }
        assertEquals(1, made);
    }

    @Test
    public void aNewerVersionIsOfferedAtStart() throws Exception {
        replies.put("/update", "{\"versionCode\":99999,\"versionName\":\"9.9\",\"resId\":\"1\",\"downloadUrl\":\"http://127.0.0.1/m.apk\"}");
        start(new Intent(Intent.ACTION_MAIN));

        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        String title = RuntimeEnvironment.getApplication().getString(R.string.market_update_found, "9.9");
        assertEquals(title, ((TextView) offer.findViewById(R.id.common_dialog_top_title)).getText().toString());
    }
}
