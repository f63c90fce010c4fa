/*
 * Static access to the table of claimed gifts, with the last full read cached behind a weak
 * reference. getSavedGiftValue finds a gift's code by id in that cache, rereading the table when
 * the cache is empty or collected. insertGift adds a row and drops the cache; queryGifts reads all
 * rows and replaces the cache; clearGifts recreates the table.
 */
package com.telmemex.assistant.mobile.market.gift;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.assistant.mobile.market.bean.GameGiftBean;
import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GiftStore {
    
    /**
     * A weak reference lets the garbage collector drop the list when nothing else holds it;
     * lookups then query the table again.
     */
    static WeakReference<ArrayList<GameGiftBean>> cachedGifts;

    public static String getSavedGiftValue(Context context,GameGiftBean gift) {
        ArrayList<GameGiftBean> items;
        if (cachedGifts == null || cachedGifts.get() == null) {
            items = (ArrayList<GameGiftBean>)queryGifts(context);
            cachedGifts = new WeakReference<ArrayList<GameGiftBean>>(items);
        } else {
            items = cachedGifts.get();
        }
        if (items == null) {
            return null;
        }
        // Linear scan in which the first row with an equal id wins; gift.giftId must be non-null,
        // as equals is called on it.
        for (GameGiftBean item : items) {
            if (gift.giftId.equals(item.giftId))
                return item.value;
        }
        return null;
    }
    
    public static boolean insertGift(SQLiteDatabase db,GameGiftBean gift) {
        if (db == null) return false;
        try {
            // Values are bound by position, so their order has to match the table's column order;
            // the last value is the current time in milliseconds.
            String sql = "INSERT INTO gift_center_mine VALUES(?,?,?,?,?,?,?)";
            db.execSQL(sql,new Object[] { gift.giftId,
                    gift.gameName,
                    gift.extraInfo,
                    gift.title,
                    gift.value,
                    gift.availEndDate,
                    System.currentTimeMillis(),
            });
        } catch (Exception e) {
            // The database is closed on both the failure and the success path.
            db.close();
            e.printStackTrace();
            return false;
        }
        db.close();
        // Dropping the cache makes the next getSavedGiftValue reread the table and see the new
        // gift.
        cachedGifts = null;
        return true;
    }
    
    public static List<GameGiftBean> queryGifts(Context context) {
        List<GameGiftBean> items = new ArrayList<GameGiftBean>();
        Cursor cursor = null;
        try {
            // Columns are looked up by name. If reading fails partway, the rows read so far are
            // still returned and cached.
            cursor = MarketDatabaseHelper.getInstance(context).getDb().rawQuery("SELECT * FROM gift_center_mine",null);
            while (cursor.moveToNext()) {
                GameGiftBean item = new GameGiftBean();
                item.giftId = cursor.getString(cursor.getColumnIndex("id"));
                item.gameName = cursor.getString(cursor.getColumnIndex("gamename"));
                item.extraInfo = cursor.getString(cursor.getColumnIndex("logo"));
                item.title = cursor.getString(cursor.getColumnIndex("giftname"));
                item.value = cursor.getString(cursor.getColumnIndex("giftvalue"));
                item.availEndDate = cursor.getString(cursor.getColumnIndex("availenddate"));
                item.status = cursor.getString(cursor.getColumnIndex("timestamp"));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) 
                cursor.close();
        }
        cachedGifts = new WeakReference<ArrayList<GameGiftBean>>((ArrayList<GameGiftBean>)items);
        return items;
    }
    
    // Recreates the saved gift table.
    public static boolean clearGifts(Context context) {
        try {
            MarketDatabaseHelper.getInstance(context).createGiftCenterTable(MarketDatabaseHelper.getInstance(context).getDb());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true whether or not recreating the table threw.
        return true;
    }
}
