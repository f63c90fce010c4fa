/*
 * Fetches a URL as text through HttpHelper and maps its JSON into an AppInfo. The fields are read
 * from a nested "Result" object when there is one, and from the top level otherwise. An empty
 * response or a JSON error gives null.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.bean.AppInfo;
import com.telmemex.assistant.mobile.market.web.HttpHelper;

import org.json.JSONObject;

/**
 * Reads the download details of an app (smart update) from the server.
 */
public class AppDetailParser {

    /**
     * GET url; null when the request or the JSON fails.
     */
    public static AppInfo parseAppDetail(Context context, String url) {
        String text = HttpHelper.fetchText(url);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // Both a wrapped reply {"Result":{...}} and a bare object are accepted. If Result is
            // present but is not an object, getJSONObject throws and the method returns null.
            if (json.has("Result")) {
                json = json.getJSONObject("Result");
            }
            AppInfo info = new AppInfo();
            // Absent string fields stay null rather than becoming "". Absent numbers become 0 and
            // an absent noRetry becomes false.
            info.url = json.optString("url", null);
            info.smartUrl = json.optString("smartUrl", null);
            info.packType = json.optString("packType", null);
            info.packageName = json.optString("packageName", null);
            info.versionName = json.optString("versionName", null);
            info.size = json.optLong("size");
            info.downloadedSize = json.optLong("downloadedSize");
            info.noRetry = json.optBoolean("noRetry");
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
