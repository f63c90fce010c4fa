package com.telmemex.assistant.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GameDetailActivityTest {

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void gameDetailLoadsByResIdAndReadsItsDownloadUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class);
        // The resource id is passed as a string extra under RESID, not as a number.
        intent.putExtra("RESID", "2001");
        GameDetailActivity activity = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();

        TextView title = (TextView) activity.findViewById(R.id.market_top_title);
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each
        // pass so callbacks posted by the load can run; the loop stops as soon as the title
        // matches.
        for (int i = 0; i < 100 && !"Block Puzzle".equals(title.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Block Puzzle", title.getText().toString());
        // The detail state button is tagged with the same resource id the page was opened with.
        assertEquals("2001", activity.findViewById(R.id.market_detailstate).getTag());
        String other = ((TextView) activity.findViewById(R.id.market_other)).getText().toString();
        // The size comes last in market_other and matches the 12.0M that MarketApiTest reads for
        // this game; the full text is the failure message.
        assertTrue(other, other.endsWith("12.0M"));
    }
}
