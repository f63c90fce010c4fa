/*
 * Extends WebRequestHandler with an Android Context, passing it to the superclass and also keeping
 * it in its own field.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;

import com.telmemex.assistant.mobile.market.support.web.WebRequestHandler;

public class ContextTask extends WebRequestHandler {
    private Context context;

    public ContextTask(Context context) {
        super(context);
        this.context = context;
    }
}
