/*
 * Builds new ARGB_8888 bitmaps from icons and leaves the inputs untouched: rounded corners by
 * masking, and an overlay drawn stretched over a base. Null inputs pass through.
 */
package com.telmemex.assistant.mobile.market.util.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图标的圆角与叠加处理
 */
public class BitmapTransforms {

    /**
     * 默认圆角半径为边长的八分之一
     */
    public static Bitmap transform(Bitmap src) {
        if (src == null) {
            return null;
        }
        // For example, a 96×72 icon gets a radius of 72/8 = 9.
        return transform(src, Math.min(src.getWidth(), src.getHeight()) / 8);
    }

    /**
     * 圆角图；src 为 null 时返回 null
     */
    public static Bitmap transform(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        // The opaque rounded rectangle acts as a mask. SRC_IN then keeps source pixels only where
        // the mask was drawn, so the corners are transparent. The mask must be drawn before the
        // xfermode is set.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return out;
    }

    /**
     * 将 overlay 缩放到 base 的大小画在其上
     */
    public static Bitmap overlay(Bitmap base, Bitmap overlay) {
        if (base == null || overlay == null) {
            // With either bitmap null, base itself is returned, not a copy.
            return base;
        }
        Bitmap out = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(base, 0, 0, null);
        // The source rect is the whole overlay and the destination is the whole base, so an
        // overlay of another aspect ratio is stretched to fit.
        canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                new Rect(0, 0, base.getWidth(), base.getHeight()), null);
        return out;
    }
}
