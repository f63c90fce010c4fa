package com.nd.analytics.internal;

import android.content.Context;

import com.nd.analytics.NdAnalyticsSettings;

/**
 * State of the module, set by NdAnalytics.initialize.
 */
public class Constant {
	public static Context appContext;
	/** The channel declared in the manifest. */
	public static String channel = "";
	/** The settings the app initialised the module with. */
	public static NdAnalyticsSettings customParamBuilder = new NdAnalyticsSettings();
	/** Start time of the current session. */
	public static long sessionStart;
}
