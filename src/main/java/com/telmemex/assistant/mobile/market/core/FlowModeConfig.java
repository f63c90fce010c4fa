/*
 * Keeps the data-saving mode flag and the Wi-Fi state as statics. init loads the saved
 * SAVE_FLOW_MODE setting, falling back to SettingsPrefs.silentUpdate, and takes a single Wi-Fi
 * reading.
 */
package com.telmemex.assistant.mobile.market.core;

import android.content.Context;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;

public class FlowModeConfig {

    public static boolean saveFlowMode;

    public static boolean wifiConnected;

    public static boolean optionFlag;

    public static boolean stateFlag;

    /**
     * Set once the update notification is posted, so it is posted only once.
     */
    public static boolean updateNotified;

    public static void init(Context context) {
        // A null context leaves every flag as it was, or false if it was never set.
        if (context == null) {
            return;
        }
        saveFlowMode = SettingsPrefs.getBooleanOrDefault(context, "SAVE_FLOW_MODE", SettingsPrefs.silentUpdate);
        wifiConnected = DeviceUtil.isWifiConnected(context);
    }

}
