/*
 * Reads and writes market settings in the private SharedPreferences file "market_config". When a
 * key is absent, each getter gives a default: -1 for the resident flag, false for boolean flags, 0
 * for counts and ad positions, and "" for ad ids and play dates. The loading-ad methods take
 * isGame to pick a "game_" or "app_" key, so the two sets are stored apart. Every setter saves
 * with commit, which writes synchronously before returning.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    /**
     * Reads "market_config", where setResidentFlag writes. -1 means no value is stored there.
     */
    public static int getResidentFlag(Context context){
        SharedPreferences perfs = getMarketPrefs(context);
        return perfs.getInt("is_resident", -1);
    }

    /**
     * The commit result is ignored, so a failed write is not reported to the caller.
     */
    public static void setResidentFlag(Context context, int isResident){
        SharedPreferences perfs = getMarketPrefs(context);
        perfs.edit().putInt("is_resident",isResident).commit();
    }

    /**
     * Every method goes through this one file, so all keys here share one namespace.
     */
    private static SharedPreferences getMarketPrefs(Context context) {
        return context.getSharedPreferences("market_config", Context.MODE_PRIVATE);
    }

    public static void setRecommendAppShown(Context context, boolean shown){
        getMarketPrefs(context).edit().putBoolean("recommend_app_shown", shown).commit();
    }

    /**
     * The app and game recommend flags are separate keys, and each is false until set.
     */
    public static boolean isRecommendAppShown(Context context){
        return getMarketPrefs(context).getBoolean("recommend_app_shown", false);
    }

    public static void setRecommendGameShown(Context context, boolean shown){
        getMarketPrefs(context).edit().putBoolean("recommend_game_shown", shown).commit();
    }

    public static boolean isRecommendGameShown(Context context){
        return getMarketPrefs(context).getBoolean("recommend_game_shown", false);
    }

    /**
     * For example, isGame true writes "game_loading_ad_position" and leaves
     * "app_loading_ad_position" unchanged.
     */
    public static void setLoadingAdPosition(Context context, int position, boolean isGame){
        if (isGame) {
            getMarketPrefs(context).edit().putInt("game_loading_ad_position", position).commit();
        } else {
            getMarketPrefs(context).edit().putInt("app_loading_ad_position", position).commit();
        }
    }

    public static int getLoadingAdPosition(Context context, boolean isGame){
        if (isGame) {
            return getMarketPrefs(context).getInt("game_loading_ad_position", 0);
        }
        return getMarketPrefs(context).getInt("app_loading_ad_position", 0);
    }

    /**
     * The ids string is stored as given; nothing here splits or checks it.
     */
    public static void setLoadingAdIds(Context context, String ids, boolean isGame){
        if (isGame) {
            getMarketPrefs(context).edit().putString("game_loading_ad_ids", ids).commit();
        } else {
            getMarketPrefs(context).edit().putString("app_loading_ad_ids", ids).commit();
        }
    }

    public static String getLoadingAdIds(Context context, boolean isGame){
        if (isGame) {
            return getMarketPrefs(context).getString("game_loading_ad_ids", "");
        }
        return getMarketPrefs(context).getString("app_loading_ad_ids", "");
    }

    /**
     * Stored as a plain string, with no date parsing or comparison here.
     */
    public static void setLoadingAdPlayDate(Context context, String playDate, boolean isGame){
        if (isGame) {
            getMarketPrefs(context).edit().putString("game_loading_ad_playdate", playDate).commit();
        } else {
            getMarketPrefs(context).edit().putString("app_loading_ad_playdate", playDate).commit();
        }
    }

    public static String getLoadingAdPlayDate(Context context, boolean isGame){
        if (isGame) {
            return getMarketPrefs(context).getString("game_loading_ad_playdate", "");
        }
        return getMarketPrefs(context).getString("app_loading_ad_playdate", "");
    }

    /**
     * Returns false until setNeedShowRecommendDlg stores a value.
     */
    public static boolean isNeedShowRecommendDlg(Context context){
        return getMarketPrefs(context).getBoolean("need_show_recommend_dlg", false);
    }

    public static void setNeedShowRecommendDlg(Context context, boolean shown){
        getMarketPrefs(context).edit().putBoolean("need_show_recommend_dlg", shown).commit();
    }

    public static int getAppInstalledCount(Context context){
        return getMarketPrefs(context).getInt("app_installed_count", 0);
    }

    public static void setAppInstalledCount(Context context, int cnt){
        getMarketPrefs(context).edit().putInt("app_installed_count", cnt).commit();
    }

    /**
     * Reads the stored count, adds one and commits it, so 4 becomes 5, and a missing value becomes
     * 1 because the getter's default is 0.
     */
    public static void incrementAppInstalledCount(Context context){
        int cnt = getAppInstalledCount(context);
        cnt++;
        setAppInstalledCount(context, cnt);
    }
}
