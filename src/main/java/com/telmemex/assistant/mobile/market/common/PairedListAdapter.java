/*
 * Adapter that shows the loaded items two per row, on top of the base paging. getCount halves the
 * item count, and getView binds items 2p and 2p+1 into the single holder of row p, with the second
 * as null when the count is odd. Unlike the base attachment, it adds no header view, item click
 * listener or touch listener.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshListView;

public abstract class PairedListAdapter<B extends ListKey, H> extends BaseListAdapter<B, H> {
    /**
     * An odd last item shows only once no more pages come, or for local lists; before that it
     * waits for a partner. Seven items give four rows at the end and three before it.
     */
    @Override
    public int getCount() {
        if (endReached || localOnly) {
            return (items.size() + 1) / 2;
        } else {
            return items.size() / 2;
        }
    }

    public PairedListAdapter(Context context, ListView listView, String requestUrl) {
        super(context, listView, requestUrl);
    }

    /**
     * Runs from the base constructor; the footer, adapter, pull listener, status panel and scroll
     * listener are set up as in the base class.
     */
    @Override
    public void attachListView(ListView listView) {
        if (this.listView != null) {
            return;
        }
        this.listView = listView;
        attachFooter();

        if (this.listView instanceof PullToRefreshListView) {
            ((PullToRefreshListView)this.listView).setAdapter(this);
            ((PullToRefreshListView)this.listView)
                    .setListener(new PullToRefreshListView.P2RListViewStateListener() {
                        @Override
                        public void onStateChanged(int state) {
                            PairedListAdapter.this.onPullStateChanged(state);
                        }
                    });
        } else {
            this.listView.setAdapter(this);
        }
        statusView.attachTo(listView);

        this.listView.setOnScrollListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;
        if (convertView == null) {
            convertView = createItemView();
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (H)(convertView.getTag());
        }
        B model1;
        B model2 = null;
        int leftIndex = position * 2;
        model1 = this.getItemAt(leftIndex);
        int rightIndex = leftIndex + 1;
        if (rightIndex >= items.size()) {
            model2 = null;
        } else {
            model2 = this.getItemAt(rightIndex);
        }
        // bindRow and bindItem run once for each half on the same holder, each with that item's
        // own index.
        bindRow(holder, model1, leftIndex);
        bindRow(holder, model2, rightIndex);
        if (!scrolling || localOnly) {
            bindItem(holder, model1, leftIndex);
            bindItem(holder, model2, rightIndex);
        } else {
            bindItemScrolling(holder, model1, leftIndex);
            bindItemScrolling(holder, model2, rightIndex);
        }

        return convertView;
    }
}
