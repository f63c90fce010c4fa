/*
 * Keeps a static cache of installed apps that have update data, keyed by package name, filled from
 * a batched server query and saved to a private file by Java serialization. refresh or
 * refreshAsync clears the cache and file, then reloadAll fetches on an AsyncTask. When the fetch
 * completes, notifyOrBroadcastUpdates either sends a broadcast with the update list or posts a
 * status-bar notification, depending on the static broadcastMode flag. An entry's selected flag
 * marks it ignored: markIgnored sets it, restoreIgnoredState reapplies it from NoUpdateDao
 * records, and getPendingCount counts only unselected entries. UpdateChecker turns the cache and
 * those records into MyAppBean rows and starts downloads for the rows that need them.
 */
package com.telmemex.assistant.mobile.market.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.android.dynamic.plugin.PluginPendingIntentHelper;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.MyAppBean;
import com.telmemex.assistant.mobile.market.bean.StatsBean;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.manage.SoftUpgradedActivity;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.NotificationUtils;
import com.telmemex.assistant.mobile.market.util.install.AppUtil;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 已安装app更新信息处理类
 */
public class InstalledAppUpdater {
    /**
     * Maps package name to ApkBean; the LinkedHashMap keeps insertion order, which decides which
     * names buildNotifyText shows first. Iterating it needs a synchronized block on the map, as
     * getPendingCount does, and loadFromFile may replace the reference with a deserialized map.
     */
    protected static Map<String, ApkBean> installedApps = Collections.synchronizedMap(new LinkedHashMap<String, ApkBean>());
    protected static String TAG = "InstalledAppUpdate";
    public static int dataVersion = 208;
    /**
     * Name of the private file in the app's files directory that saveToFile writes, loadFromFile
     * reads and deleteDataFile removes.
     */
    static String dataFileName = "update_info";

    // 只进行更新广播，不旧有计数器和notification
    private static boolean broadcastMode = false;

    /**
     * Read only when an update check completes in notifyOrBroadcastUpdates, so set it before
     * calling refresh or refreshAsync.
     */
    public static void setBroadcastMode(boolean broadcastMode) {
        InstalledAppUpdater.broadcastMode = broadcastMode;
    }

    public static Map<String, ApkBean> getInstalledApps() {
        return installedApps;
    }

