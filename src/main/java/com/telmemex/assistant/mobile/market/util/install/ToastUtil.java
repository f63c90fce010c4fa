/*
 * Thin wrappers that show a toast by resource ID or text, or cancel it, through BackGroundToast.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;

import com.telmemex.assistant.mobile.market.widget.BackGroundToast;

public class ToastUtil {

	public static void showToast(Context context, int resId) {
		BackGroundToast.getInstance(context, resId).show();
	}

	public static void showToast(Context context, String msg) {
		BackGroundToast.getInstance(context, msg).show();
	}

	public static void cancelToast() {
		BackGroundToast.cancel();
	}
}
