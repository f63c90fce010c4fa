/*
 * Maps one app record from two JSON shapes into public fields and exposes it as an AppCreative.
 * parseAdJson reads the ad-style keys, with resName, identifier and size as text, and parseAppJson
 * reads the catalog-style keys, with appName, pkgName and fileSize as a number. Each parser
 * derives the other size form, so size and fileSize are both set after either call. toJson writes
 * back under the ad-style keys, the shape parseAdJson reads. Both parsers append to snapshots
 * rather than replacing it, so parsing twice into one instance lists each screenshot twice.
 */
package com.telmemex.assistant.mobile.market.bean;

import android.text.Html;

import com.zensalio.ads.AppCreative;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBean2 implements AppCreative {
    public int resId;  //应用的唯一识别编号
    public String author;

    public String lan; // 语言
    public String desc; // 详细信息或描述
    public String identifier; // 包信息：标示唯一应用（包名）
    public String version;// 版本名：string
    /**
     * Kept as text; getVersionCode converts it and falls back to 1 when it is not a whole number.
     */
    public String versionCode; // 版本号：int
    public String fwRequirement;
    public boolean fwCompliant;
    public int star; // 星級：int
    public String category;  // 应用分类
    public int cateId;
    public String size;     // 应用文件大小，格式化后的
    public long fileSize;   // 文件的数值大小

    public String updateTime;
    public String icon; //图标
    public ArrayList<String> snapshots = new ArrayList<String>();//截图地址
    public String downloadUrl;
    public String resName;   //应用名称
    public String downloadCount;
    public String sharer;     //分享者
    public boolean warn;
    public String updateInfo;
    public String price;
    public String markType;
    public int score;
    public int speciesType;
    /**
     * Starts at 1, but both parsers assign optInt("FromType"), which yields 0 when the key is
     * absent, so a parsed record without FromType ends with 0, not 1.
     */
    public int fromType = 1;
    /**
     * Only parseAppJson sets this, from "Sp"; a record filled by parseAdJson keeps -1.
     */
    public int spType = -1;
    public String callbackUrl;
    public String callbackTag;
    /**
     * parseAppJson replaces this with the first callback's "Method", which is "" when that key is
     * absent, not "GET".
     */
    public String callbackMethod = "GET";
    public long apkId;    // APK文件的ID
    public long appIdLong; // 应用的唯一识别编号 同resId
    public int parentCategoryId; // 应用分类ID 分类ID
    public String recommendId;
    /**
     * parseAppJson fills both sourceId and adSourceId from the same "sourceId" key.
     */
    public int sourceId = 0;
    public int source;
    public int adSourceId;
    public String channelId; // 渠道id
    public String interfaceName; // 接口名称
    public String dataAnalysisId; // 数据分析
    /**
     * Stays null unless the parsed JSON holds a "safeInfo" object.
     */
    public SafeInfoBean safeInfo;
    public boolean fromZensaLio = false;
    /**
     * Returned by getAppID; only parseAdJson sets it, from "biddingAdID".
     */
    public String biddingAdId = "";

    /**
     * An unset description reads as "" instead of null.
     */
    public String getDesc() {
        if (desc == null) return "";
        return desc;
    }

    /**
     * Missing keys don't throw: optString gives "", optInt 0, optBoolean false. The declared
     * JSONException can come from getString on a snapshot entry or from the safeInfo parse.
     */
    public void parseAdJson(JSONObject jsonObject) throws JSONException {
        fromZensaLio = jsonObject.optBoolean("isFromZensaLioAd");
        biddingAdId = jsonObject.optString("biddingAdID");
        resId = jsonObject.optInt("resId");
        resName = jsonObject.optString("resName");
        // The name may hold HTML entities or tags. Html.fromHtml turns e.g. "A&amp;B" into "A&B"
        // so it shows as plain text.
        resName = Html.fromHtml(resName).toString();
        desc = jsonObject.optString("desc");
        identifier = jsonObject.optString("identifier");
        author = jsonObject.optString("author");
        version = jsonObject.optString("version");
        versionCode = jsonObject.optString("versionCode");
        category = jsonObject.optString("category");
        cateId = jsonObject.optInt("cateId");
        lan = jsonObject.optString("lan");
        size = jsonObject.optString("size");
        // Here size arrives as formatted text, so fileSize is parsed back out of it by
        // FormatUtils.parseSize.
        fileSize = FormatUtils.parseSize(size);
        star = jsonObject.optInt("star");
        icon = jsonObject.optString("icon");
        downloadUrl = jsonObject.optString("downloadUrl");
        fwRequirement = jsonObject.optString("fw_Requirement");
        fwCompliant = jsonObject.optBoolean("fw_Compliant");
        price = jsonObject.optString("price");
        downloadCount = jsonObject.optString("downloadNumber");
        sharer = jsonObject.optString("sharer");
        warn = jsonObject.optBoolean("warn");
        updateInfo = jsonObject.optString("updateInfo");
        updateTime = jsonObject.optString("updateTime");
        markType = jsonObject.optString("markType");
        score = jsonObject.optInt("score");
        speciesType = jsonObject.optInt("speciesType");
        fromType = jsonObject.optInt("FromType");
        // An absent "snapshots" array leaves the list as it was; present entries are appended in
        // order.
        JSONArray snapshotArray = jsonObject.optJSONArray("snapshots");
        if (snapshotArray != null) {
            int length = snapshotArray.length();
            for (int i = 0; i < length; i++) {
                String url = snapshotArray.getString(i);
                snapshots.add(url);
            }
        }
        JSONObject safeJson = jsonObject.optJSONObject("safeInfo");
        if(safeJson != null) {
            safeInfo = new SafeInfoBean();
            safeInfo.parseJson(safeJson);
        }
    }

    /**
     * Reads the catalog-style keys, several of them capitalized ("Author", "CateName", "Star",
     * "ChangeLog", "UpdateTime"). It does not touch lan, price, sharer, warn, markType, score,
     * speciesType, fwRequirement, fwCompliant, fromZensaLio or biddingAdId, which keep their
     * earlier values.
     */
    public void parseAppJson(JSONObject jsonObject) throws JSONException {
        resId = jsonObject.optInt("appId");
        resName = jsonObject.optString("appName");
        resName = Html.fromHtml(resName).toString();
        desc = jsonObject.optString("description");
        identifier = jsonObject.optString("pkgName");
        author = jsonObject.optString("Author");
        version = jsonObject.optString("versionName");
        versionCode = jsonObject.optString("versionCode");
        category = jsonObject.optString("CateName");
        cateId = jsonObject.optInt("cateId");
        // The reverse of parseAdJson: the byte count is the source and size is formatted from it.
        fileSize = jsonObject.optLong("fileSize");
        size = FormatUtils.formatBytes(fileSize);
        star = jsonObject.optInt("Star");
        icon = jsonObject.optString("iconUrl");
        downloadUrl = jsonObject.optString("apkUrl");
        downloadCount = jsonObject.optString("appDownCount");
        updateInfo = jsonObject.optString("ChangeLog");
        updateTime = jsonObject.optString("UpdateTime");
        sourceId = jsonObject.optInt("sourceId");
        fromType = jsonObject.optInt("FromType");
        spType = jsonObject.optInt("Sp");
        parentCategoryId = jsonObject.optInt("parentCategoryID");
        // appIdLong repeats "appId" as a long, the same key resId holds as an int.
        apkId = jsonObject.optLong("apkId");
        appIdLong = jsonObject.optLong("appId");
        recommendId = jsonObject.optString("recommendId");
        source = jsonObject.optInt("source");
        adSourceId = jsonObject.optInt("sourceId");
        channelId = jsonObject.optString("channelId"); // 渠道id
        interfaceName = jsonObject.optString("interfaceName"); // 接口名称
        dataAnalysisId = jsonObject.optString("dataAnalysisId"); // 数据分析
        JSONArray callbackArray = jsonObject.optJSONArray("DownloadCallback");
        // Only the first DownloadCallback entry is used. An empty or missing array leaves
        // callbackUrl null and callbackMethod "GET". The entry is cast to JSONObject, so it must
        // be an object.
        if(callbackArray != null && callbackArray.length() > 0) {
            JSONObject obj = (JSONObject) callbackArray.get(0);
            callbackUrl = obj.optString("Url");
            callbackMethod = obj.optString("Method");
        }
        JSONArray snapshotArray = jsonObject.optJSONArray("screenshots");
        if (snapshotArray != null) {
            int length = snapshotArray.length();
            for (int i = 0; i < length; i++) {
                String url = snapshotArray.getString(i);
                snapshots.add(url);
            }
        }
        JSONObject safeJson = jsonObject.optJSONObject("safeInfo");
        if(safeJson != null) {
            safeInfo = new SafeInfoBean();
            safeInfo.parseJson(safeJson);
        }
    }

    /**
     * Returns the JSON text, or null if building it throws JSONException. fwCompliant, fromType,
     * safeInfo and the catalog-only fields are not written. A parseAdJson of this output therefore
     * gives those fields their optXxx defaults.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("isFromZensaLioAd", fromZensaLio);
            json.put("biddingAdID", biddingAdId);
            json.put("resId", resId);
            json.put("resName", resName);
            json.put("desc", desc);
            json.put("identifier", identifier);
            json.put("author", author);
            json.put("version", version);
            json.put("versionCode", versionCode);
            json.put("category", category);
            json.put("cateId", cateId);
            json.put("lan", lan);
            json.put("size", size);
            json.put("star", star);
            json.put("icon", icon);
            json.put("downloadUrl", downloadUrl);
            json.put("fw_Requirement", fwRequirement);
            json.put("price", price);
            json.put("downloadNumber", downloadCount);
            json.put("sharer", sharer);
            json.put("warn", warn);
            json.put("updateInfo", updateInfo);
            json.put("updateTime", updateTime);
            json.put("markType", markType);
            json.put("score", score);
            json.put("speciesType", speciesType);

            // Screenshot URLs go out as a JSON array under "snapshots", the key parseAdJson reads
            // back.
            JSONArray array = new JSONArray();
            for (int i = 0; i < snapshots.size(); ++i) {
                array.put(i, snapshots.get(i));
            }
            json.put("snapshots", array);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The ad identity is biddingAdId, not resId, so it stays "" for a record filled only by
     * parseAppJson.
     */
    @Override
    public String getAppID() {
        return biddingAdId;
    }

    @Override
    public String getPackageName() {
        return identifier;
    }

    /**
     * versionCode "42" gives 42. Null, "" or "1.2" make Integer.valueOf throw; that is caught and
     * logged, and 1 is returned.
     */
    @Override
    public int getVersionCode() {
        int ver = 1;
        try {
            ver = Integer.valueOf(versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ver;
    }
}
