/*
 * Keeps an MD5 digest of each installed app's APK, keyed by package name, both in memory and in
 * installed_md5_table, so a digest is recomputed only when the APK file changes. The first call to
 * a public method fills the static map from the table. getMd5 then compares the APK's
 * last-modified time with the stored one. On a mismatch or a missing entry it computes a new
 * digest and writes it to the map and to the table. The FileBean fields are reused: name holds the
 * package name, path holds the digest and size holds the modification time.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.FileBean;
import com.telmemex.assistant.mobile.market.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledMd5Cache
{

    private static Map<String, FileBean> cache = new HashMap<String, FileBean>();

    /**
     * Set before the query runs and never cleared here, so the table is read at most once per
     * process.
     */
    private static boolean loaded = false;

    private static void loadAll(Context context)
    {
        if (loaded)
        {
            return;
        }
        loaded = true;
        cache.clear();
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = db.rawQuery("select package_name,md5,modify from installed_md5_table",
                    null);
            if (cursor.moveToFirst())
            {
                do
                {
                    FileBean bean = new FileBean();
                    bean.name = cursor.getString(0);
                    bean.path = cursor.getString(1);
                    bean.size = cursor.getLong(2);
                    cache.put(bean.name, bean);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Computes or checks the digest of every listed package to fill the cache, and discards each
     * returned value.
     */
    public static void updateMd5s(Context context, List<ApkBean> installedApks)
    {
        loadAll(context);
        for (ApkBean fileBean : installedApks)
        {
            getMd5(context, fileBean.pkgName);
        }
    }

    public static String getMd5(Context context, String packageName)
    {
        return getMd5(context, packageName, true);
    }

    /**
     * With computeMd5 false, only a digest that is still current is returned and the file is never
     * hashed; a missing or stale entry gives null.
     */
    public static String getMd5(Context context, String packageName, boolean computeMd5)
    {
        try
        {
            loadAll(context);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info == null)
            {
                return null;
            }
            // sourceDir is the installed APK's path. Its lastModified time is the change stamp: a
            // stored 1000 and a current 1000 return the cached digest without reading the file.
            File f = new File(info.sourceDir);
            FileBean bean = cache.get(packageName);
            if (bean != null)
            {
                if (bean.size == f.lastModified())
                {
                    return bean.path;
                }
                else
                {
                    if (!computeMd5)
                    {
                        return null;
                    }
                    // The existing bean is changed in place, so the map needs no new entry. Only
                    // the table row is rewritten.
                    bean.size = f.lastModified();
                    bean.path = FileUtils.computeMd5(f.getAbsolutePath());
                    updateRecord(context, bean);
                    return bean.path;
                }
            }
            else
            {
                if (!computeMd5)
                {
                    return null;
                }
            }

            FileBean newFile = new FileBean();
            newFile.path = FileUtils.computeMd5(f.getAbsolutePath());
            newFile.size = f.lastModified();
            newFile.name = packageName;

            insertRecord(context, newFile);
            cache.put(packageName, newFile);

            return newFile.path;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A package that is not installed ends here and returns null; unchecked exceptions
            // from hashing are not caught and propagate.
            e.printStackTrace();
            return null;
        }
    }

    private static void insertRecord(Context context, FileBean bean)
    {
        execSql(context, "insert into installed_md5_table(package_name,md5,modify) values (?,?,?)",
                new Object[]
                    { bean.name, bean.path, bean.size });
    }

    private static void updateRecord(Context context, FileBean bean)
    {
        execSql(context, "update installed_md5_table set " + "md5 = ?, " + "modify = ? "
                + "where package_name = ?", new Object[]
            { bean.path, bean.size, bean.name });
    }

    /**
     * With params, the values are bound to the ? placeholders in order. Any failure is ignored
     * without logging, so the map can hold a digest that the table lacks.
     */
    private static void execSql(Context context, String sql, Object[] params)
    {
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            if (params != null)
            {
                db.execSQL(sql, params);
            }
            else
            {
                db.execSQL(sql);
            }
        }
        catch (Exception e)
        {
        }
    }
}
