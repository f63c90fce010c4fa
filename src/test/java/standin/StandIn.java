package standin;

import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

/**
 * For tests: starts the stand-in server with the market.server setting pointed at it, as the start
 * command does, and takes both away again.
 */
public final class StandIn {

    private StandIn() {
    }

    public static MarketServer start() throws Exception {
        MarketServer server = new MarketServer(0);
        System.setProperty(ServerSetting.KEY, server.url());
        return server;
    }

    public static void stop(MarketServer server) {
        server.stop();
        System.clearProperty(ServerSetting.KEY);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
