/*
 * Category record read from JSON or filled through setters. parseJson sets only categoryName,
 * iconUrl and categoryId, and tag comes only from setTag. No method here sets description or
 * parentId, so their getters return null and 0.
 */
package com.telmemex.assistant.mobile.market.bean;

import org.json.JSONObject;

public class CategoryInfo {
    private int categoryId;
    private String categoryName;
    private String iconUrl;
    private String description;
    private String tag;
    private int parentId;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryName(String categoryName){
        this.categoryName = categoryName;
    }

    public void setIconUrl(String url){
        iconUrl = url;
    }

    public void setTag(String tag_){
        tag = tag_;
    }

    public String getCategoryName(){
        return categoryName;
    }

    public String getIconUrl(){
        return iconUrl;
    }

    public String getDescription(){
        return description;
    }

    public String getTag(){
        return tag;
    }

    public int getParentId(){
        return parentId;
    }

    /**
     * optString and optInt return "" or 0 for absent keys rather than throwing.
     */
    public void parseJson(JSONObject json) {
        try {
            categoryName = json.optString("categoryName");
            iconUrl = json.optString("iconUrl");
            categoryId = json.optInt("categoryId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
