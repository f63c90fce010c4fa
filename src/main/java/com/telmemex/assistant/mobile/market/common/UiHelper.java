/*
 * Static UI helpers: drawing a five-star rating into an ImageView or a LinearLayout, coloring a
 * category label by its index, and turning on hardware-accelerated rendering for an activity's
 * window. The two star helpers do nothing for a null view. enableHardwareAccel reads the flag
 * value by reflection and returns early below SDK 14 or when the activity, window or attributes
 * are null.
 */
package com.telmemex.assistant.mobile.market.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.detail.StarRatingHelper;

import java.lang.reflect.Field;

public class UiHelper {

    @SuppressWarnings("unused")
    private static String TAG = "UiHelper";

    /**
     * Shows a rating of visibility stars out of five in one image. A null view is ignored.
     */
    public static void hideImage(Context context, ImageView imagView, int visibility){
        if(imagView == null ){
            return;
        }
        // A layer is the chosen star when its index is below visibility, so visibility 3 gives
        // three chosen stars followed by two unchosen; 0 or less gives all unchosen, and 5 or more
        // gives all chosen.
        Drawable[] stars = new Drawable[5];
        for (int i = 0; i < 5; i++) {
            stars[i] = context.getResources().getDrawable(i < visibility ? R.drawable.market_star_choose : R.drawable.market_star_unchoose);
        }
        LayerDrawable row = new LayerDrawable(stars);
        for (int i = 0; i < 5; i++) {
            // Layer i is inset i star widths from the left and (4 - i) from the right, so with
            // 20px stars layer 2 starts at x=40 with 40px to its right, and the five stars form
            // one 100px row.
            row.setLayerInset(i, i * stars[i].getIntrinsicWidth(), 0, (4 - i) * stars[i].getIntrinsicWidth(), 0);
        }
        imagView.setImageDrawable(row);
    }

    public static void setCategoryColor(Context context, TextView mTextCategory, int index) {
        // Indexes 0 to 3 each get their own color; any other index, negatives included, reuses the
        // fourth color.
        switch (index) {
            case 0:
                mTextCategory.setTextColor(context.getResources().getColor(
                        R.color.categoty_1st));
                break;
            case 1:
                mTextCategory.setTextColor(context.getResources().getColor(
                        R.color.categoty_2nd));
                break;
            case 2:
                mTextCategory.setTextColor(context.getResources().getColor(
                        R.color.categoty_3rd));
                break;
            case 3:
                mTextCategory.setTextColor(context.getResources().getColor(
                        R.color.categoty_4th));
                break;
            default:
                mTextCategory.setTextColor(context.getResources().getColor(
                        R.color.categoty_4th));
                break;
        }
    }

    /**
     * A null layout is ignored. Otherwise the layout shows a rating of left stars out of five.
     */
    public static void hideLayout(Context context, LinearLayout layout, int left,
                                  int top, int reserved)
    {
        if (layout == null)
            return;

        // The top and reserved arguments are not used.
        StarRatingHelper.showStars(layout, left, context);
    }

    public static void enableHardwareAccel(Activity activity) {
        if (isOldSdk()
                || null == activity
                || null == activity.getWindow()
                || null == activity.getWindow().getAttributes()) {
            return;
        }
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Class<?> layoutParamClass = lp.getClass();
            // The flag is looked up by name on the runtime class of the attributes; any exception
            // is printed and the window is left unchanged.
            Field fieldFlagHardwareAccelerated = layoutParamClass.getField(
                    "FLAG_HARDWARE_ACCELERATED");
            int flagHardwareAccelerated = fieldFlagHardwareAccelerated.getInt(lp);
            activity.getWindow().addFlags(flagHardwareAccelerated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isOldSdk() {
        return Build.VERSION.SDK_INT < 14;
    }

}
