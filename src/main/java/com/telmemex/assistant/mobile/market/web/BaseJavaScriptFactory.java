/*
 * Creates the JavaScript bridge for a WebView, always a new BaseJavaScript bound to the client.
 */
package com.telmemex.assistant.mobile.market.web;

import android.webkit.WebView;

/**
 * 
 * js工厂类
 * 
 */
public class BaseJavaScriptFactory {

	/**
	 * 创建JS对象工厂
	 */
	public static BaseJavaScript create(int key, WebView webView,
			ProgressWebViewClient client) {
		return new BaseJavaScript(webView, client);
	}

}
