/*
 * A TextView whose measured height is recomputed from an estimated line count. The count is the
 * full text width divided by the display width minus the parent's horizontal padding, rounded up,
 * and it is multiplied by one font line height.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/*自定义TextView实现自动换行
 */

public class TextViewC extends TextView {
	public TextViewC(Context context) {
		super(context);
	}

	public TextViewC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Until a text layout exists, the height from super.onMeasure is kept.
		if (getLayout() == null) {
			return;
		}
		int height = (int) Math.ceil(getMaxLineHeight(getText().toString()))
				+ getCompoundPaddingTop() + getCompoundPaddingBottom();
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	/*
	 * 获取最大行高
	 */
	private float getMaxLineHeight(String text) {
		// Requires the context to be an Activity and the parent to be a LinearLayout, or the casts
		// throw. Example: text measuring 500 px on a 480 px display with 20 px padding on each
		// side gives ceil(500 / 440) = 2 lines.
		float textWidth = ((Activity) (getContext())).getWindowManager()
				.getDefaultDisplay().getWidth();
		float padding = ((LinearLayout) (this.getParent())).getPaddingLeft();
		float padding2 = ((LinearLayout) (this.getParent())).getPaddingRight();
		Paint textPaint = getPaint();
		int line = (int) Math.ceil(textPaint.measureText(text)
				/ (textWidth - padding - padding2));
		float textHeight = textPaint.getFontMetrics().descent
				- textPaint.getFontMetrics().ascent;
		return line * textHeight;
	}
}
