/*
 * Groups APK helpers: install delegates through ApkInstaller, and the two checks ask the
 * PackageManager whether a path parses as a package archive or a package name is installed.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;

/**
 * 应用程序相关工具类
 */
public class ApkUtil {

    public static void install(Context context, File file) {
        ApkInstaller.install(context, file);
    }

    /**
     * Returns false for an empty path without touching the PackageManager; otherwise true only
     * when archive info can be read from the file.
     */
    public static boolean isValidApkArchive(Context ctx, String path) {
        boolean result = false;
        if (FormatUtils.isEmpty(path)) {
            return result;
        }
        PackageInfo pInfo = ctx.getPackageManager().getPackageArchiveInfo(
                path, 0);
        result = pInfo != null;
        return result;
    }

    /**
     * 检查当前应用程序是否安装
     * 
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Any exception from the lookup, such as a name-not-found, is treated as not installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            Log.i("", "isApkDontInstall: " + packageName);
            return false;
        }
    }

}
