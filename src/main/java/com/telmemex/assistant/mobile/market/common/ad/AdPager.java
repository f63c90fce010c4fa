/*
 * Runs an endless ad carousel on a ViewPager with an indicator bar, advancing one page every five
 * seconds. bind must be called first: it finds the pager and indicator in the given view, swaps in
 * a fixed-duration scroller by reflection, tracks the swipe direction in a page listener and
 * creates the adapter. setAds installs a new list and calls initAdapter, which, when more than one
 * ad is present, jumps to a page far from zero and starts a Handler loop. release stops the loop
 * and drops the pager, adapter and list, after which the object cannot be used again.
 */
package com.telmemex.assistant.mobile.market.common.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.solvelia.ad.AdvertSDKManager;
import com.telmemex.assistant.mobile.game.GameFocusActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.action.ActionRouter;
import com.telmemex.assistant.mobile.market.common.CommonLightbar;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdPager {

    private Handler handler;
    private CommonLightbar indicator;
    /**
     * Ad indexes already reported as impressions, keyed by the index as a string; cleared for each
     * new list, so each ad is reported once per list even though its page is created many times.
     */
    private HashMap<String, String> shownPositions = new HashMap<String, String>();
    private List<AdvertSDKManager.AdvertInfo> ads = new ArrayList<AdvertSDKManager.AdvertInfo>();
    /**
     * Number of real ads, captured by initAdapter; the adapter maps virtual page positions onto 0
     * to realCount-1.
     */
    private int realCount = 1;
    /**
     * Either +1 or -1, set from the last page change and used by the auto-scroll step, so the
     * carousel keeps moving in the direction of the last page change.
     */
    protected int direction = 1;
    private Context context;
    private ViewPager viewPager;
    private AdPagerAdapter adapter;

    public AdPager(Context context) {
        this.context = context;
    }

    public void bind(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.market_pager);
        try {
            Field mScroller;
            // Replaces ViewPager's private mScroller so page changes take 800 ms; if the
            // reflection fails, the exception is swallowed and the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new AccelerateInterpolator();
            FixedScroller scroller = new FixedScroller(
                    viewPager.getContext(),
                    sInterpolator);
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
        }
        indicator = (CommonLightbar) v.findViewById(R.id.market_indicator);
        indicator.setBackgroundResource(R.drawable.bg_lightbar);
        indicator.setNormalLighter(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.market_lightbar_normal));
        indicator.setSelectedLighter(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.market_lightbar_selected));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Computed once when bind runs, from the list at that moment, so with the initial
            // empty list it starts at 0.
            private int lastPosition = AdPager.this.ads.size() * 1000;

            @Override
            public void onPageSelected(int position) {
                // A lower position than the last one means a backward move; for example, going
                // from 3000 to 2999 sets direction to -1.
                if (lastPosition > position) {
                    direction = -1;
                } else {
                    direction = 1;
                }
                lastPosition = position;
                if (indicator.getVisibility() == View.VISIBLE) {
                    // The position modulo the ad count gives the dot to light; with 3 ads, page
                    // 3001 lights dot 1.
                    indicator.selectLighter(position % ads.size());
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        adapter = new AdPagerAdapter(context);

    }

    public void initAdapter() {
        // Must be set before setAdapter, because getCount reads it.
        realCount = ads.size();
        viewPager.setAdapter(adapter);
        if (adapter.getCount() > 1) {
            // Starting at ads.size() * 1000 puts ad 0 on screen with plenty of room to swipe
            // backwards; with 3 ads this is page 3000, and 3000 % 3 is 0.
            viewPager.setCurrentItem(AdPager.this.ads.size() * 1000);
            indicator.setVisibility(View.VISIBLE);
            indicator.initLighters(ads.size(), 0);
            scheduleScroll();
        }

    }

    /**
     * Runs the loop on a Handler created here, so it must be called from a thread with a Looper,
     * such as the UI thread.
     */
    public void scheduleScroll() {
        if (handler != null) {
            // Clears any pending step of an earlier loop before replacing the handler, so repeated
            // setAds calls keep a single loop running.
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Moves one page in the current direction and queues the next step 5000 ms later;
                // since the first message is sent without delay, the first advance happens
                // immediately.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + direction);
                sendMessageDelayed(handler.obtainMessage(0), 5000);
            }
        };
        Message msg = handler.obtainMessage(0);
        handler.sendMessage(msg);
    }

    public void stopScroll() {
        if (handler != null) {
            // Only messages with what 0 are removed, and those are the only ones the loop sends.
            handler.removeMessages(0);
        }
        handler = null;
    }

    public void release() {
        stopScroll();
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager = null;
            ads.clear();
        }
        adapter = null;
        // After this, getAds returns null and any adapter or listener call that reads ads.size()
        // would throw; AdHeaderView checks its released flag before using the pager for this
        // reason.
        ads = null;
    }

    public List<AdvertSDKManager.AdvertInfo> getAds() {
        return ads;
    }

    public void setAds(List<AdvertSDKManager.AdvertInfo> ads) {
        // The check is by reference: passing the same list object again does nothing, while a
        // different list with equal contents triggers a rebuild.
        if (this.ads != ads) {
            this.ads = ads;
            shownPositions.clear();
            initAdapter();
        }
    }

    public class AdPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public AdPagerAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A single ad gives one page and an empty list gives none. Otherwise
            // Integer.MAX_VALUE virtual pages let the banner loop without end.
            if (realCount == 0 || ads.size() == 0) {
                return 0;
            }
            return realCount == 1 ? 1 : Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            // Maps a virtual position to a real ad; with realCount 3, position 3004 gives ad 1.
            // The click listener receives index + 1, so banners are numbered from 1.
            index = index % realCount;
            FrameLayout baseLayout = (FrameLayout) inflater
                    .inflate(R.layout.market_ad_item_layout, null);
            ImageView imgView = (ImageView) baseLayout
                    .findViewById(R.id.market_ad_imageView1);
            ViewImageLoader imgLoader = new ViewImageLoader(context, imgView,
                    -1);
            AdvertSDKManager.AdvertInfo ad = ads.get(index);

            imgLoader.setSkipNetworkCheck(true);
            // The ad's description field is used as the image address for the banner.
            NetworkImageSource source = NetworkImageSource
                    .createDefault(ad.description);
            imgLoader.load(context, source);
            // The ad's versionName is the action URL that the click handler routes.
            imgView.setOnClickListener(new BannerClickListener(ad.versionName, index + 1, ad));

            AdvertManager.showInLayout(context, baseLayout, ad);

            // report impression
            if (shownPositions != null && !shownPositions.containsKey("" + index)) {
                AdvertSDKManager.reportImpression(
                        context,
                        new Handler(), ad);
                shownPositions.put("" + index, "");
            }
            ((ViewPager) container).addView(baseLayout);
            return baseLayout;
        }

        /**
         * Removes the page view when ViewPager discards that position, so only nearby pages stay
         * in the pager.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity comparison matches a view
            // to its key.
            return arg0 == arg1;
        }
    }

    class BannerClickListener implements View.OnClickListener {
        String url = null;
        int position = 0;
        AdvertSDKManager.AdvertInfo ad;

        BannerClickListener(String url, int position, AdvertSDKManager.AdvertInfo ad) {
            this.url = url;
            this.position = position;
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            // The URL is routed first, then the event is logged, then AdvertSDKManager.reportClick
            // is called.
            AdPager.this.reportClick(this.url);

            // Only a FocusActivity or GameFocusActivity host logs the click, each with its own
            // event code and the label "banner" followed by the 1-based position; other contexts
            // log nothing here.
            if (context instanceof FocusActivity) {
            /*埋点*/
                ((FocusActivity) context).showMessage(context, 62001607,
                        ("banner" + position));
            } else if (AdPager.this.context instanceof GameFocusActivity) {
                ((GameFocusActivity) AdPager.this.context).showMessage(
                        AdPager.this.context, 62001602, "banner" + position);
            }

            // report click
            AdvertSDKManager.reportClick(
                    context,
                    new Handler(),
                    ad);
        }
    }

    class FixedScroller extends Scroller {

        /**
         * Every scroll takes 800 ms, whatever duration ViewPager asks for; both startScroll
         * overloads pass this value instead.
         */
        private int duration = 800;

        public FixedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private void reportClick(String url) {
               // The url passed here is the ad's versionName; the second argument is null.
               ActionRouter.handleAction(url, null);
    }

}
