package com.telmemex.assistant.mobile.market.api;

import android.os.Handler;
import android.os.Looper;

import com.telmemex.assistant.mobile.market.common.PageResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list reply into a PageResult and delivers it on the thread that created the callback.
 * The reply is either bare ({"List":[...],"hasNext":1}) or wrapped as {"Code":0,"Result":{...}};
 * a non-zero Code is a failure.
 */
public abstract class RequestCallback implements NetRequest.Callback {

    private Handler handler;

    public RequestCallback() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Builds one item of the page from one element of "List".
     */
    public abstract Object parseResponse(JSONObject response) throws JSONException;

    public abstract void onFailure(int errorCode, String errorMessage);

    public abstract void onSuccess(PageResult res);

    @Override
    public void onSuccess(String content) {
        final PageResult res = new PageResult();
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("Code") && json.getInt("Code") != 0) {
                fail(json.getInt("Code"), json.optString("ErrorDesc"));
                return;
            }
            JSONObject data = json.optJSONObject("Result");
            if (data == null) {
                data = json;
            }
            List<Object> items = new ArrayList<Object>();
            JSONArray array = data.optJSONArray("List");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Object item = parseResponse(array.getJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            res.items = items;
            // As in MarketApi.getListPage: fromCache is the end flag and total the page index.
            res.fromCache = data.optInt("hasNext") != 1;
            res.total = data.optInt("PageIndex", 1);
            res.nextKey = data.optString("contextData");
        } catch (Exception e) {
            fail(-98, String.valueOf(e.getMessage()));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(res);
            }
        });
    }

    @Override
    public void onError(Throwable e) {
        fail(-100, String.valueOf(e.getMessage()));
    }

    private void fail(final int code, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(code, message);
            }
        });
    }
}
