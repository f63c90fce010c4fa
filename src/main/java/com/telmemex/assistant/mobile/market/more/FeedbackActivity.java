/*
 * Collects a feedback message plus optional QQ, WeChat and "other" contact fields, checks them
 * when confirm is tapped, and hands valid input to FeedbackSubmitter. onCreate inflates the
 * layout, then binds the input views into fields, then wires the back button, the title and the
 * confirm listener, so the views exist before any listener reads them. Validation runs in a fixed
 * order and stops at the first rule that fails, showing a toast and moving focus to the field at
 * fault.
 */
package com.telmemex.assistant.mobile.market.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

public class FeedbackActivity extends NdAnalyticsActivity {

    protected EditText contentInput;
    protected EditText otherInput;
    protected TextView weixinInput;
    protected TextView qqInput;
    protected TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        // Must follow setContentView, since findViewById only finds views in the inflated layout;
        // setupListeners then relies on confirmButton already being set.
        loadUpdateInfo();
        setupListeners();
    }

    private void loadUpdateInfo() {
        contentInput = (EditText) this.findViewById(R.id.feedback_content);
        qqInput = (EditText) this.findViewById(R.id.feedback_qq);
        weixinInput = (EditText) this.findViewById(R.id.feedback_weixin);
        otherInput = (EditText) this.findViewById(R.id.feedback_other);
        confirmButton = (TextView) this.findViewById(R.id.feedback_confirm);
    }

    private void setupListeners() {
        // The shared navigation bar views are looked up with null checks, so a layout without them
        // still opens.
        Button backBtn = (Button) this.findViewById(R.id.market_nav_back);
        if(null != backBtn) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FeedbackActivity.this.finish();
                }
            });
        }
        TextView textView = (TextView) this.findViewById(R.id.market_nav_title);
        if(null != textView) {
            textView.setText(R.string.feedback_title);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查网络连通情况，如果网络不通则不进行反馈提交
                if (!DeviceUtil.isNetworkAvailable(FeedbackActivity.this)) {
                    Toast.makeText(FeedbackActivity.this, R.string.market_search_net_link_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                String other, weixin, qq, content;
                other = otherInput.getText().toString();
                qq = qqInput.getText().toString();
                weixin = weixinInput.getText().toString();
                content = contentInput.getText().toString();

                // Rules are checked in this order: empty content, more than 400 characters, fewer
                // than 20, then no contact at all. Length counts UTF-16 chars, so 20 to 400
                // inclusive passes; for example, 15 characters gets the too-short toast and 401
                // gets the too-long one.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_content_miss, Toast.LENGTH_SHORT).show();
                    contentInput.requestFocus();
                } else if (content.length() > 400) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_content_more, Toast.LENGTH_SHORT).show();
                    contentInput.requestFocus();
                } else if (content.length() < 20) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_content_less, Toast.LENGTH_SHORT).show();
                    contentInput.requestFocus();
                } else if (TextUtils.isEmpty(other) && TextUtils.isEmpty(qq) && TextUtils.isEmpty(weixin)) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_contact_empty, Toast.LENGTH_SHORT).show();
                    otherInput.requestFocus();
                } else {
                    FeedbackSubmitter submitter = new FeedbackSubmitter();
                    // The other field is passed in the email position of submit; after a
                    // successful post the submitter finishes this screen itself.
                    submitter.submit(FeedbackActivity.this, content, qq, weixin, other);
                }
            }
        });
    }
}
