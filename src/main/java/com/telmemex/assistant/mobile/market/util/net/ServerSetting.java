package com.telmemex.assistant.mobile.market.util.net;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The one setting that points every server address the code names at a server on this machine:
 * the system property market.server (e.g. http://127.0.0.1:8080). Unset, the code's own addresses stand.
 * The server is used as an http proxy, so each request keeps its own host; https goes to it as http.
 */
public final class ServerSetting {

    public static final String KEY = "market.server";

    /** Made before the handler factory is set, so it keeps the platform's own https handler. */
    private static URL httpsDefault;

    private ServerSetting() {
    }

    public static synchronized void install() {
        URI server = server();
        if (server == null) {
            return;
        }
        System.setProperty("http.proxyHost", server.getHost());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        if (httpsDefault != null) {
            return;
        }
        try {
            httpsDefault = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            return target(u).openConnection();
                        }

                        @Override
                        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                            return target(u).openConnection(p);
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // a factory is set already in this JVM (this class under another class loader, or another one); it stays
        } catch (MalformedURLException notThrown) {
            // a fixed, well-formed address
        }
    }

    /** Sends an Apache client's requests through the server too (nothing when the setting is unset). */
    public static void route(HttpParams params) {
        URI server = server();
        if (server != null) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(server.getHost(), server.getPort()));
        }
    }

    private static URL target(URL u) throws MalformedURLException {
        return server() == null ? new URL(httpsDefault, u.toString()) : new URL("http", u.getHost(), u.getPort(), u.getFile());
    }

    private static URI server() {
        String value = System.getProperty(KEY);
        return value == null || value.isEmpty() ? null : URI.create(value);
    }
}
