/*
 * Base Activity that reports lifecycle callbacks to StatService and CrabSDK, registers itself with
 * ActivityTracker, forces a title-less portrait window and refreshes badge counts when EventCenter
 * raises event types 5 and 4. messageHandler runs two chains of delayed messages. One chain stores
 * package names, then after 3 s rotates the search hint and stores the task list, then after
 * another 3 s rotates hint items. On each resume while isUpdateChecked is false, an update check
 * is queued for 1.5 s later. It looks up a recommendation on a background thread and posts it back
 * to show as a dialog. onDestroy drops the pending tip, hint-item, update-check and popup
 * messages.
 */
package com.telmemex.assistant.mobile.market.activity.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.mobstat.StatService;
import com.telmemex.assistant.mobile.config.DownloadHelper;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.bean.AppTypeBean;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.helper.RecommendHelper;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FLAnalytics;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.viewpager.CustomViewPager;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

import java.util.ArrayList;

public abstract class NdAnalyticsActivity extends Activity implements EventCenter.EventListener2 {
	public ArrayList<String> pendingPackageNames = new ArrayList<String>();
	public int badgeCount = 0;
	private Context context;
	/**
	 * Replaced whenever the handler passes a list to onTasksLoaded.
	 */
	public ArrayList<AppTypeBean> pendingTasks = new ArrayList<AppTypeBean>();
	public int taskCount = 0;
	public boolean isInitialized = false;
	/**
	 * While false, every onResume queues another update check.
	 */
	public boolean isUpdateChecked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			ActivityTracker.setPendingActivity(this);
			context = this;
			AppGlobals.ensureMainHandler();
			
			// requestWindowFeature only works before content is set, which holds because
			// subclasses call setContentView after super.onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏显示
			
