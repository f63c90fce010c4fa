/*
 * Models a home section that features a single app, built by fromJson from one JSON object. The
 * Action, Id, ImgPath, Name and Desc keys fill plain fields, and a nested AppInfo object becomes
 * an AppBean through fillFromAppJson. Through the HomeSection contract, getAppList exposes that
 * one app as a list, so callers can treat it like sections holding many apps.
 */
package com.telmemex.assistant.mobile.market.bean.home;

import com.telmemex.assistant.mobile.market.bean.AppBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppInfoSection implements HomeSection {
    private int sectionId;
    private String name;
    private String desc;
    private String imgPath;
    private String action;
    private AppBean appInfo;

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public AppBean getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppBean appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * optString gives an empty string and optInt gives 0 for missing keys, so appInfo is the only
     * field that can stay null: that happens when AppInfo is absent or is not a JSON object.
     */
    public static AppInfoSection fromJson(JSONObject jsonObject) {
        AppInfoSection section = new AppInfoSection();
        section.setAction(jsonObject.optString("Action"));

        section.setSectionId(jsonObject.optInt("Id"));
        section.setImgPath(jsonObject.optString("ImgPath"));
        section.setName(jsonObject.optString("Name"));
        section.setDesc(jsonObject.optString("Desc"));
        JSONObject jsonObject2 = jsonObject.optJSONObject("AppInfo");
        if (jsonObject2 != null) {
            AppBean app = new AppBean();
            app.fillFromAppJson(jsonObject2);
            section.setAppInfo(app);
        }
        return section;
    }

    @Override
    public List<AppBean> getAppList() {
        // A new list is built on each call, holding zero or one app, so adding to it never changes
        // the section.
        List<AppBean> list = new ArrayList<AppBean>();
        if (this.appInfo != null) {
            list.add(this.appInfo);
        }
        return list;
    }
}
