/*
 * Builds an empty-state panel for a ListView that shows a spinner with a random tip, a failure
 * notice, or a custom message, and switches between the panel and the list as the adapter's data
 * changes. The inner LinearLayout subclass inflates and binds fresh child views each time it
 * attaches to a window, and drops them on detach. Because of this, the show methods only record
 * the state and apply it when the views are bound, and bindViews replays that stored state.
 * attachTo needs the ListView to already have a parent ViewGroup and an adapter, because it adds
 * the panel to that parent and registers an observer on that adapter.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.util.Random;

/**
 * 在ListView中添加Empty View
 */
public class LoadingPanel
{
    /**
     * The three display modes kept in state; applyState switches on them.
     */
    private static final int TO_LOADING = 0;
    private static final int TO_FAILED = 1;
    private static final int TO_MESSAGE = 2;
    private LinearLayout layout;
    private Context context;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView noticeText;
    /**
     * Starts in loading mode, so a newly attached panel shows the spinner until showFailed or
     * showMessage is called.
     */
    private int state = TO_LOADING;
    private String message = "";
    /**
     * Set by showFailed and showMessage and installed as the click handler of the whole panel in
     * those two modes; loading mode clears the handler from the layout but leaves this field as it
     * was.
     */
    private View.OnClickListener retryListener;
    /**
     * Selects text size 12 instead of 15 in bindViews; nothing in this class sets it to true.
     */
    private boolean smallText = false;

    /**
     * When set, showMessage puts this view in the panel instead of the standard message layout.
     */
    private View customView = null;

    public LoadingPanel(Context context)
    {
        this.context = context;
        
        createLayout();
    }

    public LoadingPanel(Context context, View customView)
    {
        this(context);
        
        // Assigned after the delegated constructor has built the layout, so only showMessage uses
        // it later.
        this.customView = customView;
    }

    private void createLayout()
    {
        // LoadingLayout's attach and detach callbacks drive bindViews and unbinding, so the layout
        // must be this subclass rather than a plain LinearLayout.
        layout = new LoadingLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        
        // This first copy is never bound to the fields; bindViews removes it and inflates a new
        // one when the layout attaches.
        View view = View.inflate(context, R.layout.market_loading_page, null);
        layout.addView(view);
    }
    
    /**
     * 当LoadingView重新被Attach到Window中后，该方法被调用，以绑定内部子View
     */
    public void bindViews()
    {
        // Removes the previous copy so that repeated attaches do not stack page layouts.
        layout.removeAllViews();

        View view = View.inflate(context, R.layout.market_loading_page, null);
        layout.addView(view);
        imageView = (ImageView) view.findViewById(R.id.market_loading_image);
        progressBar = (ProgressBar) view.findViewById(R.id.market_gf_loading);
        titleText = (TextView) view.findViewById(R.id.market_loading_text);
        noticeText = (TextView) view.findViewById(R.id.market_notic_text);
        if (smallText)
        {
            titleText.setTextSize(12);
            noticeText.setTextSize(12);
        }
        else
        {
            titleText.setTextSize(15);
            noticeText.setTextSize(15);
        }

        // Applies whatever state was recorded while the views were unbound; for example, a
        // showFailed call made before attach takes effect here.
        applyState();
    }
    

    public View getLayout()
    {
        return layout;
    }

    public void attachTo(final ListView listView)
    {

        // Starts hidden; updateEmptyState sets the visibility once the adapter reports a change.
        this.layout.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(this.layout);

        // The ListView also switches to its empty view on its own; the observer below repeats the
        // same switch explicitly on every data change.
        listView.setEmptyView(this.layout);
        ((ViewGroup) listView.getParent()).requestChildFocus(listView,
            this.layout);
        
        // The list must have its adapter already, because the observer is registered on that
        // adapter object; an adapter set later is not observed.
        listView.getAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {	updateEmptyState(listView); super.onChanged();
            }

            @Override
            public void onInvalidated()
            {
                updateEmptyState(listView); super.onInvalidated();
            }
        });
    }

    /**
     * Shows the panel and hides the list when the adapter is missing or empty, and does the
     * reverse otherwise; with no empty view set, the list stays visible in both cases.
     */
    private void updateEmptyState(ListView v)
    {
    	ListAdapter adapter = v.getAdapter();
    	View view = v.getEmptyView();
    	
        // If the adapter is empty, check if there is an empty View to show
        if (adapter == null || adapter.isEmpty())
        {
        	if( view != null)
        	{
				view.setVisibility(View.VISIBLE);
	            v.setVisibility(View.GONE);
        	}
        	else
        	{
        		v.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
            // Exceptions from the visibility changes are printed and not rethrown.
            try {
                v.setVisibility(View.VISIBLE);
                if( view != null)
                    view.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Uses all four child views, so it may only run while they are bound; every caller first
     * checks imageView for null.
     */
    private void applyState()
    {
        switch (state)
        {
        case TO_LOADING:
        {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
            // Picks a tip uniformly from the market_load_tips array, e.g. an index from 0 to 4 for
            // five tips; an empty array makes nextInt throw IllegalArgumentException.
            Random random = new Random();
            String[] tips = context.getResources().getStringArray(
                R.array.market_load_tips);
            int index = random.nextInt(tips.length);
            titleText.setText(tips[index]);

            // The loading mode is not clickable.
            layout.setOnClickListener(null);
            break;
        }
        case TO_FAILED:
        {
            imageView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.market_list_load_notice);
            titleText.setText(R.string.market_loading_failed);

            layout.setOnClickListener(retryListener);
            break;
        }
        // Same as the failure mode, except that the title shows the caller's message text.
        case TO_MESSAGE:
        {
            imageView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.market_list_load_notice);
            titleText.setText(message);

            layout.setOnClickListener(retryListener);
            break;
        }
        }
    }

    public void showLoading()
    {
        state = TO_LOADING;

        // imageView is null before the first attach and after each detach, so the state is only
        // stored here and applied later by bindViews.
        if (imageView != null)
            applyState();
    }

    public void showFailed(View.OnClickListener listener)
    {
        state = TO_FAILED;
        retryListener = listener;

        if (imageView != null)
            applyState();
    }

    public void showMessage(String msg, View.OnClickListener listener)
    {
        state = TO_MESSAGE;
        retryListener = listener;
        message = msg;

        // The state is still recorded in this branch, so on a later reattach bindViews removes the
        // custom view and shows the standard message layout instead.
        if (null != customView)
        {
            layout.removeAllViews();
            layout.addView(customView);
        }
        else if (imageView != null)
            applyState();
    }

    /**
     * 在LoadingView被安置到Window中后， 自动调用bindViews
     */
    private class LoadingLayout extends LinearLayout
    {

        public LoadingLayout(Context context)
        {
            super(context);
        }

        /**
         * Each attach inflates a fresh page and reapplies the stored state.
         */
        protected void onAttachedToWindow()
        {
            if (layout != null)
                bindViews();

            super.onAttachedToWindow();
        }

        protected void onDetachedFromWindow()
        {
            // Nulling the child fields marks the panel as unbound, which makes the show methods
            // defer applyState until the next attach.
            if (layout != null)
            {
                layout.removeAllViews();
                imageView = null;
                progressBar = null;
                titleText = null;
                noticeText = null;
            }

            super.onDetachedFromWindow();
        }
    }

}
