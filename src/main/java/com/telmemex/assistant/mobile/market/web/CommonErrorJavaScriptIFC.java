/*
 * Given to the error page as its JS object, it reloads the url that failed, or steps back in
 * history when that url is unknown.
 */
package com.telmemex.assistant.mobile.market.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 错误页(error.html)上的 JS 对象 "error"：重新加载出错前的页面
 */
public class CommonErrorJavaScriptIFC implements JavaScriptIFC {

	private WebView webView;
	private String originalUrl;
	private Handler handler = new Handler(Looper.getMainLooper());

	public CommonErrorJavaScriptIFC(WebView webView, String originalUrl) {
		this.webView = webView;
		this.originalUrl = originalUrl;
	}

	/**
	 * 页面调用 error.reload() 重新加载原页面；JS 线程调用，故转到主线程
	 */
	@JavascriptInterface
	public void reload() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no original url, the WebView's history is the only way back to the failed
				// page.
				if (originalUrl != null) {
					webView.loadUrl(originalUrl);
				} else {
					webView.goBack();
				}
			}
		});
	}
}
