/*
 * Holds the status code and UTF-8 body text of one HttpRequest reply.
 */
package com.telmemex.assistant.mobile.market.web;

/**
 * HttpRequest 的应答：状态码与正文
 */
public class HttpResponse2 {

	private int code;
	private String content;

	public HttpResponse2(int code, String content) {
		this.code = code;
		this.content = content;
	}

	/**
	 * 2xx 为成功
	 */
	public boolean isSuccess() {
		// Redirects and errors both count as failure.
		return code >= 200 && code < 300;
	}

	public String getContent() {
		return content;
	}
}
