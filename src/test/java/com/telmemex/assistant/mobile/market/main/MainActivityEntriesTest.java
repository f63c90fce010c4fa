/*
 * Starts MainActivity in Robolectric through each of its entries (a VIEW link, the
 * download-manager action, the launcher) against a fresh server, then follows each result to its
 * outcome. A started intent is taken from the shadow and replayed into the target activity by
 * hand. await advances the main looper's clock while background work runs. Each test restores
 * shortDelayMs and unregisters the application's package receiver, so later tests begin clean.
 */
package com.telmemex.assistant.mobile.market.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ForwardDownloadService;
import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.DownloadManagementActivity;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.helper.CustomWebView;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.web.WebViewActivity;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshWebView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.AppRun;
import standin.MarketServer;
import standin.StandIn;

/**
 * The app's own entries into MainActivity (a link, the download-manager action, the launcher) run
 * to their results against the stand-in server: the page the link names, the desktop shortcut, the
 * self-update offer, the splash ad and the home banner.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityEntriesTest {

    /**
     * Package whose detail page the link test opens. The server names it Quick Notes.
     */
    private static final String PKG = "com.example.notes";

    private MarketServer server;
    /**
     * Captured when the test instance is made, so tearDown can restore the global after a test
     * changes it.
     */
    private final long splashTime = AppGlobals.shortDelayMs;

    @Before
    public void setUp() throws Exception {
        // the application, made after this, reads the setting at its start
        server = StandIn.start();
        ChildActivities.enable();
    }

    @After
    public void tearDown() {
        AppGlobals.shortDelayMs = splashTime;
        // the package receiver is kept in a static field: let the next test's application register its own
        PandaSpace.unregisterReceiver(RuntimeEnvironment.getApplication());
        StandIn.stop(server);
    }

    /**
     * setClass keeps the intent's action and data. Each call builds a separate MainActivity in the
     * same application.
     */
    private static MainActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Drains the started-activity queue until an intent for page appears. Intents for other pages
     * are discarded and stay out of later calls. Throws AssertionError once the queue is empty.
     */
    private static Intent started(MainActivity main, Class<?> page) {
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (page.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(page.getName() + " not started");
    }

    /**
     * Up to 200 rounds, each advancing the main looper's clock by 100 ms and sleeping 20 ms. The
     * final check makes a timeout fail the test.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void linksAndTheDownloadActionOpenTheirPages() throws Exception {
        // The link's PACKAGENAME parameter reaches DetailActivity, and the page title becomes the
        // app's name once its data loads.
        Intent detail = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/detail?PACKAGENAME=" + PKG))), DetailActivity.class);
        final DetailActivity page = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Quick Notes".equals(((TextView) page.findViewById(R.id.market_nav_title)).getText().toString());
            }
        });

        Intent category = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/category?CATE_ID=1&TITLE=Tools"))), CategoryActivity.class);
        final CategoryActivity list = Robolectric.buildActivity(CategoryActivity.class, category).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.shows(list.getWindow().getDecorView(), "Bright Torch");
            }
        });
        // The title shown comes from the link's TITLE parameter.
        assertTrue(AppRun.shows(list.getWindow().getDecorView(), "Tools"));

        // The URL parameter is percent-encoded. The page loads its decoded form.
        Intent web = started(start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market91://push/innerweb?URL=http%3A%2F%2Fweb.example%2Fa"))), WebViewActivity.class);
        WebViewActivity page2 = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshWebView shown = (PullToRefreshWebView) page2.findViewById(R.id.market_webview);
        assertEquals("http://web.example/a", shadowOf(shown.getRefreshableView()).getLastLoadedUrl());

        // started throws when no DownloadManagementActivity intent is found, and that is the whole
        // check here.
        started(start(new Intent("com.nd.android.pandahome2.downloadmanager.SHOW")), DownloadManagementActivity.class);
    }

    @Test
    public void theDesktopShortcutIsMadeOnce() {
        // Two launcher starts in one application must together yield exactly one INSTALL_SHORTCUT
        // broadcast.
        start(new Intent(Intent.ACTION_MAIN));
        start(new Intent(Intent.ACTION_MAIN));

        int made = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                made++;
                // The shortcut's own intent must lead back to MainActivity.
                assertEquals(MainActivity.class.getName(), ((Intent) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                        .getComponent().getClassName());
            }
        }
        assertEquals(1, made);
    }

    @Test
    public void aNewerVersionIsOfferedAtStart() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog offer = ShadowDialog.getLatestDialog();
        // The expected title formats the update string with the version the server offers, 9.9.9.
        String title = RuntimeEnvironment.getApplication().getString(R.string.market_update_found, "9.9.9");
        assertEquals(title, ((TextView) offer.findViewById(R.id.common_dialog_top_title)).getText().toString());

        // taking the offer downloads the new version with the app's own downloader
        offer.findViewById(R.id.common_dialog_right_button).performClick();
        final Intent[] download = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans the started services, skipping those without downloadUrl, and stops at the
                // first match. The one-element array keeps the result between polls of the
                // anonymous Callable.
                for (Intent next; download[0] == null
                        && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    if (next.hasExtra("downloadUrl")) {
                        download[0] = next;
                    }
                }
                return download[0] != null;
            }
        });
        String self = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals("91MARKET_RESID_1000", download[0].getStringExtra("identification"));
        assertEquals(server.url() + "/standin/apk/" + self + "-9999.apk?versionName=9.9.9&identifer=" + self,
                download[0].getStringExtra("downloadUrl"));
        // the download service fetches the new version's APK
        Robolectric.buildService(ForwardDownloadService.class).create().get().onStartCommand(download[0], 0, 1);
        final File apk = new File(download[0].getStringExtra("savedDir"), download[0].getStringExtra("savedName"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // length() is 0 for a missing file, so this waits until the file exists and has
                // content.
                return apk.length() > 0;
            }
        });
    }

    @Test
    public void theSplashAdShowsAndALinkTappedInItOpens() throws Exception {
        // the splash shows only if its ad comes within shortDelayMs of the start, which this host is too slow for
        AppGlobals.shortDelayMs = 60000;
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        // MainActivity hosts its pages through a LocalActivityManager. The current one is the home
        // page whose views are checked.
        final Activity home = main.getLocalActivityManager().getCurrentActivity();

        // Up to 100 rounds of running due main-looper tasks, without moving the clock, and
        // sleeping 20 ms.
        for (int i = 0; i < 100 && home.findViewById(R.id.market_webview_layout).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.market_webview_layout).getVisibility());
        CustomWebView ad = (CustomWebView) home.findViewById(R.id.market_webview_loading);
        // The ad page was loaded as data rather than from a URL, and that data is not empty.
        assertTrue(shadowOf(ad).getLastLoadData().data.length() > 0);

        // a tap on a link in the ad's page, here the app's own link, which MainActivity takes
        String link = "market91://push/detail?PACKAGENAME=com.example.weather";
        // Calls the ad WebView's client directly, as a tap on the link would. The app then starts
        // an activity for the link.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(link, open.getDataString());
        // resolveActivity shows that MainActivity's intent filter is the one that claims the
        // market91 link.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void theHomeBannerShowsTheServedAd() throws Exception {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        final Activity home = main.getLocalActivityManager().getCurrentActivity();

        // the pager stays hidden until the recommend page's banner slot gets an ad
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.inc_top_banner) != null
                    && home.findViewById(R.id.inc_top_banner).getVisibility() == View.VISIBLE;
            }
        });
        ViewPager pager = (ViewPager) home.findViewById(R.id.inc_top_banner).findViewById(R.id.market_pager);
        // The server serves a single banner ad, and its image responds to clicks.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pager.findViewById(R.id.market_ad_imageView1).hasOnClickListeners());
    }
}
