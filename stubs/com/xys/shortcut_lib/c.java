package com.xys.shortcut_lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Stand-in for a small desktop-shortcut library (com.xys.shortcut_lib.c): asks the launcher to
 * make a shortcut with the INSTALL_SHORTCUT broadcast.
 */
public class c {
	public static void a(Context context, Intent target, String title, boolean duplicate, Bitmap icon) {
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		intent.putExtra("duplicate", duplicate);
		context.sendBroadcast(intent);
	}
}
