/*
 * Parses a JSON response on the request thread, then posts the outcome to itself so that
 * handleData or onFailure runs on this handler's thread. Message code 0 carries parsed data;
 * negative codes carry a Throwable.
 */
package com.telmemex.assistant.mobile.market.api;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseHandler<T> extends Handler implements NetRequest.Callback {

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            handleData((T) msg.obj);
        } else {
            onFailure(msg.what, (Throwable) msg.obj);
        }
    }

    @Override
    public void onError(Throwable e) {
        // -100 marks a transport failure reported by NetRequest.
        sendMessage(obtainMessage(-100, e));
    }

    @Override
    public void onSuccess(String text) {
        try {
            JSONObject json = new JSONObject(text);
            int errorCode = json.getInt("Code");
            // A non-zero Code becomes an ApiException posted as -99.
            if (errorCode != 0) {
                String errorText = json.getString("ErrorDesc");
                Throwable e = new ApiException(errorCode, errorText);
                sendMessage(obtainMessage(-99, e));
                return;
            }
            // The Result object is parsed when present; otherwise the whole response is passed to
            // parseJson.
            JSONObject jsonData = json.optJSONObject("Result");
            if (jsonData == null) {
                jsonData = json;
            }
            T data = parseJson(jsonData);
            sendMessage(obtainMessage(0, data));
        } catch (Exception e) {
            // Any JSON or parseJson failure is posted as -98.
            sendMessage(obtainMessage(-98, e));
        }
    }

    protected abstract T parseJson(JSONObject json) throws JSONException;

    protected void onFailure(int code, Throwable e) {

    }

    protected void handleData(T data) {

    }

}
