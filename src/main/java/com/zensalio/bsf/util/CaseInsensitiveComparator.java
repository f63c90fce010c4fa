/*
 * Orders strings without regard to case and serves as the key comparator that StringMap builds on
 * through the shared INSTANCE; both arguments must be non-null Strings.
 */
package com.zensalio.bsf.util;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator {

	public static final CaseInsensitiveComparator INSTANCE = new CaseInsensitiveComparator();

	private static char foldChar(char c) {

		// Only codes 65 through 90 are shifted by 'a' - 'A'; every other char passes through
		// unchanged.
		if (c >= 65 && c <= 90)
			c = (char) (c + 'a' - 'A');
		return c;

	}

	@Override
	public final int compare(Object object1, Object object2) {

		String key1 = (String) object1;
		String key2 = (String) object2;
		int length1 = key1.length();
		int length2 = key2.length();
		int length = length1 < length2 ? length1 : length2;

		// Only the common prefix is compared character by character; lengths decide ties
		// afterwards.
		for (int index = 0; index < length; ++index) {
			char char1 = key1.charAt(index);
			char char2 = key2.charAt(index);
			if (char1 != char2)
				if (char1 <= 128 && char2 <= 128) {
					char1 = foldChar(char1);
					char2 = foldChar(char2);
					if (char1 != char2)
						return char1 - char2;
				} else {
					char1 = Character.toUpperCase(char1);
					char2 = Character.toUpperCase(char2);
					if (char1 != char2) {
						char1 = Character.toLowerCase(char1);
						char2 = Character.toLowerCase(char2);
						if (char1 != char2)
							return char1 - char2;
					}
				}
		}

		// Example: "abc" against "ABCD" matches on the prefix and returns 3 - 4 = -1, so the
		// shorter key sorts first.
		return length1 - length2;

	}

}
