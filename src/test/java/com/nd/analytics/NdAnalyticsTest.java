package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nd.analytics.internal.NdBufferData;
import com.telmemex.assistant.mobile.game.NoOutsideHosts;
import com.telmemex.assistant.mobile.market.util.FLAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NdAnalyticsTest {
	private final BlockingQueue<String> uploads = new ArrayBlockingQueue<String>(4);

	@Before
	public void startServer() throws Exception {
		// the module's server is reached through a proxy on this machine
		NoOutsideHosts.start(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/api2.ashx")) {
				uploads.offer(read(exchange.getRequestBody()));
			}
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		NoOutsideHosts.stop();
	}

	@Test
	public void recordedEventsAreUploadedInABatchAndThenRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FLAnalytics.init(context);
		int before = NdBufferData.getEventAscend().list.size();
		FLAnalytics.submitEvent(context, 63101503, null);
		FLAnalytics.submitEvent(context, 71001617, "detail");
		assertEquals(before + 2, NdBufferData.getEventAscend().list.size());

		FLAnalytics.startup(context);

		JSONObject data = new JSONObject(uploads.poll(10, TimeUnit.SECONDS)).getJSONObject("Data");
		JSONArray events = data.getJSONArray("Events");
		JSONObject last = events.getJSONObject(events.length() - 1);
		assertEquals(71001617, last.getInt("EventID"));
		assertEquals("detail", last.getString("Label"));
		assertEquals(63101503, events.getJSONObject(events.length() - 2).getInt("EventID"));
		assertTrue(data.getJSONArray("Sessions").length() > 0);

		long deadline = System.currentTimeMillis() + 5000;
		while (!NdBufferData.getEventAscend().list.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(NdBufferData.getEventAscend().list.isEmpty());
		assertTrue(NdBufferData.getSessionAscend().list.isEmpty());
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
