/*
 * Runs the market's main screen as an activity group that embeds child activities in the
 * market_content layout and tracks them per parent id in a stack, with a saved intent for each
 * child. onCreate reads launch extras into fields and DeviceInfo, loads the layout, opens the root
 * child page, registers push, creates a shortcut once, then routes the launch intent to the
 * download manager, an update check or a deep-link target. onNewIntent repeats the routing for
 * later intents. A delayed handler message starts network-bound background work, and EventCenter
 * events 4 and 5 drive update notifications until onDestroy unregisters them.
 */
package com.telmemex.assistant.mobile.market.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.config.DownloadHelper;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.BaseActivityGroup;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.speed.SpeedUploadTask;
import com.telmemex.assistant.mobile.market.focus.FocusActivity;
import com.telmemex.assistant.mobile.market.receiver.UpdateIntervalHelper;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.support.ConfigManager;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.LocalActivityHelper;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.version_checker.UpdateChecker;
import com.telmemex.assistant.mobile.market.web.WebViewActivity;
import com.xys.shortcut_lib.b;
import com.xys.shortcut_lib.c;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Child pages run through getLocalActivityManager, keyed by the child id as text ("9999", "7000"),
 * and the decor view of each is placed in contentLayout.
 */
public class MainActivity extends BaseActivityGroup implements EventCenter.EventListener2 {

    /**
     * Read from the NEEDFINISH extra and forwarded unchanged into every child intent built by
     * createChildIntent.
     */
    private int needFinish = 0;

    /**
     * PAGE extra (default 0), also forwarded to every child intent.
     */
    private int startPage;
    private LinearLayout contentLayout = null;
    /**
     * Maps a parent id to its stack of open child ids; initRootStack creates the only entry, under
     * 9999, so calls with any other parent id return early.
     */
    private Map<Integer, Stack<Integer>> childStacks = new HashMap();
    /**
     * CHILD_ID extra, default 9999; it is the first page resetToRoot opens under the root.
     */
    private int rootChildId;
    /**
     * Maps a child id to the intent it was started with, so a page can be restarted when it is on
     * top again; the key is the child id only, so the same id under two parents would share one
     * entry.
     */
    private Map<Integer, Intent> childIntents = new HashMap();
    /**
     * Created in initHandler; onDestroy clears its pending messages so the delayed start-up work
     * does not run after the activity is gone.
     */
    private Handler handler = null;
    private Context context;

    protected View placeholderView = null;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.d("lh123", "onCreate 2099");
            // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView further
            // down.
            requestWindowFeature(1);

            // 34 combines SOFT_INPUT_ADJUST_PAN (32) and SOFT_INPUT_STATE_HIDDEN (2).
            getWindow().setSoftInputMode(34);

            this.context = this;
            Intent intent = getIntent();
            if (intent != null) {
                this.startPage = intent.getIntExtra("PAGE", 0);


                this.rootChildId = intent.getIntExtra("CHILD_ID", 9999);
                this.needFinish = intent.getIntExtra("NEEDFINISH", 0);

                // A missing extra stores null here, while the channel below is overwritten only
                // when chl is present, so the existing value is kept otherwise.
                DeviceInfo.cuid = intent.getStringExtra("baidu_launcher_cuid");
                DeviceInfo.actId = intent.getStringExtra("act_id");
                String chl = intent.getStringExtra("chl");
                if (chl != null) {
                    DeviceInfo.channel = chl;
                }
            }
            PandaSpace.init(this.context);
            // The layout must be set before initAll, because findContentView looks up
            // market_content, which receives every child view.
            setContentView(R.layout.market_main);

            DownloadMgr.activate(this.context);

