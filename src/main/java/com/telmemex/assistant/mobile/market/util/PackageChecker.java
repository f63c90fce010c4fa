/*
 * Tells whether a package name is among the packages the PackageManager reports as installed, by
 * collecting every installed package name into a list and checking membership.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageChecker {
    
    public static boolean hasInstalledPackage(Context context, String packageName){
        
        PackageManager pm = context.getPackageManager();
        // 获得所有已安装应用程序
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        // 将已安装应用程序的包名存入List
        List<String> orgApkFile = new ArrayList();
        if (packs != null) {
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo packageInfo = packs.get(i);
                orgApkFile.add(packageInfo.packageName);
            }
        }
        // A null package list gives false. Each call enumerates all installed packages, unlike
        // ApkUtil.isPackageInstalled, which looks up a single name.
        return orgApkFile.contains(packageName);
    }
}
