package com.xys.shortcut_lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for a small desktop-shortcut library (com.xys.shortcut_lib.b): tells whether the
 * launcher already holds a shortcut with this title.
 */
public class b {
	private static final String[] AUTHORITIES = { "com.android.launcher3.settings",
			"com.android.launcher2.settings", "com.android.launcher.settings" };

	public static boolean a(Context context, String title, Intent intent) {
		for (String authority : AUTHORITIES) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/favorites"),
						new String[] { "title" }, "title=?", new String[] { title }, null);
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			} catch (Exception e) {
				// this launcher is absent or does not let us read
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}
}
