/*
 * Holds an app's safety report as up to three groups in safeItems, keyed "scanProvider", "ad" and
 * "privacy". parseJson builds a SafeGroupBean for each of those objects the JSON holds. Each group
 * parses its title, its state and an "items" array into SafeItemBean entries. The group and item
 * classes are inner, not static, so code outside needs an enclosing SafeInfoBean instance to
 * create them.
 */
package com.telmemex.assistant.mobile.market.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeInfoBean {
    public HashMap<String, SafeGroupBean> safeItems = new HashMap<String, SafeGroupBean>();

    /**
     * Absent groups are not put, so callers must handle a missing key. A repeat call replaces the
     * groups it finds and leaves the others from the earlier call.
     */
    public void parseJson(JSONObject jsonObject) throws JSONException {
        JSONObject scanProviderJson = jsonObject.optJSONObject("scanProvider");
        if(scanProviderJson != null) {
            SafeGroupBean scanProvider = new SafeGroupBean();
            scanProvider.parseJson(scanProviderJson);
            safeItems.put("scanProvider", scanProvider);
        }

        JSONObject adJson = jsonObject.optJSONObject("ad");
        if(adJson != null) {
            SafeGroupBean adBean = new SafeGroupBean();
            adBean.parseJson(adJson);
            safeItems.put("ad", adBean);
        }

        JSONObject privacyJson = jsonObject.optJSONObject("privacy");
        if(privacyJson != null) {
            SafeGroupBean privacyBean = new SafeGroupBean();
            privacyBean.parseJson(privacyJson);
            safeItems.put("privacy", privacyBean);
        }
    }

    public class SafeGroupBean {
        public String title;
        public int state = 0;
        public List<SafeItemBean> items = new ArrayList<SafeItemBean>();

        public SafeGroupBean(){}

        public void parseJson(JSONObject jsonObject) throws JSONException {
            title = jsonObject.optString("title");
            // A missing "state" yields 0, the same as the default.
            state = jsonObject.optInt("state");
            JSONArray itemsJsonArray = jsonObject.optJSONArray("items");
            if(itemsJsonArray != null) {
                // getJSONObject throws JSONException for an entry that is not an object; that ends
                // the whole parse and propagates to the caller.
                for(int i = 0; i < itemsJsonArray.length(); ++i) {
                    JSONObject itemJson = itemsJsonArray.getJSONObject(i);
                    if(itemJson != null) {
                        SafeItemBean itemBean = new SafeItemBean();
                        itemBean.parseJson(itemJson);
                        items.add(itemBean);
                    }
                }
            }
        }
    }

    public class SafeItemBean {
        public String icon;
        public String title;
        public int state = 0;
        public String context;

        public SafeItemBean(){}

        public void parseJson(JSONObject jsonObject) throws JSONException {
            icon = jsonObject.optString("icon");
            title = jsonObject.optString("title");
            state = jsonObject.optInt("state");
            context = jsonObject.optString("context");
        }


    }
}
