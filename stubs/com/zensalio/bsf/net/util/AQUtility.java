package com.zensalio.bsf.net.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the async HTTP helper's thread utility (a copy of AQuery's AQUtility kept in this
 * package).
 */
public class AQUtility {
	private static Handler handler;

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static synchronized void post(Runnable run) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(run);
	}
}
