/*
 * Null-safe emptiness check: null and zero length both count as empty.
 */
package com.zensalio.bsf.util;

public final class StringUtils {

	public final static boolean isEmpty(String str) {

		return ((str == null) || str.length() == 0);

	}

}
