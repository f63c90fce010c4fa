/*
 * Writes and updates rows of download_speed_table on a database the caller passes in. insertRecord
 * adds one row per download measurement, and updatePingAndTrace later fills the PingServerIP,
 * PingOtherIP and Trace columns of the row that has the same resource id and time. Both methods
 * print and swallow any exception, so the caller never learns that a write failed.
 */
package com.telmemex.assistant.mobile.market.download.speed;

import android.database.sqlite.SQLiteDatabase;

/**
 * download_speed_table rows.
 */
public class SpeedRecordDao {

    /**
     * The fifteen bound values follow the column order of the SQL one to one, so a new column has
     * to be added at the same position in both lists.
     */
    public static void insertRecord(SQLiteDatabase db, SpeedRecord record) {
        try {
            db.execSQL("insert into download_speed_table(resType,resId,resVersion,mode,time,url,speed,sourceBytes,endTime,"
                    + "appCurrentVersion,httpHead,serverIp,responseTime,netMode,httpCode) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] { record.resourceType, record.resourceId, record.resourceVersion, record.mode,
                            record.timestamp, record.url, record.speed, record.sourceBytes, record.endTime,
                            record.appVersion, record.httpHeaders, record.serverIp, record.responseTime,
                            record.netMode, record.httpCode });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row is found by resId and time, so the record must carry the resourceId and timestamp it
     * was inserted with. With no match nothing changes, and rows that share both values are all
     * updated.
     */
    public static void updatePingAndTrace(SQLiteDatabase db, SpeedRecord record) {
        try {
            db.execSQL("update download_speed_table set PingServerIP=?,PingOtherIP=?,Trace=? where resId=? and time=?",
                    new Object[] { record.pingServerIp, record.pingOtherIp, record.traceResult, record.resourceId,
                            record.timestamp });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
