package com.zensalio.bsf.net.callback;

import com.zensalio.bsf.net.util.AQUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the async HTTP helper's callback (a copy of AQuery's AbstractAjaxCallback kept in
 * this package): fetches url in the background, turns the body into the asked type (String,
 * JSONObject or JSONArray) and calls callback on the main thread.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractAjaxCallback<T, K> implements Runnable {
	private static final ExecutorService FETCH = Executors.newFixedThreadPool(2);

	private String url;
	private Class<T> type;

	public K url(String url) {
		this.url = url;
		return (K) this;
	}

	public K type(Class<T> type) {
		this.type = type;
		return (K) this;
	}

	public void async() {
		FETCH.execute(this);
	}

	@Override
	public void run() {
		int code = AjaxStatus.NETWORK_ERROR;
		T result = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// Unlike AQuery, which flags a transform error when a 200 body fails to parse, a
				// parse failure here is only printed, so callback gets code 200 and null.
				result = transform(read(conn.getInputStream()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		final T object = result;
		final AjaxStatus status = new AjaxStatus(code);
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				callback(url, object, status);
			}
		});
	}

	private T transform(String body) throws Exception {
		if (type == JSONObject.class) {
			return (T) new JSONObject(body);
		}
		if (type == JSONArray.class) {
			return (T) new JSONArray(body);
		}
		return (T) body;
	}

	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	public void callback(String url, T object, AjaxStatus status) {
	}
}
