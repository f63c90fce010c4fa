package com.android.dynamic.plugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the plug-in host's PendingIntent helper (com.android.dynamic.plugin.PluginPendingIntentHelper):
 * the app runs on its own here, so it returns the PendingIntent the platform makes.
 */
public class PluginPendingIntentHelper {
	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}
}
