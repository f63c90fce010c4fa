/*
 * Runnable that fetches a URL through HttpClient2 on a background-priority thread and hands the
 * response text, or the exception, to its Callback. Set the URL, callback and mode before the
 * request runs.
 */
package com.telmemex.assistant.mobile.market.api;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;

public class NetRequest implements Runnable {

    String url;
    Callback callback;
    String responseText;
    /**
     * Sent only in mode 1.
     */
    String extraParam;

    boolean finished = false;
    private int mode = 0;
    private Context context;

    public NetRequest(Context ctx) {
        context = ctx;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // Lowers the priority of the worker thread that runs this request.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            responseText = executeRequest();
            if (callback != null) {
                // An exception thrown by onSuccess is caught below and reported to onError as
                // well.
                callback.onSuccess(responseText);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    private String executeRequest() throws Exception {
        // An empty URL is not an error: onSuccess receives an empty string.
        if (TextUtils.isEmpty(url)) {
            Logger.warning("NetTransferImp", "the url is null so that the request can not request.");
            return "";
        }
        Logger.verbose("NetTransferImp", url);
        // Mode 0 calls requestDirect and mode 1 adds extraParam; any other mode passes null to
        // onSuccess.
        if (mode == 0) {
            return requestDirect();
        } else if (mode == 1) {
            return HttpClient2.request(context, url, extraParam);
        }
        return null;
    }

    /**
     * Protected so a subclass can replace the mode 0 request.
     */
    protected String requestDirect() throws Exception {
        return HttpClient2.request(context, url);
    }

    public interface Callback {

        void onSuccess(String content);

        void onError(Throwable e);

    }

}
