/*
 * Drives the loading indicator and navigation for a WebView page. Page start shows the shared
 * WaitingView progress unless a pull-to-refresh is already animating; page finish or an error ends
 * the refresh. Network images are blocked while a page loads and unblocked when it finishes. Link
 * clicks are handed to SkipPageHandler instead of loading in the WebView. Load errors switch to
 * the bundled error page with an "error" JavaScript bridge for the failing URL.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmemex.assistant.mobile.market.common.SkipPageHandler;
import com.telmemex.assistant.mobile.market.widget.WaitingView;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshWebView;

/**
 * 基础的响应 ProgressBar 隐藏显示操作
 */
public class ProgressWebViewClient extends WebViewClient {

	private Handler handler;
	private boolean progressEnabled = true;

	protected Context context;
	private PullToRefreshWebView refreshLayout;

	public ProgressWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// 判断是否有进度,有则展示progress
		if (shouldShowProgress(view))
			WaitingView.showProgress(context);
		// 设置屏蔽图片加载
		view.getSettings().setBlockNetworkImage(true);
		// The user agent is reset on every page start, before the page content loads.
		view.getSettings()
				.setUserAgentString("com." + "wireless.assistant.mobile.market");
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (progressEnabled) {
			WaitingView.cancelProgress();
		}
		if (refreshLayout != null)
			refreshLayout.onRefreshComplete();
		// 设置加载图片
		view.getSettings().setBlockNetworkImage(false);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Links containing act=103 load the bundled error page, and every other link goes to
		// handleUrl. Both cases return true, so the WebView never follows the link itself.
		if (url.contains("act=103")) {
			view.loadUrl("file:///android_asset/error.html");
		} else {
			return handleUrl(view, url);
		}
		return true;
	}

	protected boolean handleUrl(WebView view, String url) {
		SkipPageHandler skipPageHandler = new SkipPageHandler(context);
		skipPageHandler.handleUrl(url, -1);
		return true;
	}

	/**
	 * A running pull-to-refresh already shows its own animation, so the overlay is skipped then.
	 */
	protected boolean shouldShowProgress(WebView view) {
		return progressEnabled
				&& (refreshLayout == null || !refreshLayout.isRefreshing());
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		view.loadUrl("file:///android_asset/error.html");
		view.addJavascriptInterface(new CommonErrorJavaScriptIFC(view,
				failingUrl), "error");
		if (refreshLayout != null) {
			refreshLayout.onRefreshComplete();
		}
	}

	public void setRefreshLayout(PullToRefreshWebView refreshLayout) {
		this.refreshLayout = refreshLayout;
	}

}
