/*
 * A TextView that, while its strike flag is set, draws a 2-pixel black line across its full width
 * just below its vertical center, on top of the text.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class StrikeTextView extends TextView{

    private int strikeColor;
    private Paint mStrikePaint;
    private boolean mStrike;
    
    public StrikeTextView(Context context)
    {
        this(context, null);
    }

    public StrikeTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StrikeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        strikeColor = context.getResources().getColor(android.R.color.black);
        mStrikePaint = new Paint();
        mStrikePaint.setColor(strikeColor);
        mStrikePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The line sits 3 pixels below the middle, so a 40-pixel-tall view gets it at y = 23.
        int height = getHeight()/ 2 + 3;
        if(mStrike){
            canvas.drawLine(0, height, getWidth(), height, mStrikePaint);
        }
    }

    /**
     * Only stores the flag. Nothing here requests a redraw, so the line appears or disappears at
     * the next onDraw.
     */
    public void setStrike(boolean mStrike)
    {
        this.mStrike = mStrike;
    }
    
}
