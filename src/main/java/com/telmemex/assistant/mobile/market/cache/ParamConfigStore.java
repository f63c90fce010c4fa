/*
 * Stores integer-keyed string parameters in the param_config table and reads them back. For each
 * key, saveParams queries for an existing row, updates its value if one is found and inserts a new
 * row otherwise, so repeated saves keep one row per key. loadParams reads every row into a new
 * SparseArray. Both methods print and drop exceptions, which leaves a partial save or a partial or
 * empty result.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public class ParamConfigStore
{

    public static void saveParams(Context context, SparseArray<String> params)
    {
        // A null map is ignored. Keys already in the table but absent from the map keep their
        // rows, because nothing is deleted.
        if (params == null)
        {
            return;
        }
        try
        {
            final SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            final int size = params.size();
            for (int i = 0; i < size; i++)
            {
                int param = params.keyAt(i);
                String value = params.valueAt(i);
                // The key is bound as its decimal string, so param 12 is passed as "12".
                Cursor cursor = db.query("param_config", new String[]
                    { "param" }, "param = ?", new String[]
                    { param + "" }, null, null, null);
                if (cursor.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    values.put("value", value);
                    db.update("param_config", values, "param = ?", new String[]
                        { param + "" });
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("param", param);
                    values.put("value", value);
                    db.insert("param_config", "", values);
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static SparseArray<String> loadParams(Context context)
    {
        SparseArray<String> result = new SparseArray<String>();
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getReadableDatabase();
            // A null column list selects every column in table order, so index 0 is param and
            // index 1 is value. A later duplicate key overwrites an earlier one in the
            // SparseArray.
            Cursor cursor = db.query("param_config", null, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                int param = cursor.getInt(0);
                String value = cursor.getString(1);
                result.put(param, value);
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
