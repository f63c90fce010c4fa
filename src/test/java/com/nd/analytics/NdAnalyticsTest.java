/*
 * Checks that events recorded through FLAnalytics sit in the NdBufferData buffer and are sent in
 * one upload to /api2.ashx after startup. It then checks that they are cleared from both the event
 * and the session buffers.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nd.analytics.internal.NdBufferData;
import com.telmemex.assistant.mobile.market.util.FLAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.MarketServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NdAnalyticsTest {
	private static final String UPLOAD = "/api2.ashx";

	private MarketServer server;

	@Before
	public void startServer() throws Exception {
		// the module's server is the stand-in, through the setting the application reads at its start
		server = StandIn.start();
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	@Test
	public void recordedEventsAreUploadedInABatchAndThenRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FLAnalytics.init(context);
		// The buffer may already hold earlier entries, so growth is measured from this count.
		int before = NdBufferData.getEventAscend().list.size();
		FLAnalytics.submitEvent(context, 63101503, null);
		FLAnalytics.submitEvent(context, 71001617, "detail");
		assertEquals(before + 2, NdBufferData.getEventAscend().list.size());

		FLAnalytics.startup(context);

		// Polls up to 200 times 50 ms, about 10 s, for the upload to reach the server, where
		// server.accepted is looked up by request path.
		for (int i = 0; i < 200 && !server.accepted.containsKey(UPLOAD); i++) {
			Thread.sleep(50);
		}
		JSONObject data = new JSONObject(server.accepted.get(UPLOAD)).getJSONObject("Data");
		JSONArray events = data.getJSONArray("Events");
		// The two submitted events must be the last two entries, in submit order, after any
		// earlier buffered ones.
		JSONObject last = events.getJSONObject(events.length() - 1);
		assertEquals(71001617, last.getInt("EventID"));
		assertEquals("detail", last.getString("Label"));
		assertEquals(63101503, events.getJSONObject(events.length() - 2).getInt("EventID"));
		assertTrue(data.getJSONArray("Sessions").length() > 0);

		// Removal may come after the upload, so the buffers get up to 5 s to empty before the
		// assertions.
		long deadline = System.currentTimeMillis() + 5000;
		while (!NdBufferData.getEventAscend().list.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(NdBufferData.getEventAscend().list.isEmpty());
		assertTrue(NdBufferData.getSessionAscend().list.isEmpty());
	}
}
