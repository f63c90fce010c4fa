/*
 * Shows a list of search results in which each String item's text is bound to a recycled row
 * through a holder that caches its TextView. The adapter also listens to EventCenter event types
 * 1, 2 and 4. Only a type-4 event whose flag is true makes it call notifyDataSetChanged and redraw
 * the rows.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.EventCenter;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter2 extends ArrayAdapter<Object> implements EventCenter.EventListener2 {
    
    /**
     * Caches the row's name TextView so a recycled row needs no findViewById; it is stored as the
     * row's tag.
     */
    class SearchViewHolder {
        TextView nameText;
    }
    private Context context;
    private List<Object> items = new ArrayList<Object>();
    private ListView listView;
    /**
     * The row layout passed to the constructor, inflated for each row that has no convertView to
     * reuse.
     */
    private int layoutRes = -1;
    /**
     * The comparison uses exact class names. Only String items get text; other items keep whatever
     * text the recycled row or the layout already had.
     */
    private static final String STRING_CLASS_NAME = String.class.getName();
    private LayoutInflater inflater;
    
    public SearchResultAdapter2(Context context, int textViewResourceId, List<Object> objects, ListView listView) {
        super(context, textViewResourceId, objects);
        this.layoutRes = textViewResourceId;
        this.context = context;
        this.items = objects;
        this.listView = listView;
        // Registers for event types 1, 2 and 4. onEvent casts each type to its own event class, so
        // a mismatched event object for a type would throw ClassCastException.
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        EventCenter.addListener(4, this);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        View ret = null;
        Object object = getItem(position);
        // getItem must not return null here, because getClass would throw for a null item.
        String objectClassName = object.getClass().getName();
        if (convertView == null) {
            holder = new SearchViewHolder();
            ret = inflater.inflate(layoutRes, parent, false);
            initHolder(holder, ret);
            ret.setTag(holder);
        } else {
            ret = convertView;
            holder = (SearchViewHolder)ret.getTag();
        }
        
            
        // Reset on every bind because a recycled row may come back with any visibility.
        holder.nameText.setVisibility(View.VISIBLE);
        if (objectClassName.equals(STRING_CLASS_NAME)) {
            String key = (String) object;
            holder.nameText.setText(key);
        }
        return ret;
    }

    private void initHolder(SearchViewHolder holder, View parent) {
        holder.nameText = (TextView) parent.findViewById(R.id.market_name_tv);
    }


    @Override
    public void onEvent(int eventType, EventCenter.Event2 event) {
        boolean refresh = false;
        String remotePath = null;
        String status = null;
        switch (eventType) {
        case 1:
            status = ((EventCenter.PathEvent)event).path;
            break;
        case 2:
            EventCenter.NameEvent categoryEvent = (EventCenter.NameEvent)event;
            remotePath = categoryEvent.name;
            break;
        case 4:
            EventCenter.StatusEvent statusEvent = (EventCenter.StatusEvent)event;
            refresh = statusEvent.flag;
            status = statusEvent.status;
            break;
        }
        // refresh is set only in the type-4 case, so types 1 and 2 never trigger a redraw even
        // though they reach this branch.
        switch (eventType) {
        case 1:
        case 2: 
        case 4:
            if (refresh) notifyDataSetChanged(); 
            break;
        }
    }
}
