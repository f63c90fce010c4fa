/*
 * Reports install-mode switches as fixed values: no channel (null), and both the general and
 * silent-install flags off.
 */
package com.telmemex.assistant.mobile.market.util.install;

/**
 * @category 静默标志
 */
public class InstallFlags {

    private static boolean enabled = true;

    private static Boolean cachedFlag = null;

    public static String getChannel(){
        return null;
    }

    public static boolean isFlagEnabled() {
        return false;
    }

    public static boolean isSilentInstallEnabled() {
        return false;
    }
}
