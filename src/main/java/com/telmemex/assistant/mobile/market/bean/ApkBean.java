package com.telmemex.assistant.mobile.market.bean;

import android.content.pm.PackageInfo;

import com.telmemex.assistant.mobile.market.util.FormatUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkBean implements Serializable {
    public String appName;  //安装包中定义的APP名称
    public String appId;
    public String iconUrl;  //LOGO
    public String apkUrl;   //网络上APK的链接地址
    public String pkgName;  //APK的包名
    public long fileSize;   //APK文件的大小
    public String versionName; //APK文件对应的版本名
    public int versionCode; //APK文件对应的版本号
    public String signature;
    public PackageInfo packageInfo;
    public String tag;
    public int fromType = 1;
    public boolean selected = false;
    public String apkDesc;
    public String savePath;
    public String referer = "";
    public String cookie = "";
    public String httpMethod = "GET";

    /**
     * Writes only pkgName and versionCode, so this output cannot fill the other fields through
     * parseJson. On a JSONException the trace is printed and the object is returned as filled so
     * far.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("pkgName", pkgName);
            json.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void parseJson(JSONObject json) {
        appName = json.optString("appName");
        // The id is read as a number and kept as its decimal text, so a missing key gives "0", not
        // "".
        appId = json.optLong("appId") + "";
        iconUrl = json.optString("iconUrl");
        apkUrl = json.optString("apkUrl");
        pkgName = json.optString("pkgName");
        fileSize = json.optLong("fileSize");
        versionName = json.optString("versionName");
        versionCode = json.optInt("versionCode");
        // The key has a capital F. When it is absent, fromType becomes 0, not the field default of
        // 1.
        fromType = json.optInt("FromType");
        apkDesc = json.optString("apkDesc");
        // The apk's size text (as AppUtil gives it for installed apps) and the patch size of a
        // smart update, which the update list shows and parses; no patch leaves savePath empty.
        signature = FormatUtils.formatBytes(fileSize);
        savePath = json.optString("patchSize");
    }
}
