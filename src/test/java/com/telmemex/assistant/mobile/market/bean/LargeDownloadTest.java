package com.telmemex.assistant.mobile.market.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.search.MarketTestServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An app of a list page larger than the mobile-data limit (10 MB by default) asks before it
 * downloads when there is no WiFi (Robolectric's network is mobile data).
 */
@RunWith(RobolectricTestRunner.class)
public class LargeDownloadTest {

    private MarketTestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void largeFileOnMobileDataAsksFirst() throws Exception {
        server = new MarketTestServer(Collections.singletonMap("/action.ashx/distributeaction/5054",
                "{\"List\":[{\"appId\":42,\"appName\":\"Atlas\",\"pkgName\":\"com.example.atlas\","
                        + "\"apkUrl\":\"http://127.0.0.1/atlas.apk\",\"fileSize\":31457280,\"sourceId\":3}]}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppBean bean = MarketApi.getListPage(activity, "", 101, 1, 20, -1).items.get(0);

        ServerUtil.startDownloadTask(activity, bean);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(activity.getString(R.string.market_download_tip_title, "Atlas"),
                ((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
    }
}
