package com.nd.analytics.internal.entity;

public class Event {
	public int eventId;
	public int moduleId;
	public String uid;
	public long time;
	/** Start time of the session the event happened in. */
	public long session;
	public String label;
	/** A JSON object as text. */
	public String params;
	public String extra;
}
