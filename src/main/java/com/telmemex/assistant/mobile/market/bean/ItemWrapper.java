/*
 * Wraps one list item with a numeric style that tells its kind: 0 AppBean, 1 HomePage, 2
 * AdvertGroup, 3 AppSection, 4 AppInfoSection. The constructor derives the style from the value's
 * runtime type. parseJson goes the other way: it reads "Style" from the JSON to choose which type
 * to build from "Value".
 */
package com.telmemex.assistant.mobile.market.bean;

import com.telmemex.assistant.mobile.market.bean.home.AdvertGroup;
import com.telmemex.assistant.mobile.market.bean.home.AppInfoSection;
import com.telmemex.assistant.mobile.market.bean.home.AppSection;
import com.telmemex.assistant.mobile.market.bean.home.HomePage;
import com.telmemex.assistant.mobile.market.common.ListKey;

import org.json.JSONObject;

public class ItemWrapper<T> extends ListKey {

    private T value;
    /**
     * Defaults to 0, so a null value, or one of a type resolveStyle doesn't match, reads as the
     * AppBean style.
     */
    private int style = 0;

    public ItemWrapper(T value) {
        this.value = value;
        resolveStyle();
    }

    /**
     * Checks run in order and the first match wins, so a value that is an instance of more than
     * one listed type takes the earliest style.
     */
    public void resolveStyle() {
        if (value instanceof AppBean) {
            this.style = 0;
        } else if (value instanceof AdvertGroup) {
            this.style = 2;
        } else if (value instanceof AppSection) {
            this.style = 3;
        } else if (value instanceof AppInfoSection) {
            this.style = 4;
        } else if (value instanceof HomePage) {
            this.style = 1;
        }
    }

    public T getValue() {
        return value;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Returns null for a null json or a Style outside 0..4; a missing Style reads as 0 and builds
     * an AppBean.
     */
    public static ItemWrapper parseJson(JSONObject json) {
        if (json == null)
            return null;
        ItemWrapper wrapper = null;
        int style = json.optInt("Style");
        switch (style) {
            case 0:
                JSONObject value = json.optJSONObject("Value");
                AppBean bean = new AppBean();
                bean.fillFromAppJson(value);
                wrapper = new ItemWrapper<AppBean>(bean);
                break;
            case 1:
                HomePage page = HomePage.fromJson(json.optJSONObject("Value"));
                wrapper = new ItemWrapper<HomePage>(page);
                break;
            // For style 2, "Value" is a number, not an object; it becomes the AdvertGroup's type.
            case 2:
                int id = json.optInt("Value");
                AdvertGroup group = new AdvertGroup();
                group.setType(id);
                wrapper = new ItemWrapper<AdvertGroup>(group);
                break;
            case 3:
                value = json.optJSONObject("Value");
                AppSection section = AppSection.fromJson(value);
                wrapper = new ItemWrapper<AppSection>(section);
                break;
            case 4:
                value = json.optJSONObject("Value");
                AppInfoSection infoSection = AppInfoSection.fromJson(value);
                wrapper = new ItemWrapper<AppInfoSection>(infoSection);
                break;
        }
        return wrapper;
    }

    /**
     * Wrapped items supply no key; getKey always returns null.
     */
    @Override
    public String getKey() {
        return null;
    }
}
