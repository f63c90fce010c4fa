/*
 * Caches device facts and launcher hand-over values in public static fields, so code can read them
 * without a Context. init fills the display, hardware, telephony, storage and launcher fields from
 * DisplayMetrics, Build, DeviceUtil and StoragePathUtil. Until init runs, the fields hold their
 * declared defaults, such as empty strings, sdkVersion 7 and operatorCode "0". init also moves the
 * AppConstants directories into the app's files directory when external storage is not mounted, so
 * paths read from AppConstants before init may point at external storage.
 */
package com.telmemex.assistant.mobile.market.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.StoragePathUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

    public static String extraInfo = "";

    public static boolean featureEnabled;

    public static boolean featureChecked;

    public static boolean featureActive;

    public static String extraNote = "";

    public static String extraTag = "";

    public static String extraLabel = "";

    public static boolean dianxinLauncher;

    public static boolean smartHomeLauncher;

    public static boolean baiduLauncher;

    public static String androidVersion = "";

    public static int modeCode = 3;

    public static String protocolVersion = "2.0";

    public static String clientVersion = "1.0";

    public static String imei = "";

    public static String imsi = "";

    public static String operatorCode = "0";

    public static String cpuAbi = "";

    public static String model = "";

    public static String screenSize = "";

    public static String brand = "";

    public static int sdkVersion = 7;

    public static String filesDirPath;

    public static String externalStoragePath;

    public static String extraCode = "";

    public static String extraKey = "";

    public static int[] screenSizeArray = new int[2];

    public static Rect screenRect = new Rect(0, 0, 0, 0);

    public static float density;

    public static int widthPixels;

    public static int heightPixels;

    public static int densityDpi;

    public static String extraValue = "";

    public static String extraText = "";

    /**
     * Set when the class loads, not when init runs.
     */
    public static long initTime = System.currentTimeMillis();

    public static List<String> extraList = new ArrayList<String>();

    /**
     * Ids handed over by the launcher that starts the market ("baidu_launcher_cuid", "act_id",
     * "chl" extras).
     */
    public static String cuid = "";

    public static String actId = "";

    public static String channel = "";

    /**
     * True while the settings screen clears the cache.
     */
    public static boolean cacheCleaning;

    /**
     * Who asked for the last update refresh (PandaSpace.requestUpdateData).
     */
    public static String updateFrom = "";

    /**
     * Fields are assigned in an order that later steps rely on: imsi before operatorCode, and
     * filesDirPath before the storage check.
     */
    public static void init(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        density = dm.density;
        densityDpi = dm.densityDpi;
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;

        brand = getBrand();
        androidVersion = DeviceUtil.getAndroidVersion();
        screenSize = DeviceUtil.getScreenSize(context);
        screenSizeArray =  DeviceUtil.getScreenSizeArray(context);

        imei = DeviceUtil.getImei(context);
        imsi = DeviceUtil.getImsi(context);
        cpuAbi = DeviceUtil.getCpuAbi();
        sdkVersion = DeviceUtil.getSdkVersion();

        // getOperatorCode reads the static imsi, so this call has to follow the imsi assignment
        // above; if called earlier it would see the previous value.
        operatorCode = getOperatorCode(context);
        model = DeviceUtil.getModel();

        externalStoragePath = StoragePathUtil.getExternalStoragePath(context);
        filesDirPath = context.getFilesDir().getAbsolutePath();

        dianxinLauncher = DeviceUtil.isDianxinLauncher(context);
        smartHomeLauncher = DeviceUtil.isSmartHomeLauncher(context);
        baiduLauncher = DeviceUtil.isBaiduLauncher(context);

        // When the state is anything other than MEDIA_MOUNTED, such as a removed or shared card,
        // every AppConstants directory is rebuilt under filesDirPath.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)){
            AppConstants.setRootDir(filesDirPath);
        }
    }

    /**
     * Wi-Fi takes precedence over the SIM: with a Wi-Fi connection the method returns "10" before
     * imsi is looked at. An imsi of five characters or fewer, including the initial empty string,
     * returns "0". Otherwise the fourth and fifth characters decide. For an imsi "12301..." they
     * are "01", which gives "31"; "00" or "02" give "53", "03" gives "32", and anything else gives
     * "0".
     */
    static String getOperatorCode(Context context){
        String operator = "0";

        if(DeviceUtil.isWifiConnected(context)){
            operator = "10";
            return operator;
        }

        if(imsi.length()<=5){
            return operator;
        }

        // carrier is taken from the network code digits of the IMSI
        String code =  imsi.substring(3,5);

        if(code.equals("00") || code.equals("02")){
            operator = "53";
        }else if(code.equals("01")){
            operator = "31";
        }else if(code.equals("03")){
            operator = "32";
        }else{
            operator = "0";
        }

        return operator;
    }

    /**
     * Any Throwable raised while reading Build.BRAND is printed, and an empty string is returned
     * instead.
     */
    static String getBrand(){
        try {
            return Build.BRAND;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

}
