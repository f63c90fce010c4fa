package com.telmemex.assistant.mobile.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.game.NoOutsideHosts;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {

    @Before
    public void setUp() throws Exception {
        ChildActivities.enable();
        NoOutsideHosts.start();
    }

    @After
    public void tearDown() {
        NoOutsideHosts.stop();
    }

    @Test
    public void appTabShownAgainHasItsThreePagesOnly() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Activity home = main.getLocalActivityManager().getCurrentActivity();

        home.findViewById(R.id.tab_game).performClick();
        home.getFragmentManager().executePendingTransactions();
        home.findViewById(R.id.tab_app).performClick();
        home.getFragmentManager().executePendingTransactions();

        Fragment shop = home.getFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = (ViewPager) shop.getView().findViewById(R.id.market_viewflow);
        assertEquals(3, pager.getAdapter().getCount());
    }
}