            // Any exception from here on is only printed, and the remaining start-up steps are
            // skipped.
            initAll();
            initPushService();//初始化信鸽推送服务
            createShortcut();
            handleStartAction();
            handleDeepLink(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理推送过来deep-link
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null)
            intent = getIntent();
        if (intent == null) {
            return;
        }
        // The URI comes from getIntent(); onNewIntent calls setIntent before calling this, so it
        // is the newest intent there too.
        Uri uri = getIntent().getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            if ("market91".equals(scheme) && "push".equals(host) && !TextUtils.isEmpty(path)) {
                if ("/detail".equals(path)) {
                    String packageName = uri
                            .getQueryParameter("PACKAGENAME");
                    // The package name is null when the query has no PACKAGENAME, and it is passed
                    // on as is.
                    DetailActivity.startFromPackage(this,
                            packageName, 0, true,
                            2,
                            44);
                } else if ("/category".equals(path)) {
                    int cateId = 0;
                    try {
                        cateId = Integer.valueOf(uri
                                .getQueryParameter("CATE_ID"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    String title = uri
                            .getQueryParameter("TITLE");
                    if (FormatUtils.isEmpty((CharSequence) title))
                        title = "专辑";
                    Intent intentCate = new Intent(this.context,
                            CategoryActivity.class);
                    intentCate.putExtra("TITLE", title);
                    intentCate.putExtra("CATE_ID", cateId);
                    this.context.startActivity(intentCate);
                } else if ("/innerweb".equals(path)) {
                    String url = uri.getQueryParameter("URL");
                    Intent intentWeb = new Intent(this.context,
                            WebViewActivity.class);
                    intentWeb.putExtra("URL", url);
                    this.context.startActivity(intentWeb);
                }
            }
        }
    }

    /**
     * 创建桌面快捷方式
     */
    private void createShortcut() {
        // The flag is written before the shortcut step, so this block runs at most once per set of
        // preferences, even if the following calls fail.
        if (!SettingsPrefs.getBooleanOrDefault(this,
                "KEY_CREATE_SHORTCUT", false)) {
            SettingsPrefs.putBoolean(this,
                    "KEY_CREATE_SHORTCUT", true);
            boolean exist = b.a(this, getString(R.string.market_app_name), this.createLauncherIntent());
            if (!exist) {
                c.a(this,
                        this.createLauncherIntent(),
                        getString(R.string.market_app_name), false, BitmapFactory.decodeResource(getResources(), R.mipmap.market_icon));
            }
        }
    }

    /**
     * @return intent 创建快捷方式需要的intent
     */
    private Intent createLauncherIntent() {
        // Both shortcut calls below get an intent built here, so the launcher entry opens this
        // activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(this, MainActivity.class);
        return intent;
    }

    /**
     * 初始化云推送服务
     */
    private void initPushService() {
        // Turns on debug logging and vendor channels, sets the vendor app credentials, then
        // registers; the result arrives later in the callback and is only logged.
        XGPushConfig.enableDebug(this, true);
        XGPushConfig.enableOtherPush(getApplicationContext(), true);
        XGPushConfig.setHuaweiDebug(true);
        XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MIPUSH_APP_KEY");
        XGPushConfig.setMzPushAppId(this, "YOUR_MZPUSH_APP_ID");
        XGPushConfig.setMzPushAppKey(this, "YOUR_MZPUSH_APP_KEY");
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
        XGPushConfig.getToken(this);
    }

    private void handleStartAction() {
        Intent intent = getIntent();
        // The download-manager action opens the download list; any other or empty action starts an
        // update check against AppConfig.versionCode instead.
        String action = intent.getAction();
        if (!FormatUtils.isEmpty((CharSequence) action)
                && action
                .equals("com.nd.android.pandahome2.downloadmanager.SHOW")) {
            DownloadHelper.openDownloadManager(this);
        } else {
            new UpdateChecker().checkUpdate(this,
                    AppConfig.versionCode, false, 2000L);
        }
    }

    private void initAll() {
        // contentLayout must be found before initTabs opens the root page into it.
        findContentView();
        initTabs();
        FlowModeConfig.stateFlag = true;
        placeholder();

        initHandler();

        registerListeners();
        // With AUTO_UPDATE on (default SettingsPrefs.notifyEnabled), updates are collected only on
        // Wi-Fi and nothing is shown here. With it off, the pending update count is shown as a
        // notification right away.
        if (SettingsPrefs.getBooleanOrDefault(this,
                "AUTO_UPDATE",
                SettingsPrefs.notifyEnabled)) {
            boolean wifiConnected = DeviceUtil.isWifiConnected(this);
            if (wifiConnected) {
                InstalledAppUpdater.UpdateChecker.collectUpdates(this);
            }
        } else {
            runUpdateCheck(true);
        }

    }

    private void registerListeners() {
        // Must stay paired with the removals in onDestroy, or this activity stays registered after
        // it is destroyed.
        EventCenter.addListener(5, this);
        EventCenter.addListener(4, this);
    }

    protected void onDestroy() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        EventCenter.removeListener(5, this);
        EventCenter.removeListener(4, this);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onEvent(int eventType, EventCenter.Event2 event) {
        // Event 5 shows the pending-update notification; event 4 calls runUpdateCheck with false,
        // which reads the count and shows nothing.
        if (eventType == 5) {
            runUpdateCheck(true);
        } else if (eventType == 4) {
            runUpdateCheck(false);
        }
    }

    protected void onPause() {
        super.onPause();
        System.gc();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because handleStartAction and handleDeepLink both read
        // getIntent().
        setIntent(intent);
        handleStartAction();
        handleDeepLink(intent);
    }

    void initTabs() {
        resetToRoot();
    }

    void findContentView() {
        contentLayout = ((LinearLayout) findViewById(R.id.market_content));
    }

    /**
     * Replaces the root stack with an empty one, so earlier root entries are dropped, then opens
     * rootChildId under 9999.
     */
    void resetToRoot() {
        initRootStack();
        openChildPage(9999, this.rootChildId);
    }

    /**
     * A null intent is replaced by createChildIntent(childId).
     */
    public void showChildActivity(int parentId, int childId, Intent intent) {
        if (intent == null) {
            intent = createChildIntent(childId);
        }

        Stack<Integer> children = this.childStacks.get(Integer
                .valueOf(parentId));
        if (children == null) {
            return;
        }

        // A new child is pushed and its intent saved. A child already in the stack is not shown
        // itself: the current top is shown with its saved intent, and the passed intent is
        // discarded. For root stack [9999, 7000], a request for 9999 shows 7000 again.
        if ((children.empty()) || (!children.contains(childId))) {
            children.push(Integer.valueOf(childId));
            this.childIntents.put(Integer.valueOf(childId), intent);
        } else {
            childId = children.peek().intValue();
            intent = this.childIntents.get(Integer.valueOf(childId));
        }

        // Null only when childIntents has no saved entry for the top id.
        if (intent == null) {
            return;
        }

        try {
            // The child id as text keys the embedded activity in the local activity manager;
            // popChildPage and LocalActivityHelper use the same key.
            Window window = getLocalActivityManager().startActivity("" + childId,
                    intent);

            View view = window.getDecorView();
            // -1 is MATCH_PARENT for width and height, and weight 1 lets the page fill the content
            // area.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -1, -1);
            lp.weight = 1.0F;
            // Below API level 11 only the current page view stays in the layout. From 11 on, every
            // page view stays attached and the others are set to GONE (8), so a revisited view is
            // brought to the front instead of added again.
            if (DeviceUtil.getSdkVersion() < 11) {
                this.contentLayout.removeAllViews();
                this.contentLayout.addView(view, lp);
            } else {
                for (int i = 0; i < this.contentLayout.getChildCount(); i++) {
                    View child = this.contentLayout.getChildAt(i);
                    if (child != null)
                        child.setVisibility(8);
                }
                // -1 means this decor view is not attached to contentLayout yet.
                int childIndex = this.contentLayout.indexOfChild(view);
                if (childIndex == -1) {
                    this.contentLayout.addView(view, lp);
                } else {
                    this.contentLayout.bringChildToFront(view);
                }
                view.setVisibility(0);
            }
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the pending update count; the notification with that count and built text is shown
     * only when showDetail is true.
     */
    void runUpdateCheck(boolean showDetail) {
        int updateCount = InstalledAppUpdater.getPendingCount();

        if (showDetail)
            InstalledAppUpdater.showNotification(this.context,
                    updateCount,
                    InstalledAppUpdater.buildNotifyText(this.context));
    }

    public void openChildPage(int parentId, int childId) {
        showChildActivity(parentId, childId, null);
    }

    /**
     * Pops targetId from the parent's stack and shows the page below it, restarted from its saved
     * intent, switching views the same way as showChildActivity.
     */
    public void popChildPage(int parentId, int targetId, boolean clearActivity) {
        Stack<Integer> children = this.childStacks.get(Integer
                .valueOf(parentId));
        if (children == null) {
            return;
        }
        // Only pop when the requested page is the one on top
        if (children.empty() || children.peek().intValue() != targetId) {
            return;
        }

        // The popped id loses its saved intent; with clearActivity, LocalActivityHelper also
        // removes its embedded activity.
        int currentId = children.pop().intValue();
        this.childIntents.remove(Integer.valueOf(currentId));
        if (clearActivity) {
            LocalActivityHelper.removeActivity(this, "" + currentId);
        }
        // When the stack is now empty, no page is shown again and the views in contentLayout are
        // left as they are.
        if (children.empty()) {
            return;
        }

        int lastId = children.peek().intValue();

        Intent intent = this.childIntents.get(Integer.valueOf(lastId));

        // This method has no try/catch, so exceptions from starting the previous page reach the
        // caller.
        Window window = getLocalActivityManager().startActivity("" + lastId, intent);

        View view = window.getDecorView();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, -1);
        lp.weight = 1.0F;
        if (DeviceUtil.getSdkVersion() < 11) {
            this.contentLayout.removeAllViews();
            this.contentLayout.addView(view, lp);
        } else {
            for (int i = 0; i < this.contentLayout.getChildCount(); i++) {
                View child = this.contentLayout.getChildAt(i);
                if (child != null)
                    child.setVisibility(8);
            }
            int childIndex = this.contentLayout.indexOfChild(view);
            if (childIndex == -1) {
                this.contentLayout.addView(view, lp);
            } else {
                this.contentLayout.bringChildToFront(view);
            }
            view.setVisibility(0);
        }

        view.requestFocus();
    }

    private Intent createChildIntent(int childId) {
        // Child id 7000 maps to SearchV5Activity; 9999 and every other id map to FocusActivity.
        Class intentClass = childId != 7000
                ? childId != 9999 ? FocusActivity.class : FocusActivity.class
                : SearchV5Activity.class;
        Intent intent = new Intent(this, intentClass);

        // startPage and needFinish are copied into each child page so it sees this activity's
        // launch extras.
        intent.putExtra("PAGE", this.startPage);
        intent.putExtra("isGame", false);
        intent.putExtra("NEEDFINISH", needFinish);
        return intent;
    }

    private void placeholder() {
    }

    private void initHandler() {
        // Runs once, 500 ms after start-up. Without network only a toast is shown; otherwise the
        // soft update count is reset and the background task and the speed upload task start.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                if (!DeviceUtil.isNetworkAvailable(MainActivity.this)) {
                    ToastUtil.showToast(MainActivity.this,
                            MainActivity.this
                                    .getString(R.string.market_stop_status_net_link_error));
                } else {
                    UpdateIntervalHelper
                            .resetSoftUpdateCount(MainActivity.this.context);
                    // Config fetch, update-time recording and cache cleanup run on a background
                    // thread; the result is null and unused.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return runTasks((String[]) params);
                        }

                        protected String runTasks(String... requests) {
                            ConfigManager
                                    .fetchConfig(MainActivity.this);
                            UpdateIntervalHelper
                                    .recordThirdAppsUpdateTime(MainActivity.this.context);
                            MainActivity.scheduleTask();
                            return null;
                        }
                    }.execute(new String[0]);

                    new SpeedUploadTask(MainActivity.this.context).execute();
                }
            }
        };
        this.handler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Deletes files in AppConstants.cacheDir older than ten times expireInterval; with an interval
     * of 100 the cutoff age is 1000, in whatever unit deleteFilesOlderThan uses.
     */
    private static void scheduleTask() {
        long fileMaxAge = AppConstants.expireInterval;

        FileUtils.deleteFilesOlderThan(AppConstants.cacheDir, fileMaxAge * 10L);
    }

    private void initRootStack() {
        Stack<Integer> stack = new Stack();
        this.childStacks.put(Integer.valueOf(9999), stack);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1 is the request code and -1 is Activity.RESULT_OK; that result finishes this screen and
        // then calls PandaSpace.exit. Other results are ignored, and super is not called.
        if ((requestCode == 1) && (resultCode == -1)) {
            finish();
            PandaSpace.exit(this);
        }
    }

}
