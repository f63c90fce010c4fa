/*
 * Static helpers around app downloads. They start a download or install a file that has already
 * finished, format an app's version and size line, and show dialogs for a full disk or a broken
 * package. A static initializer subscribes to EventCenter events 1, 2 and 4 and uses them to drop
 * one entry, or all entries, from a shared string-keyed counter map. Both dialogs look up the
 * DownloadTask by identifier and do nothing when there is no such task.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 与下载相关的对话框等的操作
 */
public class DownloadDialogs {

    private static Map<String, Integer> counters = new HashMap<String, Integer>();
    private static boolean initialized = false;
    static {
        // One receiver serves all three events. Events 1 and 2 carry the key as a path or a name.
        // Event 4 carries it as a status, together with a flag that, when set, clears every entry
        // instead of one.
        EventCenter.EventReceiver receiver = new EventCenter.EventReceiver() {
            public void onEvent(int event, EventCenter.Event2 params) {
                String key = null;
                boolean allremoved = false;
                switch (event) {
                    case 1:
                        key = ((EventCenter.PathEvent) params).path;
                        break;
                    case 2:
                        key = ((EventCenter.NameEvent) params).name;
                        break;
                    case 4:
                        EventCenter.StatusEvent statusEvent = (EventCenter.StatusEvent) params;
                        allremoved = statusEvent.flag;
                        key = statusEvent.status;
                        break;
                }
                if (event == 1
                    || event == 2
                    || event == 4) {
                    if (allremoved) {
                        clearCounters();
                    } else {
                        removeCounter(key);
                    }
                }
            }
        };
        // Registration happens once, when the class is first initialized, so the receiver is
        // active only after some use of DownloadDialogs has loaded the class.
        EventCenter.addReceiver(1, receiver);
        EventCenter.addReceiver(2, receiver);
        EventCenter.addReceiver(4, receiver);
    }
    
    public static void clearCounters() {
        counters.clear();
    }
    
    public static void removeCounter(String key) {
        counters.remove(key);
    }
    
    /**
     * 开始下载应用
     */
    public static void startDownload(final Context context, final AppBean appBean) {
        startDownloadOrOpen(context, appBean, false);
    }
    
    /**
     * 下载完成后打开该应用
     */
    public static void openApk(Context context, AppBean appBean) {
        // Installs only when a finished file is found for the name, version and resource id;
        // otherwise this does nothing.
        File finishSoft = DownloadFileLocator.locate(appBean.name, appBean.versionName, appBean.resId);
        if (finishSoft != null) {
            AppInstaller.installApk(context, finishSoft, null);
        }
    }
    
    /**
     * 开始下载应用或者进行安装
     */
    public static void startDownloadOrOpen(final Context context, final AppBean appBean, boolean needIntercept) {
        try {
            // An existing finished file is installed instead of being downloaded again. Any
            // failure while locating the file, installing it or starting the task is printed and
            // swallowed.
            File finishSoft = DownloadFileLocator.locate(appBean.name, appBean.versionName, appBean.resId);
            if (finishSoft != null) {
                AppInstaller.installApk(context, finishSoft, null);
            } else {
                ServerUtil.startDownloadTask(context, appBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the plain version and size line first. When the app is installed and its record has a
     * savePath that is neither empty nor "0", the line is replaced with a styled version.
     */
    public static void bindSizeText(Context context, AppBean appBean, TextView text, int trimLength) {
        text.setText(context.getString(R.string.market_soft_version_size,
            FormatUtils.truncate(appBean.versionName, trimLength),
            FormatUtils.formatBytes(appBean.fileSize)));
        String key = appBean.identifier;
        if (InstalledAppUpdater.getInstalledApps().containsKey(key)) {
            ApkBean apkBean = InstalledAppUpdater.getInstalledApps().get(key);
            if (!TextUtils.isEmpty(apkBean.savePath) && !apkBean.savePath.equals("0")) {
                // Two spaces separate the size from savePath, which is why the colored span starts
                // at end + 2. Example: size "12.5MB" and a 5-character savePath give a
                // 13-character srcStr; if it is found at index 10, the strikethrough covers 10 to
                // 16 and the color covers 18 to 23.
                String srcStr = appBean.size + "  " + apkBean.savePath;
                String destStr = context.getString(R.string.market_soft_version_size,
                    FormatUtils.truncate(appBean.versionName, trimLength), srcStr);
                // The spans are placed by locating srcStr inside the formatted string, since the
                // template can put text before it.
                int indexOfSec = destStr.indexOf(srcStr);
                int start = indexOfSec;
                int end = indexOfSec + appBean.size.length();
                int end2 = indexOfSec + srcStr.length();
                SpannableStringBuilder style = new SpannableStringBuilder(destStr);
                style.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new ForegroundColorSpan(ProgressButton.SMART_UPGRADE_COLOR), end + 2, end2,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                text.setText(style);
            }
        }
    }
    
    /**
     * 显示没有足够的空间的对话框
     */
    public static void showNoSpaceDialog(final Context context, String identifier) {
        final DownloadTask task = DownloadMgr.findTask(identifier);
        if (task == null) {
            return;
        }
        // Only the bytes still to be downloaded are needed. For example, a 50 MB task with 20 MB
        // loaded asks for 30 MB.
        long neededSpace = task.getTotalSize() - task.getLoadedSize();
        String formattedSize = Formatter.formatFileSize(context, neededSpace);
        CustomDialog.Builder mDialogBuilder = new CustomDialog.Builder(context);
        Resources res = context.getResources();
        String msg = String.format(res.getString(R.string.market_no_space_error), formattedSize);
        mDialogBuilder.setTitleRes(R.string.market_common_prompt)
            .setMessage(msg)
            .setPositiveButton(R.string.market_manager_space, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        // 去管理空间
                        Intent intent = new Intent();
                        // The settings screen is named by an explicit class.
                        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                        // activity.
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The superclass of the dialog's runtime class, CustomDialog, is Dialog,
                        // which declares mShowing. After the dismiss above, this sets the field to
                        // false by reflection. Any failure is only printed.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为false，表示对话框已关闭
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNeutralButton(R.string.market_continue_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Restarts the task despite the low space, dismisses the dialog, and then sets
                    // mShowing to true through the same reflection path.
                    task.start();
                    dialog.dismiss();
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为true
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        mDialogBuilder.create().show();
    }
    
    public static void showRetryDialog(final Context context, String identifier) {
        // Returns silently when no task has this identifier.
        final DownloadTask task = DownloadMgr.findTask(identifier);
        if (task == null) {
            return;
        }
        new CustomDialog.Builder(context)
            .setTitleRes(R.string.market_common_prompt)
            .setMessageRes(R.string.market_apk_error_operate)
            .setPositiveButton(R.string.market_apk_error_try_install, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Installs the file named like the task's file but located in the apps dir.
                    File finishSoft = new File(StorageDir.SOFT.getAppsDir() + new File(task.getFilePath()).getName());
                    // The path is built by plain string concatenation, so getAppsDir() must end
                    // with a separator for the file to land inside that directory.
                    AppInstaller.installApk(context, finishSoft, null);
                }
            })
            .setNeutralButton(R.string.market_apk_error_redown, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both the apps dir copy and the task's own file are deleted before
                    // restarting, so the new download starts from nothing.
                    File f = new File(StorageDir.SOFT.getAppsDir() + new File(task.getFilePath()).getName());
                    f.delete();
                    f = new File(task.getFilePath());
                    f.delete();
                    task.startDirect();
                }
            })
            .setNegativeButton(R.string.market_common_cancel, null)
            .create()
            .show();
    }
}
