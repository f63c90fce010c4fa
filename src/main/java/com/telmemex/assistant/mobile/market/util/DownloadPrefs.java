/*
 * Stores download-related strings in the private "market91_download" preferences file and prunes
 * it. putString, getString and remove each wrap a single edit and swallow exceptions; getString
 * returns "" for missing keys or on error. clearExpired runs at most once per two-day span
 * recorded under "adid_clear_time". It deletes every key that is not the resId of a task in
 * ServerUtil.downloadTasklist, so only keys named by task resIds survive pruning.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.download.DownloadTask;

import java.util.HashSet;
import java.util.Iterator;

public class DownloadPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("market91_download",
                Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        try {
            Editor editor = getPrefs(context).edit();
            // commit writes synchronously and its boolean result is ignored, so a failed write
            // goes unnoticed.
            editor.putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(Context context, String key) {
        try {
            return getPrefs(context).getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void remove(Context context, String key) {
        try {
            Editor editor = getPrefs(context).edit();
            editor.remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last clear time reads as 0 when the key is absent, so the first call prunes. With D as
     * AppConstants.dayMillis: after a clear at time T, a call at T + D does nothing and a call at
     * T + 2D + 1 prunes.
     */
    public static void clearExpired(Context context) {
        try {
            long lastAclearTime = getPrefs(context).getLong("adid_clear_time",
                    0);
            long timespace = 2 * AppConstants.dayMillis;
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastAclearTime > timespace) {
                // 需要清理过期的数据
                HashSet<String> activityList = new HashSet<String>();
                // Task resIds are gathered into a set for fast lookup; a null task list leaves the
                // set empty, so every key except the timestamp is removed.
                if (ServerUtil.downloadTasklist != null) {
                    Iterator<DownloadTask> iterator = ServerUtil.downloadTasklist.iterator();
                    while (iterator.hasNext()) {
                        DownloadTask downloadTask = iterator.next();
                        activityList.add(downloadTask.resId);
                    }
                }
                Editor editor = getPrefs(context).edit();
                Iterator<String> keys = getPrefs(context).getAll().keySet()
                        .iterator();
                while (keys.hasNext()) {
                    String str = keys.next();
                    // The timestamp key is the only one exempt from removal.
                    if (!str.equals("adid_clear_time")) {
                        if (!activityList.contains(str)) {
                            editor.remove(str);
                        }
                    }
                }
                // The new time goes into the same commit as the removals, so an exception before
                // commit leaves both unchanged and pruning is retried on the next call.
                editor.putLong("adid_clear_time", System.currentTimeMillis());
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
