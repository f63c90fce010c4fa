/*
 * Keeps process-wide static state about activities so code without an Activity can find one to
 * show UI on. register and unregister adjust a live count and the current activity. A separately
 * set pending activity overrides it in getActiveActivity until the next register clears it.
 */
package com.telmemex.assistant.mobile.market.util;

import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;

/**
 * Activity管理器，用来记录当前顶层Activity
 * 
 */
public class ActivityTracker {

    /**
     * Incremented by register and decremented by unregister; only reaching exactly zero clears
     * currentActivity, so calls must stay paired.
     */
    private static int activityCount;
    /**
     * Last activity passed to register; unregister leaves it in place while the count is above
     * zero, even if the unregistered activity is this one.
     */
    private static NdAnalyticsActivity currentActivity;
    private static NdAnalyticsActivity pendingActivity;

    /**
     * 获得当前活跃的Activity
     * 
     * 若设置了等待中的Activity，则优先返回它
     */
    public static NdAnalyticsActivity getActiveActivity() {
        return pendingActivity != null ? pendingActivity : currentActivity;
    }

    public static void register(NdAnalyticsActivity activity) {
        activityCount++;
        currentActivity = activity;
        // A new registration drops any pending override so the freshly registered activity is
        // returned.
        pendingActivity = null;
    }

    public static void unregister(NdAnalyticsActivity activity) {
        activityCount--;
        if (activityCount == 0) {
            currentActivity = null;
        }
    }

    /**
     * 设置一个等待的任务使用的Activity，将优先于当前Activity返回
     * 
     * 需要手动设置取消
     */
    public static void setPendingActivity(NdAnalyticsActivity activity) {
        pendingActivity = activity;
    }
    
    /**
     * 设置一个预选Activity，将最优先被返回
     */
    public static void setFallbackActivity(NdAnalyticsActivity activity){
    	// Writes the same field as setPendingActivity, so the next register clears this value too.
    	pendingActivity = activity;
    }

}
