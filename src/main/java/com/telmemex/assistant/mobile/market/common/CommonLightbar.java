/*
 * Draws a centered horizontal row of page dots and moves the highlight as the page changes. The
 * bitmaps are set first, then initLighters builds the dots and selectLighter moves the highlight,
 * tracking the lit index in selected.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page; the selected page's dot shows the selected bitmap.
 */
public class CommonLightbar extends LinearLayout {

    private Bitmap normalLighter;
    private Bitmap selectedLighter;
    private int selected;

    public CommonLightbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Dots already built keep the bitmap they were given; only dots built later use the new one.
     */
    public void setNormalLighter(Bitmap normalLighter) {
        this.normalLighter = normalLighter;
    }

    public void setSelectedLighter(Bitmap selectedLighter) {
        this.selectedLighter = selectedLighter;
    }

    /**
     * Rebuilds the row with count dots and selects one of them.
     */
    public void initLighters(int count, int selected) {
        removeAllViews();
        // 3 dp in pixels: at density 2.0 this gives 6 px on each side, so 12 px between
        // neighbouring dots.
        int gap = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(gap, 0, gap, 0);
            dot.setImageBitmap(normalLighter);
            addView(dot);
        }
        // Reset first because the old index may not exist among the new dots.
        this.selected = 0;
        selectLighter(selected);
    }

    public void selectLighter(int index) {
        // Out-of-range indexes are ignored, so initLighters(0, 0) or initLighters(3, 5) leaves
        // every dot unlit.
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        ((ImageView) getChildAt(selected)).setImageBitmap(normalLighter);
        ((ImageView) getChildAt(index)).setImageBitmap(selectedLighter);
        selected = index;
    }
}
