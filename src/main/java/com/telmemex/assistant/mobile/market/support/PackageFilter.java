/*
 * Filters app lists against the packages installed on the device. removeInstalled drops entries
 * whose installed version is at least as new as the listed one. getPackageInfoSafe looks up a
 * single package and returns null instead of throwing.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telmemex.assistant.mobile.market.bean.AppBean;

import java.util.Iterator;
import java.util.List;

/**
 * 判断是否安装过
 */
public class PackageFilter {
	
	/**
	 * 移除已安装且已安装版本不低于该项目版本的项目
	 */
	public static void removeInstalled(Context context, List<AppBean> appBeans) {
		if (appBeans == null || appBeans.size() == 0) {
			return;
		}
		// 移除已安装版本不低于该项目版本的项目
		try {
			PackageManager pm = context.getPackageManager();
			// Entries are removed through the iterator so the list can shrink while it is being
			// walked; the list must therefore support remove.
			for (Iterator<AppBean> iterator = appBeans.iterator(); iterator.hasNext();) {
				AppBean appBean = iterator.next();
				//当来源为3时不过滤
				if("3".equals(appBean.callbackId)){
					
				}else{
					// For a package that is not installed, getPackageInfo throws, and the entry is
					// kept.
					PackageInfo info = null;
					try {
						info = pm.getPackageInfo(appBean.identifier, 0);
					} catch (Exception e) {
						continue;
					}
					if (info == null) {
						continue;
					}
					// versionCode is a string and is parsed here. For example, a listed "12"
					// against installed 12 is removed, while against installed 11 it is kept. A
					// non-numeric value throws, and the outer catch then ends the whole pass,
					// leaving later entries unchecked.
					if (Integer.valueOf(appBean.versionCode) <= info.versionCode) {
						iterator.remove();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static PackageInfo getPackageInfoSafe(String identifier, PackageManager pm) {
		try {
			// Any failure, including a package that is not installed, yields null.
			return pm.getPackageInfo(identifier, 0);
		} catch (Exception e) {
			return null;
		}
	}
}
