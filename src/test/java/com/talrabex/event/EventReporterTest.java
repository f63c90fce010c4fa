/*
 * Checks that CvAnalytics page events are stored in the events table of EventDatabase and reported
 * to /action/commonaction/5 when the page ends. They must be deleted after a successful report,
 * and stay stored when the server cannot be reached.
 */
package com.talrabex.event;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.talrabex.data.EventDatabase;
import com.telmemex.assistant.mobile.market.util.CvAnalytics;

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
public class EventReporterTest {
	private static final String REPORT = "/action/commonaction/5";

	private MarketServer server;

	@Before
	public void startServer() throws Exception {
		// the statistics server is the stand-in, through the setting the application reads at its start
		server = StandIn.start();
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	@Test
	public void pageEventsAreRecordedThenReportedAndRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CvAnalytics.submitPageStartEvent(context, 1234);
		CvAnalytics.submitShowEvent(context, 1234, 7, 3, 1, 5001);
		CvAnalytics.submitShowEvent(context, 1234, 7, 3, 1, 5001);
		// Exactly two rows are expected for page 1234 after the page start and the two identical
		// show calls.
		assertEquals(2, count(context));

		CvAnalytics.submitPageEndEvent(context, 1234);

		JSONObject page = null;
		// Polls for up to 10 s, rereading the latest body the server kept for the report path. If
		// no item with pId 1234 arrives, page stays null and the next statement throws a
		// NullPointerException.
		for (long end = System.currentTimeMillis() + 10000; page == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// reports of the app's own pages may come first
			String report = server.accepted.get(REPORT);
			JSONArray items = report == null ? new JSONArray() : new JSONObject(report).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				// A later matching item overwrites an earlier one, so page is the last item for
				// 1234 in the body.
				if (items.getJSONObject(i).getInt("pId") == 1234) {
					page = items.getJSONObject(i);
				}
			}
		}
		// Only the first entry of con is checked, and it must carry the resId, psId and SourceID
		// passed to submitShowEvent.
		JSONObject show = page.getJSONArray("con").getJSONObject(0);
		assertEquals(5001, show.getInt("resId"));
		assertEquals(3, show.getInt("psId"));
		assertEquals(7, show.getInt("SourceID"));

		long deadline = System.currentTimeMillis() + 5000;
		while (count(context) > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(0, count(context));

		// the terminal is registered; with the statistics server gone, a page's events stay for a later report
		server.stop();
		CvAnalytics.submitPageStartEvent(context, 1234);
		CvAnalytics.submitShowEvent(context, 1234, 7, 3, 1, 5001);
		CvAnalytics.submitPageEndEvent(context, 1234);
		Thread.sleep(2000);
		assertEquals(2, count(context));
		EventDatabase.getInstance(context).execSQL("delete from events where pageId = 1234");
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
