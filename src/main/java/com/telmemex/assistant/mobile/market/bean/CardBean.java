/*
 * Parses a card response with Id, CurrentTime and Type plus a "Cards" list of strings; parseJson
 * appends to cards, so calling it twice on one instance repeats the entries.
 */
package com.telmemex.assistant.mobile.market.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardBean {

    public int id;
    public String currentTime;
    public int type;
    public ArrayList<String> cards = new ArrayList<String>();

    public void parseJson(JSONObject json) {
        id = json.optInt("Id");
        currentTime = json.optString("CurrentTime");
        type = json.optInt("Type");
        // A missing "Cards" array makes the loop condition false at once; an element that
        // getString rejects is logged and skipped.
        JSONArray array = json.optJSONArray("Cards");
        for(int i = 0; array != null && i < array.length(); ++i) {
            try {
                cards.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
