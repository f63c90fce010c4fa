/*
 * Hands out one shared Preferences per name, creating and storing it on the first request.
 */
package com.zensalio.bsf.util;

import java.util.HashMap;
import java.util.Map;

public final class PreferencesCache {

	static Map<String, Preferences> cache = new HashMap<String, Preferences>();

	public synchronized final static Preferences getInstance(String prefName) {

		if (cache == null) {
			cache = new HashMap<String, Preferences>();
		}

		// A null name is stored under the null key but builds a Preferences named "common", which
		// is a separate instance from the one for "common".
		Preferences prefs = cache.get(prefName);
		if (prefs == null) {
			synchronized (Preferences.class) {
				prefs = cache.get(prefName);
				if (prefs == null) {
					prefs = new Preferences(prefName);
					cache.put(prefName, prefs);
				}
			}
		}

		return prefs;

	}

}
