package com.nd.analytics.internal.entity;

/**
 * A count of one event (with one label) over a period.
 */
public class EventAcc {
	public int eventId;
	public int moduleId;
	public long time;
	public String label;
	public int count;
}
