/*
 * Posts a JSON body to one fixed url and returns the status and body as an HttpResponse2.
 * fillHeaders supplies the device headers and a Sign over them and the body, so it must run on the
 * exact body later passed to post.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * 向市场服务端 POST 一段 JSON 文本
 */
public class HttpRequest {

	private String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	/**
	 * 填入公共请求头，Sign 为各头部值与请求体拼接后的 md5，请求体在此之后不能再改
	 */
	public static void fillHeaders(Map<String, String> headers, Context context, String body) {
		if (headers == null) {
			return;
		}
		if (body == null) {
			body = "";
		}
		// The PID and MT values enter both the headers and the Sign string, so a change to one
		// must go to both.
		String pid = "82";
		headers.put("PID", pid);
		headers.put("MT", "4");
		headers.put("DivideVersion", DeviceInfo.clientVersion);
		headers.put("SupPhone", DeviceInfo.model);
		headers.put("SupFirm", DeviceInfo.androidVersion);
		headers.put("IMEI", DeviceInfo.imei);
		headers.put("IMSI", DeviceInfo.imsi);
		headers.put("CUID", DeviceInfo.cuid);
		headers.put("ProtocolVersion", DeviceInfo.protocolVersion);
		// The signed string is the header values joined with no separator in a fixed order, then
		// the body; reordering it changes the digest.
		String sign = pid + "4" + DeviceInfo.clientVersion + DeviceInfo.model + DeviceInfo.androidVersion
				+ DeviceInfo.imei + DeviceInfo.imsi + DeviceInfo.cuid + DeviceInfo.protocolVersion + body;
		headers.put("Sign", md5(sign));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking and %02x give two lowercase hex digits per byte, so the digest is always
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A failed digest leaves Sign empty rather than throwing.
			return "";
		}
	}

	/**
	 * 连接或读写失败时返回 null
	 */
	public HttpResponse2 post(Map<String, String> headers, String body) {
		HttpURLConnection conn = null;
		try {
			// This opens the connection directly, not through HttpConnector, so the carrier proxy
			// is not applied.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					// A Content-Type in the headers map replaces the JSON one set above, because
					// it is set later.
					conn.setRequestProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write((body == null ? "" : body).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Replies of 400 and above are read from the error stream, which may be null, giving
			// empty content.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bo.write(buffer, 0, len);
				}
				in.close();
			}
			// Any status code yields a response; only an exception gives null, so callers must
			// check isSuccess separately.
			return new HttpResponse2(code, bo.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
