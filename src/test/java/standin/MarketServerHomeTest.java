package standin;

import static org.junit.Assert.assertTrue;

import com.telmemex.assistant.mobile.market.api.LocalHosts;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MarketServerHomeTest {

    private MarketServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerSetting.KEY);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void homeScreenIsFilledFromTheCatalogueThroughTheSetting() throws Exception {
        server = new MarketServer(0);
        // a test helper's https handler may already be installed in this JVM
        LocalHosts.routeTo(URI.create(server.url()).getPort());
        String screen = String.join("\n", StartApp.firstScreen(server, "main.MainActivity"));

        assertTrue(screen, screen.contains("row 2: [Hello Chat 8, Reading week]"));
        assertTrue(screen, screen.contains("[Everyday tools, 更多, Quick Notes, 2.7M, 下载, Bright Torch"));
        assertTrue(screen, screen.contains("[Sky Weather, 41.2万次下载 6.3M, Hourly forecasts"));
    }
}
