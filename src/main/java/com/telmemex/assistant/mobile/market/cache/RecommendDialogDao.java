/*
 * Keeps the single app promoted by the recommendation dialog, plus a per-package count of how
 * often the dialog was shown. updateRecommendList replaces the stored app with the first valid
 * entry of a new list, and resets an install counter in preferences when the promoted package
 * changes. loadRecommendApp reads the stored rows and returns the first one RecommendHelper
 * accepts. getShowCount and incrementShowCount keep the counter in recommend_dialog_app_show,
 * where -1 from getShowCount means there is no row yet. Database errors are printed and swallowed.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.helper.RecommendHelper;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class RecommendDialogDao
{

    private static void clearRecommendList(Context context)
    {
        execSql(context, "delete from recommend_dialog_app_list", null);
    }

    public static void updateRecommendList(Context context, List<AppSummaryBean> newList)
    {
        // A null or empty list keeps the current recommendation. The stored row is cleared only
        // after a valid replacement is found.
        if (newList == null || newList.size() == 0)
        {
            return;
        }
        // Read before clearing so the old package identifier can be compared with the new one.
        AppSummaryBean oldBean = loadRecommendApp(context);
        for (AppSummaryBean app : newList)
        {
            //有一个可用的推荐即可
            if (RecommendHelper.isRecommendValid(app))
            {
                //清空旧列表
                clearRecommendList(context);
                //匹配到不同时，显示次数全部清零
                if (oldBean == null
                        || (oldBean != null && !(app.identifier.equals(oldBean.identifier))))
                {
                    // Runs when nothing valid was stored or the identifier differs. Re-promoting
                    // the same package keeps its counter.
                    PrefsHelper.setAppInstalledCount(context, 0);
                }
                //插入新列表
                execSql(context,
                        "insert into recommend_dialog_app_list(name,pkgName,icon,preview,desc) values (?,?,?,?,?)",
                        new Object[]
                            { app.name, app.identifier, app.iconUrl, app.previewUrl, app.desc });
                break;//只能有一个
            }
        }
    }

    public static AppSummaryBean loadRecommendApp(Context context)
    {
        ArrayList<AppSummaryBean> apps = new ArrayList<AppSummaryBean>();
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            String sql = "select * from recommend_dialog_app_list";
            // select * returns columns in table order (name, pkgName, icon, preview, desc), which
            // the index reads below rely on.
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    AppSummaryBean recommendApp = new AppSummaryBean();
                    recommendApp.name = cursor.getString(0);
                    recommendApp.identifier = cursor.getString(1);
                    recommendApp.iconUrl = cursor.getString(2);
                    recommendApp.previewUrl = cursor.getString(3);
                    recommendApp.desc = cursor.getString(4);
                    apps.add(recommendApp);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (AppSummaryBean app : apps)
        {
            // Each stored row is checked again on load. A row failing
            // RecommendHelper.isRecommendValid is skipped, and null is returned when none pass.
            if (RecommendHelper.isRecommendValid(app))
            {
                return app;
            }
        }
        return null;
    }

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
            e.printStackTrace();
        }
    }

    /**
     * Returns the count of the first row matching the package, or -1 when there is no row or the
     * query fails.
     */
    public static int getShowCount(Context context, String pkgName)
    {
        String sql = "select * from recommend_dialog_app_show where pkg = ?";
        try
        {
            SQLiteDatabase db = MarketDatabaseHelper.getInstance(context).getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]
                { pkgName });
            if (cursor.moveToFirst())
            {
                // Index 1 is count, because select * returns pkg then count.
                int count = cursor.getInt(1);
                cursor.close();
                return count;
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    public static void incrementShowCount(Context context, String pkgName)
    {
        // -1 means no row yet, so the first show inserts count 1. Later shows write the old count
        // plus one, for example 3 becomes 4.
        int oldCount = getShowCount(context, pkgName);
        if (oldCount == -1)
        {
            execSql(context, "insert into recommend_dialog_app_show (pkg,count) values (?,1)",
                    new Object[]
                        { pkgName });
        }
        else
        {
            execSql(context, "update recommend_dialog_app_show set count = " + (oldCount + 1)
                    + " where pkg = ?", new Object[]
                { pkgName });
        }
    }
}
