/*
 * Reads and writes values in the private "market_settings" SharedPreferences file, and holds
 * in-memory setting values in public static fields. Nothing in this class loads those fields from
 * the file. Each put commits synchronously, so it blocks the calling thread until the write is
 * done.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置项的存取，及各设置项的默认值
 */
public class SettingsPrefs {

    /**
     * Every accessor uses this name, so changing it makes the settings stored earlier unreachable.
     */
    private static final String PREFS_NAME = "market_settings";

    /** NOTIFY_LARGE_WITHOUT_WIFI：非WiFi下载大文件时提示 */
    public static boolean showTips = true;

    /** GPRS_DOWNLOAD_MAXSIZE：非WiFi下提示的文件大小(MB)，取 0、5、10、50 之一 */
    public static Float thresholdPercent = Float.valueOf(10);

    /** AUTO_UPDATE：提示可更新的软件 */
    public static boolean notifyEnabled = true;

    /** AUTO_INSTALL：辅助功能自动安装 */
    public static boolean autoInstall = false;

    /** DELETE_AFTER_INSTALLED：安装后删除安装包 */
    public static boolean wifiOnlyDownload = false;

    /** SAVE_FLOW_MODE：省流量模式(非WiFi不加载图片) */
    public static boolean silentUpdate = false;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit returns whether the write succeeded, and that result is discarded here.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * If the key was stored with another type, SharedPreferences throws ClassCastException instead
     * of returning defValue.
     */
    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }
}
