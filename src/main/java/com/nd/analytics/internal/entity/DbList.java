package com.nd.analytics.internal.entity;

import java.util.List;

/**
 * Rows read from the buffer in ascending id order, and the highest id among them.
 */
@SuppressWarnings("rawtypes")
public class DbList {
	public List list;
	public long MaxId = -1;
}
