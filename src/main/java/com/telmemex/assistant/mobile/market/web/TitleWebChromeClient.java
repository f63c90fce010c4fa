/*
 * Shows each page title in a given TextView while keeping the alert behaviour of its superclass.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 将页面标题显示到顶部栏
 */
public class TitleWebChromeClient extends AlertWebChromeClient {

	private TextView titleView;

	public TitleWebChromeClient(Context context, TextView titleView) {
		super(context);
		this.titleView = titleView;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// Empty titles are skipped, so the bar keeps the previous title instead of going blank.
		if (titleView != null && !TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}
}
