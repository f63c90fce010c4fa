package com.telmemex.assistant.mobile.market.api;

import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * For tests: sends every https request (the code's market hosts) to http://127.0.0.1:port.
 * The handler is installed once per JVM and reads the port on each request, so test classes and
 * Robolectric sandboxes share it.
 */
public final class LocalHosts {

    private static final String PORT_KEY = "market.test.port";

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_KEY), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // installed by another sandbox of this JVM; it reads the same property
        }
    }

    private LocalHosts() {
    }

    public static void routeTo(int port) {
        System.setProperty(PORT_KEY, String.valueOf(port));
        // When ServerSetting's https handler came first in this JVM, it is the one used: it reads the
        // setting and sends https as http through the http proxy.
        System.setProperty(ServerSetting.KEY, "http://127.0.0.1:" + port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
