/*
 * Builds a title-less dialog from a layout with a title, an HTML-formatted body and two buttons,
 * fixed at 90% of the screen width. The constructor fills in all texts and sizes the layout.
 * setClickListener then wires the body and both buttons. It can be called any time after
 * construction, because it looks the views up again by id.
 */
package com.telmemex.assistant.mobile.market.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

public class DialogCommon extends Dialog {
    
    public DialogCommon(Context context, CharSequence title, CharSequence content,
            CharSequence left, CharSequence right) {
        
        super(context);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.market_dialog_layout);
        ViewGroup dialog = (ViewGroup) findViewById(R.id.market_dialog_layout);
        
        // The cast drops the fraction, so a 1080 px wide screen gives 972 px.
        int screenWidth = (int) (ScreenUtil.getScreenWidth(context) * 0.9f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the width is fixed; the height wraps the title, body and buttons.
        dialog.setLayoutParams(params);
        
        TextView mTtitle = (TextView) dialog.findViewById(R.id.market_dialog_top_title);
        mTtitle.setText(title);
        
        TextView mContent = (TextView) dialog.findViewById(R.id.market_dialog_content);
        // The body is parsed as HTML, so tags in content are rendered, while any styling already
        // on the CharSequence is lost through toString. A null content throws here.
        mContent.setText(Html.fromHtml(content.toString()));
        
        Button mRight = (Button) dialog.findViewById(R.id.market_dialog_right_button);
        mRight.setText(right);
        
        Button mLeft = (Button) dialog.findViewById(R.id.market_dialog_left_button);
        mLeft.setText(left);
        
    }
    
    /**
     * 设置内容、左按钮和右按钮的点击监听。
     * 
     * @param onClickListenerContent
     * @param onClickListenerLeft
     * @param onClickListenerRight
     */
    public void setClickListener(View.OnClickListener onClickListenerContent,
            View.OnClickListener onClickListenerLeft, View.OnClickListener onClickListenerRight) {
            
        View content = findViewById(R.id.market_dialog_content);
        // Passing null for any listener clears that view's click handler.
        content.setOnClickListener(onClickListenerContent);
        
        Button left = (Button) findViewById(R.id.market_dialog_left_button);
        left.setOnClickListener(onClickListenerLeft);
        
        Button right = (Button) findViewById(R.id.market_dialog_right_button);
        right.setOnClickListener(onClickListenerRight);
    }
    
}
