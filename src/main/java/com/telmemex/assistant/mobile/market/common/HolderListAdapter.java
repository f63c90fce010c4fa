/*
 * Adapter variant whose row holders bind themselves: each holder receives its item, position and a
 * flag through onItemChanged. getView makes new row views and holders for each position with
 * createView and createHolderAt, in place of the base createItemView and createHolder. A position
 * out of range gives a null item, and bindHolder then skips the call.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class HolderListAdapter<B extends ListKey, H extends ItemListener<B>> extends
        BaseListAdapter<B, H> {
    public HolderListAdapter(Context context, ListView listView, String requestUrl) {
        super(context, listView, requestUrl);
    }

    @Override
    protected H createHolder(View convertView) {
        return holderOf(convertView);
    }

    @Override
    public B getItemAt(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    protected void bindItem(H holder, B data, int position) {
        bindHolder(data, holder, position, true);
    }

    @Override
    protected void bindItemScrolling(H holder, B data, int position) {
        bindHolder(data, holder, position, false);
    }

    /**
     * The flag is true when bindItem calls this while the list is idle, and false when
     * bindItemScrolling calls it.
     */
    protected void bindHolder(B data, H holder, int position, boolean scrolling) {
        if (null == data || null == holder) {
            return;
        }
        holder.onItemChanged(data, position, scrolling);
    }

    /**
     * Recycles rows like the base getView, but new rows come from the factories that take the
     * position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder = null;
        if (convertView == null) {
            convertView = createView(position);
            holder = createHolderAt(convertView, position);
            convertView.setTag(holder);

        } else {
            holder = (H)(convertView.getTag());
        }
        bindRow(holder, getItemAt(position), position);
        if (!scrolling) {
            bindItem(holder, getItemAt(position), position);
        } else {
            bindItemScrolling(holder, this.getItemAt(position), position);
        }
        return convertView;
    }

    @Override
    protected void bindRow(H holder, B data, int position) {
    }

    /**
     * Returns null here; getView in this class does not use createHolder.
     */
    protected H holderOf(View convertView) {
        return null;
    }

    protected abstract View createView(int position);

    protected abstract H createHolderAt(View convertView, int position);

    @Override
    protected View createItemView() {
        return null;
    }

}
