/*
 * Draws one dashed line from the view's top-left corner along its top edge or down its left edge,
 * in a fixed semi-transparent blue. The direction is set from code, and it defaults to vertical.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DashedLine extends View {
    
    private static final int VERTICAL = 0;
    
    private static final int HORIZONAL = 1;
    
    private int mDerection = VERTICAL;
    
    public DashedLine(Context context, AttributeSet attrs) {
        
        super(context, attrs);
    }
    
    /**
     * 设置虚线方向
     * 
     * @param direction
     */
    public void setDerection(int direction) {
        
        // Any value other than HORIZONAL, including unknown ints, draws vertically. No invalidate
        // is requested here, so the change shows on the next draw.
        mDerection = direction;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        
        paint.setColor(Color.rgb(113, 154, 224));
        paint.setAlpha(136);
        Path path = new Path();
        path.moveTo(0, 0);
        if (HORIZONAL == mDerection) {
            path.lineTo(View.MeasureSpec.getSize(this.getWidth()), 0);
        }
        else {
            path.lineTo(0, View.MeasureSpec.getSize(this.getHeight()));
        }
        // Dashes and gaps are 5 px each, with the pattern shifted 1 px by the phase.
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
        canvas.drawPath(path, paint);
    }
}
