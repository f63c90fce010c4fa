package com.telmemex.assistant.mobile.market.util.net;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Plain http requests that return the reply text, and the file cache of list replies.
 */
public class HttpClient2 {

    private static final String TAG = "HttpClient2";

    /**
     * GET; the body on 200, otherwise an IOException.
     */
    public static String request(Context context, String url) throws Exception {
        return request(context, url, null);
    }

    /**
     * With a non-null extraParam the request is a POST of that text, else a GET.
     */
    public static String request(Context context, String url, String extraParam) throws Exception {
        HttpURLConnection conn = HttpConnector.openConnection(context, url);
        if (conn == null) {
            throw new IOException("bad url: " + url);
        }
        try {
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            if (extraParam != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(extraParam.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return readText(conn.getInputStream(), null);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET and parse as JSON; null on any failure.
     */
    public static JSONObject getJson(Context context, String url) {
        try {
            return new JSONObject(request(context, url));
        } catch (Exception e) {
            Logger.debug(TAG, "getJson failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * The key under which a url's reply is cached.
     */
    public static String prepareUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * The cache file of a url's reply (written with FileUtils.writeText).
     */
    public static String cachePath(String url) {
        return AppConstants.cacheHttpDir + prepareUrl(url).hashCode();
    }

    /**
     * The cached reply of the url, or null when none is stored.
     */
    public static String getString(String url, String charset) {
        File file = new File(cachePath(url));
        if (!file.exists()) {
            return null;
        }
        try {
            return readText(new FileInputStream(file), charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The device query parameters ("mt=4&pid=82&...") with the ad place id.
     */
    public static String buildCommonParams(int placeId) {
        UrlBuilder ub = new UrlBuilder();
        ub.putParam("mt", "4");
        ub.putParam("pid", "82");
        ub.putParam("sv", DeviceInfo.clientVersion);
        ub.putParam("osv", DeviceInfo.androidVersion);
        ub.putParam("imei", DeviceInfo.imei);
        ub.putParam("imsi", DeviceInfo.imsi);
        ub.putParam("nt", DeviceInfo.operatorCode);
        ub.putIntParam("placeid", placeId);
        return ub.toString().substring(1);
    }

    private static String readText(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            return bo.toString(charset == null ? "UTF-8" : charset);
        } finally {
            in.close();
        }
    }
}
