package com.common.net;

/**
 * Stand-in for the statistics SDK's HTTP reply (com.common.net.HttpResponse2).
 */
public class HttpResponse2 extends com.sdk.common.util.HttpResponse2 {

	HttpResponse2(com.sdk.common.util.HttpResponse2 response) {
		super(response.isSuccess() ? 200 : -1, response.getContent());
	}

	public String getBody() {
		return getContent();
	}
}
