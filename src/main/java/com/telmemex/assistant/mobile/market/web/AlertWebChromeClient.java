/*
 * Turns a page's JavaScript alert into a toast: the alert is confirmed at once so the page keeps
 * running, and its message is shown as a short toast.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telmemex.assistant.mobile.market.util.install.ToastUtil;

/**
 * 将 alert(str) 的内容以 Toast 显示
 */
public class AlertWebChromeClient extends WebChromeClient{
	
	private Context context;
	
	public AlertWebChromeClient(Context context){
		this.context = context;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		try {
			result.confirm();
			ToastUtil.showToast(context, message);
			return true;
		} catch (Exception ex) {
		}
		// Returning false after an exception hands the alert back to the WebView's default
		// handling.
		return false;
	}

}
