/*
 * Holds a banner count, a list of icon entries and a list of banner adverts. fromJson reads the
 * count from the integer key Banners and builds IconItem entries from the Icons array. It does not
 * set banners; in this class that list arrives only through setBanners.
 */
package com.telmemex.assistant.mobile.market.bean.home;

import com.solvelia.ad.AdvertSDKManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePage {

    /**
     * One entry of the Icons array. iconId and desc can be set but have no getter in this class.
     */
    public static class IconItem {
        private int iconId;
        private String name;
        private String desc;
        private String imgPath;
        private String action;

        public void setIconId(int iconId) {
            this.iconId = iconId;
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

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }

    /**
     * Taken from the Banners integer in the JSON, independent of the size of banners; it is 0 when
     * the key is missing.
     */
    private int bannerCount;
    private List<IconItem> icons;
    private List<AdvertSDKManager.AdvertInfo> banners;

    public int getBannerCount() {
        return bannerCount;
    }

    public void setBannerCount(int bannerCount) {
        this.bannerCount = bannerCount;
    }

    public List<IconItem> getIcons() {
        return icons;
    }

    public void setIcons(List<IconItem> icons) {
        this.icons = icons;
    }

    public List<AdvertSDKManager.AdvertInfo> getBanners() {
        return banners;
    }

    public void setBanners(List<AdvertSDKManager.AdvertInfo> banners) {
        this.banners = banners;
    }

    public static HomePage fromJson(JSONObject jsonObject) {
        HomePage indexBean = new HomePage();
        indexBean.setBannerCount(jsonObject.optInt("Banners"));

        JSONArray array = jsonObject.optJSONArray("Icons");
        if (array != null) {
            List<IconItem> list = new ArrayList<IconItem>();
            indexBean.setIcons(list);
            // Each item is added to the list before its fields are set. Each element must be a
            // JSON object, because obj is used without a null check. An empty Icons array gives an
            // empty list, and a missing one leaves icons null.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                IconItem item = new IconItem();
                list.add(item);
                item.setImgPath(obj.optString("ImgPath"));
                item.setIconId(obj.optInt("Id"));
                item.setDesc(obj.optString("Desc"));
                item.setAction(obj.optString("Action"));
                item.setName(obj.optString("Name"));
            }
        }
        return indexBean;
    }
}
