package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the push SDK's settings (com.tencent.android.tpush.XGPushConfig): the vendor
 * channel settings are accepted; getToken returns the token that registerPush made on this device.
 */
public class XGPushConfig {
	static final String PREFS = "xg_push";
	static final String KEY_TOKEN = "token";

	public static void enableDebug(Context context, boolean debug) {
	}

	public static void enableOtherPush(Context context, boolean enable) {
	}

	public static void setHuaweiDebug(boolean debug) {
	}

	public static void setMiPushAppId(Context context, String appId) {
	}

	public static void setMiPushAppKey(Context context, String appKey) {
	}

	public static void setMzPushAppId(Context context, String appId) {
	}

	public static void setMzPushAppKey(Context context, String appKey) {
	}

	/**
	 * @return the token, or "" before registerPush
	 */
	public static String getToken(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
	}
}
