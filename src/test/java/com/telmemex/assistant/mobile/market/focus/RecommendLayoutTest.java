/*
 * Builds two RecommendLayouts in Robolectric, the first in market mode (true) and the second in
 * game mode (false), and checks that each fills its list from the server. The game layout is
 * created only after the market one has loaded, the order the test name describes.
 */
package com.telmemex.assistant.mobile.market.focus;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecommendLayoutTest {

    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    /**
     * Polls up to 200 rounds of a 50 ms sleep and a main-looper idle, stopping early once the list
     * is non-empty. If nothing arrives in roughly ten seconds it returns 0, and the > 0 assertion
     * fails.
     */
    private static int filled(RecommendLayout layout) throws Exception {
        for (int i = 0; i < 200 && layout.getListSize() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return layout.getListSize();
    }

    @Test
    public void theGameCentresRecommendationsLoadAfterTheMarketsDid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecommendLayout market = new RecommendLayout(context);
        market.setRecommendMode(true);
        assertTrue(filled(market) > 0);

        RecommendLayout games = new RecommendLayout(context);
        games.setRecommendMode(false);
        assertTrue(filled(games) > 0);
    }
}
