/*
 * Starts MainActivity in Robolectric against a fresh server and checks the home page it hosts: its
 * first tab, its fragment, its search button, the analytics upload, and the order of the ranking
 * list. rankingRows walks a view tree for the first ListView backed by HotOneColAdapter and
 * returns the app names in adapter order. It is public static, so other tests can use it too.
 */
package com.telmemex.assistant.mobile.market.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.telmemex.assistant.mobile.fragment.ShopFragment;
import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.focus.HotOneColAdapter;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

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

    /** The rows of the ranking list (HotOneColAdapter) under v, or null when there is none. */
    public static List<String> rankingRows(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            Adapter rows = ((ListView) v).getAdapter();
            // A ListView with headers or footers returns a HeaderViewListAdapter, so it is
            // unwrapped to reach HotOneColAdapter itself.
            rows = rows instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows;
            if (rows instanceof HotOneColAdapter) {
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < rows.getCount(); i++) {
                    names.add(((AppBean) rows.getItem(i)).name);
                }
                return names;
            }
        }
        // Depth-first over the children: the first ranking list found wins, and null means this
        // subtree has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            List<String> found = rankingRows(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void homeScreenOpensWithItsTabsAndSearchBox() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so the home page and its fragment are in place.
        ShadowLooper.idleMainLooper();

        Activity home = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(home instanceof FocusActivity);
        // The home activity's decor view is attached inside MainActivity's market_content
        // container.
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

    @Test
    public void rankingListsTheAppsByDownloadsMostFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Activity home = main.getLocalActivityManager().getCurrentActivity();

        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.market_swipey_tabs);
        // The child at index 1 of the swipey tabs switches the shop fragment to the ranking list.
        tabs.getChildAt(1).performClick();
        View shop = home.findViewById(R.id.fragment_container);
        List<String> rows = rankingRows(shop);
        // Polls up to 100 rounds of 50 ms and a looper idle until all nine served apps are listed.
        for (int i = 0; i < 100 && rows.size() < 9; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            rows = rankingRows(shop);
        }

        // Expected in descending order of the download counts the server reports.
        assertEquals(Arrays.asList("Hello Chat", "Tune Box", "Photo Wall", "Clip Player", "Sky Weather", "Book Shelf",
                "Quick Notes", "Bright Torch", "Pocket Dictionary"), rows);
    }
}
