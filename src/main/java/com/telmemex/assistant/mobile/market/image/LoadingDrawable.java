/*
 * Shows a placeholder bitmap while linking its ImageView, through a weak reference, to the pending
 * ImageLoadTask, which isSameSource and applyResult read back to match results to requests.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class LoadingDrawable extends BitmapDrawable {

    private WeakReference<ImageLoadTask> loadTaskRef;

    public LoadingDrawable(Resources res, Bitmap bitmap, ImageLoadTask loadTask) {
        super(res, bitmap);
        loadTaskRef = new WeakReference<ImageLoadTask>(loadTask);
    }

    public ImageLoadTask getLoadTask() {
        return loadTaskRef.get();
    }

}
