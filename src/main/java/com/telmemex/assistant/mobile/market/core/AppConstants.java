/*
 * Holds the market's shared server hosts, millisecond spans and storage directories as mutable
 * statics. Every directory field is rootDir plus a fixed suffix, and setRootDir rebuilds them
 * together; assigning rootDir alone would leave the others under the old root. DeviceInfo.init
 * calls setRootDir with the app's files directory when external storage is not mounted.
 */
package com.telmemex.assistant.mobile.market.core;

import android.os.Environment;

public class AppConstants {

    public static String tHost = "http://t.appstore.example";

    public static String bbxHost = "http://api.appstore.example";

    public static String bbxDataHost = "http://data.appstore.example";

    public static String appUpdateHost = "http://appupdate.appstore.example";

    public static String sjUpdateHost = "http://selfupdate.appstore.example";

    public static String resSearchHost = "http://search.appstore.example";

    public static String suggestionHost = "http://suggestion.appstore.example";

    public static String recommendHost = "http://recommend.appstore.example";

    public static String pandaPackage = "com.nd.android.pandahome2";

    public static String accountId = "012345678901";

    /**
     * Each span builds on the one before it as a long: minuteMillis is 60,000, hourMillis
     * 3,600,000, dayMillis 86,400,000 and weekMillis 604,800,000.
     */
    public static long secondMillis = 1000;

    public static long minuteMillis = 60 * secondMillis;

    public static long hourMillis = 60 * minuteMillis;

    public static long dayMillis = 24 * hourMillis;

    public static long halfDayMillis = 12 * hourMillis;

    public static long weekMillis = 7 * dayMillis;

    /**
     * A month is a fixed 30 days, or 2,592,000,000 ms, which is already beyond the int range.
     * yearMillis is 12 such months, so 360 days rather than 365.
     */
    public static long monthMillis = 30 * dayMillis;

    public static long yearMillis = 12 * monthMillis;


    /**
     * Computed once at class load from the external storage directory, before DeviceInfo.init can
     * check whether that storage is mounted.
     */
    public static String rootDir = Environment.getExternalStorageDirectory() + "/91market";

    public static String jsonDir = rootDir + "/json/";

    public static String imageDir = rootDir + "/image/";

    public static String hotkeyDir = rootDir + "/hotkey/";

    public static String cacheHttpDir = rootDir + "/cachehttp/";

    public static String tempDir = rootDir + "/temp/";

    public static String userImageDir = rootDir + "/image/user/";

    public static String tempImageDir = rootDir + "/image/temp/";

    public static String cacheDir = rootDir + "/cache/";

    /**
     * NPK packages are unpacked into NPK_DIR + resId + "/".
     */
    public static String NPK_DIR = rootDir + "/npk/";

    /**
     * Icon paths that start with this are files on this device, not urls.
     */
    public static String LOCAL_FILE_PREFIX = "/";

    /**
     * Cache files older than ten times this are deleted at start.
     */
    public static long expireInterval = dayMillis;


    /**
     * Any new directory field derived from rootDir has to be rebuilt here as well, or it keeps
     * pointing at the previous root.
     */
    public static void setRootDir(String rootDir){
        AppConstants.rootDir = rootDir;
        jsonDir = AppConstants.rootDir + "/json/";
        imageDir = AppConstants.rootDir + "/image/";
        hotkeyDir = AppConstants.rootDir + "/hotkey/";
        cacheHttpDir = AppConstants.rootDir + "/cachehttp/";
        tempDir = AppConstants.rootDir + "/temp/";
        userImageDir = AppConstants.rootDir + "/image/user/";
        tempImageDir = AppConstants.rootDir + "/image/temp/";
        cacheDir = AppConstants.rootDir + "/cache/";
        NPK_DIR = AppConstants.rootDir + "/npk/";
    }


}
