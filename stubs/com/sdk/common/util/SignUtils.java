package com.sdk.common.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the ad SDK's signing helper (com.sdk.common.util.SignUtils): lower-case hex MD5 of
 * the UTF-8 text, handed on to commons-codec.
 */
public class SignUtils {
	public static String md5(String text) {
		return DigestUtils.md5Hex(text);
	}
}
