package com.common.net;

/**
 * Stand-in for the statistics SDK's signing helper (com.common.net.SignUtils): hex MD5.
 */
public class SignUtils {
	public static String sign(String text) {
		return com.sdk.common.util.SignUtils.md5(text);
	}
}
