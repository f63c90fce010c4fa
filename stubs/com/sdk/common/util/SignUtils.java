package com.sdk.common.util;

import java.security.MessageDigest;

/**
 * Stand-in for the ad SDK's signing helper (com.sdk.common.util.SignUtils): lower-case hex MD5 of
 * the UTF-8 text.
 */
public class SignUtils {
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
