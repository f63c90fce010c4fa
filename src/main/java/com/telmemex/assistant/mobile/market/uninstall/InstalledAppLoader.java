/*
 * Builds one AppInfo for each package that the PackageManager reports, with its label, icon,
 * version, package name, source path and file size. System packages are flagged as ignored and all
 * others as selected. Install and update times are filled in only on API 9 and later; otherwise
 * they stay 0.
 */
package com.telmemex.assistant.mobile.market.uninstall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppLoader {
	public static List<AppInfo> loadInstalledApps(Context context) {
		List<AppInfo> apps = new ArrayList<AppInfo>();;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for(PackageInfo packageInfo : packageInfos) {
			AppInfo app = new AppInfo();
			app.setIcon(packageInfo.applicationInfo.loadIcon(pm));
			app.setLabel(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
			app.setVersionName(packageInfo.versionName);
			app.setPackageName(packageInfo.applicationInfo.packageName);
			app.setSourceDir(packageInfo.applicationInfo.sourceDir);
			// The size is the length of the package's source file in bytes, narrowed to an int.
			app.setSize((int)new File(packageInfo.applicationInfo.sourceDir).length());
			if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
				app.setIgnored(true);
			}else{
				app.setSelected(true);
			}
			// The SDK level is read as a string and parsed for every package.
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			//api大于等于9时获取安装及最近更新时间
			if(sdkVersion >= 9) {
				app.setFirstInstallTime(packageInfo.firstInstallTime);
				app.setLastUpdateTime(packageInfo.lastUpdateTime);
			}
			apps.add(app);
		}
		return apps;
	}
}
