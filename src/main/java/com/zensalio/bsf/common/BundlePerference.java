/*
 * Static helpers over the preference store named bunlde_preference, fetched from PreferencesCache
 * on every call, that hold a bundle state string and a flag for loading local APKs. When the cache
 * returns no store, the setters do nothing, getBundleState returns null and isLoadLocalApk returns
 * true.
 */
package com.zensalio.bsf.common;

import android.content.Context;

import com.zensalio.bsf.util.Preferences;
import com.zensalio.bsf.util.PreferencesCache;

public class BundlePerference {
    /**
     * Saved data is found by this exact name and the two key strings below, so changing any of
     * them leaves values saved earlier unread.
     */
    public static final String PRENAME = "bunlde_preference";
    public static final String BUNDLE_STATE = "bundle_state";
    public static final String LOAD_LOCAL_APK = "load_local_apk";

    public static void setBundleState(Context context, String str) {
        Preferences bizPreferencePreferences = PreferencesCache.getInstance(PRENAME);
        if (bizPreferencePreferences != null) {
            bizPreferencePreferences.putString(context, BUNDLE_STATE, str);
        }
    }

    public static String getBundleState(Context context) {
        Preferences bizPreferencePreferences = PreferencesCache.getInstance(PRENAME);
        if (bizPreferencePreferences != null) {
            return bizPreferencePreferences.getString(context, BUNDLE_STATE);
        }
        return null;
    }

    public static boolean isLoadLocalApk(Context context) {
        Preferences bizPreferencePreferences = PreferencesCache.getInstance(PRENAME);
        if (bizPreferencePreferences != null) {
            return bizPreferencePreferences.getBoolean(context, LOAD_LOCAL_APK);
        }
        // This true covers only a missing store; when the store exists, its getBoolean decides the
        // value.
        return true;
    }

    public static void setLoadLocalApk(Context context, boolean z) {
        Preferences bizPreferencePreferences = PreferencesCache.getInstance(PRENAME);
        if (bizPreferencePreferences != null) {
            bizPreferencePreferences.putBoolean(context, LOAD_LOCAL_APK, z);
        }
    }
}
