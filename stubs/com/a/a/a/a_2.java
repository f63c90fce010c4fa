package com.a.a.a;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.common.net.HttpRequest;
import com.sdk.common.util.ThreadUtils;
import com.talrabex.data.EventDatabase;
import com.talrabex.event.EventReporter;

/**
 * Stand-in for the page/show/click statistics SDK front (com.a.a.a.a_2) that util.CvAnalytics
 * calls: it records each event in com.talrabex's store through EventReporter's SQL and has
 * EventReporter upload them, at start and when a page ends.
 */
public class a_2 {
	/** The session (start time) of each open page. */
	private static final SparseArray<Long> sessions = new SparseArray<Long>();

	/** Start: keeps pid and channel for the uploads and sends what earlier runs recorded. */
	public static void a(final Context context, int appId, String channel) {
		HttpRequest.init(context, appId, channel);
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				EventReporter.reportEvents(context, false, 0);
				EventReporter.uploadCpcEvents(context);
			}
		});
	}

	/** Page start. */
	public static void a(Context context, int pageId) {
		long now = System.currentTimeMillis();
		synchronized (sessions) {
			sessions.put(pageId, now);
		}
		EventDatabase.getInstance(context).execSQL(EventReporter.insertPageEventSql(context, pageId, now, now));
	}

	/** Page end: closes the page's open events and reports the page. */
	public static void b(final Context context, final int pageId) {
		EventDatabase.getInstance(context).execSQL(
				EventReporter.endOpenEventsSql(pageId, session(pageId), System.currentTimeMillis()));
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				EventReporter.reportEvents(context, true, pageId);
			}
		});
	}

	/** Show of a target on a page: recorded once while the page stays open. */
	public static void a(Context context, int pageId, int moduleType, int zoneId, int targetType, int targetId) {
		long sessionId = session(pageId);
		EventDatabase db = EventDatabase.getInstance(context);
		Cursor open = db.rawQuery("select _id from events where "
				+ EventReporter.openEventCondition(pageId, zoneId, targetId, targetType, sessionId));
		try {
			if (open.getCount() > 0) {
				return;
			}
		} finally {
			open.close();
		}
		db.execSQL(EventReporter.insertStartEventSql(pageId, zoneId, targetId, targetType, sessionId,
				moduleType, System.currentTimeMillis()));
	}

	/** Click on a target of a page. */
	public static void b(Context context, int pageId, int moduleType, int zoneId, int targetType, int targetId) {
		EventDatabase.getInstance(context).execSQL(EventReporter.insertEndEventSql(pageId, zoneId, targetId,
				targetType, session(pageId), moduleType, System.currentTimeMillis()));
	}

	private static long session(int pageId) {
		synchronized (sessions) {
			Long sessionId = sessions.get(pageId);
			return sessionId != null ? sessionId : System.currentTimeMillis();
		}
	}
}
