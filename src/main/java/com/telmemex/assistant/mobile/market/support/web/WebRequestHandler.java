/*
 * Base for handlers of web requests given as a UrlBuilder: handleWithView ignores the WebView and
 * passes the builder to handle, which does nothing here, so a subclass overrides one of them.
 */
package com.telmemex.assistant.mobile.market.support.web;

import android.content.Context;
import android.webkit.WebView;

import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

public abstract class WebRequestHandler {
	private Context context;
	
	public WebRequestHandler(Context context) {
		this.context = context;
	}
	
	public void handleWithView(UrlBuilder builder, WebView webView) {
		handle(builder);
	}
	
	public void handle(UrlBuilder builder){}
}
