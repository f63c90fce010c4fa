/*
 * Robolectric test of FeedbackActivity against the MarketServer that StandIn starts before each
 * test and stops after it. The test fills the content and QQ fields and taps confirm. It then
 * checks the JSON body the server recorded for /feedback/submit, the success toast, and that the
 * screen finishes afterwards.
 */
package com.telmemex.assistant.mobile.market.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telmemex.assistant.mobile.market.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedbackActivityTest {

    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    @Test
    public void feedbackIsPostedThenTheScreenCloses() throws Exception {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        String content = "The download button stays grey after the install ends.";
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) activity.findViewById(R.id.feedback_qq)).setText("12345");
        activity.findViewById(R.id.feedback_confirm).performClick();

        // Polls up to 200 rounds of 20 ms, about 4 s, until a toast appears. Sleeping lets other
        // threads progress, and idling the main looper runs whatever they posted to it.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        JSONObject json = new JSONObject(server.accepted.get("/feedback/submit"));
        assertEquals(content, json.getString("content"));
        assertEquals("12345", json.getString("qq"));
        // The third field was left blank, so wx must still be present as an empty string.
        // getString throws if the key is missing.
        assertEquals("", json.getString("wx"));
        assertEquals(activity.getString(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper's clock by 2 s lets a delayed finish run before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
