/*
 * A game app: the AppBean fields plus a list of GameGiftBean gifts. toJson and fromJson are a
 * matched pair using game_ and gift_ keys, so a string from toJson rebuilds the game with the
 * fields those keys cover and its gifts. copyFrom takes the store fields from an existing AppBean.
 * parseGiftList adds gifts from a response keyed "Package" and "Gifts". Gifts are only ever
 * appended; clearGifts empties the list.
 */
package com.telmemex.assistant.mobile.market.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBean extends AppBean {

    public String version = "default";
    public String size2 = "0MB";
    public String description = "";
    public java.lang.String author2 = "";
    public ArrayList<GameGiftBean> giftList = new ArrayList<GameGiftBean>();

    /**
     * identifier starts as "" rather than null, so toJson still writes game_id, which fromJson
     * requires.
     */
    public GameBean() {
        identifier = "";
    }

    @Override
    public String toString() {
        String gifts = "";
        for (GameGiftBean gift : giftList) {
            gifts += gift.toString();
        }

        return "GameBean{" +
                "identifier='" + identifier + '\'' +
                ", giftList=" + gifts +
                '}';
    }

    public void addGift(GameGiftBean gift) {
        giftList.add(gift);
    }

    public int getGiftCount() {
        return giftList.size();
    }

    /**
     * The index must lie in 0..getGiftCount()-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public GameGiftBean getGift(int index) {
        return giftList.get(index);
    }

    public void clearGifts() {
        giftList.clear();
    }

    /**
     * A JSONException midway is logged and the JSON built so far is still returned. Gift fields
     * map title to gift_name, cardInfo to gift_brief, description to gift_usage and availEndDate
     * to gift_availend; fromJson reverses that mapping.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        JSONArray giftArray = new JSONArray();
        try {
            json.put("game_name", name);
            json.put("game_logo", iconUrl);
            json.put("game_gift_size", getGiftCount());
            json.put("game_download_url", downloadUrl);
            json.put("game_resID", resId);
            json.put("game_versname", versionName);
            json.put("game_verscode", versionCode);
            json.put("game_size", size);
            json.put("game_id", identifier);

            for(int i = 0; i < getGiftCount(); ++i) {
                GameGiftBean gift = getGift(i);
                JSONObject giftJson = new JSONObject();
                giftJson.put("gift_name", gift.title);
                giftJson.put("gift_brief", gift.cardInfo);
                giftJson.put("gift_usage", gift.description);
                giftJson.put("gift_availend", gift.availEndDate);
                giftArray.put(giftJson);
            }
            json.put("gift_list", giftArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * game_id is required: getString throws JSONException when it is absent, while the other game
     * keys fall back to "" through optString. Each gift_list entry is cast to JSONObject.
     */
    public static GameBean fromJson(String jsonStr) throws JSONException{
        JSONObject json = new JSONObject(jsonStr);
        GameBean game = new GameBean();
        game.identifier = json.getString("game_id");
        game.name = json.optString("game_name");
        game.iconUrl = json.optString("game_logo");
        game.downloadUrl = json.optString("game_download_url");
        game.resId = json.optString("game_resID");
        game.versionName = json.optString("game_versname");
        game.versionCode = json.optString("game_verscode");
        game.size = json.optString("game_size");
        JSONArray giftArray = json.optJSONArray("gift_list");
        for(int i = 0; i < giftArray.length(); ++i) {
            JSONObject giftJson = (JSONObject) giftArray.get(i);
            GameGiftBean gift = new GameGiftBean();
            gift.title = giftJson.optString("gift_name");
            gift.cardInfo = giftJson.optString("gift_brief");
            gift.description = giftJson.optString("gift_usage");
            gift.availEndDate = giftJson.optString("gift_availend");
            game.addGift(gift);
        }
        return game;
    }

    /**
     * Copies store fields only; giftList and the four fields declared in this class are left
     * unchanged.
     */
    public void copyFrom(AppBean app) {
        resId = app.resId;
        name = app.name;
        size = app.size;
        identifier = app.identifier;
        versionCode = app.versionCode;
        versionName = app.versionName;
        price = app.price;
        star = app.star;
        iconUrl = app.iconUrl;
        author = app.author;
        downloadCount = app.downloadCount;
        warning = app.warning;
        actionType = app.actionType;
        markType = app.markType;
        score = app.score;
        speciesType = app.speciesType;
        downloadUrl = app.downloadUrl;
        detailUrl = app.detailUrl;
        callbackId = app.callbackId;
        explain = app.explain;
    }

    /**
     * identifier is set before the null check, so a response without "Gifts" still records the
     * package. Entries are appended to any gifts already held; one that throws JSONException is
     * logged and skipped.
     */
    public void parseGiftList(JSONObject json) {
        JSONArray array = json.optJSONArray("Gifts");
        identifier = json.optString("Package");

        if(array == null) {
            return;
        }
        for(int i = 0; i < array.length(); ++i) {
            try {
                JSONObject jsonObject = (JSONObject) array.get(i);
                GameGiftBean gift = new GameGiftBean();
                gift.parseJson(jsonObject);
                addGift(gift);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
