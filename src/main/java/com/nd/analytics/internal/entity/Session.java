/*
 * Holds one session row; start and stop are epoch milliseconds.
 */
package com.nd.analytics.internal.entity;

public class Session {
	public String uid;
	public long start;
	public long stop;
}
