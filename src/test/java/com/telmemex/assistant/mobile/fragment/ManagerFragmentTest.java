/*
 * Opens the home screen, switches to the manager tab and taps share. It then checks that a chooser
 * wrapping an ACTION_SEND intent was started, with the share subject and with the app name in its
 * text.
 */
package com.telmemex.assistant.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

/**
 * The 管理 tab of the home screen against the stand-in server that the market.server setting names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ManagerFragmentTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ChildActivities.enable();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void shareWithFriendsOffersTheMarket() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work that setup posted, so the home activity and its tabs exist
        // before the lookup.
        ShadowLooper.idleMainLooper();
        // The tabs live in the activity currently shown by MainActivity's LocalActivityManager,
        // not in MainActivity itself.
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        home.findViewById(R.id.tab_manager).performClick();
        // Without this the fragment transaction from the tab click is still pending, and the share
        // view would not be found.
        home.getFragmentManager().executePendingTransactions();

        home.findViewById(R.id.share).performClick();

        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.market_common_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The sent text is also the failure message, so a failing run shows what was shared.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.market_app_name)));
    }
}
