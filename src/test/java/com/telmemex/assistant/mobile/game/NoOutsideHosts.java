package com.telmemex.assistant.mobile.game;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telmemex.assistant.mobile.market.api.LocalHosts;

import java.net.InetSocketAddress;

/**
 * For tests of whole screens: every http request goes through a proxy and every https request
 * (LocalHosts) to one server on 127.0.0.1 (the given handler, else 404), so no outside host is
 * looked up.
 */
public final class NoOutsideHosts {

    private static HttpServer server;

    private NoOutsideHosts() {
    }

    public static void start() throws Exception {
        start(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    public static void start(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        LocalHosts.routeTo(server.getAddress().getPort());
    }

    public static void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
