package com.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the ad SDK's HTTP helper (com.sdk.common.util.HttpRequest): real GET and POST with
 * the given headers and body, and the SDK's store of pid, channel, version and terminal id, which
 * com.sdk.base.util.HttpRequest.init and collect fill.
 */
public class HttpRequest {
	private static final String PREFS = "sdk_http";
	protected static final String KEY_PID = "pid";
	protected static final String KEY_CHANNEL = "channel";
	protected static final String KEY_DIVIDE_VERSION = "divide_version";
	private static final String KEY_TERMINAL_ID = "terminal_id";

	private final String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpResponse2 post(Map<String, String> headers, String body) {
		return execute("POST", headers, body);
	}

	public HttpResponse2 postWithVersion(Map<String, String> headers, String body, String version) {
		headers.put("ProtocolVersion", version);
		return execute("POST", headers, body);
	}

	public HttpResponse2 get(Context context) {
		return execute("GET", null, null);
	}

	/**
	 * GET without a body, POST of data.toString() otherwise.
	 */
	public HttpResponse2 send(Object data) {
		return data == null ? execute("GET", null, null) : execute("POST", null, data.toString());
	}

	private HttpResponse2 execute(String method, Map<String, String> headers, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					// a header without a name cannot be sent (servers answer 400): left out
					if (e.getKey() != null && e.getKey().length() > 0) {
						conn.setRequestProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
					}
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new HttpResponse2(code, in == null ? "" : readText(in));
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResponse2(-1, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readText(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	protected static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getClientVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (Exception e) {
			return "0";
		}
	}

	public static String getTerminalId(Context context) {
		return prefs(context).getString(KEY_TERMINAL_ID, "");
	}

	public static void setTerminalId(Context context, String terminalId) {
		prefs(context).edit().putString(KEY_TERMINAL_ID, terminalId).commit();
	}

	public static int getPid(Context context) {
		return prefs(context).getInt(KEY_PID, 0);
	}

	public static String getDivideVersion(Context context) {
		return prefs(context).getString(KEY_DIVIDE_VERSION, "");
	}

	public static String getChannel(Context context) {
		return prefs(context).getString(KEY_CHANNEL, "");
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
