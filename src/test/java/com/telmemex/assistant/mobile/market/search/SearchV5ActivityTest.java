package com.telmemex.assistant.mobile.market.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchV5ActivityTest {

    private static final String SEARCH = "/action.ashx/distributeaction/5059";

    private MarketTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new MarketTestServer(Collections.singletonMap(SEARCH,
                "{\"List\":[{\"appId\":1,\"appName\":\"Notes\",\"pkgName\":\"com.example.notes\",\"sourceId\":7,"
                        + "\"fileSize\":1024,\"versionName\":\"1.0\",\"appDownCount\":\"10\"}],\"contextData\":\"\",\"hasNext\":0}"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchByKeywordListsTheServersResults() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchV5Activity.class);
        SearchV5Activity activity = Robolectric.buildActivity(SearchV5Activity.class, intent).setup().get();

        ((TextView) activity.findViewById(R.id.market_search_et)).setText("notes");
        activity.findViewById(R.id.market_search_btn).performClick();
        for (int i = 0; i < 100 && (activity.resultController == null || activity.resultController.getCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("notes", new JSONObject(server.bodies.get(SEARCH)).getString("keyWord"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.market_result_layout).getVisibility());
        assertEquals(1, activity.resultController.getCount());
        assertEquals("Notes", activity.resultController.getItemAt(0).name);
    }

    @Test
    public void gameModeShowsTheSavedHistory() {
        new SearchHistoryStore(RuntimeEnvironment.getApplication()).addWord("chess");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchV5Activity.class).putExtra("isGame", true);
        SearchV5Activity activity = Robolectric.buildActivity(SearchV5Activity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.market_search_history).getVisibility());
        assertEquals(1, ((ListView) activity.findViewById(R.id.market_search_history_lv)).getAdapter().getCount());
    }
}
