package com.telmemex.assistant.mobile.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

/**
 * Product id and key of this client, read from the installed package by init.
 */
public class AppConfig {

    public static int versionCode;

    /**
     * The "APP_KEY" meta-data of the application, or "" when the manifest has none.
     */
    public static String appKey = "";

    public static void init(Context context) {
        versionCode = DeviceUtil.getVersionCode(context);
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("APP_KEY") != null) {
                appKey = String.valueOf(info.metaData.get("APP_KEY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
