/*
 * Bridges NetRequest callbacks to a handler: subclasses parse the text in parseResponse on the
 * request thread and call postResult, and handleResult or handleError then runs on the handler's
 * thread.
 */
package com.telmemex.assistant.mobile.market.api;

import android.os.Handler;
import android.os.Message;

public abstract class MessageCallback implements NetRequest.Callback {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this callback.
     * Only codes 0, -100 and -99 are dispatched; a postError call with any other code is dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handleResult(msg.obj);
                    break;
                case -100:
                    handleError((Throwable) msg.obj);
                    break;
                case -99:
                    handleError((Throwable) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSuccess(String text) {
        try {
            parseResponse(text);
        } catch (Exception e) {
            // A parse exception is reported as a -100 error.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        postError(-100, e);
    }

    public void postError(int code, Throwable e) {
        Message msg = handler.obtainMessage(code, e);
        handler.sendMessage(msg);
    }

    protected abstract void parseResponse(String response) throws Exception;

    public void postResult(Object result) {
        Message msg = handler.obtainMessage(0, result);
        handler.sendMessage(msg);
    }

    protected abstract void handleResult(Object result);

    protected void handleError(Throwable e) {

    }

}
