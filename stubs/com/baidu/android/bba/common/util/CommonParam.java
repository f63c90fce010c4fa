package com.baidu.android.bba.common.util;

import android.content.Context;

import com.sdk.common.util.NetworkUtils;

/**
 * Stand-in for a statistics service's device-id helper (com.baidu.android.bba.common.util.CommonParam):
 * the device id made from this device's own identifiers.
 */
public class CommonParam {
	public static String a(Context context) {
		return NetworkUtils.getCuid(context);
	}
}
