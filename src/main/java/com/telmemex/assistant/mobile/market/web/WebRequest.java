/*
 * Sends one HTTP GET with the given headers through a new DefaultHttpClient and returns the
 * response body only when the status is 200. Any other status returns null after the body is
 * drained and the client's connections are shut down.
 */
package com.telmemex.assistant.mobile.market.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 一次 GET 请求
 */
public class WebRequest {

	private String url;

	public WebRequest(String url) {
		this.url = url;
	}

	/**
	 * 以给出的请求头执行 GET，状态码不为 200 时返回 null
	 */
	public HttpEntity execute(HashMap<String, String> headers) throws IOException {
		HttpGet get = new HttpGet(url);
		// With headers null the request goes out with none added, and each entry is added with
		// addHeader, not set.
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				get.addHeader(e.getKey(), e.getValue());
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// The client's parameters go to ServerSetting.route before execute, so whatever it sets
		// there applies to this request.
		ServerSetting.route(client.getParams());
		HttpResponse res = client.execute(get);
		if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			HttpEntity entity = res.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			client.getConnectionManager().shutdown();
			return null;
		}
		return res.getEntity();
	}
}
