package com.telmemex.assistant.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.main.MainActivityTest;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GameMainActivityTest {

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
    public void gameCentreOpensItsHomeWithThreePages() {
        GameMainActivity main = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Activity child = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(child instanceof GameFocusActivity);
        // A non-null parent of the decor view shows the child's window was attached inside the
        // group, not just created.
        assertTrue(child.getWindow().getDecorView().getParent() != null);
        ViewPager pager = (ViewPager) child.findViewById(R.id.market_viewflow);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) child.findViewById(R.id.market_swipey_tabs);
        assertEquals(3, tabs.getChildCount());

        // Tab index 2 is the third page; the pager must move to item 2 right on the click, without
        // idling the looper.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void rankingListsTheGamesByDownloadsMostFirst() throws Exception {
        GameMainActivity main = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Activity child = main.getLocalActivityManager().getCurrentActivity();

        ((ViewGroup) child.findViewById(R.id.market_swipey_tabs)).getChildAt(1).performClick();
        List<String> rows = MainActivityTest.rankingRows(child.getWindow().getDecorView());
        // Polls up to 100 times at 50 ms until four rows appear, re-reading the rows each pass
        // because the list fills after the server answers.
        for (int i = 0; i < 100 && rows.size() < 4; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            rows = MainActivityTest.rankingRows(child.getWindow().getDecorView());
        }

        // Most downloads first: the same four games that MarketApiTest reads from list 100 in two
        // pages of two.
        assertEquals(Arrays.asList("Block Puzzle", "Street Racer", "Card Masters", "Word Garden"), rows);
    }
}
