package com.telmemex.assistant.mobile.market.bean;

/**
 * Download details of one app: the full and the smart-update (patch) urls from the server, and the
 * finished file handed to the installer.
 */
public class AppInfo {
    public String url;
    public String smartUrl;
    public String packType;
    public String packageName;
    public String versionName;
    public String resId;
    public String filePath;
    public String extra;
    public String requestParams;
    public String placeId;
    // size of the whole apk, and the bytes a smart update saves
    public long size;
    public long downloadedSize;
    public long totalSize;
    // the size check of the download is skipped
    public boolean noRetry;
}
