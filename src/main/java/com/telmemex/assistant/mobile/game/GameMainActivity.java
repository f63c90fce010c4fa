/*
 * Hosts child activities inside a single content area through the local activity manager, keeping
 * a back stack of page ids for each group (only group 9999 is created) plus the intent for each
 * page. onCreate copies launch extras into fields and static DeviceInfo and activates shared
 * services. initComponents then opens the first page, schedules a config fetch and cache cleanup
 * half a second later, and subscribes to events 4 and 5. pushPage starts or resumes a child and
 * shows its window, while popPage drops the top page and shows the one below it. Both events read
 * the pending update count, but only event 5 shows a notification.
 */
package com.telmemex.assistant.mobile.game;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.felink.market91.R;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.activity.base.BaseActivityGroup;
import com.telmemex.assistant.mobile.market.support.ConfigManager;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.speed.SpeedUploadTask;
import com.telmemex.assistant.mobile.market.receiver.UpdateIntervalHelper;
import com.telmemex.assistant.mobile.market.search.SearchV5Activity;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.LocalActivityHelper;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class GameMainActivity extends BaseActivityGroup implements EventCenter.EventListener2 {

    /**
     * Forwarded unchanged as NEEDFINISH to every child intent built by buildPageIntent.
     */
    private int needFinish = 0;
    /** top start page/index */
    private int pageId;
    /**
     * Read from CHILD_ID, default 9999, and opened as the first page of group 9999; any value
     * other than 7000 opens GameFocusActivity.
     */
    private int childId;
    protected View contentView = null;
    private Context context;

    private LinearLayout contentLayout = null;

    /**
     * Maps a group id to a stack of page ids, and the top of the stack is the page shown. pushPage
     * never pushes an id already in the stack, so each id appears at most once.
     */
    private Map<Integer, Stack<Integer>> stackMap = new HashMap<Integer, Stack<Integer>>();

    /**
     * Page id to the intent that started it; an entry is added on push and removed on pop.
     */
    private Map<Integer, Intent> intentMap = new HashMap<Integer, Intent>();

    private Handler refreshHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed, and the activity stays open with
        // whatever had been built so far.
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must run before setContentView, otherwise the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            this.context = this;

            // init all params
            Intent intent = getIntent();
            if (intent != null) {
                pageId = intent.getIntExtra("PAGE", 0);// 启动时的参数
                childId = intent.getIntExtra("CHILD_ID", 9999);
                needFinish = intent.getIntExtra("NEEDFINISH", 0);
                // These statics are overwritten on every launch; cuid and actId become null when
                // the extras are absent, while channel keeps its old value unless chl is present.
                DeviceInfo.cuid = intent.getStringExtra("baidu_launcher_cuid");
                DeviceInfo.actId = intent.getStringExtra("act_id");
                String string = intent.getStringExtra("chl");
                if (string != null) {
                    DeviceInfo.channel = string;
                }
            }

            PandaSpace.init(context);
            setContentView(R.layout.market_main);

            DownloadMgr.activate(context);

            // Needs the market_main layout set above, because bindViews looks up market_content in
            // it.
            initComponents();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图组件
     */
    private void initComponents() {
        // bindViews runs first because openPage, reached through initPages, adds child windows to
        // contentLayout.
        bindViews();
        initPages();
        FlowModeConfig.stateFlag = true;
        setupEmpty();
        startDelayedRefresh();
        registerListeners();
        // Shows the update notification immediately, with the current pending count.
        updateUnread(true);
    }

    /**
     * Registers for the events handled in onEvent.
     */
    private void registerListeners() {
        // Event types must match the removeListener calls in onDestroy; onEvent reacts only to
        // these two.
        EventCenter.addListener(5, this);
        EventCenter.addListener(4, this);
    }

    @Override
    protected void onDestroy() {
        if (refreshHandler != null) {
            // Cancels the delayed refresh if the activity is destroyed within its 500 ms delay.
            refreshHandler.removeCallbacksAndMessages(null);
        }
        EventCenter.removeListener(5, this);
        EventCenter.removeListener(4, this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onEvent(int eventType, EventCenter.Event2 params) {
        switch (eventType) {
            case 5: {
                // Event 5 shows the notification, and event 4 only reads the count.
                updateUnread(true);
            }
            break;
            case 4: {
                updateUnread(false);
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    //////////////////////////////////////////////////////////////////////


    /** Initialize all pages in the different Activities. */
    void initPages() {
        openDefaultPage();
    }


    /** Bind the child views with their ID. */
    void bindViews() {
        contentLayout = (LinearLayout) findViewById(R.id.market_content);
    }

    /** Open the default page. */
    void openDefaultPage() {
        initStackMap();
        // initStackMap must run first; without group 9999 in stackMap, pushPage returns and
        // nothing is shown.
        openPage(9999, childId);
    }

    /**
     * Open specific page.
     *
     * @param id page id
     */
    public void openPage(int groupId, int id) {
        // A null intent makes pushPage build one from the page id.
        pushPage(groupId, id, null);
    }

    void updateUnread(boolean showNotify) {
        int count = InstalledAppUpdater.getPendingCount();
        // The count is read on every call but is used only when a notification is shown.
        if (showNotify) {
            InstalledAppUpdater.showNotification(context, count, InstalledAppUpdater.buildNotifyText(context));
        }
    }

    /**
     * Push page into the Map.
     *
     * @param in
     */
    @SuppressWarnings("deprecation")
    public void pushPage(int groupId, int id, Intent in) {
        Intent intent = null;
        if (in == null) {
            // The intent is built even when the group turns out not to exist, in which case it is
            // discarded.
            intent = buildPageIntent(id);
        } else {
            intent = in;
        }
        Stack<Integer> pageStack = this.stackMap.get(groupId);
        // An unknown group id is ignored.
        if (pageStack == null) {
            return;
        }

        // A new id is pushed together with its intent. An id already in the stack instead shows
        // the current top: with stack [9999, 7000], pushPage(9999, 9999) shows page 7000 with its
        // stored intent.
        if (pageStack.empty() || !pageStack.contains(id)) {
            pageStack.push(id);
            intentMap.put(id, intent);
        } else if (pageStack.contains(id)) {
            id = pageStack.peek();
            intent = intentMap.get(id);
        }
        // Nothing is shown when no intent is stored for the chosen id.
        if (intent == null) {
            return;
        }

        // The page id string is the key for this child in the local activity manager; popPage and
        // LocalActivityHelper.removeActivity use the same key.
        String page = id + "";
        try {
            Window w = getLocalActivityManager().startActivity(page, intent);
            View wd = w.getDecorView();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            // Below SDK 11 the content area holds only the current window. From SDK 11 on, every
            // child is hidden, and this window is added the first time or brought to front after
            // that, so earlier pages stay attached.
            if (DeviceUtil.getSdkVersion() < 11) {
                contentLayout.removeAllViews();
                contentLayout.addView(wd, params);
            } else {
                int cc = contentLayout.getChildCount();
                for (int i = 0; i < cc; i++) {
                    View c = contentLayout.getChildAt(i);
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                }
                int index = contentLayout.indexOfChild(wd);
                if (index == -1) {
                    contentLayout.addView(wd, params);
                } else {
                    contentLayout.bringChildToFront(wd);
                }
                wd.setVisibility(View.VISIBLE);
            }
            // Focus moves to the shown page so that key events reach it.
            wd.setFocusable(true);
            wd.setFocusableInTouchMode(true);
            wd.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Pop page from the Map based on the current page id.
     *
     * @param id page's ID
     */
    @SuppressWarnings("deprecation")
    public void popPage(int groupId, int id, boolean rm) {
        Stack<Integer> pageStack = this.stackMap.get(groupId);
        if (pageStack == null) {
            return;
        }
        int posFilled = 0;
        // Pops only when id is the current top; for any other id the stack and screen are left
        // unchanged.
        if (!pageStack.empty() && pageStack.peek() == id) {
            int pp = 0;
            pp = pageStack.pop();
            intentMap.remove(pp);
            // With rm set, the popped child activity is removed as well, instead of being left in
            // the local activity manager.
            if (rm) {
                LocalActivityHelper.removeActivity(GameMainActivity.this, "" + pp);
            }
            // Popping the last page leaves the stack empty and shows nothing in its place.
            if (pageStack.empty()) {
                return;
            }
            posFilled = pageStack.peek();
            Intent intent = intentMap.get(posFilled);
            // Restarts the page below under its own id key with its stored intent, and shows it
            // the same way pushPage does.
            Window w = getLocalActivityManager().startActivity("" + posFilled, intent);
            View wd = w.getDecorView();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            if (DeviceUtil.getSdkVersion() < 11) {
                contentLayout.removeAllViews();
                contentLayout.addView(wd, params);
            } else {
                int count = contentLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View c = contentLayout.getChildAt(i);
                    if (c != null) {
                        c.setVisibility(View.GONE);
                    }
                }
                int index = contentLayout.indexOfChild(wd);
                if (index == -1) {
                    contentLayout.addView(wd, params);
                } else {
                    contentLayout.bringChildToFront(wd);

                }
                wd.setVisibility(View.VISIBLE);
            }
            wd.requestFocus();
        }
    }

    private Intent buildPageIntent(int pid) {
        Class<?> cls;

        // Only page 7000 opens the search screen; every other id, including 9999, opens
        // GameFocusActivity.
        switch (pid) {
            // search page
            case 7000:
                cls = SearchV5Activity.class;
                break;
            default:
                cls = GameFocusActivity.class;
                break;
        }

        Intent intent = new Intent(this, cls);
        // PAGE carries the launch page id, not pid, so every child opens on the page this activity
        // was started with.
        intent.putExtra("PAGE", pageId);
        intent.putExtra("isGame",true);
        intent.putExtra("NEEDFINISH", needFinish);

        return intent;
    }

    /**
     * Initialize custom Stack instance and store those instances into the Map
     * in order to store all page indices which are had been opened.
     */
    private void initStackMap() {
        // Only group 9999 is created, so pushPage and popPage ignore any other group id.
        Stack<Integer> stackMain = new Stack<Integer>();
        this.stackMap.put(9999, stackMain);
    }

    private void setupEmpty() {
    }

    //////////////////////////////////////////////////////////////////

    private void startDelayedRefresh() {

        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Sent once, 500 ms after start. Without a network it only shows a toast and skips
                // the config fetch, cleanup and speed upload.
                if (!DeviceUtil.isNetworkAvailable(GameMainActivity.this)) {
                    ToastUtil.showToast(GameMainActivity.this, getString(R.string.market_stop_status_net_link_error));
                    return;
                }
                // Runs on the main thread before the background task starts.
                UpdateIntervalHelper.resetSoftUpdateCount(context);

                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        // Config fetch, update-time record and cache cleanup run in order on one
                        // background thread.
                        ConfigManager.fetchConfig(GameMainActivity.this);
                        UpdateIntervalHelper.recordThirdAppsUpdateTime(context);
                        scheduleCleanup();
                        return null;
                    }

                }.execute();

                // Started right after the config task and not chained to it.
                new SpeedUploadTask(context).execute();

            }


        };
        refreshHandler.sendEmptyMessageDelayed(0, 500L);
    }

    private static void scheduleCleanup() {
        // Deletes files in cacheDir older than ten times expireInterval; an expireInterval of 1000
        // gives a cutoff of 10000 in the same unit.
        FileUtils.deleteFilesOlderThan(AppConstants.cacheDir, AppConstants.expireInterval * 10L);
    }




}
