package com.telmemex.assistant.mobile.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {

    private volatile String detailQuery;

    @Before
    public void startServer() throws Exception {
        NoOutsideHosts.start(exchange -> {
            byte[] out = new byte[0];
            if (exchange.getRequestURI().getPath().endsWith("/soft/phone/detail.aspx")) {
                detailQuery = exchange.getRequestURI().getQuery();
                out = ("{\"Code\":0,\"ErrorDesc\":\"\",\"Result\":{\"resId\":77,\"resName\":\"Tower Run\","
                        + "\"identifier\":\"com.example.tower\",\"version\":\"1.2\",\"versionCode\":\"12\","
                        + "\"downloadUrl\":\"http://api.appstore.example/softs.ashx?act=601&price=0"
                        + "&resName=Tower%20Run&identifer=com.example.tower&versionName=1.2&resId=77\"}}").getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(out.length > 0 ? 200 : 404, out.length > 0 ? out.length : -1);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
    }

    @After
    public void stopServer() {
        NoOutsideHosts.stop();
    }

    @Test
    public void gameDetailLoadsByResIdAndReadsItsDownloadUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class);
        intent.putExtra("RESID", "77");
        GameDetailActivity activity = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();

        TextView title = (TextView) activity.findViewById(R.id.market_top_title);
        for (int i = 0; i < 100 && !"Tower Run".equals(title.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Tower Run", title.getText().toString());
        assertEquals(true, detailQuery.contains("resId=77"));
        assertEquals("77", activity.findViewById(R.id.market_detailstate).getTag());
    }
}
