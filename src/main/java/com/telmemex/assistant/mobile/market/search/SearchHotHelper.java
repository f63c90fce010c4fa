/*
 * Fetches search suggestion words on a background AsyncTask and passes them to a Callback in
 * onPostExecute, which runs on the main thread. loadHotWords requests JSON from a URL and reads
 * the Result array when Code is 0. loadRecommendWords runs an app search for a keyword and keeps
 * each non-empty keyword field. Each call starts its own task. On the hot-words path the callback
 * receives null when the request or parse fails, while the recommend path always delivers a list,
 * which may be empty.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHotHelper {
    public interface Callback {
        void onResult(List<String> words);
    }

    /**
     * Pages hold 14 words and page numbers start at zero. Example: page 2 asks for start 28 with
     * pagesize 14.
     */
    public static String buildHotWordsUrl(int page) {
        UrlBuilder ub = new UrlBuilder();
        ub.parseUrl(AppConstants.suggestionHost);
        ub.appendPath("softs.ashx");
        ub.putParam("act", "104");
        ub.putIntParam("iv", 6);
        ub.putIntParam("start", page * 14);
        ub.putIntParam("pagesize", 14);
        return ub.toString();
    }

    /**
     * The task captures context and url. The empty String array passed to execute goes unused,
     * because loadWords reads url directly.
     */
    public static void loadHotWords(final Context context, final String url, final Callback callback) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] os) {
                // A raw AsyncTask receives its params as Object[]. The cast succeeds because
                // execute was given a String[], which Java passes through as the varargs array
                // itself.
                return loadWords((String[]) os);
            }

            @Override
            protected void onPostExecute(Object words) {
                deliverWords((List<String>) words);
            }

            protected List<String> loadWords(String... strings) {
                List<String> words = null;
                JSONObject json = HttpClient2.getJson(context, url);
                if (json != null) {
                    // Type 1 selects the Result array. parseWords returns null when Code is not 0,
                    // and the callback then receives that null.
                    words = parseWords(json, 1);
                }
                return words;
            }

            protected void deliverWords(List<String> words) {
                // deliverWords is called from onPostExecute, so the callback runs on the main
                // thread.
                super.onPostExecute(words);
                if (callback != null) {
                    callback.onResult(words);
                }
            }

        }.execute(new String[0]);
    }

    public static void loadRecommendWords(final Context context, final boolean fromRecommend, final String keyword, final Callback callback) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] os) {
                return loadWords((String[]) os);
            }

            @Override
            protected void onPostExecute(Object words) {
                deliverWords((List<String>) words);
            }

            protected List<String> loadWords(String... strings) {
                List<String> words = new ArrayList<>();
                // The search type is -2 for a search started from recommendations and -1
                // otherwise, and this value is passed to searchApps unchanged.
                int type = fromRecommend ? -2 : -1;
                ArrayList<AppBean> appBeanList = MarketApi.searchApps(context, keyword, type);
                // Null beans and blank keywords are skipped. Duplicate keywords are kept, in
                // result order.
                if (appBeanList != null && appBeanList.size() > 0) {
                    for (int i = 0; i < appBeanList.size(); i++) {
                        AppBean appBean = appBeanList.get(i);
                        if (appBean != null && !TextUtils.isEmpty(appBean.keyword)) { //去除空的数据
                            words.add(appBean.keyword);
                        }
                    }
                }

                return words;
            }

            protected void deliverWords(List<String> words) {
                super.onPostExecute(words);
                if (callback != null) {
                    callback.onResult(words);
                }
            }

        }.execute(new String[0]);
    }

    /**
     * Words are collected into a HashSet, so duplicates are dropped and the result does not follow
     * the server's order. If reading an element fails, the loop stops, but the words already read
     * are still returned.
     */
    private static List<String> parseJsonArray(JSONArray jsonArray) {
        Set<String> words = new HashSet<String>();
        try {
            if (jsonArray != null) {
                int len = jsonArray.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        String word = jsonArray.getString(i);
                        words.add(word);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("SearchHotHelper", "json解析失败：" + e.getMessage());
        }

        return new ArrayList<String>(words);
    }

    /**
     * Returns null when json is null, when Code is not 0, or when Code or the chosen array key is
     * missing. A type other than 1 or 2 leaves array null, and parseJsonArray turns that into an
     * empty list.
     */
    private static List<String> parseWords(JSONObject json, int type) {
        if (json == null) {
            return null;
        }

        List<String> words = null;
        try {
            int code = json.getInt("Code");
            if (code == 0) {
                JSONArray array = null;
                if (type == 1) {
                    array = json.getJSONArray("Result");
                } else if (type == 2) {
                    array = json.getJSONArray("words");
                }
                words = parseJsonArray(array);
            }

        } catch (JSONException e) {
            Logger.error("SearchHotHelper", "json解析失败：" + e.getMessage());
        }
        return words;
    }
}
