/*
 * A WebView with JavaScript enabled that shows a splash H5 ad. When a page finishes loading, it
 * schedules message 100 on the handler from setLoadingHandler, delayed by the show time limit, or
 * by AppGlobals.hideDelayMs when the limit is 0. Every link the page navigates to is reported as a
 * click and opened through SplashAdHelper instead of in the view. The handler must be set before
 * the page finishes, and the advert info before the first click.
 */
package com.telmemex.assistant.mobile.market.helper;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.telmemex.assistant.mobile.market.util.AppGlobals;

/**
 * 闪屏H5广告页：加载完后按展示时长发隐藏消息，点击链接上报并打开
 */
public class CustomWebView extends WebView {

	private Handler loadingHandler;
	private long showTimeLimit;
	private AdvertInfo advertInfo;

	public CustomWebView(Context context) {
		this(context, null);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingHandler != null) {
					// Clearing any pending message 100 first means that a second page finish, such
					// as one after a redirect, restarts the countdown instead of queueing a second
					// hide.
					loadingHandler.removeMessages(100);
					loadingHandler.sendEmptyMessageDelayed(100, showTimeLimit == 0 ? AppGlobals.hideDelayMs : showTimeLimit);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AdvertManager.reportClick(getContext(), new Handler(), advertInfo);
				SplashAdHelper.openUrl(getContext(), advertInfo, url);
				// Returning true stops the WebView from loading the URL itself.
				return true;
			}
		});
	}

	public void setLoadingHandler(Handler handler) {
		this.loadingHandler = handler;
	}

	public void setShowTimeLimit(long ms) {
		this.showTimeLimit = ms;
	}

	public void setAdvertInfo(AdvertInfo advertInfo) {
		this.advertInfo = advertInfo;
	}
}
