/*
 * Button that paints a left-to-right progress fill under its text, either as a solid rounded
 * rectangle or as a clipped drawable. It can also repaint the text in a second colour over the
 * filled part. Progress is a percent from 1 to 100, turned into pixels through mRate, which
 * onSizeChanged sets; before the first size change the fill has zero width. Colours and corner
 * radii come from XML attributes at construction, or later from the public fields and setters. On
 * each draw the current text is compared with lastText, and the ButtonStateListener is notified
 * when it differs.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.Logger;

public class ProgressButton extends Button {
    private static final String TAG = "ProgressButton";

    /**
     * A percent of 100 spans the full width.
     */
    final int MAX_WIDTH = 100;
    final int ALPHA = 255;

    public String pauseText;

    Paint mPaint = new Paint();
    Paint mProgressTextPaint = new Paint();

    public int roundrect_x = 0;
    public int roundrect_y = 0;
    public int progress_color = Color.rgb(0, 188, 213);
    public int text_color = Color.rgb(64, 64, 64);
    public static final int SMART_UPGRADE_COLOR = Color.rgb(0, 128, 0);
    public int smart_update_text_color = SMART_UPGRADE_COLOR;
    public int pay_drawable_padding = 5;
    int mProgressTextColor = 0; // 进度遮罩下文字的颜色，为0时不绘制遮罩文字
    private static final int ROUNDRECTX = 0;
    private static final int ROUNDRECTY = 0;
    private static final int PROGRESS_COLOR = Color.rgb(0, 188, 213);

    /**
     * Starts empty, so a button with non-empty text sends one notification on its first draw.
     */
    public String lastText = "";

    int mHeight = 0;
    int mWidth = 0;
    int mPercent = 0;
    float mRate = 0;
    private Drawable mProgressDrawalbe = null;

    /**
     * No attributes are read here, so the default colours and zero corner radii apply.
     */
    public ProgressButton(Context context) {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextColor(context, attrs, android.R.attr.textViewStyle);
        initCustomAttrs(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextColor(context, attrs, defStyle);
        initCustomAttrs(context, attrs);
    }

    /**
     * 读取默认的textColor，作为 text_color
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void initTextColor(Context context, AttributeSet attrs, int defStyle) {
        int[] attrsArr = com.android.internal.R.styleable.TextView;
        TypedArray mAttrsArr = context.obtainStyledAttributes(attrs, attrsArr, defStyle, 0);
        int n = mAttrsArr.getIndexCount();
        for (int i = 0; i < n; i++) {
            int clearIndex = mAttrsArr.getIndex(i);
            // textColor 属性的下标
            if (clearIndex == 5) {
                mAttrsArr.getColorStateList(clearIndex);
                // Falls back to opaque black when the attribute gives no colour. Only the first
                // matching index is used.
                text_color = mAttrsArr.getColor(clearIndex, 0XFF000000);
                break;
            }
        }
        mAttrsArr.recycle();
    }

    /**
     * Indexes 0 to 3 follow the order of the ProgressButton styleable's entries: progress colour,
     * mask text colour, corner radius x, corner radius y.
     */
    private void initCustomAttrs(Context context, AttributeSet attrs) {

        TypedArray mAttrsArr =
                context.obtainStyledAttributes(attrs,
                        com.telmemex.assistant.mobile.market.R.styleable.ProgressButton);
        int n = mAttrsArr.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = mAttrsArr.getIndex(i);
            switch (index) {
                case 0:
                    mAttrsArr.getColorStateList(index);
                    progress_color = mAttrsArr.getColor(index, PROGRESS_COLOR);
                    break;
                case 1:
                    mAttrsArr.getColorStateList(index);
                    // The default of 0 leaves mask text switched off.
                    mProgressTextColor = mAttrsArr.getColor(index, 0);
                    break;
                case 2:
                    roundrect_x = mAttrsArr.getDimensionPixelSize(index, ROUNDRECTX);
                    break;
                case 3:
                    roundrect_y = mAttrsArr.getDimensionPixelSize(index, ROUNDRECTY);
                    break;
            }
        }
        mAttrsArr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes mRate from the new width. For example, a 250 px wide button gives 2.5 px per
        // percent.
        init(w, h);
    }

    private void init(int w, int h) {
        mHeight = getHeight();
        mWidth = getWidth();

        mRate = (float) mWidth / MAX_WIDTH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Text changes are noticed only when the view is drawn, so the listener fires on the next
        // frame, not inside setText.
        if (!lastText.equals(getText().toString())) {
            lastText = getText().toString();
            // 文字变化时通知监听者
            onButtonStateChanged();
        }

        if (mPercent != 0) {
            // A drawable set through setProgressDrawalbe replaces the solid rounded fill.
            if (mProgressDrawalbe != null) {
                drawGraphProgress(canvas);
            } else {
                drawProgress(canvas);
            }
        }
        // Drawing the button again after the fill keeps its text on top of the fill.
        super.onDraw(canvas);
        if (mPercent != 0 && mProgressTextColor != 0) {
            drawMaskText(canvas);
        }
    }

    private void drawMaskText(Canvas canvas) {

        // Limits drawing to the filled part, so the recoloured text shows only over the fill. For
        // example, 40% of a 250 px button clips at 100 px.
        canvas.clipRect(new RectF(0, 0, mPercent * mRate, mHeight));

        String mText = getText().toString();

        mProgressTextPaint.setTextSize(getTextSize());
        mProgressTextPaint.setColor(mProgressTextColor);
        mProgressTextPaint.setAntiAlias(true);
        mProgressTextPaint.setTextAlign(Paint.Align.LEFT);
        Rect rec = new Rect();
        mProgressTextPaint.getTextBounds(mText, 0, getText().length(), rec);

        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        int baseline = (getMeasuredHeight() - fm.bottom + fm.top) / 2 - fm.top;
        // Centres the text from its measured bounds. For example, 60 px wide text on a 250 px
        // button starts at x 95.
        int x = (getWidth() - rec.width()) / 2;
        int y = (getHeight() + rec.height()) / 2;

        canvas.drawText(mText, x, y, mProgressTextPaint);

    }

    public interface ButtonStateListener {
        void onButtonStateChanged();
    }

    private ButtonStateListener mBtnListener = null;

    public void setButtonStateListener(ButtonStateListener mBtnListener) {
        this.mBtnListener = mBtnListener;
    }

    public void onButtonStateChanged() {
        if (mBtnListener != null) {
            mBtnListener.onButtonStateChanged();
        }
    }

    /**
     * 更新进度并显示百分比文字
     * 
     * @param percent
     */
    public void setProgress(int percent) {
        // Values outside 1–100 are ignored and leave the current progress unchanged; resetButton
        // is the way to clear it.
        if (percent <= 0 || percent > MAX_WIDTH) {
            return;
        }
        Logger.debug(TAG, "mPercent=" + mPercent);
        mPercent = percent;
        // Also replaces the button text with the percent, e.g. 42 shows "42%".
        setPercentText(mPercent);
    }

    /**
     * 只更新进度，不更新文字
     * 
     * @param percent
     */
    public void setProgressOnly(int percent) {

        if (percent <= 0 || percent > MAX_WIDTH) {
            return;
        }
        Logger.debug(TAG, "mPercent=" + mPercent);
        mPercent = percent;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * 设置进度并以百分比作为文字
     * 
     * @param percent
     */

    public void setPercentText(int percent) {
        // Unlike setProgress, there is no range check here: 0 hides the fill while showing "0%".
        mPercent = percent;
        setText(mPercent + "%");
        postInvalidate();
    }

    /**
     * mText is a string resource id, resolved by TextView.setText(int).
     */
    public void setText(int mPercent, int mText) {
        this.mPercent = mPercent;
        setText(mText);
        postInvalidate();
    }

    /**
     * 重置进度条
     */
    public void resetButton() {
        // Skips the repaint when there is no progress to clear.
        if (mPercent == 0) {
            return;
        }
        mPercent = 0;
        postInvalidate();
    }

    private void drawProgress(Canvas canvas) {
        mPaint.setColor(progress_color);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(ALPHA);
        mPaint.setStyle(Paint.Style.FILL);
        // Fill width is percent × mRate, so 100 covers the whole width.
        canvas.drawRoundRect(new RectF(0, 0, mPercent * mRate, mHeight), roundrect_x, roundrect_y, mPaint);
    }

    private void drawGraphProgress(Canvas canvas) {
        // The drawable is sized to the whole button and then clipped to the filled width, so
        // growing progress reveals more of it rather than stretching it.
        Rect mBounds = new Rect(0, 0, mWidth, mHeight);
        mProgressDrawalbe.setBounds(mBounds);

        canvas.clipRect(new RectF(0, 0, mPercent * mRate, mHeight));
        mProgressDrawalbe.draw(canvas);
    }

    /**
     * Corner radii are in px and are used only by the solid fill, not by a progress drawable.
     */
    public void setRoundrectX(int roundx) {
        roundrect_x = roundx;
    }

    public void setRoundrectY(int roundy) {
        roundrect_y = roundy;
    }

    /**
     * 设置图形的progress
     * 
     * @param drawable
     */
    public void setProgressDrawalbe(Drawable drawable) {
        // Takes effect on the next draw; null switches back to the solid fill.
        this.mProgressDrawalbe = drawable;
    }
}
