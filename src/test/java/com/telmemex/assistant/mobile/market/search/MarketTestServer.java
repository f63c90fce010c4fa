package com.telmemex.assistant.mobile.market.search;

import com.telmemex.assistant.mobile.game.NoOutsideHosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For tests: the local server of NoOutsideHosts answering the market's action paths with fixed
 * JSON (other paths get 404). Request bodies are kept by path.
 */
public class MarketTestServer {

    public final Map<String, String> bodies = new ConcurrentHashMap<String, String>();

    public MarketTestServer(final Map<String, String> replies) throws Exception {
        NoOutsideHosts.start(exchange -> {
            String path = exchange.getRequestURI().getPath();
            bodies.put(path, read(exchange.getRequestBody()));
            String reply = replies.get(path);
            byte[] out = (reply == null ? "{}" : reply).getBytes("UTF-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
    }

    public void stop() {
        NoOutsideHosts.stop();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) {
            bo.write(b, 0, n);
        }
        return bo.toString("UTF-8");
    }
}
