/*
 * Reports download and install events with a GET to stat.ashx on AppConstants.bbxDataHost. Each
 * request carries type, imei and nt plus parameters for the event, and is sent on the cached pool
 * so the caller never waits. Types 1 to 5 add the task's resId and identifier and at most one
 * extra key, while type 6 reports a root install by file tag. Failures only reach the debug log.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

/**
 * 下载、安装统计：在后台向 stat.ashx 发送一次 GET，失败只记日志
 */
public class StatisticsUtil {

    private static final String TAG = "StatisticsUtil";

    /** 开始下载 */
    public static void reportStat(Context context, DownloadTask task) {
        send(context, "1", task, null, null);
    }

    /** 下载失败 */
    public static void reportFailure(Context context, DownloadTask task) {
        send(context, "2", task, "err", String.valueOf(task.getErrCode()));
    }

    /** 下载完成，flag 为 "1" 时是增量(智能)更新 */
    public static void reportDownloadComplete(Context context, DownloadTask task, String flag) {
        send(context, "3", task, "smart", flag);
    }

    /** 安装完成 */
    public static void reportInstalled(Context context, DownloadTask task, String upgradeType) {
        send(context, "4", task, "upgrade", upgradeType);
    }

    /** 资源状态，如 5 已安装、8 安装失败 */
    public static void reportResourceStat(Context context, DownloadTask task, int type) {
        send(context, "5", task, "state", String.valueOf(type));
    }

    /** 静默(root)安装的结果 */
    public static void reportRootStat(Context context, String fileTag, String state, String flag, String extra,
                                      String packageName, String extra2) {
        UrlBuilder ub = statUrl("6");
        ub.putParam("tag", fileTag);
        ub.putParam("state", state);
        ub.putParam("smart", flag);
        ub.putParam("identifier", packageName);
        // The two extras are joined without a separator, and a null one becomes the text "null".
        ub.putParam("ext", extra + extra2);
        post(context, ub);
    }

    /**
     * Every stat URL starts with these three parameters. DeviceInfo is read here, at the time of
     * the event, not when the request is sent.
     */
    private static UrlBuilder statUrl(String type) {
        UrlBuilder ub = new UrlBuilder(AppConstants.bbxDataHost);
        ub.appendPath("stat.ashx");
        ub.putParam("type", type);
        ub.putParam("imei", DeviceInfo.imei);
        ub.putParam("nt", DeviceInfo.operatorCode);
        return ub;
    }

    private static void send(Context context, String type, DownloadTask task, String key, String value) {
        // A null task makes the report a no-op.
        if (task == null) {
            return;
        }
        UrlBuilder ub = statUrl(type);
        ub.putParam("resId", task.resId);
        ub.putParam("identifier", task.identifier);
        // A null key, as for type 1, adds no extra parameter.
        if (key != null) {
            ub.putParam(key, value);
        }
        post(context, ub);
    }

    private static void post(final Context context, final UrlBuilder ub) {
        ThreadUtils.executeCached(new Runnable() {
            @Override
            public void run() {
                try {
                    // The catch keeps a network error from escaping the pool thread.
                    HttpClient2.request(context, ub.toString());
                } catch (Exception e) {
                    Logger.debug(TAG, "stat failed: " + e);
                }
            }
        });
    }
}
