/*
 * Drives the app tab of the home screen with Robolectric: switching tabs and back, opening the
 * game categories, and reopening the ranking list after the server is stopped. The tests find
 * views by their shown text or by adapter type through recursive searches. They wait for
 * background loads with pump, which sleeps and then runs the main looper, repeated up to 100
 * times.
 */
package com.telmemex.assistant.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.focus.HotOneColAdapter;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.soft.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * The 应用 tab of the home screen against the stand-in server that the market.server setting names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShopFragmentTest {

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

    /**
     * Builds and sets up a fresh MainActivity on each call, runs its posted work, and returns the
     * child activity that holds the tabs.
     */
    private static Activity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void appTabShownAgainHasItsThreePagesOnly() {
        Activity home = home();

        home.findViewById(R.id.tab_game).performClick();
        home.getFragmentManager().executePendingTransactions();
        home.findViewById(R.id.tab_app).performClick();
        home.getFragmentManager().executePendingTransactions();

        Fragment shop = home.getFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = (ViewPager) shop.getView().findViewById(R.id.market_viewflow);
        // Switching away and back must not add pages, so the pager still has exactly three.
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void gamesInTheCategoriesListsTheGameCategories() throws Exception {
        View shop = home().findViewById(R.id.fragment_container);
        clickable(shop, "分类").performClick();
        View games = null;
        // The categories load in the background, so the search for the Games entry is retried up
        // to 100 times, about 5 s of sleep. If it never appears, games stays null and the click
        // throws.
        for (int i = 0; i < 100 && games == null; i++) {
            pump();
            games = clickable(shop, "Games");
        }
        games.performClick();

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, so the test builds GameActivity itself from it.
        Activity categories = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        ListView list = (ListView) categories.findViewById(R.id.market_scroll_tab_1);
        List<String> shown = new ArrayList<String>();
        // Rows are rebuilt from the adapter on each pass until Cards appears, since the list fills
        // later. shown is cleared first so rows are not counted twice.
        for (int i = 0; i < 100 && !shown.contains("Cards"); i++) {
            pump();
            shown.clear();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                texts(list.getAdapter().getView(row, null, list), shown);
            }
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Puzzle", "Racing", "Cards")));
        // Tools must be absent, so the list holds game categories only.
        assertTrue(shown.toString(), !shown.contains("Tools"));
    }

    @Test
    public void rankingOpenedAgainShowsItsLastRowsAtOnce() throws Exception {
        List<String> before = firstRows(openRanking());
        // With the server stopped, the second opening gets no fresh reply, yet it must still show
        // the same first five names.
        server.stop();

        assertEquals(before, firstRows(openRanking()));
    }

    /** The 排行 list of a newly opened home screen, once it shows 5 rows (or after 5 s). */
    private static ListView openRanking() throws Exception {
        View shop = home().findViewById(R.id.fragment_container);
        clickable(shop, "排行").performClick();
        ListView ranking = null;
        // The ranking == null check comes first, so rows is never called on null. After 100 tries
        // the list is returned as found, possibly null or with fewer than five rows.
        for (int i = 0; i < 100 && (ranking == null || rows(ranking).getCount() < 5); i++) {
            pump();
            ranking = rankingList(shop);
        }
        return ranking;
    }

    private static List<String> firstRows(ListView ranking) {
        List<String> names = new ArrayList<String>();
        // Reads at most five rows, each by its market_name text.
        for (int row = 0; row < Math.min(5, rows(ranking).getCount()); row++) {
            View item = rows(ranking).getView(row, null, ranking);
            names.add(((TextView) item.findViewById(R.id.market_name)).getText().toString());
        }
        return names;
    }

    private static Adapter rows(ListView list) {
        // The ranking list wraps its adapter for header views, and the cast throws on a list whose
        // adapter is not wrapped.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ListView rankingList(View v) {
        // Depth-first search for the first shown ListView whose wrapped adapter is a
        // HotOneColAdapter; pager pages that are not shown are skipped by isShown.
        if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) ((ListView) v).getAdapter()).getWrappedAdapter() instanceof HotOneColAdapter) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = rankingList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pump() throws InterruptedException {
        // The sleep lets background loads progress, and idling the main looper then runs the
        // callbacks they posted.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /** The view that takes a tap on the shown text, or null. */
    private static View clickable(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Walks up from the matching text to the first ancestor, itself included, that has a
            // click listener. If none has one, the search goes on below it.
            for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.hasOnClickListeners()) {
                    return at;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text in pre-order, a parent before its children.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
