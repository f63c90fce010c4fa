package com.telmemex.assistant.mobile.market.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.helper.SplashAdHelper;
import com.telmemex.assistant.mobile.market.soft.CategoryActivity;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.AppFlags;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

import org.json.JSONObject;

/**
 * 点击处理
 */
public class ActionRouter {

    /**
     * 处理action事件
     */
    public static void handleAction(String action, Object data) {
        // The active activity is read once and shared by all branches, so each launch starts from
        // whatever screen is in front at the moment of the click.
        Context ctx = ActivityTracker.getActiveActivity();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.startsWith("zm91txwd20141231://")) {
            try {
                // The package name comes from the resId field of the parsed action, and nothing is
                // launched when that field is empty.
                JSONObject o = SplashAdHelper.parseZmAction(action);
                String package_name = o.optString("resId");
                if (!TextUtils.isEmpty(package_name)) {
                    // Only the last argument varies: 44 when the app center is shown but AppFlags
                    // is not yet ready, and 45 otherwise; the boolean mirrors isAppCenter.
                    if (DetailActivity.isAppCenter()) {
                        if (AppFlags.getInstance().isReady()) {
                            DetailActivity.startFromPackage(ctx, package_name, 0, true,
                                    2, 45);
                        } else {
                            DetailActivity.startFromPackage(ctx, package_name, 0, true,
                                    2, 44);
                        }
                    } else {
                        DetailActivity.startFromPackage(ctx, package_name, 0, false,
                                2, 45);
                    }
                }
            } catch (Exception e) {
                // A parse or launch failure is printed and swallowed, so a bad action never
                // reaches the caller.
                e.printStackTrace();
            }
        } else if (action.startsWith("http://") || action.startsWith("https://")) {
            SplashAdHelper.openLink(ctx, action);
        } else if (action.startsWith("category://")) {
            JSONObject params = parseParams(action, "category://");
            if (params != null) {
                int cateId = params.optInt("CATE_ID");
                String title = params.optString("TITLE");
                // A missing TITLE falls back to the default album title.
                if (FormatUtils.isEmpty(title)) {
                    title = "专辑";
                }
                Intent it = new Intent(ctx, CategoryActivity.class);
                it.putExtra("TITLE", title);
                it.putExtra("CATE_ID", cateId);
                // Only an Integer payload sets the list limit; instanceof already rejects null.
                if (data != null && data instanceof Integer) {
                    it.putExtra("LIMIT_LIST_COUNT", ((Integer) data).intValue());
                }
                ctx.startActivity(it);
            }
        } else {
            Log.e("QZS", "process action:" + action);
        }
    }

    /**
     * 分析参数
     */
    private static JSONObject parseParams(String action, String prefix) {
        // A parse failure still returns this empty object rather than null, so the category page
        // opens with CATE_ID 0 and the default title.
        JSONObject params = new JSONObject();
        try {
            // replace strips every occurrence of the prefix, not only the leading one.
            action = action.replace(prefix, "");
            params = new JSONObject(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

}
