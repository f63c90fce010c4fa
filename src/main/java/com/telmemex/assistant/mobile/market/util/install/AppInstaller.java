/*
 * Installs and uninstalls APK files and launches installed apps through PackageManager and system
 * intents. installApk parses the archive first: an unreadable archive goes to the system installer
 * screen, a package not yet installed goes straight to installAllowingUnknownSources, and an
 * installed package is first checked by handleInstalledPackage. That check lets a same-signature
 * update through, shows a notice for a differently signed app under /system/, and otherwise offers
 * an uninstall, with a handler on PackageChangeReceiver that restarts the install once the removal
 * message arrives. Static maps shared by all callers hold the pending APK per package name and the
 * packages confirmed for uninstall.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppInfo;
import com.telmemex.assistant.mobile.market.bean.StatsBean;
import com.telmemex.assistant.mobile.market.cache.ArchiveInfoProvider;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.AutoInstallUtil;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @category 安装APK工具类
 */
public class AppInstaller {

    private static final String TAG = null;

    public static String STATE_ON = "1";
    public static String STATE_OFF = "0";

    public static Map<String, String> installedFlags = new HashMap<>();

    private static boolean installPending = false;
    private static boolean uninstallPending = false;

    //单例handler
    private static Handler handler = null;

    /**
     * Pending APK per package name; a second put for the same package replaces the first file.
     * installAllowingUnknownSources fills it before handing the file to AutoInstallUtil, and only
     * removePendingFile clears an entry.
     */
    private static Map<String, File> pendingFiles = new HashMap<>();

    /**
     * Filled only by the confirm button in confirmUninstall's silent branch, with the package name
     * as both key and value; getUninstallMap returns this same map instance, so callers see and
     * change the shared state.
     */
    private static Map<String, String> uninstallMap = new HashMap<>();

    public static HashMap<String, String> packageMap = new HashMap<>();

    /**
     * 添加pendingfile
     *
     * @param packageName
     * @param file
     */
    public static void putPendingFile(String packageName, File file) {
        pendingFiles.put(packageName, file);
    }

    /**
     * 移除 pending file
     *
     * @param packageName
     */
    public static void removePendingFile(String packageName) {
        pendingFiles.remove(packageName);
    }

    /**
     * 获取 pendingfile
     *
     * @param packageName
     * @return
     */
    public static File getPendingFile(String packageName) {
        return pendingFiles.get(packageName);
    }

    /**
     * 获取已确认卸载的包名
     *
     * @return
     */
    public static Map<String, String> getUninstallMap() {
        return uninstallMap;
    }

    /**
     * get installed package info
     *
     * @param packageName
     * @return
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        // Any exception, such as NameNotFoundException for a package that is not installed, is
        // printed and null is returned instead.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return packageInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * 是否已经安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // Any exception from the lookup, a missing package included, counts as not installed.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * 判断是否有该版本的应用被安装了
     *
     * @param context
     * @param packageName 包名
     * @param versionCode 版本号
     * @return true:安装，false没安装
     */
    public static boolean isPackageVersion(Context context,String packageName, int versionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // Exact match only: an installed build with a higher or lower versionCode also yields
            // false, as does a package that is not installed.
            if (packageInfo != null && packageInfo.packageName.equals(packageName) && packageInfo.versionCode == versionCode) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 打开应用
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Walks every launcher activity on the device and starts the first one whose package
            // matches; a package with no launcher entry, or any exception while starting it,
            // yields false.
            List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);
            Iterator<ResolveInfo> iterator = apps.iterator();

