/*
 * Checked exception that keeps the server's numeric error code beside its error text, which serves
 * as the message.
 */
package com.telmemex.assistant.mobile.market.api;

public class ApiException extends Exception {

    private int errorCode;

    public ApiException(int errorCode, String errorText) {
        super(errorText);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
