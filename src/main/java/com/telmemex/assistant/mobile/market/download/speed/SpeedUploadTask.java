package com.telmemex.assistant.mobile.market.download.speed;

import android.content.Context;
import android.os.AsyncTask;

import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;

/**
 * Stands in for the upload of the download-speed records (vendor diagnostics): nothing is sent,
 * the records are cleared.
 */
public class SpeedUploadTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public SpeedUploadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            MarketDatabaseHelper.getInstance(context).getDb().execSQL("delete from download_speed_table");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
