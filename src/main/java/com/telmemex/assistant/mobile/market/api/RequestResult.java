/*
 * Holds a request's outcome: result code, message, item count, timeout and raw JSON, plus a cancel
 * flag that overrides success.
 */
package com.telmemex.assistant.mobile.market.api;

public class RequestResult {

    private int resultCode;
    private String resultMessage;
    private int itemCount;
    private int timeoutSeconds;
    private String responseJson;
    private boolean cancelled = false;

    public RequestResult() {
        // Starting at -1 means the result is not a success until a code of 0 is set.
        resultCode = -1;
        itemCount = 0;
        timeoutSeconds = 180;
    }

    public boolean isSuccess() {
        // A cancelled request never counts as a success, whatever its code.
        return !cancelled && resultCode == 0;
    }

    // Getters and Setters

    public void setCancelled(boolean c) {
        cancelled = c;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public void setResultMessage(String msg) {
        resultMessage = msg;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int count) {
        itemCount = count;
    }

    public void setTimeoutSeconds(int seconds) {
        timeoutSeconds = seconds;
    }

    public void setResponseJson(String s) {
        responseJson = s;
    }

    @Override
    public String toString() {
        // Joins only the code, the message and the raw JSON; the item count and timeout are left
        // out.
        StringBuffer sb = new StringBuffer();
        sb.append("resultCode=" + resultCode + ";");
        sb.append("resultMessage=" + resultMessage);
        sb.append("responseJson=" + responseJson + ";");
        return sb.toString();
    }

}
