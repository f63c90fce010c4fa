/*
 * Plain holder for one row of the exception_stack table.
 */
package com.nd.analytics.internal.entity;

public class ExceptionStack {
	public String content;
	public long time;
	public String version;
}
