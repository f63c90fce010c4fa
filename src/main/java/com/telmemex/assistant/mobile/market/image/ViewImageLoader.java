/*
 * Drives image loading for one ImageView and can release and restore images across a whole view
 * tree. The loader stores itself as the view's tag. loadSource either shows only a memory-cached
 * bitmap or calls doLoad. doLoad shows a cached bitmap at once, or else puts a LoadingDrawable
 * holding a placeholder or disk fallback in the view and, when there is no fallback, starts an
 * ImageLoadTask. recycle and reload walk a view hierarchy using the released flag. Loading is
 * skipped while FlowModeConfig.saveFlowMode is set and wifiConnected is not, unless
 * skipNetworkCheck is set.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.util.ImageUtils;
import com.telmemex.assistant.mobile.market.util.Logger;

import java.lang.ref.WeakReference;

public class ViewImageLoader {
    private boolean skipNetworkCheck = false;

    protected String logTag = "PandaImageView";

    boolean enabled = false;

    private boolean onlyLoadCache = false;

    /**
     * 0 and -1 both mean no placeholder in doLoad, but showPlaceholder skips only -1 and passes 0
     * on to setImageResource.
     */
    private int placeholderRes;

    /**
     * The reference of imageview.
     */
    protected WeakReference<ImageView> imageViewRef;

    protected Context context;

    public ViewImageLoader(Context context, ImageView imageView, Integer placeholderRes) {
        this.context = context;
        
        // recycle and reload find the loader through the view's tag, so other code must not
        // replace that tag.
        imageView.setTag(this);
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.placeholderRes = placeholderRes != null ? placeholderRes : 0;
    }

    /**
     * Set by recycle and cleared by loadSource. reload acts only on released loaders, so it never
     * restarts a load that is still showing.
     */
    private boolean released = false;

    /**
     * 回收 view 使用的资源
     */
    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            if (view.getTag() instanceof ViewImageLoader) {
                ViewImageLoader pimg = (ViewImageLoader) view.getTag();
                if (!pimg.released) {
                	pimg.showPlaceholder();
                    pimg.releaseResources();
                    pimg.released = true;
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            int count = vp.getChildCount();
            for (int i = 0; i < count; i++) {
                recycle(vp.getChildAt(i));
            }
        }
    }

    public static void reload(Context context, View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            if (view.getTag() instanceof ViewImageLoader) {
                ViewImageLoader pimg = (ViewImageLoader) view.getTag();
                // Reloading replays the last source in its last mode, either cache-only or full.
                if (pimg.released) {
                    pimg.reloadLast(context);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            int count = vp.getChildCount();
            for (int i = 0; i < count; i++) {
                reload(context, vp.getChildAt(i));
            }
        }
    }

    private void releaseResources() {
    }

    public void setPlaceholderRes(Integer placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    private ImageSource source;

    public void setSkipNetworkCheck(boolean skip) {
        this.skipNetworkCheck = skip;
    }

    public void loadUrl(Context context, String url) {
        load(context, NetworkImageSource.create(url));
    }

    @Deprecated
    public void loadUrl(Context context, String url, boolean onlyLoadCache) {
        this.loadSource(context, NetworkImageSource.create(url), onlyLoadCache);
    }

    @Deprecated
    public void reloadLast(Context context) {
        if (source != null) {
            loadSource(context, source, onlyLoadCache);
        }
    }

    private boolean isNetworkAllowed(Context context) {
        if (skipNetworkCheck) {
            return true;
        }
        // Returns false only when saveFlowMode is true and wifiConnected is false. In that case
        // the placeholder is shown instead of loading.
        return FlowModeConfig.saveFlowMode && !FlowModeConfig.wifiConnected ? false : true;
    }

    @Deprecated
    public void showResource(int resId) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            // Clearing source makes a later reloadLast do nothing for this view.
            source = null;
            imageView.setImageResource(resId);
        }
    }

    public void load(Context context, ImageSource source) {
        loadSource(context, source, false);
    }

    public void loadSource(Context context, ImageSource s, boolean isCache) {
        if (s == null) {
            return;
        }
        // The check uses the constructor's context and runs before any state changes, so a blocked
        // request leaves the previous source in place for reload.
        if (!isNetworkAllowed(this.context)) {
            showPlaceholder();
            return;
        }
        released = false;
        onlyLoadCache = isCache;
        this.source = s;

        if (isCache) {
            ImageView imageView = imageViewRef.get();
            // Cache-only mode consults the memory cache alone and never reads from disk or the
            // network.
            Bitmap bm = source.getCached(this.context);
            if (bm != null) {
            	Logger.debugWithCaller("onlyLoadCache true");
                imageView.setImageBitmap(bm);
                ImageUtils.sendFirstImageBroadcast(context, imageView, bm);
            } else {
                showPlaceholder();
            }
        } else {
            ImageView imageView = imageViewRef.get();
            doLoad(context, imageView, s, placeholderRes);
        }
    }

    public static void doLoad(Context context, ImageView imageView, ImageSource s, int placeholderRes) {
        if (imageView == null || s == null) {
            return;
        }
        try {
            Bitmap bm = s.getCached(context);
            if (bm != null) {
                imageView.setImageBitmap(bm);
                ImageUtils.sendFirstImageBroadcast(context, imageView, bm);
            } else {
                // If the view already waits on this key, the call returns so the running task is
                // not duplicated. A different key cancels the old task first.
                if (isSameSource(imageView, s.getKey())) {
                    return;
                }
                Resources res = imageView.getResources();
                // The fallback is decoded on the calling thread. When present it is the final
                // image, and no background load is started below.
                Bitmap fallback = s.getFallback(context);
                Bitmap placeholderBm = null;
                if (fallback == null) {
                    // A placeholderRes of -1, as 0, means no placeholder.
                    if (placeholderRes != 0 && placeholderRes != -1) {
                        placeholderBm = BitmapFactory.decodeResource(res, placeholderRes);
                    }
                } else {
                    placeholderBm = fallback;
                }
                ImageLoadTask loadTask = new ImageLoadTask(imageView, s.getKey());
                LoadingDrawable loadingDrawable = new LoadingDrawable(res, placeholderBm, loadTask);
                imageView.setImageDrawable(loadingDrawable);
                // ImageUtils.sendFirstImageBroadcast receives the fallback, which is null when the
                // background load will supply the image later.
                ImageUtils.sendFirstImageBroadcast(context, imageView, fallback);
                if (fallback == null) {
                    loadTask.execute(s, context);
                }
            }
        } catch (Exception ex) {
        	// Any exception is logged and swallowed, leaving the view with whatever it showed
        	// before.
        	Logger.error("PandaImageView","is error");
        }
    }

    private static boolean isSameSource(ImageView imageView, Object currentKey) {
        Drawable currentDrawable = imageView.getDrawable();
        if (currentDrawable instanceof LoadingDrawable) {
            LoadingDrawable loadingDrawable = (LoadingDrawable) currentDrawable;
            ImageLoadTask currentTask = loadingDrawable.getLoadTask();
            // A task already collected through the weak reference is treated as a different
            // source, and nothing is cancelled.
            if (currentTask != null && currentTask.tag != null) {
                if (currentTask.tag.equals(currentKey)) {
                    return true;
                } else {
                    currentTask.cancel(false);
                }
            }
        }

        return false;
    }

    public void showPlaceholder() {
        ImageView imageView = getImageView();
        if (imageView != null && placeholderRes != -1) {
            imageView.setImageResource(placeholderRes);
        }
    }

    public ImageView getImageView() {
        return imageViewRef.get();
    }
}
