package com.common.net;

import android.content.Context;

/**
 * Stand-in for the statistics SDK's device and network helper (com.common.net.NetworkUtils),
 * answered from the platform through the ad SDK stand-in.
 */
public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		return com.sdk.common.util.NetworkUtils.isNetworkConnected(context);
	}

	public static boolean isWifi(Context context) {
		return com.sdk.common.util.NetworkUtils.isWifi(context);
	}

	public static String getImei(Context context) {
		return com.sdk.common.util.NetworkUtils.getImei(context);
	}

	public static String getImsi(Context context) {
		return com.sdk.common.util.NetworkUtils.getImsi(context);
	}

	public static String getDuid(Context context) {
		return com.sdk.common.util.NetworkUtils.getCuid(context);
	}
}
