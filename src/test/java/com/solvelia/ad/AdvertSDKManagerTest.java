/*
 * Checks that AdvertSDKManager.reportImpression sends an impression report for a shown ad to the
 * server, as the test name says, before any terminal is known.
 */
package com.solvelia.ad;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdvertSDKManagerTest {

    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    @Test
    public void aShownAdvertIsReportedBeforeAnyTerminalIsKnown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdvertSDKManager.AdvertInfo ad = new AdvertSDKManager.AdvertInfo();
        ad.advertKey = "61";
        // slotId holds the report address, and the test expects the request under the path /adshow
        // on the running server.
        ad.slotId = "http://api.adservice.example/adshow";
        AdvertSDKManager.reportImpression(context, new Handler(Looper.getMainLooper()), ad);

        // The report arrives asynchronously, so the test polls up to 200 times 50 ms, about 10 s,
        // before asserting.
        for (int i = 0; i < 200 && !server.accepted.containsKey("/adshow"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.accepted.containsKey("/adshow"));
    }
}
