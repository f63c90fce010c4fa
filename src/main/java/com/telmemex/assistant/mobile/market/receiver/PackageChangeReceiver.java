/*
 * Handles package-added and package-removed broadcasts. It takes the package name from the intent
 * data URI and passes it to per-package Handlers, local app records, caches, statistics and
 * EventCenter listeners. A static map lets callers register one Handler per package name, and
 * notifyHandler forwards the raw action string to it before any other work. On an add, a finished
 * download for the package is stored as a pending file, then read back further down to report the
 * install and possibly delete the installer file, so the put must come before the get. Any
 * exception anywhere in onReceive is caught and printed.
 */
package com.telmemex.assistant.mobile.market.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.cache.InstalledMd5Cache;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.download.DownloadCache;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.helper.RecommendHelper;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.AppUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.StatisticsUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Static state shared by registerHandler, unregisterHandler, notifyHandler and clearHandlers,
     * keyed by package name; registering the same name again replaces the earlier Handler.
     */
    private static Map<String, Handler> handlerMap = new HashMap<String, Handler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();

            // The data URI has the form scheme:package, so skipping the scheme length plus one for
            // the colon leaves the name; for "package:com.example.app" the scheme "package" has 7
            // characters and substring(8) gives "com.example.app".
            final String packageName = intent.getData().toString()
                    .substring(intent.getData().getScheme().length() + 1);

            notifyHandler(packageName, action);

            // Runs for both actions, before the branch on the action.
            InstalledAppUpdater.removeApp(context, packageName);

            if (intent.getAction().equals(intent.ACTION_PACKAGE_ADDED)) {
                AppUtil.updateApp(packageName, context);

                // A finished download for this package registers its file as pending, counts the
                // install and reports resource statistics; the pending file is consumed by the
                // block below.
                DownloadTask task = ServerUtil.findFinishTaskByPkgName(packageName);
                if (task != null) {
                    AppInstaller.putPendingFile(packageName, new File(task.filePath));

                    PrefsHelper.incrementAppInstalledCount(context);
                    RecommendHelper.checkRecommend(context);
                    StatisticsUtil.reportResourceStat(context, task, 5);

                }

                // The MD5 lookup runs on a cached background thread so the broadcast callback does
                // not wait on it.
                ThreadUtils.executeCached(new Runnable() {

                    @Override
                    public void run() {
                        InstalledMd5Cache.getMd5(context, packageName);
                    }
                });

                EventCenter.PathEvent event = new EventCenter.PathEvent();
                event.path = packageName;
                EventCenter.dispatch(1, event);

                File file = AppInstaller.getPendingFile(packageName);

                // Removing the pending entry before reporting means a later broadcast for the same
                // package finds nothing and neither reports nor deletes again.
                if (file != null) {
                    AppInstaller.removePendingFile(packageName);
                    reportInstalledApp(context, file, packageName);
                    deleteInstallPackage(context, file, packageName);
                }

                UploadRecordReporter.uploadAndDeleteRecord(context, packageName);

                ServerUtil.checkDownloadFinishInstall();
            }

            // A separate if rather than else-if; the two actions are distinct strings, so only one
            // block runs per broadcast.
            if (intent.getAction().equals(intent.ACTION_PACKAGE_REMOVED)) {
                AppUtil.removeApp(packageName, context);
                NoUpdateDao.getInstance(context).deleteRecord(packageName);

                EventCenter.NameEvent event = new EventCenter.NameEvent();
                event.name = packageName;
                EventCenter.dispatch(2, event);
            }

            Logger.warning("PackageChangeReceiver", "*******************************");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports nothing when no tag can be extracted from the file name. A missing or empty install
     * state counts as STATE_OFF, and the flag passed depends on whether DownloadMgr lists the
     * package as finished.
     */
    private void reportInstalledApp(Context context, File file, String packageName) {
        String fileName = file.getName();
        String fileTag = extractFileTag(fileName);
        String state = AppInstaller.packageMap.get(packageName);

        if (fileTag == null) {
            return;
        }

        if (TextUtils.isEmpty(state)) {
            state = AppInstaller.STATE_OFF;
        }

        if (DownloadMgr.finishedPackages.contains(packageName)) {
            StatisticsUtil.reportRootStat(context, fileTag, state, DownloadMgr.flagOn, "", packageName, "");
        } else {
            StatisticsUtil.reportRootStat(context, fileTag, state, DownloadMgr.flagOff, "", packageName, "");
        }
    }

    /**
     * 安装成功删除安装包
     */
    void deleteInstallPackage(Context context, File file, String packageName) {
        // Deletion happens only when the DELETE_AFTER_INSTALLED setting is true; when it is unset,
        // SettingsPrefs.wifiOnlyDownload is used as the default.
        if (SettingsPrefs.getBooleanOrDefault(context, "DELETE_AFTER_INSTALLED",
                SettingsPrefs.wifiOnlyDownload)) {
            // 删除安装包
            file.delete();
            DownloadCache.forget(file);
            // 删除npk包
            FileUtils.deleteExisting(file.getPath().substring(0,
                    file.getPath().lastIndexOf(".")) + ".npk");

            EventCenter.StatusEvent event = new EventCenter.StatusEvent();
            event.status = packageName;
            EventCenter.dispatch(4, event);

        }
    }

    /**
     * Returns the text between the last underscore and the last dot, so "game_v2_1234.apk" gives
     * "1234" and "game.apk" gives "game". It returns null when the file name has no dot or when
     * the last dot comes before the last underscore, because substring then throws.
     */
    private String extractFileTag(String fileName) {
        int tailIndex = fileName.lastIndexOf(".");
        int headIndex = fileName.lastIndexOf("_") + 1;

        try {
            return fileName.substring(headIndex, tailIndex);
        } catch (Exception e) {
        }
        return null;
    }

    public static void registerHandler(String packageName, Handler handler) {
        handlerMap.put(packageName, handler);
    }

    public static void unregisterHandler(String packageName) {
        if (handlerMap.containsKey(packageName)) {
            handlerMap.remove(packageName);
        }
    }

    public static void notifyHandler(String packageName, String action) {
        Handler handler = handlerMap.get(packageName);

        if (handler != null) {
            // what is always 0, so receivers tell an add from a removal by the action string
            // carried in obj.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = action;

            handler.sendMessage(msg);
        }
    }

    public static void clearHandlers() {
        handlerMap.clear();
    }
}
