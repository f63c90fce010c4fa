/*
 * TreeMap whose String keys are ordered and matched regardless of case.
 */
package com.zensalio.bsf.util;

import java.util.TreeMap;

public class StringMap extends TreeMap<String, Object> {

	public StringMap() {

		super(CaseInsensitiveComparator.INSTANCE);

	}

}
