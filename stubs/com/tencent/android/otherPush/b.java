package com.tencent.android.otherPush;

import android.content.Context;

/**
 * Stand-in for the push SDK's hook for other vendors' push channels
 * (com.tencent.android.otherPush.b), which the app calls in attachBaseContext: there are no
 * other channels here, so it accepts the call.
 */
public class b {
	public static void a(Context context) {
	}
}
