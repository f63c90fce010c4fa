package com.solvelia.app.dis;

import android.content.Context;

/**
 * Stand-in for a distribution-statistics SDK (com.solvelia.app.dis.AppDistributionStatManager),
 * not rebuilt here: it accepts the start-up call.
 */
public class AppDistributionStatManager {
	public static void a(Context context, int versionCode, String channel) {
	}
}
