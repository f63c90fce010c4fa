package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for a statistics service's SDK (com.baidu.mobstat.StatService), not rebuilt here: it
 * accepts the calls.
 */
public class StatService {
	public static void setDebugOn(boolean on) {
	}

	public static void setAppKey(String appKey) {
	}

	public static void setStartType(boolean autoTrace) {
	}

	public static void autoTrace(Context context) {
	}

	public static void setAppChannel(Context context, String channel, boolean save) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
