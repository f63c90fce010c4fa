/*
 * Stores up to three recent search words in one preference string, newest first, with a fixed
 * separator after each word. addWord moves a word to the front, dropping any older copy, and trims
 * the list to three. removeWord filters one word out, and getHistory splits the string back into a
 * list while skipping empty pieces. Every write is committed synchronously.
 */
package com.telmemex.assistant.mobile.market.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

public class SearchHistoryStore {
    private SharedPreferences prefs;

    public SearchHistoryStore(Context context) {
        prefs = context.getSharedPreferences("market_search_history_sp", Context.MODE_PRIVATE);
    }

    /**
     * Example: a stored "a###@###b###@###" splits into a and b, because split drops the trailing
     * empty piece. An empty store gives an empty list.
     */
    public ArrayList<String> getHistory() {
        ArrayList<String> result = new ArrayList<String>();
        String history = prefs.getString("search_history", "");
        if (!TextUtils.isEmpty(history)) {
            String h[] = history.split("###@###");
            for (String word : h) {
                if (!TextUtils.isEmpty(word)) {
                    result.add(word);
                }
            }
        }
        return result;
    }

    public void removeWord(String word) {
        String history = prefs.getString("search_history", "");
        history = withoutWord(history, word);
        prefs.edit().putString("search_history", history).commit();
    }

    /**
     * Example: with history b,a,c, adding a builds a,b,c; adding d to that builds d,a,b,c and
     * keeps only d,a,b. Every kept word, the last included, gets a trailing separator, which is
     * the format getHistory and withoutWord read.
     */
    public void addWord(String str) {
        String history = prefs.getString("search_history", "");

        StringBuilder sb = new StringBuilder();
        sb.append(str).append("###@###").append(withoutWord(history, str));

        String newHistory = sb.toString();
        String words[] = newHistory.split("###@###");

        sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i < 3 && i < words.length) {
                sb.append(words[i]).append("###@###");
            }
        }
        prefs.edit().putString("search_history", sb.toString()).commit();
    }

    public void clearHistory() {
        prefs.edit().putString("search_history", "").commit();
    }

    /**
     * Rebuilds the string without any copy of word and drops empty pieces along the way. The match
     * uses equals, so it is exact and case-sensitive.
     */
    private static String withoutWord(String history, String word) {
        StringBuilder sb = new StringBuilder();
        for (String w : history.split("###@###")) {
            if (!TextUtils.isEmpty(w) && !w.equals(word)) {
                sb.append(w).append("###@###");
            }
        }
        return sb.toString();
    }
}
