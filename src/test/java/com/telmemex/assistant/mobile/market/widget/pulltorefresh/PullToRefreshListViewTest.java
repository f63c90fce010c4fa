package com.telmemex.assistant.mobile.market.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.common.BaseListAdapter;
import com.telmemex.assistant.mobile.market.common.ListKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

    static class Row extends ListKey {
        final String key;

        Row(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /** A paged list whose requests are only recorded. */
    static class RowAdapter extends BaseListAdapter<Row, TextView> {
        final List<String> requested = new ArrayList<String>();

        RowAdapter(Context context, ListView listView) {
            super(context, listView, "http://127.0.0.1/list");
        }

        @Override
        protected void loadData(String url) {
            requested.add(url);
        }

        @Override
        protected View createItemView() {
            return new TextView(context);
        }

        @Override
        protected TextView createHolder(View convertView) {
            return (TextView) convertView;
        }

        @Override
        protected void bindRow(TextView holder, Row data, int position) {
            holder.setText(data.key);
        }
    }

    private static void touch(View view, int action, float y) {
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void adapterReachesTheListAndAPullRefreshesIt() {
        Context context = RuntimeEnvironment.getApplication();
        PullToRefreshListView list = new PullToRefreshListView(context);
        // the loading panel sits beside the list in its parent
        new FrameLayout(context).addView(list);
        RowAdapter adapter = new RowAdapter(context, list);

        // the header row wraps the adapter; the real list holds it
        assertSame(adapter, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());

        adapter.loadFirstPage(new ArrayList<Row>(Collections.singletonList(new Row("a"))), false, 1);
        assertEquals(1, adapter.getCount());
        adapter.requested.clear();

        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_MOVE, 600);
        touch(list, MotionEvent.ACTION_UP, 600);

        assertTrue(list.isRefreshing());
        // the released header asked the adapter for page 1 again
        assertEquals(1, adapter.requested.size());

        adapter.loadFirstPage(new ArrayList<Row>(Collections.singletonList(new Row("b"))), false, 1);
        assertFalse(list.isRefreshing());
        assertEquals("b", adapter.getItemAt(0).getKey());
    }
}
