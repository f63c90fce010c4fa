/*
 * Fills four fixed app slots of a view with entries from a list, starting at an offset and
 * wrapping around the list end. bindGrid picks which app goes in each slot, and bindItem wires one
 * slot: a click opens DetailActivity for the app, plus icon, name and star rating. Exceptions are
 * printed and swallowed. A failure inside bindItem costs only that slot, while a failure in
 * bindGrid's own lookups stops the slots after it.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.util.List;

public class RotatingAppGrid {
    private Context context;
    private List<AppBean> apps;
    private View rootView;
    /**
     * Index of the app shown in the first slot; bindGrid reduces it modulo the list size and keeps
     * the reduced value.
     */
    private int offset;

    public RotatingAppGrid(Context context, View rootView, List<AppBean> apps, int offset) {
        this.context = context;
        this.rootView = rootView;
        this.apps = apps;
        this.offset = offset;
    }

    protected void bindGrid() {
        try {
            if (apps == null) {
                return;
            }
            int size = apps.size();
            if (size > 0) {
                // Wraps the start index. With 5 apps and offset 7 the offset becomes 2, so the
                // slots show apps 2, 3, 4 and 0. With fewer than four apps, entries repeat: 2 apps
                // and offset 0 give 0, 1, 0, 1. An empty or null list returns before any slot is
                // touched.
                offset %= size;
            } else {
                return;
            }
            bindItem(apps.get(offset % size), rootView.findViewById(R.id.market_app_1_ll),
                    (ImageView) rootView.findViewById(R.id.market_app_1_iv),
                    (TextView) rootView.findViewById(R.id.market_app_1_tv),
                    (LinearLayout) rootView.findViewById(R.id.market_app_1_star_ll));

            bindItem(apps.get((offset + 1) % size), rootView.findViewById(R.id.market_app_2_ll),
                    (ImageView) rootView.findViewById(R.id.market_app_2_iv),
                    (TextView) rootView.findViewById(R.id.market_app_2_tv),
                    (LinearLayout) rootView.findViewById(R.id.market_app_2_star_ll));
            bindItem(apps.get((offset + 2) % size), rootView.findViewById(R.id.market_app_3_ll),
                    (ImageView) rootView.findViewById(R.id.market_app_3_iv),
                    (TextView) rootView.findViewById(R.id.market_app_3_tv),
                    (LinearLayout) rootView.findViewById(R.id.market_app_3_star_ll));
            bindItem(apps.get((offset + 3) % size), rootView.findViewById(R.id.market_app_4_ll),
                    (ImageView) rootView.findViewById(R.id.market_app_4_iv),
                    (TextView) rootView.findViewById(R.id.market_app_4_tv),
                    (LinearLayout) rootView.findViewById(R.id.market_app_4_star_ll));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindItem(AppBean app, View view, ImageView icon, TextView tv, LinearLayout starsLayout) {
        try {

            // The listener reads the URL back from the clicked view's tag, not from a captured
            // variable. The URL is parsed, the common request parameters are appended, and the
            // result is passed to DetailActivity as the "URL" extra.
            view.setTag(app.detailUrl);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final UrlBuilder url = new UrlBuilder();
                    url.parseUrl((String) view.getTag());
                    RequestUrls.addCommonParams(url);
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("URL", url.toString());
                    context.startActivity(intent);
                }
            });
            // Shows the default icon at once, so the slot never keeps a previous app's image while
            // the network load runs; the loader is also given this default.
            icon.setImageResource(R.drawable.market_icon_default);
            new ViewImageLoader(context,icon,R.drawable.market_icon_default)
                    .load(context,NetworkImageSource.create(app.iconUrl));

            tv.setText(app.name);

            UiHelper.hideLayout(context, starsLayout, app.star, R.drawable.market_star_choose,
                    R.drawable.market_star_unchoose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
