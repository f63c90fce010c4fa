/*
 * Exposes methods to page JavaScript through a bridge object. Navigation requests are posted to a
 * Handler, so the WebView and client are driven on the thread that created this object rather than
 * the calling thread. Install-status queries read package data through AppInstaller and return at
 * once. Both navigation methods use the webView and client fields set in the constructor.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telmemex.assistant.mobile.market.util.install.AppInstaller;

/**
 * 通过Webview加载的页面调用程序的Javascript接口基类
 */
public class BaseJavaScript implements JavaScriptIFC {

	private ProgressWebViewClient client;
	/**
	 * Created with no Looper argument, so it binds to the constructing thread. Message 0 routes
	 * the URL through the client's handleUrl, and message 1 loads it straight into the WebView.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				client.handleUrl(webView, msg.obj.toString());
				break;
			case 1:
				webView.loadUrl(msg.obj.toString());
				break;
			}
		}

	};

	protected WebView webView;

	public BaseJavaScript(WebView webView, ProgressWebViewClient client) {
		this.webView = webView;
		this.client = client;
	}

	@JavascriptInterface
	public void loadUrl(String url) {
		Message message = Message.obtain();
		message.what = 0;
		message.obj = url;
		handler.sendMessage(message);
	}

	@JavascriptInterface
	public void refresh(String url) {
		Message message = Message.obtain();
		message.what = 1;
		message.obj = url;
		handler.sendMessage(message);
	}

	@JavascriptInterface
	public int getInstallStatus(String pkgName, int versionCode) {
		PackageInfo packageInfo = AppInstaller.getPackageInfo(
				webView.getContext(), pkgName);
		// 0 means not installed, 1 installed, and 2 installed but older than versionCode; for
		// example, installed 5 and asked 7 gives 2.
		int status = packageInfo == null ? 0 : 1;
		if (packageInfo != null && versionCode > packageInfo.versionCode)
			status = 2;
		return status;
	}

	@JavascriptInterface
	public int getVersionCode(String pkgName) {
		PackageInfo packageInfo = AppInstaller.getPackageInfo(
				webView.getContext(), pkgName);
		// -1 signals that the package is not installed.
		return packageInfo == null ? -1 : packageInfo.versionCode;
	}

	@JavascriptInterface
	public boolean isInstalledGooglePlay() {
		// Reports whether the fixed package id is installed.
		return AppInstaller.isPackageInstalled(webView.getContext(),
				"com.android.vending");
	}

}
