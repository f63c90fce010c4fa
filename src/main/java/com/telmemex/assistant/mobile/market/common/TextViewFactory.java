/*
 * Supplies a ViewSwitcher with identical single-line TextViews: 16sp, light grey, cut off with an
 * ellipsis at the end, and centered in the switcher.
 */
package com.telmemex.assistant.mobile.market.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * 为ViewSwitcher生成单行居中的TextView
 */
public class TextViewFactory implements ViewSwitcher.ViewFactory 
{
	Context context;

	public TextViewFactory(Context context)
	{
		this.context = context;
	}
	
	@Override
	public View makeView() 
	{
		TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setSingleLine();
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setTextColor(Color.parseColor ("#ffc6c6c6"));

        // FrameLayout params are used because ViewSwitcher is a FrameLayout, so the CENTER gravity
        // centers the wrapped text inside it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        t.setLayoutParams(params);
        
        return t;
	}
	
	
}
