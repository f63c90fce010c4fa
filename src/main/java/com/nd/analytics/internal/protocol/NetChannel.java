/*
 * Posts an encoded protocol action over HttpURLConnection and returns the response body for
 * decoding. The static send(NdProtocol) opens a channel to the action's URL, posts
 * action.encode(), and on a 2xx status passes the body stored in mPayload to action.decode. The
 * instance send(byte[]) does the HTTP exchange and returns the status, or -1 on any exception.
 * mPayload is set only on a 2xx response, so the static method reads it only after checking the
 * code.
 */
package com.nd.analytics.internal.protocol;

import android.net.Proxy;
import android.util.Log;

import com.nd.analytics.internal.Constant;
import com.nd.analytics.internal.LogUtil;
import com.nd.analytics.internal.PhoneProperty;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class NetChannel {
    private static final int CONNECT_TIMEOUT = 25 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    private String mUrl;
    /**
     * Body of the last 2xx response; it stays null until one arrives.
     */
    private byte[] mPayload;

    public NetChannel(String url) {
        mUrl = url;
    }

    public static boolean send(NdProtocol action) {
        NetChannel nc = new NetChannel(action.getUrl());
        byte[] bytes = action.encode();
        // A null encoding means there is nothing to send; this counts as success and no connection
        // is made.
        if (null == bytes) {
            return true;
        }

        int code = nc.send(bytes);

        // Non-2xx codes include the -1 produced by failures; the action is not decoded in that
        // case.
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            Log.d("9Analytics", String.format("Action %d, Http Status %d",
                    action.getActionId(), code));
            return false;
        }

        return action.decode(nc.mPayload);
    }
    
    public int send(byte[] data) {
        HttpURLConnection conn = null;
        int code = -1;

        try {
            URL url = new URL(mUrl);

            // An HTTP proxy is used only when PhoneProperty asks for one and the system default
            // host and port are both known; otherwise the connection is direct.
            boolean needProxy = PhoneProperty.needSetProxy(Constant.appContext);
            
            
            if (!needProxy) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                String proxyHost = Proxy.getDefaultHost();
                int proxyPort = Proxy.getDefaultPort();
                if (null != proxyHost && proxyPort != -1) {
                    conn = (HttpURLConnection)url.openConnection(
                            new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(data);
            out.flush();
            out.close();

            code = conn.getResponseCode();
            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
                InputStream inputStream = conn.getInputStream();

                int contentLength = conn.getContentLength();
                // When the server sends no length (-1), the buffer starts at 1024 bytes and grows
                // as chunks are appended.
                if (contentLength < 0) {
                    contentLength = 1024;
                }
                ByteArrayBuffer content = new ByteArrayBuffer(contentLength);
                byte[] readed = new byte[256];
                int readLen = 0;

                // The body is read in 256-byte chunks until the stream ends.
                while ((readLen = inputStream.read(readed)) != -1) {
                    content.append(readed, 0, readLen);
                }
                inputStream.close();

                mPayload = content.toByteArray();
                LogUtil.log("9Analytics",
                        String.format("Receive bytes:%d", mPayload.length));
            }

        } catch (Exception e) {
            // Any exception, even one thrown after the status was read, turns the result into -1,
            // so the caller treats it as a failure.
            code = -1;
            e.printStackTrace();
        } finally {
            if (null != conn) {
                // The connection is released whether or not the exchange succeeded.
                conn.disconnect();
            }
        }

        return code;
    }
}
