/*
 * Keeps one SQLite helper over talrabex_events.db and runs raw SQL on it. Callers write complete
 * statements, with any values already in the string, since no bind arguments are taken.
 */
package com.talrabex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of page, show and click events (table events) and of CPC clicks (table events_cpc)
 * that EventReporter fills with its SQL and uploads.
 */
public class EventDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "talrabex_events.db";
	private static final int DB_VERSION = 1;

	private static EventDatabase instance;

	private EventDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Built from the application context so the singleton holds no Activity; the context passed on
	 * later calls is ignored.
	 */
	public static synchronized EventDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new EventDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column defaults to 0, so an insert that names only some columns leaves the others
		// at 0 rather than null.
		db.execSQL("create table events(_id integer primary key autoincrement, pageId integer default 0,"
				+ " posId integer default 0, resId integer default 0, resType integer default 0,"
				+ " sessionId integer default 0, sourceId integer default 0, netMode integer default 0,"
				+ " type integer default 0, startShowTime integer default 0, endShowTime integer default 0)");
		db.execSQL("create table events_cpc(_id integer primary key autoincrement, posId integer default 0,"
				+ " resId integer default 0, sourceId integer default 0, netMode integer default 0,"
				+ " resType integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}

	public void execSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}
