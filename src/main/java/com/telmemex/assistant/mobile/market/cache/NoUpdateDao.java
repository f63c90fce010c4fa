/*
 * Stores the apps the user chose not to be reminded about during update checks, in t_no_update,
 * with one row per package name. StatsBean serves as the record: title is the package name,
 * subtitle the version name, count the version code, position the ignored version code, ordering
 * the forever flag and style the row id. insertRecord deletes before inserting, which keeps
 * package names unique. queryAll reads every row. removeUninstalled, called directly or on an
 * AsyncTask through refreshAsync, deletes rows whose package is no longer installed.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.telmemex.assistant.mobile.market.bean.StatsBean;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;

import java.util.ArrayList;
import java.util.List;

/**
 * 在打开不再提醒的应用安装在本地，更新时候不需要在提示的app
 */

public class NoUpdateDao {
	private MarketDatabaseHelper helper;
	/**
	 * Reassigned from the helper by each method before use rather than opened once.
	 */
	private SQLiteDatabase db;
	private Context context;
	/**
	 * getInstance has no locking. The first Context passed is the one stored.
	 */
	private static NoUpdateDao instance;

	private NoUpdateDao(Context context) {
		this.context = context;
		helper = MarketDatabaseHelper.getInstance(context);
		Logger.debug("SoftNoupdateProvider", "TNoupdateDao");
	}

	public static NoUpdateDao getInstance(Context context) {
		if (instance == null) {
			instance = new NoUpdateDao(context);
		}
		return instance;
	}

	/**
	 * 从数据库删除已经不存在的应用package
	 * 
	 * @param context
	 */
	public void refreshAsync(final Context context) {
		// The task returns null and onDone is empty, so callers get no completion signal.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... arg) {
				this.cleanUp(arg);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				this.onDone(result);
			}

			protected void onDone(String result) {

			}

			protected String cleanUp(String... arg) {
				// Uses the Context given to refreshAsync, not the one stored at construction.
				NoUpdateDao.this.removeUninstalled(context);
				return null;
			}

		}.execute();
	}

	/**
	 * 从数据库删除已经不存在的应用package
	 * 
	 * @param context
	 */
	public synchronized void removeUninstalled(Context context) {
		List<StatsBean> list = this.queryAll();
		// queryAll returns null on a database error; that case is handled like an empty table.
		if (list == null || list.size() <= 0) {
			return;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String packageName = list.get(i).getTitle();
			if (!AppInstaller.isPackageInstalled(context, packageName)) {
				deleteRecord(packageName);
			}
		}
	}

	/**
	 * @param item
	 * @return 添加忽略的应用
	 */
	public long insertRecord(StatsBean item) {
		if (item != null) {
			try {
				// 插入前先删除同包名的记录，防止多条记录
				deleteRecord(item.getTitle());
				Logger.debug("SoftNoupdateProvider", "insert");
				db = helper.getWritableDatabase();
				ContentValues initialValues = new ContentValues();
				initialValues.put("_packagename",
						item.getTitle());
				initialValues.put("_versionname",
						item.getSubtitle());
				initialValues.put("_versioncode",
						item.getCount());
				initialValues.put("_ignoreversioncode",
						item.getPosition());
				initialValues.put("_isForever",
						item.getOrdering());
				long rowId = db.insert("t_no_update",
						null, initialValues);
				return rowId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return -1;
	}

	/**
	 * 
	 * @param packageName
	 * @return 删除package name 的应用
	 */
	public int deleteRecord(String packageName) {
		// A null or empty name returns -1 without touching the table. Otherwise it returns the
		// number of rows removed, 0 when none matched.
		if (packageName != null && !packageName.equals("")) {
			try {
				Logger.debug("SoftNoupdateProvider", "delete");
				db = helper.getWritableDatabase();
				String[] whereValues = { packageName };
				int deleteRow = db.delete("t_no_update",
						"_packagename =? ", whereValues);
				return deleteRow;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * @return 得到所有不再提示升级的应用
	 */
	public List<StatsBean> queryAll() {
		try {
			Logger.debug("SoftNoupdateProvider", "findAllRecord");
			List<StatsBean> noUpdatelist = new ArrayList<StatsBean>();
			db = helper.getReadableDatabase();
			// Columns are named explicitly, so the cursor indexes below follow this array's order.
			String[] columns = { "_id",
					"_packagename",
					"_versionname",
					"_versioncode",
					"_ignoreversioncode",
					"_isForever" };
			Cursor cursor = db.query("t_no_update",
					columns, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			}

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				StatsBean beanNoUpdate = new StatsBean();
				beanNoUpdate.setStyle(cursor.getInt(0));
				beanNoUpdate.setTitle(cursor.getString(1));
				beanNoUpdate.setSubtitle(cursor.getString(2));
				beanNoUpdate.setCount(cursor.getInt(3));
				beanNoUpdate.setPosition(cursor.getInt(4));
				beanNoUpdate.setOrdering(cursor.getInt(5));
				noUpdatelist.add(beanNoUpdate);
				cursor.moveToNext();
			}
			if (cursor != null) {
				cursor.close();
			}
			// An empty table yields an empty list, not null.
			return noUpdatelist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
