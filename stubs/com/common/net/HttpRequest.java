package com.common.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.HashMap;

/**
 * Stand-in for the statistics SDK's HTTP helper (com.common.net.HttpRequest): a real POST (through
 * the ad SDK stand-in's transport) and the SDK's own store of pid, channel and terminal id, filled
 * by init.
 */
public class HttpRequest {
	private static final String PREFS = "stat_http";

	private final com.sdk.common.util.HttpRequest request;

	public HttpRequest(String url) {
		request = new com.sdk.common.util.HttpRequest(url);
	}

	public HttpResponse2 post(HashMap<String, String> headers, String body, String version) {
		return new HttpResponse2(request.postWithVersion(headers, body, version));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void init(Context context, int pid, String channel) {
		prefs(context).edit().putInt("pid", pid).putString("channel", channel).commit();
	}

	public static String getTerminalId(Context context) {
		return prefs(context).getString("terminal_id", "");
	}

	public static void setTerminalId(Context context, String terminalId) {
		prefs(context).edit().putString("terminal_id", terminalId).commit();
	}

	public static int getPid(Context context) {
		return prefs(context).getInt("pid", 0);
	}

	public static String getChannel(Context context) {
		return prefs(context).getString("channel", "");
	}

	public static String getDivideVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String encode(String value) {
		return com.sdk.common.util.HttpRequest.encode(value);
	}
}
