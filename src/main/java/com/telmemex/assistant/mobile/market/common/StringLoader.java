/*
 * Fetches the response body of a URL as a string on a new background thread and passes it to a
 * NetRequest.Callback. The constructor passes the URL through HttpClient2.prepareUrl once. start
 * runs run on a new thread, which calls onSuccess with the text or onError with any Throwable, so
 * the callbacks run on that thread, not the UI thread.
 */
package com.telmemex.assistant.mobile.market.common;

import com.telmemex.assistant.mobile.market.api.NetRequest;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;

public class StringLoader implements Runnable
{

    private String key;
    private String result;
    private NetRequest.Callback callback;

    public StringLoader(String url, NetRequest.Callback callback)
    {
        this.callback = callback;
        key = HttpClient2.prepareUrl(url);
    }

    public void run()
    {
        try
        {
            result = fetch();
            if (callback != null)
            {
                callback.onSuccess(result);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
            // With a null callback the result or error is simply dropped.
            if (callback != null)
            {
                callback.onError(e);
            }
        }
    }

    private String fetch()
    {
        return HttpClient2.getString(key, null);
    }

    public void start()
    {
        new Thread(this).start();
    }

}
