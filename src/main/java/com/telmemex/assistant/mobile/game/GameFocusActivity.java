/*
 * Builds a three-page game screen: a recommended list, a ranked game list and a category grid in a
 * swipeable pager, with fixed tabs above it, a splash and loading overlay, and a title bar.
 * onCreate reads the start page and finish flag from the launching intent and decides offline mode
 * before any view is built. It then registers receivers for wifi state, download progress and
 * close-system-dialogs broadcasts, and onDestroy unregisters the same three. The loading step runs
 * on loadHandler message 100, which is sent after a short delay and is also passed to
 * SplashAdHelper.showSplash. The first such message that finds isUpdateChecked true does the setup
 * and clears the flag. To exit, back must be pressed twice within 3.5 seconds.
 */
package com.telmemex.assistant.mobile.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.felink.market91.R;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.common.ListViewFactory;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.focus.RecommendLayout;
import com.telmemex.assistant.mobile.market.focus.HotOneColAdapter;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.soft.TwoColumnAdapter;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.helper.SplashAdHelper;
import com.telmemex.assistant.mobile.market.helper.RecommendHelper;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.CvAnalytics;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.viewpager.FixedTabsAdapter;
import com.telmemex.assistant.mobile.market.viewpager.FixedTabsView;

import java.util.ArrayList;

public class GameFocusActivity extends NdAnalyticsActivity {

    /** top start page/index */
    private int startPage = 0;

    /**
     * Cleared on every resume; nothing in this class sets it to true.
     */
    public boolean needsRefresh;

    private Context appContext;
    private int tabTitles[];
    private CustomViewPager viewPager;
    private FrameLayout loadingLayout;
    private ImageView splashImage;
    private RecommendLayout recommendLayout;
    private FrameLayout splashLayout;
    private LayoutInflater inflater;

    /**
     * Static, so one handler is shared by every instance; it runs the delayed tip-count refresh
     * and the delayed wifi check.
     */
    private static Handler uiHandler = new Handler();

    /**
     * Copied from the NEEDFINISH extra; any nonzero value turns off the double-press exit in
     * onKeyDown and leaves back to the default handling.
     */
    private int needFinish = 0;

    /**
     * True until onEvent first sees pending updates; after that the manage tip is refreshed only
     * while its view is visible.
     */
    private boolean pendingRedPoint = true;
    /**
     * Set by the first back press and cleared either 3.5 s later or by the second press that
     * exits.
     */
    private boolean exitPending = false;

    /**
     * Pages in pager order: recommend, game list, categories. The adapter adds and removes these
     * same View objects instead of creating new ones, so a page keeps its list and scroll state
     * when swiped away.
     */
    ArrayList<View> pageViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arms loadHandler, which acts on message 100 only while this flag is true.
        isUpdateChecked = true;
        CvAnalytics.init(AppGlobals.getAppContext());
        // Paired with the end event for the same id, which loadHandler sends once loading is done.
        CvAnalytics.submitPageStartEvent(AppGlobals.getAppContext(), 93010002);

