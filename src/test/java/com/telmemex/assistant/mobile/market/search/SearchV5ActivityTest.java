/*
 * Robolectric tests of SearchV5Activity against the MarketServer that StandIn starts and
 * ServerSetting.install points the app at before each test. open builds the page with the isGame
 * extra. search types a word, taps the search button, polls resultController until it has rows and
 * returns their names. One test checks keyword results and that the result layout is visible. The
 * other checks that a game search returns only games and that searched words persist in history
 * across pages, newest first.
 */
package com.telmemex.assistant.mobile.market.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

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
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

/** The search page, as the home and the game centre open it, searching the stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class SearchV5ActivityTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ServerSetting.install();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    private static SearchV5Activity open(boolean game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchV5Activity.class).putExtra("isGame", game);
        return Robolectric.buildActivity(SearchV5Activity.class, intent).setup().get();
    }

    /** Types the word, taps search and gives the names of the results once they are in. */
    private static List<String> search(SearchV5Activity page, String word) throws Exception {
        ((TextView) page.findViewById(R.id.market_search_et)).setText(word);
        page.findViewById(R.id.market_search_btn).performClick();
        // Waits up to 100 rounds of 50 ms, about 5 s. resultController is null until a result
        // arrives, so it is tested before getCount.
        for (int i = 0; i < 100 && (page.resultController == null || page.resultController.getCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < page.resultController.getCount(); i++) {
            names.add(page.resultController.getItemAt(i).name);
        }
        return names;
    }

    @Test
    public void searchByKeywordListsTheAppsItFinds() throws Exception {
        SearchV5Activity page = open(false);

        assertEquals(Arrays.asList("Sky Weather", "Street Racer"), search(page, "city"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.market_result_layout).getVisibility());
    }

    @Test
    public void gameSearchFindsOnlyGamesAndKeepsItsWords() throws Exception {
        // Each call builds a fresh page. The third page's history still lists both words, newest
        // first, so history outlives a single activity.
        assertEquals(Arrays.asList("Street Racer"), search(open(true), "city"));
        assertEquals(Arrays.asList("Block Puzzle"), search(open(true), "puzzle"));

        ListView history = open(true).findViewById(R.id.market_search_history_lv);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("puzzle", history.getAdapter().getItem(0));
        assertEquals("city", history.getAdapter().getItem(1));
    }
}
