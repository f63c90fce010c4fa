/*
 * Models a home section that lists several apps, parsed by fromJson from one JSON object whose
 * AppList array becomes AppBean entries through fillFromAppJson. getAppList hands that list to
 * HomeSection callers.
 */
package com.telmemex.assistant.mobile.market.bean.home;

import com.telmemex.assistant.mobile.market.bean.AppBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSection implements HomeSection {
    private int sectionId;
    private String name;
    private String desc;
    private String imgPath;
    private String action;
    private List<AppBean> apps;

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setAction(String action) {
        this.action = action;
    }

    public List<AppBean> getApps() {
        return apps;
    }

    public void setApps(List<AppBean> apps) {
        this.apps = apps;
    }

    public static AppSection fromJson(JSONObject jsonObject) {
        AppSection section = new AppSection();
        section.setImgPath(jsonObject.optString("Action"));
        section.setDesc(jsonObject.optString("Desc"));
        section.setSectionId(jsonObject.optInt("Id"));
        section.setName(jsonObject.optString("Name"));
        section.setAction(jsonObject.optString("ImgPath"));

        // The list is attached before it is filled, and array elements that are not JSON objects
        // are skipped: an AppList of [ {..}, 3, {..} ] gives two apps. Without an AppList array,
        // apps stays null.
        JSONArray array2 = jsonObject.optJSONArray("AppList");
        if (array2 != null) {
            List<AppBean> list2 = new ArrayList<AppBean>();
            section.setApps(list2);
            for (int j = 0; j < array2.length(); j++) {
                JSONObject jsonObject2 = array2.optJSONObject(j);
                if (jsonObject2 != null) {
                    AppBean app = new AppBean();
                    app.fillFromAppJson(jsonObject2);
                    list2.add(app);
                }
            }
        }
        return section;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by callers alter the section. It
     * is null when the JSON had no AppList, whereas AppInfoSection always returns a list.
     */
    @Override
    public List<AppBean> getAppList() {
        return this.apps;
    }
}
