/*
 * Wraps one named SharedPreferences file. Each call takes a Context, opens the file under the
 * instance's name in mode 0, and reads or writes a single boolean or string key.
 */
package com.zensalio.bsf.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	/**
	 * Kept when the constructor receives a null or empty name.
	 */
	public String name = "common";

	public Preferences(String name) {

		if (!StringUtils.isEmpty(name))
			this.name = name;

	}

	public final boolean putBoolean(Context context, String key, final boolean b) {

		SharedPreferences preferences = context.getSharedPreferences(this.name, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, b);

		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();

	}

	public final boolean getBoolean(Context context, String key) {

		SharedPreferences preferences = context.getSharedPreferences(this.name, 0);

		// A missing key reads as true, not false.
		return preferences.getBoolean(key, true);

	}

	public final boolean putString(Context context, String key, String str) {

		SharedPreferences preferences = context.getSharedPreferences(this.name, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, str);

		return editor.commit();

	}

	public final String getString(Context context, String key) {

		SharedPreferences preferences = context.getSharedPreferences(this.name, 0);

		// A missing key reads as null.
		return preferences.getString(key, null);

	}

}
