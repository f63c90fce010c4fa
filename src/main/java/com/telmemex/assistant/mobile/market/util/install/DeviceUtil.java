/*
 * Static helpers that report device and app facts: CPU ABIs, telephony identifiers, model, SDK
 * level and release name, this package's own version, network, storage and screen state, and
 * system properties. It also compares version strings. Most methods query the platform on every
 * call. getMiuiVersion keeps its result in two static fields, and getCachedVersionCode stores a
 * version code through PrefsHelper so that isSameVersion can detect an upgrade.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.telmemex.assistant.mobile.market.util.FLAnalytics;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceUtil {

	public static String launcherPackage = "com.nd.android.pandahome2";
	/**
	 * Set before the property is read, so a null result is cached too and never read again.
	 */
	private static boolean miuiChecked = false;
	private static String miuiVersion = null;

	/**
	 * 获取硬件架构
	 */
	public static String getCpuAbi() {
		// Joins the primary ABI and CPU_ABI2 with a comma, for example "armeabi-v7a,armeabi".
		// CPU_ABI2 is read by reflection, so an SDK without it just omits the second part. A blank
		// primary becomes "", which can give ",armeabi".
		String cpuAbi1 = android.os.Build.CPU_ABI;
		if (null == cpuAbi1 || cpuAbi1.trim().length() == 0) {
			cpuAbi1 = "";
		}

		String cpuAbi2 = null;
		try {
			Field field = android.os.Build.class.getField("CPU_ABI2");
			cpuAbi2 = field.get(null).toString();
			if (null == cpuAbi2 || cpuAbi2.trim().length() == 0) {
				cpuAbi2 = null;
			}
		}
		catch (Exception ex) {
		}
		if (null != cpuAbi2) {
			cpuAbi1 = cpuAbi1 + "," + cpuAbi2;
		}
		return cpuAbi1;
	}

	/**
	 * Returns "" when the platform reports no device ID.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null)
			imei = "";
		return imei;
	}

	public static String getImsi(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		if (imsi == null)
			imsi = "";
		return imsi;
	}

	// 手机型号
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * 生产厂商
	 */
	public static String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * 获得sdk版本
	 */
	public static int getSdkVersion() {
		// Falls back to 7 when Build.VERSION.SDK cannot be parsed.
		int i;
		try {
			i = Integer.parseInt(android.os.Build.VERSION.SDK);
		}
		catch (Exception e) {
			e.printStackTrace();
			i = 7;
		}
		return i;
	}

	/**
	 * 获得android 版本
	 */
	public static String getAndroidVersion() {
		// Maps known API levels to release names, such as level 15 to "4.0.3", and returns
		// Build.VERSION.RELEASE for other levels. If SDK cannot be parsed, the "2.2" default
		// stays.
		String res = "2.2";
		try {
			int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
			switch (sdkVersion) {
				case Build.VERSION_CODES.DONUT:
					res = "1.6";
					break;
				case Build.VERSION_CODES.CUPCAKE:
					res = "1.5";
					break;
				case Build.VERSION_CODES.ECLAIR:
					res = "2.0";
					break;
				case Build.VERSION_CODES.ECLAIR_0_1:
					res = "2.0.1";
					break;
				case Build.VERSION_CODES.ECLAIR_MR1:
					res = "2.1";
					break;
				case Build.VERSION_CODES.FROYO:
					res = "2.2";
					break;
				case Build.VERSION_CODES.GINGERBREAD:
					res = "2.3";
					break;
				case Build.VERSION_CODES.GINGERBREAD_MR1:
					res = "2.3.3";
					break;
				case Build.VERSION_CODES.HONEYCOMB:
					res = "3.0";
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR1:
					res = "3.1";
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR2:
					res = "3.2";
					break;
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
					res = "4.0";
					break;
				case 15:
					res = "4.0.3";
					break;
				case Build.VERSION_CODES.JELLY_BEAN:
					res = "4.1";
					break;
				case Build.VERSION_CODES.JELLY_BEAN_MR1:
					res = "4.2";
					break;
				case Build.VERSION_CODES.JELLY_BEAN_MR2:
					res = "4.3";
					break;
				case Build.VERSION_CODES.KITKAT_WATCH:
					res = "4.4";
					break;
				case Build.VERSION_CODES.KITKAT:
					res = "4.4";
					break;
				case Build.VERSION_CODES.LOLLIPOP:
					res = "5.0";
					break;

				default:
					res = android.os.Build.VERSION.RELEASE;
			}
		}
		catch (Exception e) {

		}

		return res;
	}

	/**
	 * Reads this app's own package; returns "" if the lookup fails.
	 */
	public static String getVersionName(Context context) {
		String versionName;

		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_INSTRUMENTATION).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getVersionCode(Context context) {
		int versionCode;

		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_INSTRUMENTATION).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Compares this app's own package name with a fixed name; it does not look at other installed
	 * packages.
	 */
	public static boolean isDianxinLauncher(Context context) {
		try {
			String packageName = context.getPackageName();
			if (TextUtils.isEmpty(packageName))
				return false;
			else if ("com.dianxinos.dxhome".equals(packageName)) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isSmartHomeLauncher(Context context) {
		try {
			String packageName = context.getPackageName();
			if (TextUtils.isEmpty(packageName))
				return false;
			else if ("com.nd.android.smarthome".equals(packageName)) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isBaiduLauncher(Context context) {
		try {
			String packageName = context.getPackageName();
			if (TextUtils.isEmpty(packageName))
				return false;
			else if ("com.baidu.android.launcher".equals(packageName)) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * True only when an active network exists and is both available and connected.
	 */
	public static synchronized boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		boolean netStat = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				netStat = true;
			}

		}
		return netStat;
	}

	/**
	 * Unlike isNetworkAvailable, it checks only availability, not the connected state, before
	 * testing for the Wi-Fi type.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context == null)
			return false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable()) {
					return false;
				}
			}
			else {
				return false;
			}
			return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Puts the shorter side first whatever the orientation, so a 1920x1080 landscape display gives
	 * "1080*1920".
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		int wxhX = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		int wxhY = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
		String wxh = wxhX + "*" + wxhY;
		return wxh;
	}

	public static int[] getScreenSizeArray(Context context) {
		int[] wxh = new int[2];
		if (wxh[0] != 0)
			return wxh;
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		// Same ordering as getScreenSize: index 0 is the shorter side and index 1 the longer.
		wxh[0] = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		wxh[1] = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
		return wxh;
	}

	/**
	 * The property is read at most once per process, while every call logs the cached value at
	 * error level.
	 */
	public static String getMiuiVersion() {
		if (!miuiChecked) {
			miuiChecked = true;
			miuiVersion = DeviceUtil.getSystemProperty("ro.miui.ui.version.code");
		}
		Log.e("getMiuiVersion", "" + miuiVersion);
		return miuiVersion;
	}

	/**
	 * Runs getprop in a child process and returns the first output line. It returns null on
	 * IOException, and also when there is no output, since readLine then returns null.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			line = input.readLine();
			input.close();
			p.destroy();
		}
		catch (IOException ex) {
			return null;
		}
		return !"".equals(line) ? line : null;
	}

	/**
	 * 获取缓存版本号
	 */
	public static int getCachedVersionCode(Context context) {

		// -1 means nothing is stored yet; the current code is then saved, so the first stored
		// value is kept across later upgrades.
		int versionCode = PrefsHelper.getResidentFlag(context);
		if (versionCode == -1) {
			versionCode = DeviceUtil.getVersionCode(context);
			PrefsHelper.setResidentFlag(context, versionCode);
		}
		return versionCode;
	}

	/**
	 * 判断是否升级新版本
	 */
	public static boolean isSameVersion(Context context) {
		// true 是旧版本
		if (getCachedVersionCode(context) == getVersionCode(context)) {
			return true;
		}
		else {
			return false;
		}
	}

	public static String getChannel(Context context) {

		return FLAnalytics.getChannel(context);

	}

	/**
	 * 判断新版本号高低
	 * 
	 * @return true if newVersion is lower than oldVersion
	 */
	public static boolean isVersionLower(String oldVersion, String newVersion) {

		// Strips one leading "v" or "V", splits on dots and compares the parts as integers from
		// left to right. For example, old "1.10" and new "1.9" give 9 < 10, so true. Old "1.2.3"
		// and new "1.2" match on both parts and the new string is shorter, so true. Null, blank or
		// non-numeric input returns false.
		if (newVersion == null || oldVersion == null) {
			return false;
		}
		if (newVersion.toLowerCase().startsWith("v")) {
			newVersion = newVersion.substring(1, newVersion.length());
		}
		if (oldVersion.toLowerCase().startsWith("v")) {
			oldVersion = oldVersion.substring(1, oldVersion.length());
		}

		if (newVersion.trim().length() == 0 || oldVersion.trim().length() == 0) {
			return false;
		}

		try {
			List<String> is = splitString(newVersion.trim(), '.');
			List<String> old = splitString(oldVersion.trim(), '.');
			for (int i = 0; i < is.size(); i++) {

				// The new version has more parts than the old and all parts so far are equal, so
				// it counts as not lower: "1.2.1" against "1.2" is false.
				if (i > old.size() - 1) {
					return false;
				}
				int strInt = Integer.parseInt(is.get(i).trim());
				int oldInt = Integer.parseInt(old.get(i).trim());
				if (strInt < oldInt) {
					return true;
				}
				else if (strInt > oldInt) {
					return false;
				}
			}
			if (is.size() < old.size()) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Splits a string into a list at each delimiter character.
	 */
	private static List<String> splitString(String str, char delim) {
		// Keeps empty pieces between or before delimiters ("1..2" gives "1", "", "2") but drops a
		// trailing one ("1.2." gives "1", "2").
		List<String> list = new ArrayList<String>();
		char ch[] = str.toCharArray();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ch.length; i++) {
			if (delim == ch[i]) {
				list.add(buf.toString());
				buf = new StringBuffer();
			}
			else {
				buf.append(ch[i]);
			}
		}
		if (buf.length() > 0) {
			list.add(buf.toString());
		}
		return list;
	}
}
