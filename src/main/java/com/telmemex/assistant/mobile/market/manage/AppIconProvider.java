/*
 * Supplies an installed app's launcher icon as an ImageSource by asking the PackageManager for the
 * icon of the bean's ApplicationInfo. The icon is rendered into a Bitmap of its own intrinsic
 * size. load stores the result in a BitmapCache that every instance shares, and getCached reads it
 * back under the same key. getCached returns nothing until some load call has created that shared
 * cache. No fallback image is offered.
 */
package com.telmemex.assistant.mobile.market.manage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.telmemex.assistant.mobile.market.bean.MyAppBean;
import com.telmemex.assistant.mobile.market.image.BitmapCache;
import com.telmemex.assistant.mobile.market.image.ImageSource;

class AppIconProvider implements ImageSource {
    
    /**
     * One cache for all providers, created lazily on the first load with the context passed to it,
     * since no Context is available at class load.
     */
    protected static BitmapCache iconCache;
    
    protected String iconKey;
    protected MyAppBean appBean;
    
    public AppIconProvider(String iconRes, MyAppBean appBean) {
        this.iconKey = iconRes;
        this.appBean = appBean;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmemex.assistant.mobile.market.image.ImageSource#load(android.content.Context)
     */
    @Override
    public Bitmap load(Context context) {
        if (iconCache == null) {
            iconCache = BitmapCache.getInstance(context);
        }
        Bitmap bitmap = null;
        // A null key means nothing can be cached or looked up, so no icon is loaded at all.
        // appBean.applicationInfo must be set before this point because loadIcon is called on it.
        if (iconKey != null) {
            Drawable appIco = appBean.applicationInfo.loadIcon(context.getPackageManager());
            
            if (appIco != null) {
                bitmap = drawableToBitmap(appIco);
                
                iconCache.put(getKey(), bitmap);
            }
        }
        
        return bitmap;
    }
    
    /**
     * Drawable转换成Bitmap
     * 
     * @param drawable
     *            Drawable
     * @return Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // 取得drawable的长宽
        
        int width = drawable.getIntrinsicWidth();
        
        // The bitmap takes the drawable's intrinsic pixel size. An opaque drawable gets RGB_565,
        // which needs 2 bytes per pixel instead of 4; any other opacity keeps alpha with
        // ARGB_8888.
        int height = drawable.getIntrinsicHeight();
        
        // 取得drawable的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // 建立对应bitmap的画布
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap, or draw would paint the drawable at whatever bounds it
        // last had rather than filling the new canvas.
        drawable.setBounds(0, 0, width, height);
        // 把drawable内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmemex.assistant.mobile.market.image.ImageSource#getCached(android.content.Context)
     */
    @Override
    public Bitmap getCached(Context context) {
        if (iconCache == null) {
            return null;
        }
        return iconCache.get(getKey());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.telmemex.assistant.mobile.market.image.ImageSource#getKey()
     */
    @Override
    public String getKey() {
        return iconKey;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmemex.assistant.mobile.market.image.ImageSource#getFallback(android.content.Context)
     */
    @Override
    public Bitmap getFallback(Context context) {
        // Returning null means callers get no placeholder image for this source.
        return null;
    }
}
