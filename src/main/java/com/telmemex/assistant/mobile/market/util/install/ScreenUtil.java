/*
 * Converts dp to pixels and reads screen size from the display metrics; initScreenSize must run
 * before screenWidth and screenHeight are read, as they stay 0 until then.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.util.DisplayMetrics;

import com.telmemex.assistant.mobile.market.core.DeviceInfo;

/**
 * @category 屏幕的宽高
 */
public class ScreenUtil {

    public static int screenWidth;
    public static int screenHeight;

    /**
     * 根据手机的分辨率从dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 5dp at density 1.5 gives 7.5 + 0.5 =
        // 8.0, so 8 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dpToPxScaled(float dpValue) {
        // Same rounding, using the density held in DeviceInfo, so no Context is needed.
        return (int) (dpValue * DeviceInfo.density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static final void initScreenSize(Context context) {
        screenWidth = getScreenWidth(context);
        screenHeight = getScreenHeight(context);
    }
}
