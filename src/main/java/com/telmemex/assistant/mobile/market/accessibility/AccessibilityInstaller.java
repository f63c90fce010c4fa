/*
 * Starts installation of a downloaded apk through one shared instance and reports progress to one
 * optional listener. install checks whether this app's accessibility service is enabled and asks
 * the listener to prompt for it when it is not. It then opens the installer in every case.
 */
package com.telmemex.assistant.mobile.market.accessibility;

import android.content.Context;
import android.provider.Settings;

import com.telmemex.assistant.mobile.market.util.AutoInstallUtil;

import java.io.File;

/**
 * Auto-install: the platform's installer is opened; pressing its buttons is left to an
 * accessibility service of this app, which the user must turn on.
 */
public class AccessibilityInstaller {

    public interface AutoInstallListener {
        void onStart();

        void onNeedPermission();

        void onNeedOpenService();

        void onComplete();
    }

    private static AccessibilityInstaller instance;

    private Context context;

    private AutoInstallListener listener;

    private AccessibilityInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps the application context, so later callers' contexts are ignored.
     */
    public static synchronized AccessibilityInstaller getInstance(Context context) {
        if (instance == null) {
            instance = new AccessibilityInstaller(context);
        }
        return instance;
    }

    public void setAutoInstallListener(AutoInstallListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks come in this order: onStart, then onNeedOpenService when the service is off, then
     * onComplete right after openApkInstaller returns. Without a listener the installer still
     * opens.
     */
    public void install(String path) {
        if (listener != null) {
            listener.onStart();
            if (!isServiceEnabled()) {
                listener.onNeedOpenService();
            }
        }
        AutoInstallUtil.openApkInstaller(context, new File(path));
        if (listener != null) {
            listener.onComplete();
        }
    }

    // 本应用的辅助功能服务是否已打开
    private boolean isServiceEnabled() {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled service components joined by colons; a substring match on the
        // package name accepts any of this app's services.
        return services != null && services.contains(context.getPackageName());
    }
}
