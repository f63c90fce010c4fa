package com.telmemex.assistant.mobile.market.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telmemex.assistant.mobile.fragment.ShopFragment;
import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = new MarketServer(0);
        System.setProperty(ServerSetting.KEY, server.url());
        ChildActivities.enable();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerSetting.KEY);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void homeScreenOpensWithItsTabsAndSearchBox() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Activity home = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(home instanceof FocusActivity);
        assertEquals(R.id.market_content, ((View) home.getWindow().getDecorView().getParent()).getId());
        assertTrue(home.findViewById(R.id.tab_app).isSelected());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShopFragment);

        home.findViewById(R.id.market_search).performClick();
        Intent search = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(SearchV5Activity.class.getName(), search.getComponent().getClassName());

        // the home screen started the analytics session and uploaded it
        for (int i = 0; i < 100 && !server.accepted.containsKey("/api2.ashx"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.accepted.containsKey("/api2.ashx"));
    }
}
