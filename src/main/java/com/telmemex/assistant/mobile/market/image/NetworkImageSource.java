/*
 * Loads a URL image for display. load first decodes the file that BitmapCache keeps on disk for
 * the URL and, on a miss, downloads and decodes it through ImageFileUtil. Bitmaps read from disk
 * pass through the transform, circle and overlay steps and are then put in the memory cache under
 * the URL, which is also getKey, so getCached finds them. The customCache from setCache is used if
 * set; otherwise a static shared cache is filled in on the first load or getFallback.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.util.ImageUtils;
import com.telmemex.assistant.mobile.market.util.graphics.BitmapTransforms;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

public class NetworkImageSource implements ImageSource {

    protected boolean ignoreCache = false;

    protected boolean transformEnabled = false;
    /**
     * A null transformRadius selects the one-argument BitmapTransforms.transform; otherwise the
     * radius is passed along.
     */
    protected Integer transformRadius = null;

    protected boolean forceReload = false;

    protected static BitmapCache sharedCache;
    protected BitmapCache customCache;

    protected String url;

    protected boolean circle = false;

    protected boolean autoCrop = false;

    protected float width = 0;
    protected float height = 0;

    protected Bitmap overlay = null;

    public NetworkImageSource(String url) {
        this.url = url;
    }

    public void setCache(BitmapCache bitmapCache) {
        this.customCache = bitmapCache;
    }

    public static NetworkImageSource create(String url) {
        NetworkImageSource s = new NetworkImageSource(url);
        // create sizes the image to 50 dp square, converted to pixels, with the transform turned
        // on.
        s.width = ScreenUtil.dpToPxScaled(50.0F);
        s.height = ScreenUtil.dpToPxScaled(50.0F);
        s.transformEnabled = true;
        return s;
    }

    /**
     * use the DeviceInfo screen width as bitmap.width, 1 as bitmap.height
     */
    public static NetworkImageSource createDefault(String url) {
        return createScaled(url, false);
    }

    public static NetworkImageSource createScaled(String url, boolean half) {
        NetworkImageSource s = new NetworkImageSource(url);
        int w = DeviceInfo.screenSizeArray[0];
        if (half) {
            // Example: a 1080 px screen gives width 540 when half is set, else 1080. Height 1
            // leaves width as the practical limit on sampling in ImageFileUtil.decodeFile.
            s.width = w / 2;
        } else {
            s.width = w;
        }

        s.height = 1;
        return s;
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
    }

    @Override
    public Bitmap load(Context context) {
        if (activeCache() == null) {
            sharedCache = BitmapCache.getInstance(context);
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bm = activeCache().loadScaled(url, width, height);
        Bitmap bitmap = null;
        if (bm == null) {
            // A freshly downloaded bitmap is returned as decoded. The transform, circle and
            // overlay steps and the memory-cache put run only on a disk hit.
            bitmap = ImageFileUtil.loadScaledBitmap(context, url, width, height);
        } else {
            bitmap = applyOverlay(applyCircle(applyTransform(bm)));
            if (bitmap != null) {
                activeCache().put(url, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap getCached(Context context) {
        if (activeCache() == null) {
            return null;
        }
        return activeCache().get(url);
    }

    private BitmapCache activeCache() {
        return customCache == null ? sharedCache : customCache;
    }

    private Bitmap applyOverlay(Bitmap inbm) {
        Bitmap bm = inbm;
        if (overlay != null) {
            bm = BitmapTransforms.overlay(inbm, overlay);
        }
        return bm;
    }

    private Bitmap applyTransform(Bitmap inbm) {
        Bitmap bm = inbm;
        if (transformEnabled) {
            bm = transformRadius == null ? BitmapTransforms.transform(inbm)
                    : BitmapTransforms.transform(inbm, transformRadius.intValue());
        }
        return bm;
    }

    private Bitmap applyCircle(Bitmap inbm) {
        if (inbm == null) {
            return null;
        }
        Bitmap bm = inbm;
        if (circle) {
            bm = ImageUtils.rotateIfLandscape(inbm);
        }
        return bm;
    }

    @Override
    public String getKey() {
        return url;
    }

    @Override
    public Bitmap getFallback(Context context) {
        // Follows the same disk path as load but never downloads, so ViewImageLoader can show a
        // file already on disk at once and skip the background task. Returns null on a miss.
        if (activeCache() == null) {
            sharedCache = BitmapCache.getInstance(context);
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bm = activeCache().loadScaled(url, width, height);
        Bitmap bitmap = null;
        if (bm != null) {
            bitmap = applyOverlay(applyCircle(applyTransform(bm)));
            if (bitmap != null) {
                activeCache().put(url, bitmap);
            }
        }
        return bitmap;
    }
}
