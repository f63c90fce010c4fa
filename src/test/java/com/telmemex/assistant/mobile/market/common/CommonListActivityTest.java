package com.telmemex.assistant.mobile.market.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.MarketServer;
import standin.StandIn;

/** "More apps by this author" on a detail page opens the list of the author's other apps, rated in stars. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommonListActivityTest {

    private MarketServer server;

    @Before
    public void start() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stop() {
        StandIn.stop(server);
    }

    /**
     * Polls up to 200 times; each pass moves the main looper's clock on by 100 ms so delayed posts
     * run, then sleeps 20 ms for background threads. That is at most about 4 s of real time and 20
     * s of looper time, after which the final assert fails the test.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void moreAppsOfTheAuthorAreListed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("IDENTIFIER", "com.example.notes");
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The name must match as well, because the view existing alone does not show that
                // this app's data has loaded.
                return detail.findViewById(R.id.market_more_app) != null
                        && "Quick Notes".equals(((TextView) detail.findViewById(R.id.market_name)).getText().toString());
            }
        });

        detail.findViewById(R.id.market_more_app).performClick();
        Intent more = shadowOf(detail).getNextStartedActivity();
        // The click only records the intent; nothing runs until the test builds the activity from
        // it.
        assertEquals(CommonListActivity.class.getName(), more.getComponent().getClassName());
        final ListView list = Robolectric.buildActivity(CommonListActivity.class, more).setup().get().findViewById(R.id.market_scroll_tab_1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The total includes headers and footers; with the header count taken off, the
                // wait ends when 2 remain.
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() == 2;
            }
        });

        // the other apps of the detail page's author (Paper Lane)
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Item order follows the server's list: Book Shelf first, Pocket Dictionary second.
        assertEquals("Book Shelf", ((AppBean) rows.getItem(0)).name);
        assertEquals("Pocket Dictionary", ((AppBean) rows.getItem(1)).name);
        // the rating row shows its five stars
        assertEquals(5, ((ViewGroup) rows.getView(0, null, list).findViewById(R.id.market_star)).getChildCount());
    }
}
