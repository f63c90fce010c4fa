package com.baidu.crabsdk;

import android.content.Context;

/**
 * Stand-in for a crash-report service's SDK (com.baidu.crabsdk.CrabSDK), not rebuilt here: it
 * accepts the calls.
 */
public class CrabSDK {
	public static void init(Context context, String appKey) {
	}

	public static void onResume(Context activity) {
	}

	public static void onPause(Context activity) {
	}
}
