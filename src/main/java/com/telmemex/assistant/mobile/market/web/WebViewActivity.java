/*
 * Shows a web page inside a pull-to-refresh WebView with a title bar. onCreate reads the target
 * URL either from the launching Uri's URL query parameter or from the intent extras, which also
 * carry the page type and title. The title bar text comes from the URL's own title parameter. It
 * then picks a WebViewClient by type; a ProgressWebViewClient is wired to the refresh view and
 * actionHandler and gets a BaseJavaScript bridge named Android. Downloads started by the page are
 * forwarded to a service and the activity closes. Back steps through history or leaves via
 * loadUpdateInfo.
 */
package com.telmemex.assistant.mobile.market.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.GameMainActivity;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.common.ActivityTopBarHelper;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.helper.SplashAdHelper;
import com.telmemex.assistant.mobile.market.main.MainActivity;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.widget.WaitingView;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshWebView;

import java.net.URLDecoder;

public class WebViewActivity extends NdAnalyticsActivity {
	protected Context context;
	private String url;
	private WebView webView;
	private WebViewClient webViewClient;

	private int type;

	private String title;

	/**
	 * Reloads the launch URL with its act and sact parameters stripped; the client receives this
	 * handler through setHandler.
	 */
	private Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UrlBuilder builder = new UrlBuilder(url);
			builder.removeParamIfExists("act");
			builder.removeParamIfExists("sact");
			webView.loadUrl(builder.toString());
		}
	};

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_main_common_titleweb);
		context = this;
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				// Deep-link launches carry only the URL, so type stays 0 and the title field stays
				// null.
				url = uri.getQueryParameter("URL");
			} else {
				// Extras are required when no Uri is given, since getExtras() is dereferenced
				// directly.
				url = getIntent().getExtras().getString("URL");
				type = getIntent().getExtras().getInt("TYPE");
				title = getIntent().getExtras().getString("TITLE");
			}
		}

		// set top bar.
		UrlBuilder builder = new UrlBuilder();
		builder.parseUrl(url);
		// This local title, from the URL's title parameter, sets the bar text, and a non-empty
		// TITLE extra in the field overrides it below. Tapping the title runs loadUpdateInfo.
		String title = builder.getRawParam("title");
		ActivityTopBarHelper.setTitleTextWithAction(this,
				title == null ? "" : URLDecoder.decode(title),
				new ActivityTopBarHelper.TitleAction() {
					@Override
					public void perform() {
						loadUpdateInfo();
					}
				});
		TextView market_top_title = (TextView) findViewById(R.id.market_top_title);
		if (!TextUtils.isEmpty(this.title)) {
			market_top_title.setText(this.title);
		}
		PullToRefreshWebView pullWebView = (PullToRefreshWebView) this
				.findViewById(R.id.market_webview);
		pullWebView.setOverBackGround();
		webView = pullWebView.getRefreshableView();
		WebSettings webSettings = webView.getSettings();
		// Password and form-data saving are off, while JavaScript is on for the page and its
		// bridge.
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);

		webView.setWebChromeClient(new TitleWebChromeClient(context, market_top_title));

		webViewClient = WebViewClientFactory.create(
				context, type);
		// Only a ProgressWebViewClient gets the handler, refresh view and JavaScript bridge; other
		// clients from the factory load the page without them.
		if (webViewClient instanceof ProgressWebViewClient) {
			ProgressWebViewClient client = (ProgressWebViewClient) webViewClient;
			client.setHandler(actionHandler);
			client.setRefreshLayout(pullWebView);
			BaseJavaScript javaScript = BaseJavaScriptFactory.create(type,
					webView, client);
			webView.addJavascriptInterface(javaScript, "Android");
		}

		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				String title = "推荐下载";
				// The timestamp-based id serves as both the download identification and the saved
				// file name. When a splash ad is current, the id also links the download to that
				// ad for tracking, and the ad's title replaces the default.
				String identification = "download_" + System.currentTimeMillis();
				if(SplashAdHelper.currentSplashAd!=null){
					AdvertManager.trackPendingDownload(
							context, SplashAdHelper.currentSplashAd, identification);
					if (!TextUtils.isEmpty(SplashAdHelper.currentSplashAd.title)) {
						title = SplashAdHelper.currentSplashAd.title;
					}
				}
				Intent intent = new Intent(
						context.getPackageName()
								+ ".FORWARD_SERVICE");

				// Setting the package limits the forward-service intent to this app. The icon path
				// and total size are left empty.
				intent.setPackage(context.getPackageName());
				intent.putExtra("identification", identification);
				intent.putExtra("fileType", 0);
				intent.putExtra("downloadUrl", url);
				intent.putExtra("title", title);
				intent.putExtra("savedDir", StorageDir.SOFT.getAppsDir());
				intent.putExtra("savedName", identification);
				intent.putExtra("iconPath", "");
				intent.putExtra("totalSize", "");

				context.startService(intent);
				
				// The activity closes once the download is handed off.
				finish();
			}
		});
		webView.requestFocus();
		webView.loadUrl(builder.toString());

	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent keyEvent) {
		// Back first dismisses a visible progress overlay. Otherwise it goes back in history,
		// except from the bundled error page, where it leaves the screen; either way the key is
		// consumed.
		if (keyCoder == KeyEvent.KEYCODE_BACK && WaitingView.isShow()) {
			WaitingView.cancelProgress();
			return true;
		} else if (keyCoder == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()
					&& !webView.getUrl().equals("file:///android_asset/error.html")) {
				webView.goBack();
			} else {
				loadUpdateInfo();
			}
			return true;
		}
		// All keys other than back are left to default handling.
		return false;
	}

	protected void loadUpdateInfo() {
		// Inside a MainActivity or GameMainActivity host, the page is popped with code 9999 and
		// the URL's hash as key. When run standalone, the activity just finishes.
		Activity parent = getParent();
		if (parent instanceof MainActivity)
			((MainActivity) parent).popChildPage(9999, url.hashCode(), true);
		else if (parent instanceof GameMainActivity)
			((GameMainActivity) parent).popPage(9999, url.hashCode(), true);
		else
			finish();
	}

}
