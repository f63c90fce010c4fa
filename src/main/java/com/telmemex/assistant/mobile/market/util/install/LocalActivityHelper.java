/*
 * Destroys and finishes the child activity of an ActivityGroup with the given id, and prints any
 * exception instead of throwing it.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.app.ActivityGroup;

/**
 * ActivityGroup 中子页面的管理
 */
public class LocalActivityHelper {

    /**
     * 销毁 id 对应的子 Activity，下次以同一 id 启动时重新创建
     */
    public static void removeActivity(ActivityGroup group, String id) {
        try {
            group.getLocalActivityManager().destroyActivity(id, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
