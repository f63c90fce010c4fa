/*
 * Rotates landscape bitmaps by 90 degrees so they stand upright, and, while a given image view is
 * hidden, broadcasts the first image's size and whether it is wider than tall.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

public class ImageUtils {
    static String TAG = "ImageUtility";


    /**
     * Returns null for a null or recycled bitmap. A bitmap wider than tall is rotated 90 degrees,
     * so 800x600 becomes 600x800; a portrait or square bitmap is returned as the same object.
     * Returns null if rotation fails.
     */
    public static Bitmap rotateIfLandscape(Bitmap bitmap) {
        Bitmap decodedBitmap = null;
        if(bitmap == null || bitmap.isRecycled()){
            return null;
        }
        try {
            //需要旋转
            if (bitmap.getWidth() > bitmap.getHeight()) {
                decodedBitmap = rotateBitmap(bitmap, 90);
            } else {
                decodedBitmap = bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedBitmap;
    }


    /**
     * Builds a new bitmap through a rotation matrix with filtering on; an OutOfMemoryError is
     * caught and yields null.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Bitmap result = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);// 旋转图片 动作
            result = Bitmap.createBitmap(bitmap, 0, 0, w, h,  matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends only when the view is GONE and all arguments are non-null; any other visibility
     * returns without sending. wideMode is true when width exceeds height, so 800x600 gives true.
     */
    public static void sendFirstImageBroadcast(Context context, ImageView imageView, Bitmap bitmap) {
        if(imageView == null
                || imageView.getVisibility() != View.GONE
                || bitmap == null
                || context == null){
            return;
        }
        boolean wideMode = bitmap.getWidth() > bitmap.getHeight();
        Intent intent = new Intent("com.nd.pandahome2.appstore.firstimagedone");
        intent.putExtra("wideMode", wideMode);
        intent.putExtra("width", bitmap.getWidth());
        intent.putExtra("height", bitmap.getHeight());
        context.sendBroadcast(intent);
    }
}
