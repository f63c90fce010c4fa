/*
 * Hosts the market's home screen. onCreate starts analytics, reads the NEEDFINISH extra and
 * decides whether the recommendation panel shows; it then builds three tabs backed by three
 * fragments and registers Wi-Fi, download-state and close-system-dialogs receivers, which
 * onDestroy unregisters. Tab clicks go through selectTab, which swaps the fragment in
 * R.id.fragment_container and reports the chosen tab. Message 100, posted to delayHandler after a
 * short delay, runs the recommendation setup and the update check once. With finishFlag at 0, back
 * exits only on a second press within 3.5 seconds, while a Home key press always exits.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solvelia.app.dis.AppDistributionStatManager;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.fragment.GameFocusFragment;
import com.telmemex.assistant.mobile.fragment.ManagerFragment;
import com.telmemex.assistant.mobile.fragment.ShopFragment;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.helper.RecommendHelper;
import com.telmemex.assistant.mobile.market.helper.SplashAdHelper;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.CvAnalytics;
import com.telmemex.assistant.mobile.market.util.FLAnalytics;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用和游戏首页
 */
public class FocusActivity extends NdAnalyticsActivity {
	
	private Context context;
	/**
	 * Static, so every instance of this activity shares it; it posts the delayed tip-count refresh
	 * and the Wi-Fi state update.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * Copied from the NEEDFINISH intent extra; any non-zero value turns off the double-back exit
	 * in onKeyDown and leaves the back key to the superclass.
	 */
	private int finishFlag = 0;

	/**
	 * Index-aligned with tabViews: 0 is the shop fragment, 1 the game fragment and 2 the manager
	 * fragment, and selectTab looks up the fragment by the tapped tab's index.
	 */
	private List<Fragment> fragments;
	private List<View> tabViews;
	private View backLayout;
	private FrameLayout loadingLayout;
	/**
	 * True only when DeviceUtil.isSameVersion holds and PrefsHelper says the recommendation has
	 * not been shown; it is passed to the splash helper and turns on RecommendLayout's app mode.
	 */
	boolean showRecommend = false;

	/**
	 * Set by the first back press and cleared either 3.5 seconds later or by the second press that
	 * exits.
	 */
	private boolean backPressed = false;
	/**
	 * Lets onEvent refresh the manage-tip count the first time updates are pending, even when the
	 * tip view is not visible; it is cleared after that refresh.
	 */
	private boolean firstTime = true;
	public boolean resumed = false;
	/**
	 * -1 means no tab has been chosen yet, so the first selectTab(null) call, which resolves to
	 * index 0, is never skipped as a repeat.
	 */
	private int selectedTab = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		// Set before super.onCreate so that delayHandler finds it true when message 100 arrives;
		// the handler then clears it, so the recommendation setup and update check run once.
		isUpdateChecked = true;
		super.onCreate(savedInstanceState);

		CvAnalytics.init(AppGlobals.getAppContext());
		FLAnalytics.startup(AppGlobals.getAppContext());

		AppDistributionStatManager.a(AppGlobals.getAppContext(),
				AppConfig.versionCode, DeviceUtil.getChannel(this));

