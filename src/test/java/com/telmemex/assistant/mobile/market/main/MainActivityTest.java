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
import com.telmemex.assistant.mobile.market.search.MarketTestServer;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MarketTestServer server;

    @Before
    public void setUp() throws Exception {
        ChildActivities.enable();
        server = new MarketTestServer(Collections.<String, String>emptyMap());
    }

    @After
    public void tearDown() {
        server.stop();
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
        for (int i = 0; i < 100 && !server.bodies.containsKey("/api2.ashx"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.bodies.containsKey("/api2.ashx"));
    }
}
