/*
 * Runs the download queue as static state: one shared task list, a queue that startQueuedTasks
 * tops up to two downloads at a time, and post-processing of finished files. onStartCommand loads
 * stored tasks with startTasks and then calls scheduleTasks; addTask adds more tasks. postFinished
 * hands a finished task to finishHandler, which patches a .xdt into an apk, unpacks a .npk bundle
 * or passes the file on. finishTask then checks the apk, and completeTask removes the task,
 * notifies, reports statistics and indexes the file in DownloadCache. Only while the app is in the
 * background do stopIfIdle and onEvent stop the process, and only when nothing is pending.
 */
package com.telmemex.assistant.mobile.market.download;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.AppInfo;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.util.BspatchUtil;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.StatisticsUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.npk.NpkConfig;
import com.telmemex.assistant.mobile.market.util.npk.NpkConfigParser;
import com.telmemex.assistant.mobile.market.util.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadMgr extends Service implements EventCenter.EventListener2 {
    static boolean started;

    static String TAG = "DownloadMgr";

    /**
     * While true, stopIfIdle and onEvent return without stopping anything.
     */
    public static boolean appActive;

    /**
     * Created by the first startTasks call only so that it can be registered for event code 4 and
     * receive onEvent.
     */
    public static DownloadMgr instance;

    /**
     * Sent with the download-complete report: flagOn when the task had a sourceDir, flagOff
     * otherwise.
     */
    public static String flagOn = "1";
    public static String flagOff = "0";

    /**
     * The last context given to activate, deactivate or addTask. Dialogs, notifications and file
     * checks all use it, so one of those calls must come first.
     */
    private static Context appContext;

    /**
     * The one shared queue. Tasks leave it only through completeTask, cancelTask or release, so a
     * task left in a failed state stays listed.
     */
    static List<DownloadTask> taskList = new ArrayList();
    public static List<String> finishedPackages = new ArrayList<String>();

    public static int nonetIndex = 0;

    public static int[] nonetMessages = new int[] {
            R.string.market_download_nonet_0,
            R.string.market_download_nonet_1,
            R.string.market_download_nonet_2};

    /**
     * postNextCheck sends here so that startQueuedTasks runs later on this handler's looper
     * instead of inside the caller.
     */
    static Handler nextHandler = new Handler() {
        public void handleMessage(Message msg) {
            DownloadMgr.startQueuedTasks();
        }
    };

    // Wifi变化事件的处理
    static Handler wifiChangeHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is the task named in the dialog. Every task is paused first, waiting ones
            // before downloading ones, and only that task restarts if the user answers Yes.
            DownloadTask owner = (DownloadTask) msg.obj;
            // 先停止未下载的任务
            for (DownloadTask item : taskList) {
                if (!item.isDownloading()) {
                    item.pause();
                }
            }
            // 再停止正在下载的任务
            for (DownloadTask item : taskList) {
                if (item.isDownloading()) {
                    item.pause();
                }

            }
            DownloadMgr.showWifiChangeDialog(owner);
        }
    };

    static Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {
            ToastUtil.showToast(appContext, nonetMessages[nonetIndex]);
            // The toasts run through messages 0, 1, 2 and then repeat message 2.
            if (nonetIndex < 2) {
                nonetIndex++;
            }
        }
    };

    /**
     * Picks the post-processing by file extension. A .xdt with a sourceDir is patched, a .npk is
     * unpacked, and anything else goes straight to finishTask. For example, a .xdt with a null
     * sourceDir falls to the last branch and is completed as it is, because it is not an .apk.
     */
    static Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            final DownloadTask owner = (DownloadTask) msg.obj;
            if (owner.filePath.toLowerCase().endsWith(".xdt") && owner.sourceDir != null) {
                // 增量包：打补丁生成apk
                owner.downloadState = 9;
                // State 9 has just been set for the patching step; DownloadStateText has no label
                // for it.
                owner.notifyStateChanged();
                EventCenter.StatusEvent event = new EventCenter.StatusEvent();
                event.flag = true;
                EventCenter.dispatch(4, event);
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        return work(params);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        finish(result);
                    }

                    protected String work(String... params) {
                        // The MD5 is taken from the patch file before that file is deleted below;
                        // buildAppInfo later copies it into AppInfo.extra.
                        owner.extra = FileUtils.computeMd5(owner.filePath);
                        synchronized (taskList) {
                            // For example, /d/apps/foo.xdt becomes /d/apps/foo.apk beside it.
                            String savePath = owner.filePath.substring(0, owner.filePath.lastIndexOf(".")) + ".apk";
                            BspatchUtil.applyPatch(appContext, owner.sourceDir, savePath, owner.filePath);
                            new File(owner.filePath).delete();
                            // The new filePath and state 4 send finishTask down its .apk branch.
                            owner.filePath = savePath;
                            owner.downloadState = 4;
                            return null;
                        }
                    }

                    // Runs on the main thread from onPostExecute, so finishTask and its
                    // notifications happen there.
                    protected void finish(String result) {
                        DownloadMgr.finishTask(owner);
                        super.onPostExecute(result);
                    }
                }.execute();

            } else if (owner.filePath.toLowerCase().endsWith(".npk")) {
                owner.downloadState = 10;
                EventCenter.StatusEvent event = new EventCenter.StatusEvent();
                event.flag = true;
                EventCenter.dispatch(4, event);

                Toast.makeText(appContext, R.string.market_download_wait, Toast.LENGTH_LONG).show();
                new AsyncTask<String, String, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        return work(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        finish(result);
                    }

                    protected Boolean work(String... params) {
                        try {
                            // 获取NPK的解析目录 /NPK/%RES_ID%/
                            String uncompressPath = AppConstants.NPK_DIR + owner.resId + "/";
                            // Each resId gets its own unpack folder under NPK_DIR, created if it
                            // is missing.
                            File dir = new File(uncompressPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // 重命名文件，保存原来的文件路径
                            String originalPath = owner.filePath;
                            // While unpacking, the .npk carries TEMP_SUFFIX and filePath points at
                            // it. It gets its old name back only at the end of the success path.
                            String tempPath = originalPath + DownloadFileLocator.TEMP_SUFFIX;
                            new File(originalPath).renameTo(new File(tempPath));
                            owner.filePath = tempPath;
                            // 解析NPK 到 uncompressPath
                            ZipUtil.unzip(tempPath, uncompressPath, false, false);
                            // 从NPK解析到的xml中读取出源文件到目标地址的映射表
                            String parsePath = uncompressPath + "npk.xml";
                            List<NpkConfig> configList = NpkConfigParser.parse(parsePath);

                            // A missing or empty config list raises an IOException, which ends in
                            // state 6.
                            if (configList == null || configList.size() == 0) {
                                throw new IOException("Parse NPK Config File Error");
                            }

                            // 只取第一项
                            NpkConfig item = configList.get(0);
                            // 寻找apk的路径
                            parsePath = uncompressPath + item.dirName + "/" + item.apkName;
                            // Only the first config entry is used. Its apk must exist at <unpack
                            // folder>/<dirName>/<apkName>.
                            File apk = new File(parsePath);

                            if (!apk.exists()) {
                                throw new IOException("APK File not exist");
                            }

                            // 移动APK，修改文件扩展名为.apk
                            String savePath = originalPath.substring(0, originalPath.lastIndexOf(".")) + ".apk";
                            // The apk moves to the download's own path with an .apk extension; for
                            // example, /d/apps/bar.npk gives /d/apps/bar.apk.
                            apk.renameTo(new File(savePath));

                            // 移动其它文件到目标目录
                            Set<String> set = item.fileMap.keySet();
                            // Each key is a path inside the entry's folder and each value is its
                            // destination. A value starting with /sdcard is rewritten to the
                            // external storage path, and moveRecursive throws if a move cannot be
                            // done.
                            for (String key : set) {
                                String value = item.fileMap.get(key);
                                // 需要进行一些转换, 这里硬编码了.根据需要进行一些修改.
                                if (!TextUtils.isEmpty(value) && value.startsWith("/sdcard")) {
                                    value = value.replaceFirst("/sdcard", Environment.getExternalStorageDirectory().toString());
                                }
                                File destFile = new File(value);
                                String scrFilePath = uncompressPath + item.dirName + "/" + key;

                                File scrFile = new File(scrFilePath);
                                moveRecursive(scrFile, destFile);
                            }
                            // The unpack folder is removed only after all moves, and the .npk then
                            // sits under its original name beside the new apk.
                            FileUtils.deleteDirectoryTree(uncompressPath);
                            new File(tempPath).renameTo(new File(originalPath));
                            owner.filePath = savePath;
                            owner.downloadState = 4;
                            return true;
                        } catch (IOException e) {
                            // Any IOException from parsing or moving marks the task with state 6,
                            // the file error.
                            owner.downloadState = 6;
                            return false;
                        }
                    }

                    protected void finish(Boolean result) {
                        EventCenter.StatusEvent event = new EventCenter.StatusEvent();
                        event.flag = true;
                        EventCenter.dispatch(4, event);

                        // Success goes on to finishTask. Failure only tells listeners the new
                        // state and leaves the task in the list.
                        if (result != null && result) {
                            DownloadMgr.finishTask(owner);
                        } else {
                            owner.notifyStateChanged();
                        }
                        super.onPostExecute(result);
                    }
                }.execute();
            } else {
                DownloadMgr.finishTask(owner);
            }
        }
    };

    /**
     * Called when the app comes to the foreground; the context is kept for later dialogs and
     * notifications.
     */
    public static void activate(Context context) {
        Logger.debugWithCaller("Service Download onAppActive");
        appContext = context;
        appActive = true;
        if (!started) {
            markStarted();
            started = true;
        }
    }

    /**
     * Marks the app as in the background, so that the next idle check may stop the process.
     */
    public static void deactivate(Context context) {
        Logger.debugWithCaller("Service Download onAppStop");
        appContext = context;
        appActive = false;
        markStopped();
    }

    /**
     * Loads the stored tasks first so that scheduleTasks can start them or show the mobile-data
     * warning.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debugWithCaller("Service Download Onstart");
        startTasks();
        scheduleTasks();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Pauses every task and empties the list, so a later start has to reload the tasks from
     * DownloadDao.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadMgr.release();
    }

    public static void markStarted() {
        started = true;
    }

    private static void markStopped() {
        Logger.debugWithCaller("Service Download Stop");
        started = false;
    }

    /**
     * Does nothing while the app is active. When no task is waiting, connecting or downloading and
     * a context is known, it marks the service stopped. It stops the process only if
     * AppInstaller.installedFlags is also empty.
     */
    private static void stopIfIdle() {
        if (appActive) {
            return;
        }

        if (countPending() == 0) {
            if (null != appContext) {
                markStopped();
                if (AppInstaller.installedFlags.isEmpty()) {
                    PandaSpace.cancelNofity(appContext);
                    PandaSpace.stopProcess(appContext);
                }
            }
        }
    }

    /**
     * Counts states 0, 1 and 2. For example, one waiting task, one paused task and one finished
     * task give 1.
     */
    public static int countPending() {
        if (taskList == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < taskList.size(); i++) {
            DownloadTask task = taskList.get(i);
            // 等待、连接中、下载中
            if (0 == task.downloadState || 1 == task.downloadState
                    || 2 == task.downloadState) {
                count++;
            }
        }

        return count;
    }

    /**
     * Merges the tasks stored by DownloadDao into the list, skipping any resId already present, so
     * repeated calls add no duplicates.
     */
    public static void startTasks() {
        if (instance == null) {
            instance = new DownloadMgr();
            EventCenter.addListener(4, DownloadMgr.instance);
        }
        List<DownloadTask> list = DownloadDao.loadUnfinishedTasks(appContext);
        for (DownloadTask task : list) {
            task.smartSave = false;
        }

        for (DownloadTask task : list) {
            if (findTask(task.resId) == null) {
                taskList.add(task);
            }
        }

        Log.d(TAG, "list.size():" + taskList.size());

        // when first time load.stop all tasks;
        if (shouldWarnMobileData()) {
            // startAll pauses every task. On mobile data with the warning on, the stored tasks
            // therefore wait until the user answers Yes in showNoWifiDialog, which calls
            // resumeAll.
            startAll();

        }

        DownloadCache.scanFiles();
    }
    public static void release() {
        pauseAll();
        // 释放所有
        taskList.clear();
    }
    
    public static void pauseAll(){
    	DownloadTask task = null;
    	for (int i = 0; i < taskList.size(); i++) {
    		task = taskList.get(i);
    		task.pause();
		}
    }

    /**
     * 加入一个下载任务并启动排队的任务
     */
    public static void addTask(Context context, DownloadTask task) {
        appContext = context;
        taskList.add(task);
        startQueuedTasks();
    }

    // 等待、连接中、下载中的任务
    public static List<DownloadTask> getDownloadingTasks() {
        // Includes states 0 to 2 plus any task whose isDownloading() is true; the notification
        // title uses the first two.
        List<DownloadTask> result = new ArrayList<DownloadTask>();
        for (DownloadTask task : taskList) {
            if (task.downloadState <= 2 || task.isDownloading()) {
                result.add(task);
            }
        }
        return result;
    }

    // 出错的任务数
    public static int getErrorTaskCount() {
        // States 5 to 8 are the network, file, storage-space and package errors.
        int count = 0;
        for (DownloadTask task : taskList) {
            if (task.downloadState >= 5 && task.downloadState <= 8) {
                count++;
            }
        }
        return count;
    }

    public static List<DownloadTask> getTasks() {
        // Returns the live list, not a copy, so a caller's changes alter the queue.
        return taskList;
    }

    public static int getTaskCount() {
        return taskList.size();
    }

    public static int countActive() {
        // Counts the tasks for which isFinished() is true.
        int count = 0;
        for (int i = 0; i < taskList.size(); i++) {
            DownloadTask item = taskList.get(i);
            if (item.isFinished()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 根据下载的ID关键字，查找已有的任务
     * 
     * @param resId
     * @return
     */
    public static DownloadTask findTask(String resId) {
        // Returns the first task with an equal resId, or null if there is none.
        DownloadTask task = null;

        for (int i = 0; i < taskList.size(); i++) {
            task = taskList.get(i);
            if (task.resId.equals(resId)) {
                return task;
            }
        }

        return null;
    }

    static boolean shouldWarnMobileData() {
        // True only when Wi-Fi is not connected, the NOTIFY_LARGE_WITHOUT_WIFI setting (default
        // SettingsPrefs.showTips) is on and at least one task is listed.
        boolean bWapConnected = DeviceUtil.isWifiConnected(appContext);
        boolean bNotifyDown = SettingsPrefs.getBooleanOrDefault(appContext, "NOTIFY_LARGE_WITHOUT_WIFI", SettingsPrefs.showTips);

        return !bWapConnected && bNotifyDown && (taskList.size() > 0);
    }

    static void startAll() {
        // Calls pause on every listed task.
        for (int i = 0; i < taskList.size(); i++) {
            DownloadTask task = taskList.get(i);
            task.pause();
        }
    }

    static void resumeAll() {
        // Calls start on every task, whatever its current state.
        for (int i = 0; i < taskList.size(); i++) {
            DownloadTask task = taskList.get(i);
            task.start();
        }
    }

    private static void notifyState(DownloadTask task) {
        // resType is parsed as a number, and a failed parse leaves 0. Only types 1 and 9 send
        // event code 4 carrying the task identifier; the others send nothing.
        int resType = 0;
        try {
            resType = Integer.valueOf(task.resType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (resType) {
        case 1:
            EventCenter.StatusEvent evt = new EventCenter.StatusEvent();
            evt.status = task.identifier;
            EventCenter.dispatch(4, evt);
            break;
        case 9:
            EventCenter.StatusEvent evt1 = new EventCenter.StatusEvent();
            evt1.status = task.identifier;
            EventCenter.dispatch(4, evt1);
            break;
        }
    }

    /**
     * 取消某个下载
     * 
     * @param task
     */
    public static void cancelTask(DownloadTask task) {
        // The task leaves the list and the DAO before the queue is refilled. If no task starts
        // while others remain, the start notification is posted again with no name. Status 6 then
        // removes the notification only when the list is empty.
        task.cancel();
        taskList.remove(task);
        DownloadDao.deleteTask(appContext, task);
        if (DownloadMgr.startQueuedTasks()) {
            DownloadNotifier.onTaskStateChanged(appContext, null, 0);
        }

        notifyState(task);

        DownloadNotifier.onTaskStateChanged(appContext, task.resName, 6);
    }

    /**
     * 
     * 完成下载后处理
     * 
     * @param task
     */
    private static void finishTask(DownloadTask task) {
        // / 最后下载的扩展名是APK，则安装apk
        if (task.filePath.toLowerCase().endsWith(".apk")) {

            // An apk that PackageManager cannot parse is moved into NPK_DIR and set to state 8,
            // and it stays in the list. A self-update is still installed from the moved file; any
            // other package only gets the stopped notification. A parsed apk is completed, and it
            // is installed first if it is this app's own package.
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = appContext.getPackageManager().getPackageArchiveInfo(task.filePath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                pkgInfo = null;
            }

            if (pkgInfo == null) {
                // 文件解析失败，改名
                File file = new File(task.filePath);
                File newFile = new File(AppConstants.NPK_DIR + file.getName());
                file.renameTo(newFile);

                task.changeState(8);
                if (appContext.getPackageName().equals(task.getIdentifier())) {
                    // 自升级，无任何提示，直接提示安装
                    AppInstaller.installApk(appContext, newFile, buildAppInfo(task));
                } else {
                    DownloadNotifier.onTaskStateChanged(appContext, task.resName, 1);
                }
            } else {

                if (appContext.getPackageName().equals(task.getIdentifier())) {
                    // 自升级，无任何提示，直接提示安装
                    AppInstaller.installApk(appContext, new File(task.filePath), buildAppInfo(task));
                }

                completeTask(task, true);
            }
        } else {
            completeTask(task, true);
        }
    }

    private static void completeTask(DownloadTask task, boolean alert) {
        // 通知正常完成
        task.notifyStateChanged();
        taskList.remove(task);

        if (alert) {
            DownloadNotifier.onTaskStateChanged(appContext, task.resName, 3);
            DownloadNotifier.alert(appContext, task.resType, task.filePath);
        }
        DownloadDao.deleteTask(appContext, task);

        if (task.sourceDir != null) {
            StatisticsUtil.reportDownloadComplete(appContext, task, flagOn);
            finishedPackages.add(task.identifier);
        } else {
            StatisticsUtil.reportDownloadComplete(appContext, task, flagOff);
        }
        // The final file is indexed so that DownloadCache.getFile finds it by name.
        DownloadCache.remember(new File(task.filePath));

        notifyState(task);

        stopIfIdle();
    }

    public static void postFinished(DownloadTask task) {
        // Hands the finished task to finishHandler, so that post-processing starts on that
        // handler's looper.
        Message msg = Message.obtain();
        msg.obj = task;
        finishHandler.sendMessage(msg);
    }

    public static void scheduleTasks() {
        // Starts queued tasks when any network is up, then asks about mobile data if the warning
        // applies.
        boolean bAvail = DeviceUtil.isNetworkAvailable(appContext);
        if (bAvail) {
            startQueuedTasks();
        }

        boolean bShouldAlert = shouldWarnMobileData();
        if (bShouldAlert && DeviceUtil.isNetworkAvailable(appContext)) {
            showNoWifiDialog();
        }
    }

    static void showWifiChangeDialog(final DownloadTask owner) {
        // Yes restarts every listed task with the same resId. The dialog becomes a system alert
        // window unless DeviceUtil.getMiuiVersion() returns a non-empty value. Any failure to
        // build or show it is only printed.
        final String resId = owner.resId;
        String resName = owner.resName;
        Context ctx = appContext;
        if (ctx != null) {
            Dialog dialog;
            try {
                dialog = new CustomDialog.Builder(ctx).setTitleRes(R.string.market_stop_status_manual)
                        .setMessage(appContext.getString(R.string.market_download_wifi_change, resName))
                        .setPositiveButton(R.string.market_common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                for (DownloadTask task : getTasks()) {
                                    if (task.resId.equals(resId)) {
                                        task.startDownloadThread(appContext);
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.market_common_cancel, null).create();

                if (TextUtils.isEmpty(DeviceUtil.getMiuiVersion())) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void showNoWifiDialog() {
        // The message shows the total number of listed tasks, and Yes resumes all of them. Unlike
        // showWifiChangeDialog, this method does not catch exceptions, so they reach the caller.
        Dialog dialog = new CustomDialog.Builder(appContext).setTitleRes(R.string.market_stop_status_manual)
                .setMessage(appContext.getString(R.string.market_download_no_wifi, taskList.size()))
                .setPositiveButton(R.string.market_common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DownloadMgr.resumeAll();
                    }
                }).setNegativeButton(R.string.market_common_cancel, null).create();

        if (TextUtils.isEmpty(DeviceUtil.getMiuiVersion())) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    static void postNextCheck(DownloadTask owner) {
        Message msg = Message.obtain();
        msg.obj = owner;
        nextHandler.sendMessage(msg);
    }

    // 同时最多两个任务下载；返回true表示没有启动新任务且列表不为空
    static boolean startQueuedTasks() {
        // Counts the tasks already downloading, then starts waiting tasks (state 0) in list order
        // until two are active. With one downloading and two waiting, only the first waiting one
        // starts and the result is false. With two already downloading, nothing starts and the
        // result is true.
        int active = 0;
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).isDownloading()) {
                active++;
            }
        }
        boolean idle = true;
        for (int i = 0; i < taskList.size() && active < 2; i++) {
            DownloadTask task = taskList.get(i);
            if (task.downloadState == 0 && active < 2) {
                DownloadNotifier.onTaskStateChanged(appContext, task.resName, 0);
                task.startDownloadThread(appContext);
                active++;
                idle = false;
            }
        }
        return idle && !taskList.isEmpty();
    }

    /**
     * 根据下载任务构建安装用的AppInfo
     */
    public static AppInfo buildAppInfo(DownloadTask task) {
        // Copies the fields the installer needs, including the MD5 kept in extra for patched
        // downloads; a null task gives null.
        if (task != null) {
            AppInfo appInfo = new AppInfo();
            appInfo.resId = task.getResId();
            appInfo.packageName = task.getIdentifier();
            appInfo.versionName = task.getVersionName();
            appInfo.totalSize = task.getTotalSize();
            appInfo.url = task.getUrl();
            appInfo.filePath = task.getFilePath();
            appInfo.extra = task.extra;
            appInfo.requestParams = task.requestParams;
            appInfo.placeId = task.placeId;

            return appInfo;
        }
        return null;
    }

    /**
     * 递归移动目录和文件
     * 
     * @param source
     * @param dest
     * @throws IOException
     */
    private static void moveRecursive(File source, File dest) throws IOException {
        // Tries a single rename first. If that fails on a directory, each child is moved into dest
        // in turn. If it fails on a file, listFiles returns null and an IOException is thrown. Any
        // exception is rethrown as an IOException, and a missing source is skipped.
        try {
            if (source.exists() && source.isDirectory() && !dest.exists()) {
                dest.mkdirs();
            }

            if (source.exists() && !source.isDirectory() && dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }

            if (source.exists()) {
                if (!source.renameTo(dest)) {
                    File[] files = source.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            File sourceChild = files[i];
                            File destChild = new File(dest.getPath() + "/" + sourceChild.getName());
                            moveRecursive(sourceChild, destChild);
                        }
                    } else {
                        throw new IOException("剪切文件失败了");
                    }
                }
            }
        } catch (Exception ex) {
            throw new IOException("剪切文件失败了");
        }
    }

    @Override
    public void onEvent(int evtCode, EventCenter.Event2 evt) {

        // Ignored while the app is in the foreground. Otherwise each code 4 event stops the
        // process once nothing is pending, AppInstaller.installedFlags is empty and a context is
        // known.
        if (appActive) {
            return;
        }

        if (4 == evtCode) {

            if (countPending() == 0 && AppInstaller.installedFlags.isEmpty() && null != appContext) {
                markStopped();
                PandaSpace.cancelNofity(appContext);
                PandaSpace.stopProcess(appContext);
            }
        }
    }
}
