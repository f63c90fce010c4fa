/*
 * Loads one tag page from a URL on an AsyncTask, parses its tag header and app items into a
 * TagResult, and hands that result and a page flag to a callback. Parsing writes a shared static
 * flag, so each task copies it into its own field under the class lock before delivery. A null
 * result means the request returned nothing or the JSON did not parse.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.os.AsyncTask;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.CategoryInfo;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagLoader{
    private static String TAG = "TagLoader";
    /**
     * Shared by every load. It is reset and set while parsing under the class lock, and each
     * load keeps its own copy of the value.
     */
    private static boolean hasMore = false;

    /**
     * callback may be null, in which case the result is dropped; otherwise it gets the parsed
     * result and the flag copied during parsing.
     */
    public static void loadTags(final Context context, final String url, final TagLoadCallback callback) {
        AsyncTask task =  new AsyncTask() {
            private boolean more = false;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((String[])params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                deliverResult((TagResult)result);
            }

            protected TagResult loadInBackground(String... params) {
                JSONObject jsonResult = null;
                jsonResult = HttpClient2.getJson(context, url);
                // Resetting, parsing and copying hasMore under one lock keeps another load from
                // changing the flag between parse and copy; the network call stays outside the
                // lock.
                synchronized (TagLoader.class) {
                    hasMore = false;
                    TagResult data = jsonResult != null ? parseTagResult(jsonResult) : null;
                    more = hasMore;
                    return data;
                }
            }

            protected void deliverResult(TagResult data) {
                if (callback != null) {
                    callback.onTagLoaded(data, more);
                }
            }
        };
        task.execute(new String[0]);
    }

    /**
     * Expects an object with "Result" holding "atLastPage", "tag" and "items", and sets hasMore
     * from atLastPage. Missing tag fields become empty strings through optString, while a missing
     * Result, atLastPage, tag or items throws and gives null.
     */
    private static TagResult parseTagResult(JSONObject obj) {
        // TagResult is a non-static inner class, so an outer instance is created only to construct
        // it.
        TagResult result = new TagLoader().new TagResult();
        try {
            if (obj == null) return null;
            JSONObject jsResult = obj.getJSONObject("Result");
            hasMore = jsResult.getBoolean("atLastPage");
            JSONObject jsonTag = jsResult.getJSONObject("tag");
            CategoryInfo tag = new CategoryInfo();
            tag.setCategoryName(jsonTag.optString("name"));
            tag.setIconUrl(jsonTag.optString("icon"));
            tag.setTag(jsonTag.optString("summary"));
            result.tag = tag;
            JSONArray jsonItems = jsResult.getJSONArray("items");
            List<AppBean> items = new ArrayList<AppBean>();
            JSONObject jsonItem = null;
            AppBean app;
            for (int i = 0; i < jsonItems.length(); i++) {
                jsonItem = jsonItems.getJSONObject(i);
                app = new AppBean();
                app.parseJson(jsonItem);
                items.add(app);
            }
            result.items = items;
        } catch (Exception e) {
            // On any parse error null is returned, as for a null response.
            Logger.warning(TAG, "json解析失败：" + e.getMessage());
            // Clears the flag that atLastPage may already have set before a later field failed, so
            // a failed parse reports false.
            hasMore = false;
            return null;
        }
        return result;
    }

    public class TagResult {
        public CategoryInfo tag;
        public List<AppBean> items;
    }

    /**
     * Called on the UI thread from onPostExecute with the result, null on failure, and the copied
     * flag.
     */
    public interface TagLoadCallback {
        void onTagLoaded(TagResult result, boolean more);
    }
}
