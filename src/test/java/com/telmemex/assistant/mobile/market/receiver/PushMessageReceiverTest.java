/*
 * Robolectric test of the push receiver. A message broadcast under
 * XGPushBaseReceiver.ACTION_PUSH_MESSAGE, whose custom_content JSON carries a url, must make the
 * app start an ACTION_VIEW activity for that url. A plain Application is configured, and
 * FeedbackActivity only serves as a running activity to send from and inspect.
 */
package com.telmemex.assistant.mobile.market.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.telmemex.assistant.mobile.market.more.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushMessageReceiverTest {

	@Test
	public void aPushedMessageOpensItsUrl() {
		Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
		// setPackage restricts delivery to this app's receivers. Idling the main looper then
		// delivers the broadcast before the started activity is read.
		push.setPackage(activity.getPackageName());
		push.putExtra("content", "hello");
		push.putExtra("custom_content", "{\"url\":\"http://127.0.0.1/news\"}");
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1/news", opened.getDataString());
	}
}
