/*
 * Makes a new WebViewClient for each call.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * WebViewClient工厂类
 */
public class WebViewClientFactory {

	/**
	 * 创建WebViewClient，目前各类型都用带进度的客户端
	 */
	public static WebViewClient create(Context context, int type) {
		// type is not read, so every call returns a new ProgressWebViewClient for the given
		// context.
		return new ProgressWebViewClient(context);
	}

}
