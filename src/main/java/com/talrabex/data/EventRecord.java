package com.talrabex.data;

/**
 * One row of the events table, as EventReporter groups and uploads it.
 */
public class EventRecord {
	public long sessionId;
	public int pageId;
	public int posId;
	public int sourceId;
	public int resId;
	public int netMode;
	public int type;
	public int resType;
	public long startShowTime;
	public long endShowTime;
}
