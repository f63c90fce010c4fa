/*
 * Decides how to install a downloaded APK file: through the accessibility-driven installer when
 * the auto-install setting is on, through a one-time prompt offering to turn it on, or through the
 * system package installer intent. autoInstall picks a context, preferring an Activity from
 * ActivityTracker, and makes sure showAutoInstallPrompt runs on the main thread. Two boolean
 * settings, "AUTO_INSTALL" and "AUTO_INSTALL_TIP", carry state between calls. The tip flag is
 * stored before the prompt is shown, so the prompt branch runs at most once while that setting
 * stays stored.
 */
package com.telmemex.assistant.mobile.market.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.accessibility.AccessibilityInstaller;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;

import java.io.File;

public class AutoInstallUtil {
    
    private static String TAG = "AutoInstallUtil";
    /**
     * 安装包，支持自动安装。
     * 
     * 对话框相关操作由 ActivityTracker记录当前最顶层Activity。
     */
    public static void autoInstall(final Context context, final File file){
        // Checked first so that UI work runs directly when the caller is already on the main
        // looper, and is posted otherwise.
        boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
        Context ctx = context;
        // A non-Activity context, such as the application context, is swapped for the tracked
        // activity when there is one, falling back to the caller's context.
        if (!(context instanceof Activity)) {
            ctx = ActivityTracker.getActiveActivity();
            if (ctx == null) {
                ctx = context;
            }
        }
        
        if (isUIThread) {
            showAutoInstallPrompt(ctx,file);
            return;
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables, and ctx is reassigned above.
        final Context targetContext = ctx;
        AppGlobals.postToMainThread(new Runnable() {
            
            @Override
            public void run() {
                showAutoInstallPrompt(targetContext,file);
            }
        });
    }
    
    private static void showAutoInstallPrompt(final Context context, final File file) {
        // Both flags default to false, so on first use auto-install is off and the one-time prompt
        // branch runs.
        boolean isAutoInstallEnabled = SettingsPrefs.getBooleanOrDefault(context, "AUTO_INSTALL", false);
        boolean hasAutoInstallTipShown = SettingsPrefs.getBooleanOrDefault(context, "AUTO_INSTALL_TIP", false);
        if (isAutoInstallEnabled) {
            getAccessibilityInstaller(context).install(file.getPath());
        } else if (!hasAutoInstallTipShown){
            // Recorded before the dialog is built, so later installs skip the prompt even if no
            // activity is found here.
            SettingsPrefs.putBoolean(context, "AUTO_INSTALL_TIP", true);
            
            Activity mActivity = null;
            if (!(context instanceof Activity)) {
                // force ui running in Activity
                mActivity = ActivityTracker.getActiveActivity();
            } else {
                mActivity = (Activity) context;//这里必须是Activity，否则不出对话框
            }
            // The dialog needs an activity; when none is tracked, the installer intent is used
            // directly.
            if (mActivity != null) {
                CustomDialog mAutoInstallDialog = new CustomDialog.Builder(mActivity)
                .setTitleRes(R.string.market_common_prompt)
                .setMessageRes(R.string.market_setting_auto_install_tip)
                .setPositiveButton(R.string.market_common_confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming turns auto-install on for later calls as well as running it
                        // now for this file.
                        SettingsPrefs.putBoolean(context, "AUTO_INSTALL", true);
                        getAccessibilityInstaller(context).install(file.getPath());
                    }
                })
                .setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApkInstaller(context,file);
                    }
                }).create();
                mAutoInstallDialog.show();
            } else {
                openApkInstaller(context,file);// 找不到Activity就没办法弹出对话框了
            }
            
           
        } else {
            openApkInstaller(context,file);
        }
    }
    
    /**
     * NEW_TASK is set because the context may not be an Activity. Returns false if building or
     * starting the intent throws, for example when nothing handles the package-archive type; true
     * only means startActivity returned.
     */
    public static boolean openApkInstaller(Context context, File file){
        try {
            // 打开下载后的文件
            Uri uri = Uri.fromFile(file);
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(mIntent);
        } catch (Exception e) {                                
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Fetches the installer through getInstance. The listener is set only when the context is an
     * Activity or a tracked activity exists, because its toast needs such a context.
     */
    private static AccessibilityInstaller getAccessibilityInstaller(Context context){
        AccessibilityInstaller ins = AccessibilityInstaller.getInstance(context);
        Context tempContext = context;

        if (!(context instanceof Activity)) {
            // force ui running in Activity
            tempContext = ActivityTracker.getActiveActivity();
        }
        if (tempContext != null) {
            final Context ctx = tempContext;
            ins.setAutoInstallListener(new AccessibilityInstaller.AutoInstallListener() {

                @Override
                public void onStart() {
                    Log.d("AutoInstaller", "onStart");
                }

                @Override
                public void onNeedPermission() {
                    Log.d("AutoInstaller", "needPermission");
                }
                
                @Override
                public void onNeedOpenService() {
                    // Only this callback reaches the user, with a toast on ctx asking for the
                    // accessibility service to be turned on; the other callbacks just log.
                    Toast.makeText(ctx, "请打开辅助功能服务", Toast.LENGTH_SHORT).show();
                    Log.d("AutoInstaller", "onNeed2OpenService");
                }

                @Override
                public void onComplete() {
                    Log.d("AutoInstaller", "onComplete");
                }
            });
        }
        return ins;        
    }
}