        // 获取启动时的参数
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives page 0 and needFinish 0, the same as when there is no intent
            // at all.
            startPage = intent.getIntExtra("PAGE", 0);
            needFinish = intent.getIntExtra("NEEDFINISH", 0);
        }

        appContext = this;
        AdvertManager.init(appContext);

        // Must be decided before initViews, because initViews passes offlineMode to
        // SplashAdHelper.showSplash. It is true only when DeviceUtil reports the same version and
        // the recommend-game screen has not been shown yet.
        if (DeviceUtil.isSameVersion(AppGlobals.getAppContext()) && !PrefsHelper.isRecommendGameShown(appContext)) {
            offlineMode = true;
        } else {
            offlineMode = false;
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.market_game_focus);
        // initViews depends on the inflater field, which createSoftView uses, and on offlineMode;
        // both are set above, so this call cannot move earlier.
        initViews();
        initTitleBar();
        registerReceivers(this);
        DownloadHelp.init(this);

        UiHelper.enableHardwareAccel(this);

        // Two seconds after creation, refreshes the manage and search tip counts on the shared
        // static handler.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshManageTipCount();
                refreshSearchTipCount();
            }
        }, 2000);

        // Starts the message-100 loading step after AppGlobals.shortDelayMs.
        loadHandler.sendEmptyMessageDelayed(100, AppGlobals.shortDelayMs);

        recommendLayout = (RecommendLayout) findViewById(R.id.recommend_layout);
        // Offline mode switches the recommend layout out of recommend mode; otherwise the layout
        // keeps whatever mode it had.
        if (this.offlineMode) {
            recommendLayout.setRecommendMode(false);
        }
        showMessage(appContext, 62001601);

        // Registered separately from registerReceivers, so onDestroy unregisters it on its own
        // line.
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Reports installed apps 1.5 s after creation, which keeps this work out of the first
        // layout pass.
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RecommendHelper.reportInstalledApps(GameFocusActivity.this);
            }
        }, 1500);
    }

    /**
     * Defaults to false and is reassigned in every onCreate before anything reads it.
     */
    boolean offlineMode = false;

    @Override
    protected void onResume() {
        super.onResume();
        needsRefresh = false;

        // After 800 ms, hides the soft keyboard using the splash image's window token; any
        // failure, such as the view not being found, is printed and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.market_splash).getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);

        // Set on every resume, so this static source tag reads GAME_CENTER whenever this screen
        // comes back to the front.
        DetailActivity.appSource = "GAME_CENTER";
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解除注册广播接收器
        unregisterReceivers(this);
        unregisterReceiver(homeKeyReceiver);
        DownloadHelp.unbindDownloadService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Looks the pager up again only if the field is still null; it is normally set by
        // initViews.
        if (viewPager == null) {
            viewPager = (CustomViewPager) this.findViewById(R.id.market_viewflow);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first ACTION_DOWN of back, with no auto-repeats, and only when
        // needFinish is 0. Every other key or case falls through to super.
        if (needFinish == 0 && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // Second press inside the window: cancels the notification, exits through PandaSpace
            // and returns false instead of consuming the key.
            if (exitPending) {
                exitPending = false;
                PandaSpace.cancelNofity(this);
                PandaSpace.exit(this);
                return false;
            } else {
                // First press: arms the exit, shows the hint toast and disarms it after 3500 ms.
                // Returning true consumes the key, so the activity is not closed yet.
                exitPending = true;
                Toast.makeText(this, R.string.press_back_exit, Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3500);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key-up is consumed and never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Initialize and wiring the container, the loading layout, and ViewPager.
     */
    private void initViews() {
        // Tab order must match the order in which createPagerAdapter adds pages to pageViews; tab
        // i labels page i.
        tabTitles = new int[]{
                R.string.market_foucs_recommend,
                R.string.market_game_bangdan,
                R.string.market_foucs_category,
        };
        viewPager = (CustomViewPager) this.findViewById(R.id.market_viewflow);

        PagerAdapter pageAdapter = createPagerAdapter();
        viewPager.setOffscreenPageLimit(0);
        // The adapter is set before setCurrentItem so that startPage refers to a page that exists.
        viewPager.setAdapter(pageAdapter);
        viewPager.requestFocus();
        viewPager.setCurrentItem(startPage);

        FixedTabsView tabs = (FixedTabsView) findViewById(R.id.market_swipey_tabs);
        tabs.setActivity(this);
        tabs.setFROM("GAMEFOCUS");
        tabs.setAdapter(new FixedTabsAdapter(this, tabTitles));
        // The tabs are linked to the pager only after the pager has its adapter and current item.
        tabs.setViewPager(viewPager);

        splashImage = (ImageView) this.findViewById(R.id.market_splash);
        splashImage.setBackgroundResource(R.drawable.market_load_game_splash);

        splashLayout = (FrameLayout) this.findViewById(R.id.market_splash_layout);
        loadingLayout = (FrameLayout) this.findViewById(R.id.loading_layout);

        View bottomView = splashLayout.findViewById(R.id.bottom_logo);
        // The first launcher flag that is true picks the bottom logo, so the order of these checks
        // decides the logo when more than one flag is set.
        if (DeviceInfo.dianxinLauncher) {
            bottomView.setBackgroundResource(R.drawable.theme_shop_loading_dx_bottom);
        } else if (DeviceInfo.smartHomeLauncher) {
            bottomView.setBackgroundResource(R.drawable.theme_shop_loading_az_bottom);
        } else if (DeviceInfo.baiduLauncher) {
            bottomView.setBackgroundResource(R.drawable.theme_shop_loading_bd_bottom);
        } else {
            bottomView.setBackgroundResource(R.drawable.theme_shop_loading_bottom);
        }

        // swallow touches on the bottom logo
        bottomView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Receives loadHandler, so the splash code can drive the same message-100 step.
        SplashAdHelper.showSplash(appContext, AppGlobals.modeTwo, loadingLayout, offlineMode, loadHandler);
    }

    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 100 is handled; any other what value is ignored.
            if (msg.what == 100) {
                if (isUpdateChecked) {
                    // Applies only when no explicit page was requested. For example, with
                    // startPage 0 and defaultPageId 2, the pager jumps to the category page, and
                    // the value is reset to 0 so later launches do not reuse it.
                    if (startPage == 0 && SplashAdHelper.defaultPageId != 0) {
                        viewPager.setCurrentItem(SplashAdHelper.defaultPageId);
                        SplashAdHelper.defaultPageId = 0;
                    }

                    SplashAdHelper.setupRecommend(GameFocusActivity.this, loadingLayout, offlineMode);
                    CvAnalytics.submitPageEndEvent(AppGlobals.getAppContext(), 93010002);
                    // Cleared before scheduling the update check, so a repeat message 100 does
                    // nothing.
                    isUpdateChecked = false;
                    scheduleUpdateCheck(GameFocusActivity.this);
                }

            }
        }
    };

    private LinearLayout createGameLayout(Context context) {

        LinearLayout gamelayout = new LinearLayout(context);

        ViewGroup.LayoutParams param1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        gamelayout.setLayoutParams(param1);

        gamelayout.setGravity(Gravity.CENTER);

        // isCache true turns on cache-first loading, itemType 4 becomes the adapter's pageStep,
        // and extraParams false turns auto-load off.
        View nlv = createListView(this, 1, RequestUrls.buildResTypeUrl(),
                true, 0, 4, false);

        ViewGroup.LayoutParams param2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nlv.setLayoutParams(param2);
        gamelayout.addView(nlv);

        return gamelayout;
    }

    private PagerAdapter createPagerAdapter() {
        // Swaps pid=82 for pid=6 in the built URL; String.replace leaves the URL as it is if
        // pid=82 does not appear.
        View layout1 = ListViewFactory.createListView(this, RequestUrls.buildDefaultPlacesUrl(60).replace("pid=82", "pid=6"), RequestUrls.buildPhoneListUrl(), false,
                9999, true, 0, true, 3, false);
        pageViews.add(layout1);

        LinearLayout gamelayout = createGameLayout(this);
        LinearLayout newLayout = new LinearLayout(this);
        // Both names refer to one vertical LinearLayout, which wraps the game list as page two.
        LinearLayout newLayout2 = newLayout;
        newLayout2.setOrientation(LinearLayout.VERTICAL);
        newLayout2.addView(gamelayout);

        pageViews.add(newLayout);

        View softView = createSoftView(RequestUrls.buildCategoryExtraUrl());
        pageViews.add(softView);

        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Always 3, because pageViews is filled once, above, before the adapter is
                // created.
                return pageViews.size();
            }

            @Override
            // judge the view is page or not
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the page View itself
                // as the key.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view from the container but keeps it in pageViews, so
                // instantiateItem can add the same view back later.
                container.removeView(pageViews.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                // The default returns POSITION_UNCHANGED, so notifyDataSetChanged never recreates
                // these pages.
                return super.getItemPosition(object);
            }

            @Override
            // generate the component of page
            public Object instantiateItem(ViewGroup container, int position) {
                // A View can have only one parent, so this depends on destroyItem having removed
                // the same view before; addView throws if it is still attached.
                container.addView(pageViews.get(position));

                return pageViews.get(position);
            }
        };

        return pagerAdapter;
    }

    private void initTitleBar() {
        // The header is set up with View.GONE passed as its last argument.
        ActivityTopBarHelper.initHeader(this, R.string.market_label, View.GONE);
    }

    /** receiver for download progress message  */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String identification = intent.getStringExtra("identification");
            // Drops broadcasts that have no identification or one without the 91MARKET_RESID_
            // prefix.
            if (identification == null || !identification.startsWith("91MARKET_RESID_")) {
                return;
            }
            // Missing extras fall back to state 6 and progress 0.
            int download_state = intent.getIntExtra("state", 6);
            int progress = intent.getIntExtra("progress", 0);
            String package_name = intent.getStringExtra("packageName");
            String prograss = "";
            String totalsize = intent.getStringExtra("total_size");
            String downloadsize = intent.getStringExtra("download_size");
            // Builds "downloaded/total" only when both sizes are present; for example, 3 and 10
            // give "3/10". If either is missing the text stays empty.
            if (!TextUtils.isEmpty(downloadsize) && !TextUtils.isEmpty(totalsize)) {
                prograss += (downloadsize + "/" + totalsize);
            }
            // Progress is applied through whichever activity ActivityTracker reports as active,
            // with this activity also passed in.
            ServerUtil.updateProgressUI(ActivityTracker.getActiveActivity(), identification, download_state, progress, package_name, GameFocusActivity.this, prograss);

        }
    };

    /**
     * register these receivers: wifiReceiver, downloadReceiver
     * @param context
     */
    private void registerReceivers(Context context) {
        // Registered on the given context; onDestroy passes this same activity to
        // unregisterReceivers.
        context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        IntentFilter download_receiver_filter = new IntentFilter(LauncherConfig.downloadStateAction);
        context.registerReceiver(downloadReceiver, download_receiver_filter);
    }


    /**
     * unregister these receivers: wifiReceiver, downloadReceiver
     * @param context
     */
    private void unregisterReceivers(Context context) {
        context.unregisterReceiver(wifiReceiver);
        context.unregisterReceiver(downloadReceiver);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Waits 2.5 s after the wifi state change, then stores the connection state in the
            // static FlowModeConfig.wifiConnected instead of reading it from the broadcast.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FlowModeConfig.wifiConnected = DeviceUtil.isWifiConnected(context);
                }
            }, 2500);
        }
    };

    /**
     * Inflates a pull-to-refresh list whose content is loaded from the given url.
     */
    View createListView(Context context, int pageNo, String url, boolean isCache, int cacheMinutes, int itemType, boolean extraParams) {
        // Uses a local inflater from the system service, which is separate from the inflater
        // field.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.market_list_view_pulltorefresh, null);
        ListView lv = (ListView) view.findViewById(R.id.market_scroll_tab_1);
        HotOneColAdapter hotAdapter = new HotOneColAdapter(context, lv, url);
        // extraParams controls auto-load, isCache controls cache-first loading and itemType sets
        // pageStep; pageNo is not passed to the adapter.
        hotAdapter.setAutoLoad(extraParams);

        hotAdapter.setCacheFirst(isCache);
        hotAdapter.pageStep = itemType;
        // Starts the first load as soon as the page is built, before it is ever shown.
        hotAdapter.loadMore();

        lv.setFocusable(true);
        lv.requestFocus();
        return view;
    }

    View createSoftView(String url) {

        // Uses the inflater field, which is null until onCreate assigns it.
        View view = inflater.inflate(R.layout.market_list_view_pulltorefresh, null);
        ListView lv = (ListView) view.findViewById(R.id.market_scroll_tab_1);
        TwoColumnAdapter twoAdapter = new TwoColumnAdapter(this, url, false);
        twoAdapter.setListView(lv);
        twoAdapter.bindItemClick(CategoryActivity.class, -1, R.string.market_soft_category_app);
        return view;
    }

    /**
     * Handles ACTION_CLOSE_SYSTEM_DIALOGS. A reason of homekey exits through PandaSpace.exit,
     * while recentapps is matched but does nothing.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";//home key
        String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, which fails the equals check below.
            String action = intent == null ? null : intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // TextUtils.equals is null-safe, so a missing reason matches neither branch.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    PandaSpace.exit(GameFocusActivity.this);
                } else if (TextUtils.equals(reason, SYSTEM_RECENT_APPS)) {

                }
            }
        }
    };

    @Override
    public void onEvent(int eventType, EventCenter.Event2 params) {
        // Tip counts are refreshed for any event type. The manage tip is refreshed only when
        // updates are pending and it is either the first time or the tip view is visible; the
        // first time also sets the settings red-point flag.
        int count = InstalledAppUpdater.getPendingCount();
        if (count > 0) {
            if (pendingRedPoint || (findViewById(R.id.market_manage_tip_count) != null && findViewById(R.id.market_manage_tip_count).getVisibility() == View.VISIBLE)) {
                refreshManageTipCount();
                pendingRedPoint = false;
                ServerUtil.showSettingsRedPoint = true;
            }
        }
        refreshSearchTipCount();
    }


}
