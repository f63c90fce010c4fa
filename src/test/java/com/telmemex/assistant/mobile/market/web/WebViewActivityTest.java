package com.telmemex.assistant.mobile.market.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.widget.pulltorefresh.PullToRefreshWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.MarketServer;
import standin.StandIn;

/**
 * An inner web page: its title goes to the top bar; a load error shows error.html, whose reload
 * (the page's "error" object) loads the failed page again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebViewActivityTest {

    private static final String PAGE = "http://pages.example/rules.html";

    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void pageTitleShowsAndAFailedLoadCanBeReloaded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("URL", PAGE);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The view with this id is a pull-to-refresh wrapper, while the loads and clients belong
        // to the WebView inside it, so the shadow must be taken from that inner view.
        WebView webView = ((PullToRefreshWebView) activity.findViewById(R.id.market_webview)).getRefreshableView();
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE, page.getLastLoadedUrl());

        // The top bar must show exactly the title the chrome client is handed here.
        page.getWebChromeClient().onReceivedTitle(webView, "Gift rules");
        assertEquals("Gift rules", ((TextView) activity.findViewById(R.id.market_top_title)).getText().toString());

        // Reports a failed load of PAGE to the view client, and the failing URL passed here is
        // what the reload is expected to load again.
        page.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("file:///android_asset/error.html", page.getLastLoadedUrl());
        ((CommonErrorJavaScriptIFC) page.getJavascriptInterface("error")).reload();
        // Runs what is queued on the main looper, so any work the reload hands to the main thread
        // is done before the last loaded URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, page.getLastLoadedUrl());
    }
}
