/*
 * Opens an HttpURLConnection for a url, routing it through the system's default proxy when the
 * device is not on WiFi and a proxy host is set, else connecting directly; any failure gives null
 * instead of an exception.
 */
package com.telmemex.assistant.mobile.market.util.net;

import android.content.Context;
import android.net.Proxy;

import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * 打开 http 连接；不在 WiFi 下时走运营商代理(若有)
 */
public class HttpConnector {

    /**
     * 地址无效或无法打开时返回 null
     */
    public static HttpURLConnection openConnection(Context context, String url) {
        try {
            // A malformed string fails here inside the URL constructor and ends as null, so
            // callers need only a null check.
            return openConnection(context, new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HttpURLConnection openConnection(Context context, URL url) {
        try {
            // A null context skips the WiFi check, so the connection always goes direct.
            if (context != null && !DeviceUtil.isWifiConnected(context)) {
                String host = Proxy.getDefaultHost();
                // An empty host counts as no proxy, just like null.
                if (host != null && !host.equals("")) {
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(host, Proxy.getDefaultPort()));
                    return (HttpURLConnection) url.openConnection(proxy);
                }
            }
            return (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
