/*
 * Short app summary for a checkable list, filled either from an AppBean through copyFrom or from
 * JSON with capitalized keys through parseJson; checked starts true.
 */
package com.telmemex.assistant.mobile.market.bean;

import com.telmemex.assistant.mobile.market.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSummaryBean {
    public String name;
    public String size;
    public String identifier;
    public String apkUrl;
    public String iconUrl;
    public boolean checked = true;
    public String desc = "";
    public String previewUrl = "";

    public void copyFrom(AppBean app) {
        name = app.name;
        size = app.size;
        identifier = app.identifier;
        apkUrl = app.downloadUrl;
        iconUrl = app.iconUrl;
    }

    /**
     * "Size" is read as an int and passes through a Float, so counts above 16,777,216 are rounded
     * to float precision before formatting: 16,777,217 becomes 16,777,216. apkUrl is set to ""
     * because this JSON shape supplies none.
     */
    public void parseJson(JSONObject json) throws JSONException {
        name = json.optString("Name");
        int intsize = json.optInt("Size");
        Float sizeNum = new Float(intsize);
        size = FormatUtils.formatBytes(sizeNum.longValue());
        identifier = json.optString("Identifier");
        apkUrl = "";
        iconUrl = json.optString("IconUrl");
        desc = json.optString("Desc");
        previewUrl = json.optString("PreViewUrl");
    }
}