            while (iterator.hasNext()) {
                ResolveInfo ri = iterator.next();
                String pkgName = ri.activityInfo.applicationInfo.packageName;
                if (packageName.equals(pkgName)) {
                    resolveIntent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
                    // NEW_TASK lets this start from a non-Activity context.
                    resolveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(resolveIntent);
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 安装
     *
     * @param context
     * @param file
     * @return
     */
    public static boolean installApk(Context context, File file,AppInfo appInfo) {
        // Package info comes from the APK on disk, not from the installed app; null means the
        // archive couldn't be parsed.
        PackageInfo pakInfo = ArchiveInfoProvider.getArchiveInfo(context, file.getAbsolutePath());

        // An APK for a package already on the device is installed here only if
        // handleInstalledPackage returns true, which needs matching signatures; otherwise false is
        // returned and any later install is driven by the dialog.
        if (pakInfo != null && AppInstaller.isPackageInstalled(context, pakInfo.packageName)) {
            if (handleInstalledPackage(context, file.getAbsolutePath(), pakInfo,appInfo)) {
                return installAllowingUnknownSources(context, file, pakInfo.packageName,appInfo);
            } else {
                return false;
            }
        } else if (pakInfo == null) {
            // Unparseable archive: the system installer screen is opened and false is returned,
            // since nothing was handed to AutoInstallUtil.
            startInstallIntent(context, file);
            return false;
        } else {
            return installAllowingUnknownSources(context, file, pakInfo.packageName,appInfo);
        }
    }

    /**
     * 允许未知源安装
     *
     * @param context
     * @param file
     * @param packageName
     * @return
     */
    public static boolean installAllowingUnknownSources(Context context, final File file, final String packageName,AppInfo appInfo) {
        // The key constant comes from Settings.Secure but is read and written through
        // Settings.System; "1" means installs from non-market sources are allowed.
        String unknownSource = android.provider.Settings.System.getString(context.getContentResolver(),
                android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS);
        // The setting is changed only when it isn't already "1", and the finally block restores it
        // under the same condition, so a stored "0" becomes "1" for the duration of autoInstall
        // and "0" again afterwards.
        if (!"1".equals(unknownSource)) {
            android.provider.Settings.System.putString(context.getContentResolver(),
                    android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, "1");
        }

        // Created once, on the first call, and bound to the looper of the thread that made that
        // call.
        if (handler == null) {
            handler = new Handler();
        }

        try {
            // Recorded before autoInstall runs; if autoInstall throws, the entry stays in
            // pendingFiles and false is returned.
            putPendingFile(packageName, file);
            AutoInstallUtil.autoInstall(context, file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (!"1".equals(unknownSource)) {
                android.provider.Settings.System.putString(context.getContentResolver(),
                        android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, unknownSource);
            }
        }
        // True means the file was handed to AutoInstallUtil without an exception, not that
        // installation has finished.
        return true;
    }

    /**
     * 安装该应用之前先卸载旧的
     *
     * @param context
     * @param filepath
     * @param pakInfo
     */
    private static boolean handleInstalledPackage(Context context, final String filepath, PackageInfo pakInfo,AppInfo appInfo) {
        // Returns true only when the APK's signatures match the installed package; both mismatch
        // branches show a dialog and return false. Any exception, including NameNotFoundException
        // if the package vanished since installApk checked it, is printed and gives false.
        try {
            File apkfile = new File(filepath);
            SignatureChecker sigChecker = new SignatureChecker();
            final String packagename = pakInfo.packageName;
             // Fetched before the signature check because the /system/ branch needs its sourceDir;
             // this call throws if the package is not installed.
             ApplicationInfo appInfo2 = context.getPackageManager().getApplicationInfo(packagename, 0);
            // Same certificate set: the caller may install over the existing app.
            if (sigChecker.isSignatureMatch(context, packagename, filepath)) {

                return true;
            } else if (appInfo2.sourceDir.startsWith("/system/")) {

                // Here the installed copy is under /system/ and signed differently, so it is not
                // offered for removal; the archive's versionName becomes the subtitle of a
                // StatsBean passed to NoUpdateDao.
                final String newVersionCode = pakInfo.versionName;

                final NoUpdateDao dao = NoUpdateDao.getInstance(context);
                StatsBean bean = new StatsBean();
                bean.setTitle(packagename);
                bean.setSubtitle(newVersionCode);
                // Only a positive insert result marks the package's entry in InstalledAppUpdater's
                // map as selected, saves that map and dispatches event 5; the notice dialog is
                // shown either way.
                if (dao.insertRecord(bean) > 0) {

                    Map<String, ApkBean> updatesMap = InstalledAppUpdater.getInstalledApps();
                    if (updatesMap.containsKey(pakInfo.packageName)) {
                        updatesMap.get(pakInfo.packageName).selected = true;
                        InstalledAppUpdater.saveToFile(context);
                    }
                    EventCenter.dispatch(5);
                }

                final Dialog dialog = new CustomDialog.Builder(context).setTitleRes(R.string
                        .market_common_prompt).setMessageRes(R.string.market_system_signed_defferent).setPositiveButton
                        (R.string.market_common_confirm, null).create();

                // The system-alert window type is set only when DeviceUtil.getMiuiVersion returns
                // an empty value; that type lets the dialog appear without an Activity window but
                // requires the overlay permission.
                if (TextUtils.isEmpty(DeviceUtil.getMiuiVersion())){
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                dialog.show();


            } else {
                // Differently signed app outside /system/: the user is offered to uninstall it
                // first, and the install resumes once removal is reported.
                final Dialog dialog = new CustomDialog.Builder(context).setTitleRes(R.string
                        .market_common_prompt).setMessageRes(R.string.market_signed_defferent).setPositiveButton(R.string.market_common_buttom_uninstall,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // When the superclass is the platform Dialog, whose dismiss
                                    // does nothing while mShowing is false, this keeps the prompt
                                    // on screen while the system uninstaller starts; a reflection
                                    // failure is only printed.
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // The package to remove is read again from the APK file at
                                // filepath, which names the same package as packagename.
                                uninstallPackage(context, filepath);
                            }
                        }
                ).setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // Sets mShowing back to true so the dismiss below really closes the
                            // prompt, which also fires the dismiss listener that unregisters the
                            // package handler.
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).create();

                if (TextUtils.isEmpty(DeviceUtil.getMiuiVersion())){
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                // Keyed by package name; when a message whose obj is ACTION_PACKAGE_REMOVED
                // arrives, the prompt is closed and the same APK is passed to
                // installAllowingUnknownSources, so the install follows the uninstall without
                // another tap.
                PackageChangeReceiver.registerHandler(packagename, new Handler() {
                    public void handleMessage(Message msg) {
                        String tag = (String) msg.obj;
                        if (Intent.ACTION_PACKAGE_REMOVED.equals(tag)) {
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            installAllowingUnknownSources(context, new File(filepath), packagename,appInfo);
                        }
                    }
                });

                // Ties the handler's lifetime to the prompt: whichever path finally closes it,
                // cancel or a completed removal, also unregisters the handler.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PackageChangeReceiver.unregisterHandler(packagename);
                    }
                });
                // If show throws, the handler is unregistered so it cannot outlive a prompt that
                // never appeared, and the rethrown exception is caught by the outer catch, which
                // returns false.
                try {
                    dialog.show();
                } catch (RuntimeException e) {
                    PackageChangeReceiver.unregisterHandler(packagename);
                    throw e;
                }
                // False because any install on this path happens later, from the package handler.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 启动android安装
     *
     * @param context
     * @param file
     */
    private static void startInstallIntent(final Context context, File file) {
        try {

            Uri uri = Uri.fromFile(file);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (context.getPackageName().equals(LauncherConfig.launcherPackage)) {
                    int versionCode = DeviceUtil.getVersionCode(context);
                    if (versionCode >= 10018) {
                        // 通过反射取兼容的文件 Uri
                        Class clazz = Class.forName("com.nd.hilauncherdev.kitset.util.reflect.CommonKeepForReflect");
                        Method radioMethod = clazz.getMethod("getUriCompat", String.class);
                        uri = (Uri) radioMethod.invoke(null, file.getAbsolutePath());
                    }
                }
            }
            // Lets the receiving installer read a content Uri returned by getUriCompat.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Started from the application context, which is why NEW_TASK is set above.
            context.getApplicationContext().startActivity(installIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a reflection error or no activity handling the intent, ends
            // in the install-failed toast.
            ToastUtil.showToast(context, context.getString(R.string.market_app_install_fail));
        }
    }

    /**
     * 卸载应用
     *
     * @param context
     * @param apkFilename
     */
    public static void uninstallPackage(Context context, String apkFilename) {
        // The package name comes from the APK file, not an installed app; the name "android" is
        // refused so the framework package is never targeted.
        PackageInfo info = ArchiveInfoProvider.getArchiveInfo(context, apkFilename);
        if (info != null && info.packageName != null && !info.packageName.equals("android")) {
            try {
                Uri packageUri = Uri.fromParts("package", info.packageName, null);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(uninstallIntent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(context, context.getString(R.string.market_app_uninstall_fail));
            }
        } else {
            // Unparseable archive or refused name: a long toast reports a wrong file format
            // instead of opening the uninstaller.
            Toast.makeText(context, context.getResources().getString(R.string.market_common_error_fileFormatWrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param context     调用处上下文
     * @param packageName 包名
     * @category 打开卸载系统提示对话框
     */
    public static void openUninstallIntent(Context context, String packageName) {
        try {
            // No check is made on packageName; a failure to start the system uninstaller is only
            // printed.
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context     调用处上下文
     * @param packageName 包名
     * @category 卸载弹窗，静默或系统方式
     */
    public static void confirmUninstall(final Context context
            , final String packageName, String appName, final UninstallCallback callback) {
        // The silent branch shows this app's own confirm dialog; otherwise the system uninstall
        // screen opens directly and callback is never called. With InstallFlags as written,
        // isSilentInstallEnabled returns false, so the system screen is the path taken.
        String tip = context.getResources().getString(R.string.market_soft_silence_uninstall_msg, appName);
        if (InstallFlags.isSilentInstallEnabled()) {
            new CustomDialog.Builder(context)
                    .setCancelable(true)
                    .setTitleRes(R.string.market_notify_save_flow_mode_title).setMessage(tip)
                    .setCanceledOnTouchOutside(false).setPositiveButton(R.string.market_common_confirm
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order on confirm: onUninstalled fires first, the package is recorded
                            // in uninstallMap, the dialog closes, then uninstallCallbackStub runs;
                            // callback must be non-null here.
                            callback.onUninstalled(packageName);
                            uninstallMap.put(packageName, packageName);
                            dialog.dismiss();
                            uninstallCallbackStub(context, packageName, callback);
                        }
                    }).setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel leaves uninstallMap unchanged.
                    callback.onCancelled(packageName);
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            AppInstaller.openUninstallIntent(context, packageName);
        }
    }

    public static void uninstallCallbackStub(final Context context, final String packageName
            , final UninstallCallback callback) {

    }

    /**
     * onUninstalled fires when the user confirms the silent-uninstall dialog, before any uninstall
     * step runs, and onCancelled when they cancel it; neither fires on the system-uninstall path.
     */
    public interface UninstallCallback {
        void onUninstalled(String packageName);

        void onCancelled(String packageName);
    }
}
