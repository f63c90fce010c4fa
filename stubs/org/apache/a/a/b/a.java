package org.apache.a.a.b;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for a renamed copy of a digest helper (org.apache.a.a.b.a): c is the hex MD5 of the
 * text, handed on to commons-codec.
 */
public class a {
	public static String c(String text) {
		return DigestUtils.md5Hex(text);
	}
}
