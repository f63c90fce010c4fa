package com.sdk.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Stand-in for the ad SDK's set-up entry (com.sdk.base.util.HttpRequest): init and collect write
 * the store that com.sdk.common.util.HttpRequest reads (pid, channel, version).
 */
public class HttpRequest extends com.sdk.common.util.HttpRequest {

	public HttpRequest(String url) {
		super(url);
	}

	public static void init(Context context, int pid, String channel) {
		prefs(context).edit().putInt(KEY_PID, pid).putString(KEY_CHANNEL, channel).commit();
	}

	/**
	 * Records the app's version name, sent as DivideVersion.
	 */
	public static void collect(Context context) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		prefs(context).edit().putString(KEY_DIVIDE_VERSION, info.versionName).commit();
	}
}
