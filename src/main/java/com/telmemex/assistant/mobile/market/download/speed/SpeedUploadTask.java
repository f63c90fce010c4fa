package com.telmemex.assistant.mobile.market.download.speed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the rows of download_speed_table to the statistics address (stat.ashx) and deletes the
 * rows sent only when the server took them; on failure they wait for the next start.
 */
public class SpeedUploadTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public SpeedUploadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getDb();
            JSONArray rows = new JSONArray();
            long lastRow = 0;
            cursor = db.rawQuery("select rowid, * from download_speed_table order by rowid", null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
                lastRow = cursor.getLong(0);
            }
            if (rows.length() > 0) {
                HttpClient2.request(context, RequestUrls.buildStatUrl(), new JSONObject().put("SpeedList", rows).toString());
                // Rows written while the upload ran are kept for the next one.
                db.execSQL("delete from download_speed_table where rowid <= ?", new Object[] { lastRow });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