		CvAnalytics.submitPageStartEvent(AppGlobals.getAppContext(),
				92010001);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 0 when the extra is absent, which keeps the double-back exit active.
			finishFlag = intent.getIntExtra("NEEDFINISH", 0);
		}
		// 展示广告和推荐
		AdvertManager.init(context);
		if (DeviceUtil.isSameVersion(AppGlobals.getAppContext())
				&& !PrefsHelper.isRecommendAppShown(context)) {
			showRecommend = true;
		} else {
			showRecommend = false;
		}
		
		
		// Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
		// the keyboard opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setContentView(R.layout.market_focus);

		// Must follow setContentView, because initViews looks views up by id and triggers the
		// first selectTab.
		initViews();

		setTitleLabel();

		registerReceivers(this);

		DownloadHelp.init(this);
		UiHelper.enableHardwareAccel(this);
		// Message 100 is the only one delayHandler acts on; it arrives after
		// AppGlobals.shortDelayMs.
		delayHandler.sendEmptyMessageDelayed(100, AppGlobals.shortDelayMs);
		showMessage(context, 62001605);
		
		// Registered apart from registerReceivers and unregistered on its own in onDestroy; Home
		// presses arrive as ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra.
		registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		RecommendLayout recommendLayout = (RecommendLayout) findViewById(R.id.recommend_layout);
		// Without showRecommend the layout never inflates its content, so its adapter stays null
		// and its count methods return 0.
		if(showRecommend){
			recommendLayout.setRecommendMode(true);
		}
		// Runs 1.5 seconds later on delayHandler, reporting the installed apps first and then
		// checking for recommendations.
		delayHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				RecommendHelper.reportInstalledApps(FocusActivity.this);
				RecommendHelper.checkRecommend(FocusActivity.this);
			}
		}, 1500);
	}

	private void initViews() {
		backLayout = findViewById(R.id.market_backlayout);
		loadingLayout = (FrameLayout) findViewById(R.id.loading_layout);
		// Needs loadingLayout, so it must come after that lookup; delayHandler is handed over as
		// well.
		SplashAdHelper.showSplash(context, AppGlobals.modeOne, loadingLayout,
				showRecommend, delayHandler);
		
		View bottomLogo = ((FrameLayout) findViewById(R.id.market_splash_layout)).findViewById(R.id.bottom_logo);
		// Picks the splash bottom logo by launcher flag, checked in this order, with the plain
		// logo as the fallback.
		if(DeviceInfo.dianxinLauncher){
			bottomLogo.setBackgroundResource(R.drawable.theme_shop_loading_dx_bottom);
		}else if(DeviceInfo.smartHomeLauncher){
			bottomLogo.setBackgroundResource(R.drawable.theme_shop_loading_az_bottom);
		}else if(DeviceInfo.baiduLauncher){
			bottomLogo.setBackgroundResource(R.drawable.theme_shop_loading_bd_bottom);
		}else{
			bottomLogo.setBackgroundResource(R.drawable.theme_shop_loading_bottom);
		}
		// Returns true for every touch, so touches on the logo are consumed and go no further.
		View.OnTouchListener bottomLogoListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		bottomLogo.setOnTouchListener(bottomLogoListener);

		// 选项卡
		this.tabViews = new ArrayList<View>();
		this.tabViews.add(findViewById(R.id.tab_app));
		this.tabViews.add(findViewById(R.id.tab_game));
		this.tabViews.add(findViewById(R.id.tab_manager));
		// Each tab passes itself to selectTab, which turns the view into an index with
		// tabViews.indexOf.
		for (View tab : this.tabViews) {
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FocusActivity.this.selectTab(v);
				}
			});
		}

		// 中心内容
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			fragments.add(new ShopFragment());
			fragments.add(new GameFocusFragment());
			fragments.add(new ManagerFragment());
		}
		// 默认加载应用
		selectTab(null);
	}

	// 选项卡切换
	private void selectTab(View v) {
		// A null view means index 0; a view not in tabViews gives -1, which fails the range check
		// below, so no fragment is loaded.
		int tabIndex = 0;
		if (v != null && tabViews != null) {
			tabIndex = tabViews.indexOf(v);
		}
		// Tapping the current tab again does nothing, so the same fragment is not replaced twice.
		if (tabIndex == selectedTab) {
			return;
		}
		selectedTab = tabIndex;
		if (tabViews != null) {
			for (View tab : tabViews) {
				tab.setSelected(false);
			}
			if (v == null) {
				// For the default call the tab view is taken from tabViews, so the starting tab is
				// still highlighted.
				v = tabViews.get(selectedTab);
			}
		}
		if (v != null) {
			v.setSelected(true);
		}
		
		// With three fragments, size - 1 is 2, so the back layout is hidden only for the manager
		// tab and shown for the app and game tabs.
		this.backLayout.setVisibility(tabIndex >= this.fragments.size() - 1 ? View.GONE
				: View.VISIBLE);
		// 加载Fragment
		if (tabIndex >= 0 && tabIndex < fragments.size()) {
			Fragment replacement = fragments.get(tabIndex);
			replaceFragment(R.id.fragment_container, replacement);

			// The tag is chosen by fragment type, not by index, and sent with the tab-switch
			// event; an unmatched type sends an empty tag.
			String tag = "";
			if(replacement instanceof GameFocusFragment){
				tag = "Game";
			}else if(replacement instanceof ShopFragment){
				tag = "App";
			}else if(replacement instanceof ManagerFragment){
				tag = "Manager";
			}
			showMessage(this, 74000001, tag);
		}
	}

	// 延迟加载一些UI元素
	private void scheduleDelayedLoad() {
		// Runs two seconds later on the static handler; because onResume calls it, the tip counts
		// refresh after every resume.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FocusActivity.this.refreshManageTipCount();
				FocusActivity.this.refreshSearchTipCount();
			}
		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 异步关闭键盘
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(findViewById(R.id.market_splash).getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 600);
		this.resumed = false;
		// 记录即将启动的详情页的来源
		DetailActivity.appSource = "APP_CENTER";
		this.scheduleDelayedLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver must still be registered here, because unregisterReceiver throws
		// IllegalArgumentException for one that is not.
		unregisterReceivers(this);
		unregisterReceiver(homeKeyReceiver);
		CvAnalytics.submitPageEndEvent(AppGlobals.getAppContext(),
				92010001);
		DownloadHelp.unbindDownloadService(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press counts, and only when finishFlag is 0; other
		// keys and repeats go to the superclass.
		if (finishFlag == 0 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// 双击返回退出程序
			if (backPressed) {
				// A second press inside the window cancels the notification and exits, returning
				// false instead of reporting the key consumed.
				backPressed = false;
				PandaSpace.cancelNofity(this);
				PandaSpace.exit(this);
				return false;
			} else {
				backPressed = true;
			}
			Toast.makeText(this, R.string.press_back_exit, Toast.LENGTH_LONG)
					.show();
			// 3.5秒后重置返回状态
			Handler h = new Handler();
			// Clears the flag after 3.5 seconds, so a later press shows the toast again instead of
			// exiting.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					FocusActivity.this.backPressed = false;
				}
			}, 3500);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key releases are consumed and never reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void setTitleLabel() {
		ActivityTopBarHelper.initHeader(this, R.string.market_label,
				View.GONE);
	}

	/**
	 * Listens for Wi-Fi state changes and for the launcher's download-state action;
	 * unregisterReceivers removes both.
	 */
	private void registerReceivers(Context context) {
		context.registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION));
		context.registerReceiver(downloadReceiver, new IntentFilter(
				LauncherConfig.downloadStateAction));
	}

	private void unregisterReceivers(Context context) {
		context.unregisterReceiver(this.wifiReceiver);
		context.unregisterReceiver(this.downloadReceiver);
	}

	// 接受Wifi状态改变的广播
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Waits 2.5 seconds before writing the connection state into the global
			// FlowModeConfig.wifiConnected, reading it through the final receiver context.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FlowModeConfig.wifiConnected = DeviceUtil.isWifiConnected(context);
				}
			}, 2500);
		}
	};

	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 100 is handled, and the isUpdateChecked guard lets the block run once
			// for each time the flag is set true.
			if (msg.what == 100) {
				if (isUpdateChecked) {
					SplashAdHelper.setupRecommend(FocusActivity.this,
							loadingLayout, showRecommend);
					// Ends the page event that onCreate started with the same code.
					CvAnalytics.submitPageEndEvent(
							AppGlobals.getAppContext(),
							92010001);
					isUpdateChecked = false;
					scheduleUpdateCheck(FocusActivity.this);
				}
			}
		}
	};

	// 接受下载状态变化消息。当任一应用的下载状态发生变化时，此广播就会被发出来
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("identification");
			// Only identifications starting with 91MARKET_RESID_ are handled; broadcasts with no
			// identification are ignored.
			if (id == null || !id.startsWith("91MARKET_RESID_")) {
				return;
			}
			String pkgName = ServerUtil.getDownloadApkPkgName(id);
			// An empty package name becomes null before it reaches the upload reporter.
			if (TextUtils.isEmpty(pkgName)) {
				pkgName = null;
			}
			// Missing extras give state 6 and progress 0.
			int state = intent.getIntExtra("state", 6);
			int progress = intent
					.getIntExtra("progress", 0);
			// The packageName extra is passed on as the save path.
			String savePath = intent.getStringExtra("packageName");
			String dowSize = intent.getStringExtra("download_size");
			String totSize = intent.getStringExtra("total_size");
			String numberSize = "";
			// Joined as downloaded/total, so 1.2M and 5M give "1.2M/5M"; if either value is empty
			// the string stays empty.
			if (!TextUtils.isEmpty(dowSize) && !TextUtils.isEmpty(totSize)) {
				numberSize = dowSize + "/" + totSize;
			}
			// Both calls go to whichever activity ActivityTracker reports as active, which need
			// not be this one.
			ServerUtil.updateProgressUI(ActivityTracker.getActiveActivity(),
					id, state, progress, savePath, FocusActivity.this,
					numberSize);
			UploadRecordReporter.uploadRecord(
					ActivityTracker.getActiveActivity(), pkgName, state);
		}
	};

	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		String reasonKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent gives a null action, which fails the equals check below.
			String action = intent != null ? intent.getAction() : null;
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(reasonKey);
				// Only the homekey reason exits; the recentapps branch does nothing.
				if (homeKeyValue.equals(reason)) {
					// Home键
					PandaSpace.exit(FocusActivity.this);
				} else if (recentAppsValue.equals(reason)) {
					// 长按Home键 或者 activity切换键
				}
			}
		}
	};

	@Override
	public void onEvent(int event, EventCenter.Event2 event2) {
		// The manage-tip count refreshes only when updates are pending and either this is the
		// first such event or the tip view exists and is visible; the search-tip count refreshes
		// on every event.
		if(InstalledAppUpdater.getPendingCount() > 0 && (
				firstTime || (findViewById(R.id.market_manage_tip_count) != null &&
				findViewById(R.id.market_manage_tip_count).getVisibility() == View.VISIBLE))){
			refreshManageTipCount();
			firstTime = false;
			ServerUtil.showSettingsRedPoint = true;
		}
		refreshSearchTipCount();
	}

}
