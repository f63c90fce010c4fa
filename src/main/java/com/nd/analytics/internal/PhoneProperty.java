package com.nd.analytics.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.TimeZone;

/**
 * Facts about the phone and the app that every upload carries.
 */
public class PhoneProperty {

	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) Constant.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The Android id of the device, "" when there is none.
	 */
	public static String getCUID() {
		String id = Settings.Secure.getString(Constant.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getAppVersion() {
		try {
			return Constant.appContext.getPackageManager()
					.getPackageInfo(Constant.appContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Offset of the local time zone from UTC, in hours.
	 */
	public static int getTimeZone() {
		return TimeZone.getDefault().getRawOffset() / 3600000;
	}

	/**
	 * True on a mobile network that goes through an operator proxy (WAP).
	 */
	@SuppressWarnings("deprecation")
	public static boolean needSetProxy(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		return !TextUtils.isEmpty(Proxy.getDefaultHost());
	}
}
