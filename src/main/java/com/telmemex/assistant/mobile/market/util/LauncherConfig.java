/*
 * Holds the launcher package this code works with and the broadcast action strings derived from
 * it, all as mutable static fields. setLauncherPackage stores the package. For three recognized
 * package names it builds both actions from that name and sets the matching flag; any other
 * package gets the default actions.
 */
package com.telmemex.assistant.mobile.market.util;

/**
 * 配置桌面
 * 
 * 
 */
public class LauncherConfig {
    /**
     * These defaults apply until setLauncherPackage is called.
     */
    public static String launcherPackage = "com.nd.android.pandahome2";
    public static String downloadStateAction = "com.nd.android.pandahome2_APK_DOWNLOAD_STATE";
    public static String downloadShowAction = "com.nd.android.pandahome2.downloadmanager.SHOW";
    
    /**
     * The flags are only ever set to true, so switching to another package later leaves an earlier
     * flag set.
     */
    public static boolean hasDxhome = false;
    public static boolean hasSmarthome = false;
    public static boolean hasBaidu = false;
    
    public static void setLauncherPackage(String launcherPackage) {
        LauncherConfig.launcherPackage = launcherPackage;
        // A switch on a String throws NullPointerException for null, after the field is already
        // assigned. For example, "com.nd.android.smarthome" yields
        // "com.nd.android.smarthome_APK_DOWNLOAD_STATE" and
        // "com.nd.android.smarthome.downloadmanager.SHOW".
        switch (launcherPackage) {
        case "com.baidu.android.launcher":
            downloadStateAction = LauncherConfig.launcherPackage
                    + "_APK_DOWNLOAD_STATE";
            downloadShowAction = LauncherConfig.launcherPackage
                    + ".downloadmanager.SHOW";
            hasBaidu = true;
            break;
        case "com.nd.android.smarthome":
            downloadStateAction = LauncherConfig.launcherPackage
                    + "_APK_DOWNLOAD_STATE";
            downloadShowAction = LauncherConfig.launcherPackage
                    + ".downloadmanager.SHOW";
            hasSmarthome = true;
            break;
        case "com.dianxinos.dxhome":
            downloadStateAction = LauncherConfig.launcherPackage
                    + "_APK_DOWNLOAD_STATE";
            downloadShowAction = LauncherConfig.launcherPackage
                    + ".downloadmanager.SHOW";
            hasDxhome = true;
            break;
        // An unrecognized package keeps its own name in launcherPackage but gets the default
        // action strings, not ones built from that name.
        default: {
            downloadStateAction = "com.nd.android.pandahome2_APK_DOWNLOAD_STATE";
            downloadShowAction = "com.nd.android.pandahome2.downloadmanager.SHOW";
        }
            break;
        }
    }

}
