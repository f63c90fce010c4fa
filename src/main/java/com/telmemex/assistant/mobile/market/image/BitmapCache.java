/*
 * Keeps decoded bitmaps in a small in-memory LRU of weak references and reads image files from a
 * disk directory whose file names come from keyOf. getInstance lazily creates one shared instance.
 * Its constructor picks the directory and records whether the directory exists, and loadFromDisk
 * returns null when it does not. Memory entries and disk files are both keyed by the decimal hash
 * code of a string, so put, get and diskPath agree only when callers pass the same string.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 图片缓存类
 */
public class BitmapCache {

    private static BitmapCache instance;

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    private static String cacheDir;

    private static boolean useDefaultDir = true;

    public static void setCacheDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        cacheDir = dir;
        useDefaultDir = true;
    }

    private boolean dirExists = false;

    // memory cache for scaled regular images
    protected LruCache<String, WeakReference<Bitmap>> memoryCache = new LruCache<String, WeakReference<Bitmap>>(
            30);

    /**
     * The directory is created with mkdirs before dirExists is read, so a directory that already
     * existed and a freshly made one both count.
     */
    public BitmapCache(Context context) {
        if (!useDefaultDir) {
            cacheDir = context.getCacheDir().getAbsolutePath()
                    + "/web_image_cache/";
        } else {
            cacheDir = AppConstants.imageDir;
        }
        File dir = new File(cacheDir);
        dir.mkdirs();
        dirExists = dir.exists();
    }

    public void clear() {
        memoryCache.evictAll();
    }

    public void put(String url, Bitmap bm) {
        String k = keyOf(url);
        if (k == null || bm == null) {
            return;
        }
        memoryCache.put(k, new WeakReference<Bitmap>(bm));
    }

    /**
     * 获取Bitmap
     */
    public Bitmap get(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String key = keyOf(url);
        WeakReference<Bitmap> weakBm = memoryCache.get(key);
        Bitmap bm = null;
        if (weakBm != null) {
            bm = weakBm.get();
            // A weak entry whose bitmap was collected or recycled is dropped here, so later
            // lookups miss at once instead of finding a dead reference again.
            if (bm == null || bm.isRecycled()) {
                memoryCache.remove(key);
                bm = null;
            }
        }
        return bm;
    }

    public Bitmap loadScaled(String fileOrUri, float w, float h) {
        return loadFromDisk(fileOrUri, w, h, true);
    }

    public Bitmap loadFromDisk(String fileOrUri, float w, float h,
                               boolean isUrl) {
        if (!dirExists) {
            return null;
        }
        String path = isUrl ? diskPath(fileOrUri) : fileOrUri;
        File file = new File(path);
        if (file.exists()) {
            return ImageFileUtil.decodeScaled(path, w, h);
        } else {
            return null;
        }
    }

    private String diskPath(String key) {
        return cacheDir + keyOf(key);
    }

    /**
     * Example: a null or empty url gives a null key, which put and get treat as a miss. Any other
     * url maps to String.valueOf of its hashCode, which may be negative.
     */
    public static String keyOf(String url) {
        if (!TextUtils.isEmpty(url)) {
            return String.valueOf(url.hashCode());
        }
        return null;
    }
}
