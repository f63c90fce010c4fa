/*
 * Starts the shared plugin framework for all ad facades, calling start only until one start
 * succeeds. The method is synchronized, so concurrent init calls cannot both start it.
 */
package com.zensalio.ads;

import android.content.Context;

import com.zensalio.bundle.FrameworkFactory;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

public class FrameworkAdsManager {
	private static boolean bRunStart = false;
	public synchronized static FrameworkInstance getFrameworkInstanceAndStart(Context context, boolean isDebug) {
		FrameworkInstance frameworkInstance = FrameworkFactory.getInstance();
		try {
			if (!bRunStart) {
				frameworkInstance.start(null, context, null, isDebug);
			}
			bRunStart = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The flag stays false after a failed start, so the next call retries start; this
			// caller gets null.
			frameworkInstance = null;
		}
		return frameworkInstance;
	}
}