			// onEvent ignores the event type, so both registrations lead to the same badge
			// refresh.
			EventCenter.addListener(5, this);
			EventCenter.addListener(4, this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.setFallbackActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		CrabSDK.onResume(this);
		
		ActivityTracker.register(this);
		
		try {
			// Only layouts with a market_viewflow pager get their pages refreshed on resume.
			ViewPager pager = (ViewPager) findViewById(R.id.market_viewflow);
			if(pager != null){
				PagerAdapter adapter = pager.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
			if(!isUpdateChecked){
				scheduleUpdateCheck(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		View decorView = this.getWindow().getDecorView();
		ViewImageLoader.reload(this, decorView);
	}
	
	/**
	 * Because super is not called, view hierarchy state is not put into the bundle either.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// instance state is not saved
	}
	
	@Override
	protected void onPause() {
		CrabSDK.onPause(this);
		super.onPause();
		StatService.onPause(this);
		
		ActivityTracker.unregister(this);
		
		try {
			// Disabling view state saving stops the pager from restoring its own saved page.
			CustomViewPager mViewFlow = (CustomViewPager) findViewById(R.id.market_viewflow);
			if(mViewFlow != null){
				mViewFlow.setSaveEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		View decorView = this.getWindow().getDecorView();
		// Pairs with the reload in onRestart, which brings back the images recycled here.
		ViewImageLoader.recycle(decorView);
	}

	@Override
	protected void onDestroy() {
		WaitingView.cancelProgress();
		super.onDestroy();
		// Removes the delayed tip and update-check messages so they do not fire after destroy.
		messageHandler.removeMessages(MSG_DISPLAY_PENDING_TIP);
		messageHandler.removeMessages(103);
		messageHandler.removeMessages(MSG_CHECK_UPDATE_INDEPENDENT);
		messageHandler.removeMessages(MSG_SHOW_RECOMMEND_POPUP);
	}
	
	/**
	 * Sends the event with an empty label.
	 */
	public void showMessage(Context context, int messageId){
		showMessage(context, messageId, "");
	}
	
	public void showMessage(Context context, int messageId, String label){
		FLAnalytics.submitEvent(context, messageId, label);
	}
	
	/**
	 * Hides the badge when InstalledAppUpdater reports zero pending items; otherwise it shows the
	 * count.
	 */
	public void refreshManageTipCount() {
		TextView tipView = (TextView) findViewById(R.id.market_manage_tip_count);
		if (tipView != null) {
			int count = InstalledAppUpdater.getPendingCount();
			if (count == 0) {
				tipView.setVisibility(View.GONE);
			} else {
				tipView.setVisibility(View.VISIBLE);
				tipView.setText(String.valueOf(count));
			}
		}
	}

	public void refreshSearchTipCount() {
		TextView tipView = (TextView) findViewById(R.id.market_manage_search_tip_count);
		ImageView updateImg = (ImageView) findViewById(R.id.market_manage_tip_update);
		
		if(tipView != null){
		DownloadHelper.updateDownloadBadge(tipView, updateImg);
		}
	}
	
	@Override
	public void onEvent(int eventType, EventCenter.Event2 data) {
		refreshManageTipCount();
		refreshSearchTipCount();
	}
	
	private static final int MSG_NOTIFY_SYSTEM_EVENT = 100;
	private static final int MSG_DISPLAY_PENDING_TIP = 101;
	private static final int MSG_ROTATE_SEARCH_HINT = 102;
	private static final int MSG_CHECK_UPDATE_INDEPENDENT = 104;
	public static final int MSG_SHOW_RECOMMEND_POPUP = 105;
	/**
	 * Created with no Looper argument, so it runs on the thread that built the activity.
	 */
	public  Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFY_SYSTEM_EVENT: {
				pendingPackageNames = (ArrayList<String>) msg.obj;
				Message subMsg = new Message();
				subMsg.what = MSG_DISPLAY_PENDING_TIP;
				// Passes the current pendingTasks along, and onTasksLoaded stores the same list
				// back.
				subMsg.obj = pendingTasks;
				messageHandler.sendMessageDelayed(subMsg, 3000);
				break;
			}
				
			case MSG_DISPLAY_PENDING_TIP:
				ActivityTopBarHelper.rotateSearchHint(NdAnalyticsActivity.this);
				// fall through
			case MSG_ROTATE_SEARCH_HINT:
				onTasksLoaded(msg);
				break;
			case 103:
				ActivityTopBarHelper.rotateSearchHintItems(NdAnalyticsActivity.this);
				break;
			case MSG_CHECK_UPDATE_INDEPENDENT:
				loadUpdateInfo();
				break;
			case MSG_SHOW_RECOMMEND_POPUP:
				// Removing both kinds of message discards queued checks and duplicate popups, so
				// one recommendation shows at a time.
				messageHandler.removeMessages(MSG_CHECK_UPDATE_INDEPENDENT);
				messageHandler.removeMessages(MSG_SHOW_RECOMMEND_POPUP);
				RecommendHelper.showRecommendDialog(context, (AppSummaryBean) msg.obj);
				break;
	
			default:
				break;
			}
		}
	};
	
	protected void onTasksLoaded(Message msg) {
		pendingTasks = (ArrayList<AppTypeBean>) msg.obj;
		messageHandler.sendEmptyMessageDelayed(103, 3000);
	}
	
	
	/**
	 * Removing before sending folds several resumes into a single check: resuming at 0 s and again
	 * at 1 s gives one check at 2.5 s.
	 */
	public void scheduleUpdateCheck(Context context) {
		// remove the swap message
		messageHandler.removeMessages(MSG_CHECK_UPDATE_INDEPENDENT);
		messageHandler.removeMessages(MSG_SHOW_RECOMMEND_POPUP); 
		messageHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE_INDEPENDENT, 1500);
	}
	
	/**
	 * Private, so a subclass method with the same name does not replace it and the handler always
	 * calls this one.
	 */
	private void loadUpdateInfo() {
		// The lookup runs on a pooled thread; only a non-null result is posted back to the handler
		// to show the dialog.
		ThreadUtils.executeCached(new Runnable() { 
			@Override
			public void run() {
				AppSummaryBean appsum = RecommendHelper
						.findPendingRecommend(context);
				if (appsum != null) {
					Message msg = messageHandler.obtainMessage();
					msg.what = MSG_SHOW_RECOMMEND_POPUP;
					msg.obj = appsum;
					messageHandler.sendMessage(msg);
				}
			}
		});

	}

	
	/**
	 * Replaces the content of the given container with the fragment if it is not added yet.
	 */
	protected void replaceFragment(int layoutId, Fragment targetFragment) {
		// Does nothing for a null fragment, one already added, or a missing FragmentManager;
		// exceptions from the transaction are printed and swallowed.
		if (targetFragment != null && !targetFragment.isAdded()) {
			FragmentManager fragmentManager = getFragmentManager();
			if(fragmentManager == null) return; 
			try {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(layoutId, targetFragment);
				transaction.commitAllowingStateLoss();// 允许commit在onSaveInstanceState后
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
