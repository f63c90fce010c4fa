package com.shared.lib.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for a shared cache helper (com.shared.lib.util.CacheKeyUtil): the cache file name of a
 * URL is the hex MD5 of the URL followed by the URL's file extension, if it has one.
 */
public class CacheKeyUtil {
	public static String toKey(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String ext = dot > slash ? path.substring(dot) : "";
		return DigestUtils.md5Hex(url) + ext;
	}
}
