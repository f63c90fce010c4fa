/*
 * Stores a map of integer act ids to URL strings in the act_config table and reads it back. Both
 * methods go through the shared MarketDatabaseHelper singleton. Each catches any exception, prints
 * its stack trace and returns normally, so a failure mid-loop leaves a partial save, and a failed
 * read gives a partial or empty map.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

/**
 * Description :活动配置存储
 */
public class ActConfigStore
{

    /**
     * 保存活动配置到本地
     * 
     * @param acts
     */
    public static void saveActs(Context context, SparseArray<String> acts)
    {
        // A null map is ignored. An empty map runs the loop zero times. Rows for acts missing from
        // the map are kept, because nothing is deleted.
        if (acts == null)
        {
            return;
        }
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            int size = acts.size();
            // Each act is updated if its row exists and inserted otherwise, giving one row per act.
            for (int i = 0; i < size; i++)
            {
                int act = acts.keyAt(i);
                String url = acts.valueAt(i);
                // The act id is bound as its decimal string, so act 7 is passed as "7".
                Cursor cursor = db.query("act_config", new String[]
                    { "act" }, "act = ?", new String[]
                    { act + "" }, null, null, null);
                if (cursor.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    db.update("act_config", values, "act = ?", new String[]
                        { act + "" });
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("act", act);
                    values.put("url", url);
                    db.insert("act_config", "", values);
                }
                // The probe cursor is closed once per entry, after the update or insert has run.
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Reads every column of every row by position. Index 0 is act and index 1 is url, the order of
     * the CREATE TABLE statement in the database helper. If two rows share an act, the later row
     * overwrites the earlier one in the SparseArray.
     */
    public static SparseArray<String> loadActs(Context context)
    {
        SparseArray<String> result = new SparseArray<String>();
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = db.query("act_config", null, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                int key = cursor.getInt(0);
                String value = cursor.getString(1);
                result.put(key, value);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
