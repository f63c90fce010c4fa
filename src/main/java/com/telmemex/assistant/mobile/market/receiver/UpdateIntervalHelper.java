/*
 * Holds two update intervals in milliseconds, plus helpers that write update bookkeeping to
 * SettingsPrefs. softUpdateInterval starts at 4 hours and is replaced once, when the class loads,
 * by client config entry 1 read as a number of hours that may be fractional: "1.5" gives 1.5 ×
 * hourMillis.
 */
package com.telmemex.assistant.mobile.market.receiver;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.support.ConfigManager;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;

/**
 * Holds the update intervals, counted in AppConstants.hourMillis.
 */
public class UpdateIntervalHelper {
	static long softUpdateInterval = 4L * AppConstants.hourMillis;
	static long thirdAppsUpdateInterval = 24L * AppConstants.hourMillis;
	static {
		String confvTime = ConfigManager.getClientConfig(1);
		try {
			if (!FormatUtils.isBlank(confvTime)) {
				// A value that does not parse throws here; the exception is printed and the 4-hour
				// default stays.
				float times = Float.valueOf(confvTime);
				softUpdateInterval = (long) (times * AppConstants.hourMillis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetSoftUpdateCount(Context context) {
		SettingsPrefs.putInt(context, "KEY_SOFT_UPDATE_NUM", 0);
	}

	public static void recordThirdAppsUpdateTime(Context context) {
		// Stores the current time as the last third-party update time, then refreshes the
		// installed-app updater.
		SettingsPrefs.putLong(context, "third_apps_upate_interal_key", System.currentTimeMillis());
		InstalledAppUpdater.refresh(context);
	}
}
