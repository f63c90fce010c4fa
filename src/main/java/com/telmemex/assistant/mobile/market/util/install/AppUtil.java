/*
 * Builds and caches a list of ApkBean records for installed apps that have a launcher entry and
 * whose code is not under /system/. The first getAllApps call asks queryAppPackages for the signed
 * PackageInfo of each launcher activity's package, then fillAppInfos turns each one into a bean
 * and InstalledMd5Cache.updateMd5s is called on the list. Sizes and labels are filled later in the
 * background by loadDetailsAsync. updateApp and removeApp edit that same shared list in place, so
 * any code iterating it must synchronize on the list, as the methods here do.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.cache.InstalledMd5Cache;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppUtil {

	private static List<ApkBean> appList = null;
	/**
	 * Null until the first getAllApps call, then the one shared synchronized list returned by
	 * getAllApps, getApps and findApp.
	 */
	private static List<ApkBean> appCache = null;
	/**
	 * Used only when queryAppPackages is called with combineSystemApp true; entries are matched
	 * exactly against PackageInfo.packageName.
	 */
	private static String[] systemPackageNames = new String[] {
		new String("com.android.soundrecorder"),
		new String("com.android.sdksetup"),
		new String("com.android.launcher"),
		new String("com.android.defcontainer"),
		new String("com.android.quicksearchbox"),
		new String("com.android.contacts"),
		new String("com.android.inputmethod.latin"),
		new String("com.android.phone"),
		new String("com.android.calculator2"),
		new String("com.android.htmlviewer"),
		new String("com.android.browser"),
		new String("com.android.customlocale"),
		new String("com.android.music"),
		new String("com.android.netspeed"),
		new String("com.example.android.livecubes"),
		new String("com.android.providers.downloads.ui"),
		new String("com.android.providers.userdictionary"),
		new String("com.android.inputmethod.pinyin"),
		new String("android.tts"),
		new String("com.android.mms"),
		new String("com.android.providers.media"),
		new String("com.android.certinstaller"),
		new String("com.example.android.apis"),
		new String("com.android.fallback"),
		new String("com.android.gesture.builder"),
		new String("com.android.gallery"),
		new String("com.android.settings"),
		new String("com.android.providers.contacts"),
		new String("com.android.protips"),
		new String("com.android.providers.applications"),
		new String("com.android.providers.drm"),
		new String("com.example.android.softkeyboard"),
		new String("com.android.systemui"),
		new String("com.android.term"),
		new String("com.android.wallpaper.livepicker"),
		new String("com.android.speechrecorder"),
		new String("com.android.development"),
		new String("com.android.packageinstaller"),
		new String("com.android.providers.telephony"),
		new String("com.android.providers.subscribedfeeds"),
		new String("com.android.camera"),
		new String("com.svox.pico"),
		new String("jp.co.omronsoft.openwnn"),
		new String("com.android.email"),
		new String("com.android.deskclock"),
		new String("com.android.spare_parts"),
		new String("com.android.providers.settings"),
		new String("com.android.providers.downloads"),
		new String("com.android.server.vpn") };

	/**
	 * Hashes the char-string form of the first signing certificate with MD5 and returns 32
	 * lowercase hex characters. Returns null if pi is null or if anything throws, for example when
	 * the PackageInfo carries no signatures.
	 */
	public static String getSignatureMd5(PackageInfo pi) {
		String key = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			if (pi != null) {
				md5.update(pi.signatures[0].toCharsString().getBytes());
				byte digest[] = md5.digest();
				final char[] hexArray = {
						'0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
				final StringBuilder hex = new StringBuilder(2 * digest.length);
				for (byte b : digest) {
					// Each byte becomes two characters, high nibble first; the masks drop the sign
					// bits, so byte 0xA5 (-91) gives 'a' then '5'.
					hex.append(hexArray[(b & 0xF0) >>> 4]);
					hex.append(hexArray[b & 0x0F]);
				}
				key = hex.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Returns "-1" for null or input shorter than 32 characters. Otherwise it takes characters 8
	 * to 23, reads the first 8 and the last 8 as two unsigned hex numbers, adds them, and keeps
	 * the low 32 bits as a decimal string. For example, "0000000100000002" gives 1 + 2 = "3", and
	 * two halves of ffffffff give 0x1FFFFFFFE masked to "4294967294". A non-hex character throws
	 * NumberFormatException.
	 */
	public static String hexToLongId(String hex) {
		if (hex == null || hex.length() < 32) {
			return "-1";
		}
		hex = hex.substring(8, 24);
		long low = 0L;
		for (int i = 0; i < 8; i++) {
			low = low * 16L + Integer.parseInt(hex.substring(i, i + 1), 16);
		}
		long high = 0L;
		for (int i = 8; i < hex.length(); i++) {
			high = high * 16L + Integer.parseInt(hex.substring(i, i + 1), 16);
		}
		return String.valueOf((low + high) & 0xFFFFFFFFL);
	}

	/**
	 * Makes one bean per PackageInfo and appends it under the list's lock. appName starts as the
	 * package name and is replaced later by the label from the async detail pass.
	 */
	private static void fillAppInfos(Context context, List<PackageInfo> pkgs, List<ApkBean> appList) {
		android.content.pm.ApplicationInfo app_info;
		ApkBean app;
		PackageManager pm = context.getPackageManager();
		for (PackageInfo pi : pkgs) {
			app_info = pi.applicationInfo;
			app = new ApkBean();
			app.pkgName = app_info.packageName;
			app.appName = app_info.packageName;
			app.packageInfo = pi;
			try {
				// On lookup failure versionName stays null here and is turned into "" below, while
				// versionCode falls back to 0.
				app.versionName = (pm.getPackageInfo(app_info.packageName, 0)).versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			try {
				app.versionCode = (pm.getPackageInfo(app_info.packageName, 0)).versionCode;
			}
			catch (PackageManager.NameNotFoundException e) {
				app.versionCode = 0;
			}
			try {
				// Also catches the NumberFormatException from hexToLongId; on any failure referer
				// is left unset.
				app.referer = hexToLongId(getSignatureMd5(pi));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (app.versionName == null)
				app.versionName = "";
			synchronized (appList) {
				appList.add(app);
			}
		}
		// Starts the background pass over the whole list, including beans that were already in it.
		loadDetailsAsync(appList, context);
	}

	/**
	 * On a cached worker thread, refreshes or adds the bean for one package in the shared cache. A
	 * package that is neither cached nor installed is ignored. A cached bean whose package can no
	 * longer be found is left unchanged. Unlike fillAppInfos, it sets no referer and loads details
	 * on this thread without dispatching an event.
	 */
	public static void updateApp(final String packageName, final Context context) {
		ThreadUtils.executeCached(new Runnable() {

			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(packageName) || context == null) {
						return;
					}
					// May build the whole cache on this worker thread if no earlier call has done
					// so.
					List<ApkBean> apps = getApps(context, false);
					ApkBean old = null;
					synchronized (apps) {
						for (ApkBean b : apps) {
							// The loop does not stop on a match, so with duplicate entries the
							// last one is updated.
							if (b.pkgName.equals(packageName)) {
								old = b;
							}
						}
					}
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = null;
					try {
						pi = pm.getPackageInfo(packageName, 0);
					}
					catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (old == null) {
						if (pi == null) {
							return;
						}
						// 没找到,直接new一个出来
						old = new ApkBean();
						old.pkgName = packageName;
						synchronized (apps) {
							apps.add(old);
						}
					}
					if (pi != null) {
						android.content.pm.ApplicationInfo app_info = pi.applicationInfo;
						old.pkgName = app_info.packageName;
						old.appName = app_info.packageName;
						old.packageInfo = pi;
						try {
							old.versionName = (pm.getPackageInfo(app_info.packageName, 0)).versionName;
						}
						catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						try {
							old.versionCode = (pm.getPackageInfo(app_info.packageName, 0)).versionCode;
						}
						catch (PackageManager.NameNotFoundException e) {
							old.versionCode = 0;
						}
						if (old.versionName == null)
							old.versionName = "";
						loadAppDetails(old, context);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stores the APK file's size as a formatted string such as "1.2 MB" in the signature field. It
	 * then sets appName to the app's label, with non-breaking spaces turned into normal spaces and
	 * trimmed. Any failure is logged and leaves the earlier values.
	 */
	private static void loadAppDetails(ApkBean app, Context context) {
		try {
			app.signature = (android.text.format.Formatter.formatFileSize(
					context, new File(app.packageInfo.applicationInfo.sourceDir).length()));
			PackageManager pm = context.getPackageManager();
			app.appName = (app.packageInfo.applicationInfo.loadLabel(pm).toString().replaceAll(
					"\u00A0", " ").trim());
		}
		catch (Exception e) {
			Logger.error("SoftUtil", e.getMessage());
		}
	}

	/**
	 * Removes every cached bean whose pkgName matches. Both getApps calls return the same appCache
	 * list, and any exception is ignored.
	 */
	public static void removeApp(String packageName, Context context) {
		try {
			List<ApkBean> appList = getApps(context, false);
			synchronized (appList) {
				Iterator<ApkBean> ite = appList.iterator();
				while (ite.hasNext()) {
					ApkBean bean = ite.next();
					if (bean.pkgName.equals(packageName)) {
						ite.remove();
					}
				}
			}
			List<ApkBean> appAllList = getApps(context, true);
			synchronized (appList) {
				Iterator<ApkBean> iteAll = appAllList.iterator();
				while (iteAll.hasNext()) {
					ApkBean bean = iteAll.next();
					if (bean.pkgName.equals(packageName)) {
						iteAll.remove();
					}
				}
			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the first bean with a matching pkgName, or null; if no cache exists yet, it is built
	 * on the calling thread.
	 */
	public static ApkBean findApp(Context context, String pkgName) {
		List<ApkBean> apps = getApps(context, true);
		synchronized (apps) {
			for (ApkBean b : apps) {
				if (b.pkgName.equals(pkgName))
					return b;
			}
		}
		return null;
	}

	/**
	 * The class-wide lock lets only one thread build the cache. The build runs the package queries
	 * on the caller's thread and returns before labels and sizes are loaded. An empty result is
	 * still cached, so later calls never query again.
	 */
	public synchronized static List<ApkBean> getAllApps(Context context) {
		if (appCache == null) {
			appCache = Collections.synchronizedList(new ArrayList<ApkBean>());
			List<PackageInfo> pkgs = queryAppPackages(context, false);
			fillAppInfos(context, pkgs, appCache);
			InstalledMd5Cache.updateMd5s(context, appCache);
		}

		return appCache;
	}

	/**
	 * combineSystemApp is ignored; every caller gets the same cache that getAllApps built without
	 * the name list.
	 */
	public synchronized static List<ApkBean> getApps(Context context, boolean combineSystemApp) {

		return getAllApps(context);
	}

	// Loads file size and label of each app in the background, then dispatches event 15.
	private static void loadDetailsAsync(final List<ApkBean> appList, final Context context) {
		// Holds the list's lock for the whole pass, so findApp, removeApp and the lookups in
		// updateApp block until it finishes.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					synchronized (appList) {
						for (ApkBean app : appList) {
							loadAppDetails(app, context);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread, and the event is sent even if the pass
				// threw partway.
				EventCenter.dispatch(15);
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Returns an empty list instead of null when the query fails.
	 */
	public static List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
		List<ResolveInfo> apps = null;
		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			apps = pm.queryIntentActivities(mainIntent, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (apps == null)
			apps = new ArrayList<ResolveInfo>();
		return apps;
	}

	/**
	 * Adds one PackageInfo per launcher activity, so a package with two launcher activities
	 * appears twice; packages whose lookup throws are skipped. With combineSystemApp true it drops
	 * names in systemPackageNames, otherwise it drops packages installed under /system/.
	 */
	private static List<PackageInfo> queryAppPackages(Context context, boolean combineSystemApp) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = new ArrayList<PackageInfo>();
		List<ResolveInfo> apps = queryLauncherActivities(pm);
		for (ResolveInfo app : apps) {
			try {
				PackageInfo pi = pm.getPackageInfo(app.activityInfo.packageName,
						PackageManager.GET_SIGNATURES);
				if (pi != null) {
					packages.add(pi);
				}
			}
			catch (Exception e) {
			}
		}
		List<PackageInfo> ret = Collections.synchronizedList(new ArrayList<PackageInfo>());
		if (packages == null)
			return ret;

		if (combineSystemApp) {
			final List<String> pks = Arrays.asList(systemPackageNames);
			for (PackageInfo pi : packages) {
				if (!pks.contains(pi.packageName)) {
					ret.add(pi);
				}
			}
		}
		else {
			for (PackageInfo packageinfo : packages) {
				// For example, sourceDir "/system/app/Foo.apk" is dropped and
				// "/data/app/foo-1.apk" is kept.
				if (!packageinfo.applicationInfo.sourceDir.startsWith("/system/")) {
					ret.add(packageinfo);
				}
			}
		}
		return ret;
	}
}
