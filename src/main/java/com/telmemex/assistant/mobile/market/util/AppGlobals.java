/*
 * Holds process-wide statics: the application context that setAppContext sets, a main-looper
 * Handler made on first use, fixed delays and a widget directory, and cache file names built from
 * URLs.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.shared.lib.util.CacheKeyUtil;

public class AppGlobals {

    /**
     * Stays null until setAppContext is called.
     */
    protected static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        AppGlobals.appContext = appContext;
    }

    /**
     * A fixed folder under external storage, computed once when the class loads; widgetDir is
     * built from it.
     */
    private static String baseDir = Environment.getExternalStorageDirectory() + "/PandaHome2";

    public static int modeOne = 1;
    public static int modeTwo = 2;
    public static String widgetDir = baseDir + "/myphone/widgets/";

    public static long shortDelayMs = 2500;
    public static long longDelayMs = 4000;
    public static long hideDelayMs = 4000;

    /**
     * Created lazily by ensureMainHandler or postToMainThread; posted runnables run on the main
     * thread.
     */
    public static Handler mainHandler;

    public static void ensureMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static void postToMainThread(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /**
     * A null url is treated as empty. The prefix goes before the CacheKeyUtil key, then image
     * extensions are swapped.
     */
    public static String buildCacheFileName(String url, String prefix) {
        if (url == null) {
            url = "";
        }
        String path = CacheKeyUtil.toKey(url);
        path = prefix + path;
        return swapImageExtension(path);
    }

    /**
     * Replaces every occurrence, not only a suffix: "icon.png" becomes "icon.a", and "a.jpg.png"
     * becomes "a.b.a".
     */
    public static String swapImageExtension(String path) {
        if (path == null) {
            return null;
        }
        return path.replace(".png", ".a").replace(".jpg", ".b");
    }
}
