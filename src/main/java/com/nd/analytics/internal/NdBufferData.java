/*
 * Persists analytics records in a SQLite file and hands them out in batches for upload. Writers
 * insert one row per call; an upload reads the oldest rows of a table with a get...Ascend method,
 * sends them, then passes the batch's MaxId to the matching delete...LessEqual method. Every
 * method goes through one lazily opened helper built from Constant.appContext, so
 * NdAnalytics.initialize must run before any of them.
 */
package com.nd.analytics.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.analytics.internal.entity.DbList;
import com.nd.analytics.internal.entity.Event;
import com.nd.analytics.internal.entity.EventAcc;
import com.nd.analytics.internal.entity.ExceptionStack;
import com.nd.analytics.internal.entity.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The module's store: sessions, events, event totals and exceptions wait here until an upload
 * has sent them.
 */
public class NdBufferData extends SQLiteOpenHelper {
	/** Rows read for one upload; the upload goes on while more remain. */
	private static final String BATCH = "1000";
	/**
	 * Exception rows are read in smaller batches: 100 against 1000 for the other tables.
	 */
	private static final String EXCEPTION_BATCH = "100";

	/**
	 * Created on the first db() call and never reset, so it lives as long as the process.
	 */
	private static NdBufferData instance;

	private NdBufferData(Context context) {
		super(context, "nd_analytics.db", null, 1);
	}

	/**
	 * Synchronized so that concurrent first calls from different threads build only one helper; on
	 * first open getWritableDatabase creates the file and runs onCreate.
	 */
	private static synchronized SQLiteDatabase db() {
		if (instance == null) {
			instance = new NdBufferData(Constant.appContext);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids rising and never reuses them, which the
		// read-then-delete-up-to-MaxId cycle depends on.
		db.execSQL("create table session(_id integer primary key autoincrement, uid text, start integer, stop integer)");
		db.execSQL("create table event(_id integer primary key autoincrement, eventId integer, moduleId integer,"
				+ " uid text, time integer, session integer, label text, params text, extra text)");
		db.execSQL("create table event_acc(_id integer primary key autoincrement, eventId integer, moduleId integer,"
				+ " time integer, label text, count integer)");
		db.execSQL("create table exception_stack(_id integer primary key autoincrement, content text, time integer,"
				+ " version text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A single insert statement; the new row id is not passed back to the caller.
	 */
	public static void addSession(Session session) {
		ContentValues values = new ContentValues();
		values.put("uid", session.uid);
		values.put("start", session.start);
		values.put("stop", session.stop);
		db().insert("session", null, values);
	}

	public static void addEvent(Event event) {
		ContentValues values = new ContentValues();
		values.put("eventId", event.eventId);
		values.put("moduleId", event.moduleId);
		values.put("uid", event.uid);
		values.put("time", event.time);
		values.put("session", event.session);
		values.put("label", event.label);
		values.put("params", event.params);
		values.put("extra", event.extra);
		db().insert("event", null, values);
	}

	/**
	 * The _id asc order returns rows oldest first, so the last row read carries the largest id.
	 * For example, a batch holding ids 7 to 1006 gives MaxId 1006. An empty table gives an empty
	 * list, and MaxId stays -1.
	 */
	private static DbList read(String table, String limit) {
		DbList result = new DbList();
		List<Object> list = new ArrayList<Object>();
		Cursor c = db().query(table, null, null, null, null, null, "_id asc", limit);
		try {
			while (c.moveToNext()) {
				result.MaxId = c.getLong(c.getColumnIndexOrThrow("_id"));
				list.add(rowOf(table, c));
			}
		} finally {
			// The finally block closes the cursor even when a column lookup throws, such as
			// getColumnIndexOrThrow on a missing column.
			c.close();
		}
		result.list = list;
		return result;
	}

	/**
	 * Picks the entity by table name; any name other than session, event and event_acc is read as
	 * an exception_stack row.
	 */
	private static Object rowOf(String table, Cursor c) {
		if ("session".equals(table)) {
			Session s = new Session();
			s.uid = c.getString(c.getColumnIndexOrThrow("uid"));
			s.start = c.getLong(c.getColumnIndexOrThrow("start"));
			s.stop = c.getLong(c.getColumnIndexOrThrow("stop"));
			return s;
		} else if ("event".equals(table)) {
			Event e = new Event();
			e.eventId = c.getInt(c.getColumnIndexOrThrow("eventId"));
			e.moduleId = c.getInt(c.getColumnIndexOrThrow("moduleId"));
			e.uid = c.getString(c.getColumnIndexOrThrow("uid"));
			e.time = c.getLong(c.getColumnIndexOrThrow("time"));
			e.session = c.getLong(c.getColumnIndexOrThrow("session"));
			e.label = c.getString(c.getColumnIndexOrThrow("label"));
			e.params = c.getString(c.getColumnIndexOrThrow("params"));
			e.extra = c.getString(c.getColumnIndexOrThrow("extra"));
			return e;
		} else if ("event_acc".equals(table)) {
			EventAcc a = new EventAcc();
			a.eventId = c.getInt(c.getColumnIndexOrThrow("eventId"));
			a.moduleId = c.getInt(c.getColumnIndexOrThrow("moduleId"));
			a.time = c.getLong(c.getColumnIndexOrThrow("time"));
			a.label = c.getString(c.getColumnIndexOrThrow("label"));
			a.count = c.getInt(c.getColumnIndexOrThrow("count"));
			return a;
		} else {
			ExceptionStack s = new ExceptionStack();
			s.content = c.getString(c.getColumnIndexOrThrow("content"));
			s.time = c.getLong(c.getColumnIndexOrThrow("time"));
			s.version = c.getString(c.getColumnIndexOrThrow("version"));
			return s;
		}
	}

	/**
	 * Rows inserted after the matching read get larger ids and survive. With maxId -1 from an
	 * empty read nothing matches, because autoincrement ids start at 1.
	 */
	private static void deleteUpTo(String table, long maxId) {
		db().delete(table, "_id <= ?", new String[] { String.valueOf(maxId) });
	}

	public static DbList getSessionAscend() {
		return read("session", BATCH);
	}

	public static DbList getEventAscend() {
		return read("event", BATCH);
	}

	public static DbList getEventAccAscend() {
		return read("event_acc", BATCH);
	}

	public static DbList getExceptionAscend() {
		return read("exception_stack", EXCEPTION_BATCH);
	}

	public static void deleteSessionLessEqual(long maxId) {
		deleteUpTo("session", maxId);
	}

	public static void deleteEventLessEqual(long maxId) {
		deleteUpTo("event", maxId);
	}

	public static void deleteEventAccLessEqual(long maxId) {
		deleteUpTo("event_acc", maxId);
	}

	public static void deleteExceptionStackLessEqual(long maxId) {
		deleteUpTo("exception_stack", maxId);
	}
}
