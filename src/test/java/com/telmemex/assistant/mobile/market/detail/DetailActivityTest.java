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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.gift.GameGiftDetailActivity;
import com.telmemex.assistant.mobile.market.gift.GiftStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketServer;
import standin.StandIn;

/**
 * The detail page as a home row opens it (DetailActivity.startFromPackage), against the stand-in
 * server that the market.server setting points the app at.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DetailActivityTest {

    private MarketServer server;
    /**
     * Controllers of every page built through open, in build order; stopServer tears each down
     * after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        // a live detail page would keep listening to later tests' install events
        for (ActivityController<?> page : opened) {
            // The calls run in lifecycle order: pause, then stop, then destroy.
            page.pause().stop().destroy();
        }
        StandIn.stop(server);
    }

    /**
     * Polls up to 200 times; each pass moves the main looper's clock on by 100 ms, then sleeps 20
     * ms for background threads. That is at most about 4 s of real time and 20 s of looper time,
     * after which the final assert fails. It is static and not private, so other tests in this
     * package can call it.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Builds the class named in the intent's component, so any recorded start can be opened; setup
     * takes it to the resumed, visible state.
     */
    private Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(page);
        return page.get();
    }

    /** Taps a home row's way in: the page of pkg, once its name shows. */
    private DetailActivity openFromHome(String pkg, final String name) throws Exception {
        // A bare Activity serves only as the caller whose shadow records the intent that
        // startFromPackage sends.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DetailActivity.startFromPackage(home, pkg, 1, true, 2, 0);
        // The detail page is built from that recorded intent, just as the app would start it.
        final DetailActivity detail = (DetailActivity) open(shadowOf(home).getNextStartedActivity());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page fills from the server after setup, so the test waits for the expected
                // name before going on.
                return detail.findViewById(R.id.market_name) != null
                        && name.equals(((TextView) detail.findViewById(R.id.market_name)).getText().toString());
            }
        });
        return detail;
    }

    @Test
    public void shareButtonOffersTheAppAndItsDownloadLink() throws Exception {
        final DetailActivity detail = openFromHome("com.example.weather", "Sky Weather");
        View share = detail.findViewById(R.id.market_share);
        // isShown holds only when the view and every ancestor are visible and attached.
        assertTrue(share.isShown());

        share.performClick();
        // The share start can come after the click returns, so the test polls with peek, which
        // leaves the intent queued for the read below.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(detail).peekNextStartedActivity() != null;
            }
        });

        // The recorded intent carries the actual send intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("《Sky Weather》") && text.contains(server.url() + "/standin/apk/com.example.weather-31.apk"));
        assertEquals(detail.getString(R.string.market_common_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void giftRowOpensTheGameGiftsUnderOneHeader() throws Exception {
        final DetailActivity detail = openFromHome("com.example.blocks", "Block Puzzle");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the first gift row both exists and is shown.
                return detail.findViewById(R.id.gift1) != null && detail.findViewById(R.id.gift1).isShown();
            }
        });

        detail.findViewById(R.id.gift1).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(GameGiftDetailActivity.class.getName(), next.getComponent().getClassName());
        final Activity gifts = open(next);
        final ListView list = (ListView) gifts.findViewById(R.id.game_gift_detail_lists);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the loading footer counts too until the gifts come
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });

        assertEquals(1, list.getHeaderViewsCount());
        // That header view has one child.
        assertEquals(1, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildCount());
        // Position 1 is the first gift, right after the header.
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.detail_gift_name);
        assertEquals("Starter pack", title.getText().toString());
    }

    @Test
    public void giftIsClaimedFromTheDetailPageOfAnInstalledGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs com.example.blocks with versionCode 14 in the shadow package manager before the
        // page opens, so the page finds the game installed; 14 is also the version in the apk URL
        // that MarketApiTest expects.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.blocks";
        info.versionCode = 14;
        shadowOf(app.getPackageManager()).installPackage(info);
        final DetailActivity detail = openFromHome("com.example.blocks", "Block Puzzle");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.market_gift_getgift) != null;
            }
        });

        detail.findViewById(R.id.market_gift_getgift).performClick();
        // The dialog is taken right after the click, but its code is filled in later, so the test
        // polls for the value.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.findViewById(R.id.getting_gift_value) != null
                        && "BLOCK-7F3A".equals(((TextView) dialog.findViewById(R.id.getting_gift_value)).getText().toString());
            }
        });

        // Scans every stored gift; the OR keeps saved true once gift 51 turns up with the claimed
        // code.
        boolean saved = false;
        for (GameGiftBean gift : GiftStore.queryGifts(app)) {
            saved |= "51".equals(gift.giftId) && "BLOCK-7F3A".equals(gift.value);
        }
        assertTrue(saved);

        // closing the result reorders the gifts: the claimed one now offers its code to copy
        dialog.findViewById(R.id.getting_gift_close).performClick();
        // Read from resources, so the check matches the label in any locale the test runs under.
        final String copy = detail.getString(R.string.market_gift_copy);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the gift button's label to turn into the copy text after the dialog
                // closes.
                return copy.equals(((TextView) detail.findViewById(R.id.market_gift_getgift)).getText().toString());
            }
        });
        // The content view now shows the claimed code.
        assertEquals("BLOCK-7F3A", ((TextView) detail.findViewById(R.id.market_gift_content)).getText().toString());
    }
}
