/*
 * Starts GET-style text requests two ways: as a mode 0 NetRequest on the cached pool in
 * ThreadUtils, or through StringLoader, which is started immediately. The callback receives the
 * result either way.
 */
package com.telmemex.assistant.mobile.market.api;

import android.content.Context;

import com.telmemex.assistant.mobile.market.common.StringLoader;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

public class RequestHelper {

    public static void sendRequest(Context ctx, String url, NetRequest.Callback callback) {
        NetRequest request = new NetRequest(ctx);
        request.setUrl(url);
        request.setCallback(callback);
        request.setMode(0);
        ThreadUtils.executeCached(request);
    }

    public static void sendRequestAsync(String url, NetRequest.Callback callback) {
        StringLoader loader = new StringLoader(url, callback);
        loader.start();
    }

}
