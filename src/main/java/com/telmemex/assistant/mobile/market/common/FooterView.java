/*
 * Wraps the inflated wait footer and switches it between a waiting indicator and a refresh control
 * that carries the caller's click listener. It starts in the waiting state and can be hidden
 * entirely.
 */
package com.telmemex.assistant.mobile.market.common;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

public class FooterView {

    View footerView;

    public FooterView(LayoutInflater from) {
        footerView=from.inflate(R.layout.market_footer_wait, null);
        showWaiting();
    }

    public View getView() {
        return footerView;
    }

    public void hide() {
        // GONE also removes the footer's space.
        footerView.setVisibility(View.GONE);
    }

    public void showWaiting() {
        footerView.setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.market_wait).setVisibility(View.VISIBLE);
        // INVISIBLE keeps each child's space, so the footer's height stays the same when switching
        // states.
        footerView.findViewById(R.id.market_refresh).setVisibility(View.INVISIBLE);
    }

    public void showRetry(View.OnClickListener listener) {
        footerView.setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.market_wait).setVisibility(View.INVISIBLE);
        footerView.findViewById(R.id.market_refresh).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.market_refresh).setOnClickListener(listener);
    }

    public void showRetryWithText(String text, View.OnClickListener listener) {
        footerView.setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.market_wait).setVisibility(View.INVISIBLE);
        // Casts the refresh control to TextView so it can also take the given text.
        TextView refresh = (TextView) footerView.findViewById(R.id.market_refresh);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(listener);
        refresh.setText(text);
    }
}
