/*
 * Named type entry with an icon and a selection flag, built empty, copied from an AppBean's name,
 * icon and type, or read from JSON; no constructor sets description, which stays "".
 */
package com.telmemex.assistant.mobile.market.bean;

import org.json.JSONObject;

public class AppTypeBean {
    public String name = "";
    public String description = "";
    public String iconUrl = "";
    public int type;
    public boolean selected = false;

    public AppTypeBean() {
    }

    public AppTypeBean(AppBean app) {
        name = app.name;
        iconUrl = app.iconUrl;
        type = app.type;
    }

    /**
     * Missing keys give "" for the strings and 0 for type.
     */
    public AppTypeBean(JSONObject json) {
        name = json.optString("name");
        iconUrl = json.optString("iconUrl");
        type = json.optInt("type");
    }
}
