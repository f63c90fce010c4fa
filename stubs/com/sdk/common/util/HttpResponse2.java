package com.sdk.common.util;

/**
 * Stand-in for the ad SDK's HTTP reply (com.sdk.common.util.HttpResponse2): the status code and
 * the body text of one request; code -1 means the request did not reach the server.
 */
public class HttpResponse2 {
	private final int code;
	private final String content;

	public HttpResponse2(int code, String content) {
		this.code = code;
		this.content = content;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}

	public String getContent() {
		return content;
	}

	/**
	 * A request that got no answer, or a server error, is worth sending again.
	 */
	public boolean needsRetry() {
		return code < 0 || code >= 500;
	}
}