    /**
     * Counts entries whose selected flag is false, that is updates not marked ignored; three
     * entries with one ignored give 2. The block locks the map because the synchronizedMap wrapper
     * does not guard iteration by itself.
     */
    public static int getPendingCount() {
        int count = 0;
        final Map<String, ApkBean> apps = installedApps;
        synchronized (apps) {
            for (Map.Entry<String, ApkBean> info : apps.entrySet()) {
                if (!info.getValue().selected) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 持久化保存已安装APP数据
     */
    public static void saveToFile(Context context) {
        Logger.debug(TAG, "add data file:" + dataFileName);
        try {
            // MODE_PRIVATE replaces any earlier file with the whole current map; any failure is
            // only printed, so callers cannot tell that the write failed.
            FileOutputStream fos = context.openFileOutput(dataFileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(installedApps);
            oos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除持久化文件
     */
    static void deleteDataFile(Context context) {
        File dataFile = context.getFileStreamPath(dataFileName);
        if (dataFile.exists()) {
            Logger.debug(TAG, "delete data file:" + dataFileName);
            dataFile.delete();
        }
    }

    /**
     * 从持久化文件加载数据
     */
    public static void loadFromFile(Context context) {
        try {
            // A missing file leaves the current map untouched, and a read or cast error also
            // leaves it as it was.
            if (!context.getFileStreamPath(dataFileName).exists()) {
                return;
            }
            FileInputStream fis = context.openFileInput(dataFileName);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Swaps the static reference instead of merging, so entries added before this call
                // are dropped.
                installedApps = (Map<String, ApkBean>) ois.readObject();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前已安装app列表是否有升级包
     */
    public static boolean hasUpdate(String pkg) {
        if (installedApps.containsKey(pkg)) {
            final String savePath = installedApps.get(pkg).savePath;
            // An entry counts as having an update only when its savePath is neither empty nor the
            // literal "0"; a package not in the map returns false.
            return !TextUtils.isEmpty(savePath) && !savePath.equals("0");
        }
        return false;
    }

    /**
     * 已安装app列表移除指定app，用于升级完成后调用
     *
     * @param pkgId 包名
     */
    public static void removeApp(Context context, String pkgId) {
        // Walks the entries until the key matches, removes that entry, dispatches event 5,
        // rewrites the file and stops. An unknown package changes nothing and saves nothing, and
        // pkgId must not be null because equals is called on it.
        for (Iterator<Map.Entry<String, ApkBean>> it = installedApps.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ApkBean> info = it.next();
            String key = info.getKey();
            if (pkgId.equals(key)) {
                it.remove();
                installedApps.remove(key);
                EventCenter.dispatch(5);
                saveToFile(context);
                break;
            }
        }
    }

    /**
     * 当前已安装app列表处理忽略设置
     *
     * @param pkgId 包名
     */
    public static void markIgnored(Context context, String pkgId) {
        // Flags the entry so getPendingCount and buildNotifyText skip it, saves, then dispatches
        // event 5; an unknown package is passed over silently. Nothing is written to NoUpdateDao
        // here.
        if (installedApps.containsKey(pkgId)) {
            ApkBean appInfoBean = installedApps.get(pkgId);
            appInfoBean.selected = true;
            saveToFile(context);
            EventCenter.dispatch(5);
        }
    }

    /**
     * 恢复忽略列表中的设置
     */
    protected static void restoreIgnoredState(Context context) {
        // Each NoUpdateDao record stores the package name in its title and the ignored version
        // name in its subtitle. An entry is flagged again only on an exact version-name match: a
        // record ("pkg", "2.0") flags an entry at "2.0" but not one at "2.1", so a newer release
        // is offered again.
        List<StatsBean> ignoredList = NoUpdateDao.getInstance(context).queryAll();
        if (ignoredList != null && ignoredList.size() > 0) {
            for (StatsBean b : ignoredList) {
                String packageName = b.getTitle();
                String ignoredVersion = b.getSubtitle();
                if (packageName != null && !packageName.equals("")
                        && installedApps.containsKey(packageName)) {
                    ApkBean appInfoBean = installedApps.get(packageName);
                    if (appInfoBean.versionName != null
                            && appInfoBean.versionName.equals(ignoredVersion)) {
                        appInfoBean.selected = true;
                    }
                }
            }
        }
    }

    /**
     * 在新线程中刷新已安装应用的更新数据
     */
    public static void refreshAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper if it has none, so one exists when reloadAll
                // builds its AsyncTask on this thread.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                reloadAll(context, true);
            }
        }, "udpate info").start();
    }

    /**
     * 刷新已安装应用的更新数据
     */
    public static void refresh(final Context context) {
        // Calls reloadAll on the caller's thread; only the server fetch itself runs in the
        // background.
        reloadAll(context, true);
    }

    /**
     * 重新加载安装的应用信息列表
     */
    private static void reloadAll(final Context context, final boolean notify) {
        // Clearing the map and deleting the file first means no stale entries survive a failed
        // fetch; the map stays empty until the fetch fills it.
        installedApps.clear();
        deleteDataFile(context);
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadApps((String[]) params);
            }

            @Override
            protected void onPostExecute(final Object json) {
                // Runs after loadInstalledApps has filled the map; the String result is always
                // null and is not used.
                notifyUpdates((String) json);
            }

            protected String loadApps(String... params) {
                return loadInstalledApps(context);
            }

            protected void notifyUpdates(String json) {
                notifyOrBroadcastUpdates(context);
            }
        };
        // Passes an empty String array, which matches the cast in doInBackground.
        task.execute(new String[0]);
    }

    /**
     * Queries the server in batches for all locally installed apps, passing -2 instead of -1 when
     * DetailActivity.appSource is "GAME_CENTER". Each returned ApkBean is stored under its package
     * name, so for a duplicate package the later bean wins. Always returns null.
     */
    private static String loadInstalledApps(Context context) {
        List<ApkBean> localPkg = AppUtil.getAllApps(context);
        ArrayList<ApkBean> appInfoList;
        if ("GAME_CENTER".equals(DetailActivity.appSource)) {
            appInfoList = MarketApi.queryAppInfosInBatches(context, localPkg, -2);

        } else {
            appInfoList = MarketApi.queryAppInfosInBatches(context, localPkg, -1);
        }
        // If a put fails partway, the error is logged and the entries added so far remain.
        try {
            for (ApkBean ai : appInfoList) {
                installedApps.put(ai.pkgName, ai);
            }
        } catch (Exception e) {
            Logger.warning(TAG, "json解析失败：" + e.getMessage());
        }
        return null;
    }

    /**
     * 通知更新信息，自动刷新下载按钮
     */
    private static void notifyOrBroadcastUpdates(Context context) {
        // 本地已安装数据，有需要更新的才进行
        if (getPendingCount() > 0) {
            // Nothing here runs unless some entry is not ignored. Ignore flags are reapplied
            // before saving, so the file and the counts below reflect the NoUpdateDao records.
            restoreIgnoredState(context);
            saveToFile(context);
            if (broadcastMode) {
                Map<String, StatsBean> ignoredAppsMap = new HashMap<String, StatsBean>();
                NoUpdateDao dao = NoUpdateDao.getInstance(context);
                List<StatsBean> tempList = dao.queryAll();
                if (tempList != null) {
                    for (StatsBean recordBean : tempList) {
                        // Records for packages missing from a non-empty map are deleted from the
                        // DAO; when the map is empty, every record is kept.
                        if (!getInstalledApps().isEmpty() && !getInstalledApps().containsKey(recordBean.getTitle())) {
                            dao.deleteRecord(recordBean.getTitle());
                        } else {
                            ignoredAppsMap.put(recordBean.getTitle(), recordBean);
                        }
                    }
                }
                ArrayList<String> updateList = new ArrayList<String>();
                int updateApk = 0;
                for (Map.Entry<String, ApkBean> info : getInstalledApps().entrySet()) {
                    ApkBean apkInfo = info.getValue();
                    StatsBean ignoredBean = ignoredAppsMap.get(apkInfo.pkgName);
                    if (ignoredBean != null) {
                        // An ignored package is left out when its record's ordering is 1 or the
                        // offered versionCode is not above the record's position; with position
                        // 120, versionCode 120 is skipped and 121 is counted. Packages without a
                        // record are always counted, whatever their selected flag.
                        if (ignoredBean.getOrdering() == 1 || apkInfo.versionCode <= ignoredBean.getPosition()) {
                            continue;
                        }
                        updateList.add(apkInfo.pkgName);
                        updateApk++;
                    } else {
                        updateList.add(apkInfo.pkgName);
                        updateApk++;
                    }
                }
                // The broadcast carries the count as "num" and the package names as "list", and
                // the two always match in size.
                Intent infoIntent = new Intent();
                infoIntent.setAction("com.telmemex.assistant.mobile.market.business.getUpdateBean");
                infoIntent.putExtra("num", updateApk);
                infoIntent.putStringArrayListExtra("list", updateList);
                context.sendBroadcast(infoIntent);
            } else {
                // In notification mode, counters are reset and event 5 is dispatched before the
                // notification is built.
                DownloadDialogs.clearCounters();
                EventCenter.dispatch(5);
                showUpdateNotification(context);
            }
        }
    }

    private static void showUpdateNotification(Context context) {
        int pendingCount = getPendingCount();
        String srcTxt = buildNotifyText(context);
        showNotification(context, pendingCount, srcTxt);
    }

    /**
     * 拼接通知栏Notification提示
     *
     * @return 拼接字符串
     */
    public static String buildNotifyText(Context context) {
        // 本地已安装数据，有需要更新的才进行
        if (getPendingCount() > 0) {
            String tip = "";
            // Joins up to three names of unignored entries in map order with a full-width comma,
            // then appends the and-so-on string when more than three are pending. For five pending
            // apps A to E this gives "A，B，C" plus that suffix. An entry with an empty name still
            // uses one of the three slots.
            int maxCount = Math.min(getPendingCount(), 3);    // 最多显示3项
            int index = 0;
            Set<String> keys = installedApps.keySet();
            for (String key : keys) {
                if (index >= maxCount) break;

                ApkBean info = installedApps.get(key);
                if (!info.selected) {
                    if (info != null
                            && !TextUtils.isEmpty(info.appName)) {
                        tip += (TextUtils.isEmpty(tip) ? "" : "，")
                                + info.appName;
                    }
                    index++;
                }
            }
            if (getPendingCount() > 3) {
                tip += context.getString(R.string.market_notify_tip_and_so_on);
            }
            return tip;
        }
        return "";
    }

    /**
     * Posts without the cancel override, so this does nothing once FlowModeConfig.updateNotified
     * is set.
     */
    public static void showNotification(Context context, int pendingCount, String srcTxt) {
        postUpdateNotification(context, pendingCount, srcTxt, false);
    }

    /**
     * The cancel argument only lifts the once-only guard; the notification is removed whenever
     * pendingCount is 0 or less, whatever cancel is. Posting and removal use the same id, so a new
     * post replaces the previous one.
     */
    public static void postUpdateNotification(Context context, int pendingCount, String srcTxt, boolean cancel) {
        if (context == null) {
            return;
        }

        if (!cancel && FlowModeConfig.updateNotified) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (pendingCount > 0) {
            // The title and body come from format strings filled with the count as text and with
            // the joined app names.
            String content = context.getString(R.string.market_notify_tip_update, pendingCount + "");
            Notification.Builder builder = NotificationUtils.createNotificationBuilder(context);
            builder.setContentTitle(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.market_icon_notify);
            builder.setAutoCancel(true);    // 点击时自动清除通知内容

            String msg = context.getString(R.string.market_notify_tip_show,
                    srcTxt, pendingCount + "");
            Intent i = new Intent(context, SoftUpgradedActivity.class);
            i.putExtra("isFromNotify", true);
            i.putExtra("baidu_launcher_cuid", DeviceInfo.cuid);

            // A fixed request code of 1003 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes its extras on each post.
            PendingIntent pendingIntent = PluginPendingIntentHelper.getActivity(context,
                    1003, i, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                builder.setContentText(msg);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.getNotification();
                // Sets the flags directly, replacing whatever flags the builder produced.
                notification.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_SHOW_LIGHTS;
                notification.ledOffMS = 0;
                notification.ledOnMS = 0;
                notification.number = pendingCount; //显示未读消息的数量
                notificationManager
                        .notify(R.string.market_app_stick_name, notification);
                // Set only after notify returns, so a failed post lets the next call try again.
                FlowModeConfig.updateNotified = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            notificationManager
                    .cancel(R.string.market_app_stick_name);
        }
    }

    /**
     * Builds download rows from the cached entries and the NoUpdateDao records, then starts
     * downloads for them.
     */
    public static class UpdateChecker {
        public static void collectUpdates(Context context) {
            // Does nothing without a network connection.
            if (!DeviceUtil.isNetworkAvailable(context)) {
                return;
            }
            // Falls back to the saved file only when the in-memory cache has no unignored entry.
            if (InstalledAppUpdater.getPendingCount() == 0) {
                InstalledAppUpdater.loadFromFile(context);
            }
            NoUpdateDao nudao = NoUpdateDao.getInstance(context);
            List<StatsBean> tempList = nudao.queryAll();
            Map<String, StatsBean> ignoredAppsMap = new HashMap<String, StatsBean>();
            if (tempList != null) {
                for (StatsBean recordBean : tempList) {
                    if (!InstalledAppUpdater.getInstalledApps().isEmpty() && !InstalledAppUpdater.getInstalledApps().containsKey(recordBean.getTitle())) {
                        nudao.deleteRecord(recordBean.getTitle());
                    } else {
                        ignoredAppsMap.put(recordBean.getTitle(), recordBean);
                    }
                }
            }
            List<MyAppBean> installAppResultSet = new ArrayList<MyAppBean>();

            // The DAO pruning above matches notifyOrBroadcastUpdates, so records for apps gone
            // from a non-empty cache are deleted before any rows are built.
            fillUpdateList(context, ignoredAppsMap, installAppResultSet);

            if (!installAppResultSet.isEmpty()) {
                queueDownloads(context, installAppResultSet);
            }
        }

        /**
         * Adds one row for each cached entry whose package is still installed, skipping ignored
         * entries by the same rule as the broadcast count. Each record whose entry passes that
         * rule is removed from ignoredAppsMap. Any records left produce a header row with
         * updatable set, followed by one row for each ignored package that is still installed.
         */
        private static void fillUpdateList(Context context, Map<String, StatsBean> ignoredAppsMap, List<MyAppBean> installAppResultSet) {
            // 本地已安装数据，有需要更新的才进行
            for (Map.Entry<String, ApkBean> info : InstalledAppUpdater.getInstalledApps().entrySet()) {
                ApkBean apkInfo = info.getValue();
                MyAppBean ab = new MyAppBean();
                // Fields are reused: desc holds the offered version name, downloadCount the
                // offered versionCode, and channel and size the signature; appId later takes the
                // installed versionCode.
                ab.downloadUrl = apkInfo.apkUrl;
                ab.desc = apkInfo.versionName;
                ab.downloadCount = apkInfo.versionCode;
                ab.name = apkInfo.appName;
                ab.channel = apkInfo.signature;
                ab.size = apkInfo.signature;
                ab.resId = apkInfo.appId;
                ab.category = apkInfo.tag;
                ab.packageName = apkInfo.pkgName;
                ab.label = apkInfo.apkDesc;
                ab.type = apkInfo.fromType;
                ab.iconUrl = apkInfo.iconUrl;

                StatsBean ignoredBean = ignoredAppsMap.get(apkInfo.pkgName);
                if (ignoredBean != null) {
                    if (ignoredBean.getOrdering() == 1 || ab.downloadCount <= ignoredBean.getPosition()) {
                        continue;
                    } else {
                        // Removing the record here keeps the second pass from adding this package
                        // again as an ignored row.
                        ignoredAppsMap.remove(apkInfo.pkgName);
                    }
                }
                PackageInfo installedPackage = PackageFilter.getPackageInfoSafe(ab.packageName, context.getPackageManager());
                // Packages that are no longer installed get no row.
                if (installedPackage != null) {
                    ab.installed = false;
                    ab.applicationInfo = installedPackage.applicationInfo;
                    ab.versionName = installedPackage.versionName;
                    ab.appId = installedPackage.versionCode;
                    installAppResultSet.add(ab);
                }
            }
            //判断已安装，并且数据库中被忽略的包是否有更新
            if (ignoredAppsMap.size() > 0) {
                MyAppBean updatableHeader = new MyAppBean();
                updatableHeader.updatable = true;
                // The header row has only updatable set, and queueDownloads skips it.
                installAppResultSet.add(updatableHeader);
                PackageManager pm = context.getPackageManager();
                for (Object pkgName : ignoredAppsMap.keySet()) {
                    StatsBean ignoredBean = ignoredAppsMap.get(pkgName);
                    PackageInfo pi;
                    try {
                        pi = pm.getPackageInfo(ignoredBean.getTitle(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;  // Package not found
                    }
                    ApplicationInfo ai = pi.applicationInfo;
                    MyAppBean ab = buildMyAppBean(context, ai.packageName);
                    if (ab != null) {
                        // installed is set to true on these rows, so queueDownloads never starts a
                        // download for them.
                        ab.installed = true;
                        ab.packageName = ignoredBean.getTitle();
                        ab.applicationInfo = ai;
                        ab.versionName = pi.versionName;
                        // appId starts as the record's count and is replaced by the installed
                        // versionCode when AppUtil.findApp finds the app.
                        ab.appId = ignoredBean.getCount();
                        final ApkBean requestedApk = AppUtil.findApp(context, ab.packageName);
                        if (requestedApk != null) {
                            ab.size = requestedApk.signature;
                            ab.applicationInfo = requestedApk.packageInfo.applicationInfo;
                            ab.versionName = requestedApk.versionName;
                            ab.appId = requestedApk.versionCode;
                        }
                        installAppResultSet.add(ab);
                    }
                }
            }
        }

        /**
         * Returns a row only when the cached entry exists and is flagged ignored. Otherwise it
         * deletes the package's NoUpdateDao record and returns null, and the caller drops the
         * package.
         */
        private static MyAppBean buildMyAppBean(Context context, String packageName) {
            ApkBean apkInfo = installedApps.get(packageName);
            if (apkInfo != null && apkInfo.selected) {
                MyAppBean ab = new MyAppBean();
                ab.downloadUrl = apkInfo.apkUrl;
                ab.desc = apkInfo.versionName;
                ab.downloadCount = apkInfo.versionCode;
                ab.name = apkInfo.appName;
                ab.channel = apkInfo.signature;
                ab.resId = apkInfo.appId;
                ab.category = apkInfo.tag;
                ab.label = apkInfo.apkDesc;
                return ab;
            } else {
                NoUpdateDao nudao = NoUpdateDao.getInstance(context);
                nudao.deleteRecord(packageName);
            }
            return null;
        }

        private static void queueDownloads(Context context, List<MyAppBean> installAppResultSet) {
            // Skips the header, rows marked installed, and rows whose apk DownloadFileLocator
            // already finds by name, version name and resId; startDownload is called for every
            // other row.
            for (int i = 0; i < installAppResultSet.size(); i++) {
                final MyAppBean ab = installAppResultSet.get(i);
                final File downloadFile = DownloadFileLocator.locate(ab.name, ab.desc, ab.resId);
                if (ab.updatable || ab.installed || downloadFile != null) {
                    continue;
                }
                AppBean bean = new AppBean();
                bean.name = ab.name;
                bean.versionName = ab.desc;
                bean.resId = ab.resId;
                bean.identifier = ab.packageName;
                bean.versionCode = String.valueOf(ab.appId);

                startDownload(context, ab);
            }
        }

        private static boolean startDownload(Context context, MyAppBean myapp) {
            try {
                //做防重复下载的验证
                DownloadTask task = ServerUtil.findTask("91MARKET_RESID_" + myapp.resId);
                // Tasks are keyed by a fixed prefix plus resId, so an existing task for the same
                // resId is resumed instead of being started a second time.
                if (task != null) {
                    //直接继续下载
                    ServerUtil.continueDownloadTask(context, task);
                    return true;
                }

                UrlBuilder ub = new UrlBuilder(myapp.downloadUrl);

                final ApkBean requestedApk = AppUtil.findApp(context, myapp.packageName);

                AppBean bean = new AppBean();
                bean.fillFromMyApp(myapp);
                ServerUtil.startDownloadTask(context, bean);

                //检测下载是否开始了
                task = ServerUtil.findTask("91MARKET_RESID_" + myapp.resId);
                // Returns whether a task with that key exists right after starting; any exception
                // gives false.
                return task != null;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
