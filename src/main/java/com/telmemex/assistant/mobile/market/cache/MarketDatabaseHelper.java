/*
 * Opens the SQLite database named marketDB, which the market cache stores share, and declares
 * every table in it. A lazily built singleton, created from the first Context passed in, hands out
 * one helper. The stores call getInstance and then getReadableDatabase or getWritableDatabase.
 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which reruns onCreate. Because
 * each statement uses CREATE TABLE IF NOT EXISTS, this adds new tables without dropping existing
 * ones or their rows.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmemex.assistant.mobile.market.util.Logger;

public class MarketDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * 每次数据结构更新，此版本号增大
     */
    public static int DATABASE_VERSION = 4;

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed helper.
     */
    private static volatile MarketDatabaseHelper instance;

    private MarketDatabaseHelper(Context context)
    {
        super(context, "marketDB", null, DATABASE_VERSION);
    }

    public static MarketDatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (MarketDatabaseHelper.class)
            {
                if (instance == null)
                {
                    // Only the first caller's Context builds the helper; contexts passed in later
                    // calls are ignored.
                    instance = new MarketDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS apk_download (file VARCHAR, path VARCHAR, pkg_name VARCHAR, version_code VARCHAR, state int);");
        db.execSQL("CREATE TABLE IF NOT EXISTS   download_task(resourceId nvarchar(100) ,name nvarchar(100), size nvarchar(100),res_type nvarchar(100),taskid_xl nvarchar(100),path nvarchar(100),url nvarchar(500), logo_url nvarchar(100),pkg_name nvarchar(100), version_name nvarchar(100),start_time nvarchar(100),end_time nvarchar(100))");
        db.execSQL("CREATE TABLE IF NOT EXISTS act_config (act int, url VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS param_config (param int, value VARCHAR);");
        // Each create helper catches its own exception so one failing statement does not stop the
        // rest of onCreate. The execSQL calls written directly in onCreate have no such guard.
        createNoUpdateTable(db);
        // modify stores a millisecond file timestamp, hence BIGINT. md5 is sized for a
        // 32-character digest.
        db.execSQL("CREATE TABLE IF NOT EXISTS installed_md5_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, package_name varchar(100), md5 varchar(32), modify BIGINT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_speed_table(resType INTEGER, resId INTEGER, resVersion VARCHAR,mode INTEGER,time INTEGER,url VARCHAR,speed INTEGER,serverBytes INTEGER,sourceBytes INTEGER,endTime INTEGER,appCurrentVersion VARCHAR,httpHead VARCHAR,serverIp VARCHAR, responseTime INTEGER,netMode INTEGER,httpCode INTEGER,DNS VARCHAR, DNSTime INTEGER, PingServerIP VARCHAR, PingOtherIP VARCHAR, Trace VARCHAR)");
        createLoginTable(db);
        createGiftCenterTable(db);
        createRecommendShowTable(db);
        createRecommendListTable(db);
    }

    /**
     * No table is dropped or altered. A column added to an existing CREATE statement therefore
     * does not reach devices where that table already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //直接将新的建表语句应用到旧表上，这样避免复杂的表间数据操作
        onCreate(db);
    }

    /**
     * 更新检测中不再提示的app的 notice表
     * 
     */
    private void createNoUpdateTable(SQLiteDatabase db)
    {
        Logger.debug("MarketDatabaseHelper", "create TNoupdate");
        try
        {
            db.execSQL(new StringBuffer("  CREATE TABLE IF NOT EXISTS ").append("t_no_update (")
                    .append("_id INTEGER PRIMARY KEY , ").append("_packagename VARCHAR, ")
                    .append("_versionname VARCHAR, ").append("_versioncode INTEGER, ")
                    .append("_ignoreversioncode INTEGER, ").append("_isForever INTEGER)").toString());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    // 记录uid登录时间表

    private void createLoginTable(SQLiteDatabase db)
    {
        Logger.debug("MarketDatabaseHelper", "create TNoupdate");
        try
        {
            // millis is NOT NULL, so every login row must carry a time value.
            db.execSQL("CREATE TABLE  IF NOT EXISTS tab_login (_id INTEGER PRIMARY KEY AUTOINCREMENT, millis INTEGER NOT NULL, "
                    + "uid TEXT,netmode INTEGER)");
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public void createGiftCenterTable(SQLiteDatabase db)
    {
        try
        {
            // All columns, including availenddate and timestamp, are VARCHAR, so any date ordering
            // depends on the string format the callers store.
            db.execSQL("CREATE TABLE IF NOT EXISTS gift_center_mine(id VARCHAR , gamename VARCHAR ,logo VARCHAR, giftname VARCHAR , giftvalue VARCHAR , availenddate VARCHAR , timestamp VARCHAR)");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //推荐弹框显示次数表
    public void createRecommendShowTable(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_dialog_app_show(pkg VARCHAR , count INTEGER)");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void createRecommendListTable(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_dialog_app_list(name VARCHAR , pkgName VARCHAR , icon VARCHAR , preview VARCHAR ,desc VARCHAR)");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the static instance rather than this, so getInstance must have run and releaseInstance
     * must not have been called since.
     */
    public SQLiteDatabase getDb()
    {
        return instance.getWritableDatabase();
    }

    /**
     * Description :关闭数据库并将单例置为null，以便下次使用前重新构造
     */
    public void releaseInstance()
    {
        // The next getInstance call builds a fresh helper and opens the database again.
        instance.close();
        instance = null;
    }

}
