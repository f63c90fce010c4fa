package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.common.RecommendListAdapter;
import com.telmemex.assistant.mobile.market.support.RequestUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PullToRefreshListViewTest {

    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    /**
     * Checks done before each wait, then sleeps 50 ms and runs the main looper. After at most 100
     * rounds, about 5 s, the final assertion fails the test if done is still false.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static void touch(View view, int action, float y) {
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        // Calling onTouchEvent directly skips dispatch and interception, so the list's own drag
        // handling sees every event.
        view.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void adapterReachesTheListAndAPullReloadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PullToRefreshListView list = new PullToRefreshListView(context);
        // the loading panel sits beside the list in its parent
        new FrameLayout(context).addView(list);
        final RecommendListAdapter adapter = new RecommendListAdapter(context, list, RequestUrls.buildTagThreeUrl(1));
        adapter.pageStep = 1;

        // the header row wraps the adapter; the real list holds it
        assertSame(adapter, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());

        adapter.loadMore();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() > 0;
            }
        });
        final ListKey first = adapter.getItemAt(0);

        // Down at y 0, moves to 300 and then 600, and release there: a 600-pixel downward drag,
        // after which the list must report that it is refreshing.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_MOVE, 600);
        touch(list, MotionEvent.ACTION_UP, 600);

        assertTrue(list.isRefreshing());
        // the released header reloads page 1 from the server: the same app, newly read
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isRefreshing();
            }
        });
        // A different object with the same key is required: a row kept from before would fail the
        // first check, and a different first app would fail the second.
        assertNotSame(first, adapter.getItemAt(0));
        assertEquals(first.getKey(), adapter.getItemAt(0).getKey());
    }
}
