/*
 * Persists download tasks in the download_task table of the shared MarketDatabaseHelper database.
 * Updates and deletes find a row by resourceId plus name and run through execute, which catches
 * and prints any SQL error. Loading selects rows with no end_time, newest start_time first, and
 * queryTasks builds one task per row through TaskFactory, using the taskid_xl column to choose the
 * kind of task.
 */
package com.telmemex.assistant.mobile.market.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
	/**
	 * Size is written as text (totalSize + "") because queryTasks reads column 2 back as a string
	 * and parses it to a long.
	 */
	static void updateTask(Context context, DownloadTask task) {
		execute(context,
				"update download_task set size=?, path =?  where resourceId = ? and name = ?",
				new Object[] { task.totalSize + "", task.filePath, task.resId,
						task.resName });
	}
	static void deleteTask(Context context, DownloadTask task) {
		execute(context, "delete from download_task where resourceId = ? and name = ?",
				new Object[] { task.resId, task.resName });
	}
	/**
	 * The result is never null: with no rows, or when the query fails, queryTasks returns an empty
	 * list.
	 */
	static List<DownloadTask> loadUnfinishedTasks(Context context) {
		List<DownloadTask> result = null;
		String sql = "select resourceId,name,size,path,url,logo_url,pkg_name,version_name,res_type,taskid_xl "
				+ "from download_task where end_time is null order by start_time desc";
		result = queryTasks(context, sql, false);
		return result;
	}
	private static List<DownloadTask> queryTasks(Context context, String sql,
			boolean isFinishTask) {
		List<DownloadTask> result = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		try {
			SQLiteDatabase sqliteDb = MarketDatabaseHelper.getInstance(
					context).getWritableDatabase();
			cursor = sqliteDb.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					// Column 9 (taskid_xl) decides which task class TaskFactory creates, so it is
					// read before any field is set.
					int taskType = cursor.getInt(9);
					DownloadTask tk = TaskFactory.createTask(taskType);
					tk.resId = cursor.getString(0);
					tk.resName = cursor.getString(1);
					// A null or non-numeric size throws here; the catch ends the loop, so the
					// remaining rows are dropped and only the tasks already added are returned.
					tk.totalSize = Long.parseLong(cursor.getString(2));
					tk.filePath = cursor.getString(3);
					tk.url = cursor.getString(4);
					tk.icon = cursor.getString(5);
					tk.identifier = cursor.getString(6);
					tk.versionName = cursor.getString(7);
					tk.resType = cursor.getInt(8);
					tk.taskType = taskType;
					// Loaded size and progress are derived only after every column value has been
					// copied into the task.
					tk.loadedSize = tk.getLoadedFileLength();
					tk.progress = tk.getProgressPercent();
					// Finished tasks are forced to state 4 and 100 percent, replacing the progress
					// computed just above.
					if (isFinishTask) {
						tk.downloadState = 4;
						tk.progress = 100;
					}
					tk.initFromUrl(tk.url);
					result.add(tk);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	private static void execute(Context context, String sql, Object[] objects) {
		try {
			SQLiteDatabase sqliteDb = MarketDatabaseHelper.getInstance(
					context).getWritableDatabase();
			// Bound arguments go through the two-argument execSQL, and a null array uses the plain
			// form.
			if (objects != null) {
				sqliteDb.execSQL(sql, objects);
			} else {
				sqliteDb.execSQL(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
