/*
 * Turns an image URL into a Drawable. A hit in BitmapCache is returned at once. Otherwise a
 * cached-pool thread decodes the file at the path ImageFileUtil gives for the URL, stores the
 * bitmap in the cache and posts the callback to the main thread. While it waits, the caller gets
 * null.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.image.BitmapCache;
import com.telmemex.assistant.mobile.market.image.ImageFileUtil;

import java.io.File;

/**
 * 异步加载网络图片为 Drawable：先查内存与磁盘缓存，否则在后台下载，完成后在主线程回调
 */
public class AsyncImageLoader {

    /**
     * The URL is passed back with the drawable so that a caller with several requests in flight
     * can tell which one finished.
     */
    public interface ImageLoadCallback {
        void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    /**
     * 已缓存时直接返回 Drawable，否则返回 null 并在加载完成后回调(失败时不回调)
     */
    public Drawable loadImage(final String imageUrl, final ImageLoadCallback callback) {
        // A null or empty URL returns null and never calls back.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        final Context context = AppGlobals.getAppContext();
        final BitmapCache cache = BitmapCache.getInstance(context);
        Bitmap cached = cache.get(imageUrl);
        if (cached != null) {
            // With a null context the drawable is still built, just without resources.
            return new BitmapDrawable(context == null ? null : context.getResources(), cached);
        }
        ThreadUtils.executeCached(new Runnable() {
            @Override
            public void run() {
                String path = ImageFileUtil.getImagePath(context, imageUrl);
                // A missing path or file, and below a failed decode, ends the task silently. The
                // callback is then never called.
                if (path == null || !new File(path).exists()) {
                    return;
                }
                final Bitmap bm = BitmapFactory.decodeFile(path);
                if (bm == null) {
                    return;
                }
                // The bitmap is cached before the post, so a later loadImage for the same URL
                // returns synchronously even if this callback has not run yet.
                cache.put(imageUrl, bm);
                AppGlobals.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the call only fills the cache.
                        if (callback != null) {
                            callback.imageLoaded(new BitmapDrawable(context == null ? null : context.getResources(), bm), imageUrl);
                        }
                    }
                });
            }
        });
        return null;
    }
}
