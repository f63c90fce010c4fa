package com.talrabex.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.talrabex.data.EventDatabase;
import com.telmemex.assistant.mobile.game.NoOutsideHosts;
import com.telmemex.assistant.mobile.market.util.CvAnalytics;

import java.io.ByteArrayOutputStream;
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
public class EventReporterTest {
	private final BlockingQueue<String> reports = new ArrayBlockingQueue<String>(8);

	@Before
	public void startServer() throws Exception {
		// the statistics server is reached through a proxy on this machine
		NoOutsideHosts.start(exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			String reply = "{}";
			if (exchange.getRequestURI().getPath().endsWith("/7")) {
				reply = "{\"TerminalID\":\"T1\"}";
			} else {
				reports.offer(body.toString("UTF-8"));
			}
			exchange.sendResponseHeaders(200, reply.length());
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		NoOutsideHosts.stop();
	}

	@Test
	public void pageEventsAreRecordedThenReportedAndRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CvAnalytics.submitPageStartEvent(context, 1234);
		CvAnalytics.submitShowEvent(context, 1234, 7, 3, 1, 5001);
		CvAnalytics.submitShowEvent(context, 1234, 7, 3, 1, 5001);
		assertEquals(2, count(context));

		CvAnalytics.submitPageEndEvent(context, 1234);

		JSONObject page = null;
		while (page == null) {
			// reports of the app's own pages may come first
			JSONArray items = new JSONObject(reports.poll(10, TimeUnit.SECONDS)).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getInt("pId") == 1234) {
					page = items.getJSONObject(i);
				}
			}
		}
		JSONObject show = page.getJSONArray("con").getJSONObject(0);
		assertEquals(5001, show.getInt("resId"));
		assertEquals(3, show.getInt("psId"));
		assertEquals(7, show.getInt("SourceID"));

		long deadline = System.currentTimeMillis() + 5000;
		while (count(context) > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(0, count(context));
	}

	/** Rows of the test's page (other tests record the app's pages). */
	private static int count(Context context) {
		Cursor c = EventDatabase.getInstance(context).rawQuery("select * from events where pageId = 1234");
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
