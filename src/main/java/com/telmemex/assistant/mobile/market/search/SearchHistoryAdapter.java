/*
 * Shows saved search words as list rows, and each row deletes its word in two taps: the clear icon
 * swaps itself for a confirm label, and tapping that label removes the word through
 * SearchHistoryStore, reloads the rows from storage and redraws. Row taps go to the owning screen
 * through the Handler passed in, as message 2002 with the word. When the list becomes empty after
 * a removal, message 2001 is sent. The rows start as the caller's list but are replaced by a fresh
 * list from the store after each removal.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {

    /**
     * Backing rows for the adapter. The constructor overwrites this initial list, and
     * removeHistory replaces it with the store's fresh list, so after the first removal the
     * caller's list no longer backs the adapter.
     */
    ArrayList<String> items = new ArrayList<String>();
    private LayoutInflater inflater;
    private SearchHistoryStore history;

    private Handler handler;

    public SearchHistoryAdapter(Context context, ArrayList<String> history, Handler handler) {
        this.items = history;
        this.inflater = LayoutInflater.from(context);
        // A separate store instance opened on the same preferences file. Removals go through it
        // rather than through the caller's list.
        this.history = new SearchHistoryStore(context);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int id) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder = null;

        // A recycled row reuses the holder kept in its tag, so the view lookups below run once per
        // inflated row.
        if (convertView == null) {
            holder = new HistoryViewHolder();
            convertView = inflater.inflate(R.layout.market_search_history_item, null);
            holder.word = (TextView) convertView.findViewById(R.id.market_search_history_word);
            holder.clearButton = (ImageView) convertView
                    .findViewById(R.id.market_search_history_item_clear);
            holder.clearConfirm = (TextView) convertView
                    .findViewById(R.id.market_search_history_clear_confirm);

            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        // Each bind resets the row to its unconfirmed state, because a recycled row may still be
        // showing the confirm label left over from another word.
        final ImageView clearButton = holder.clearButton;
        clearButton.setVisibility(View.VISIBLE);
        final TextView clearConfirm = holder.clearConfirm;
        clearConfirm.setVisibility(View.GONE);

        final String word = items.get(position);
        // The word is stored on the confirm view, so its click handler removes whatever word this
        // view was last bound to.
        holder.clearConfirm.setTag(word);
        holder.word.setText(word);
        holder.clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearButton.setVisibility(View.GONE);
                clearConfirm.setVisibility(View.VISIBLE);
            }
        });
        holder.clearConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeHistory((String) v.getTag());
            }
        });
        // A tap on the whole row sends message 2002 with this row's word, and each tap creates a
        // new Message.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 2002;
                msg.obj = word;
                handler.sendMessage(msg);
            }
        });

        return convertView;
    }

    /**
     * Removes the word from storage first, then reloads items from storage so the rows match what
     * was saved. Removing the last word also sends message 2001, with no payload.
     */
    protected void removeHistory(String word) {
        history.removeWord(word);
        items = history.getHistory();
        notifyDataSetChanged();
        if (items.size() == 0) {
            Message msg = new Message();
            msg.what = 2001;
            handler.sendMessage(msg);
        }
    }

    public final class HistoryViewHolder {
        public TextView word;
        public ImageView clearButton;
        public TextView clearConfirm;
    }

}
