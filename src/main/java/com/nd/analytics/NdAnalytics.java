package com.nd.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nd.analytics.internal.Constant;
import com.nd.analytics.internal.NdBufferData;
import com.nd.analytics.internal.entity.Event;
import com.nd.analytics.internal.entity.Session;
import com.nd.analytics.internal.protocol.NdUploadBufferDataAction;
import com.nd.analytics.internal.protocol.NetChannel;

import java.util.TimeZone;

/**
 * Front of the analytics module: sessions and events are kept in the module's store
 * (NdBufferData) and uploaded in batches when the app starts up.
 */
public class NdAnalytics {
	/** Name of the manifest meta-data that holds the channel the app is published under. */
	private static final String META_CHANNEL = "NdAnalyticsChannel";

	private static boolean reportStartupOnlyOnceADay = false;

	public static void setReportStartupOnlyOnceADay(boolean onlyOnce) {
		reportStartupOnlyOnceADay = onlyOnce;
	}

	public static void initialize(Context context, NdAnalyticsSettings settings) {
		Constant.appContext = context.getApplicationContext();
		Constant.customParamBuilder = settings;
		Constant.channel = getChannel(context);
		Constant.sessionStart = System.currentTimeMillis();
	}

	/**
	 * The channel declared in the manifest, or "".
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			Object channel = meta == null ? null : meta.get(META_CHANNEL);
			return channel == null ? "" : channel.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static void onEvent(Context context, int eventId) {
		onEvent(context, eventId, null);
	}

	public static void onEvent(Context context, int eventId, String label) {
		if (Constant.appContext == null) {
			return;
		}
		Event event = new Event();
		event.eventId = eventId;
		event.time = System.currentTimeMillis();
		event.session = Constant.sessionStart;
		event.label = label;
		NdBufferData.addEvent(event);
	}

	/**
	 * Starts a session and uploads what the store holds, in the background. With the once-a-day
	 * setting, a second startup on the same day does neither.
	 */
	public static void startup(Context context) {
		if (Constant.appContext == null) {
			return;
		}
		long now = System.currentTimeMillis();
		SharedPreferences prefs = Constant.appContext.getSharedPreferences("nd_analytics", Context.MODE_PRIVATE);
		long today = (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
		if (reportStartupOnlyOnceADay && prefs.getLong("startup_day", -1) == today) {
			return;
		}
		prefs.edit().putLong("startup_day", today).commit();

		Constant.sessionStart = now;
		Session session = new Session();
		session.start = now;
		session.stop = now;
		NdBufferData.addSession(session);

		final Context appContext = Constant.appContext;
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(appContext);
			}
		}, "NdAnalytics-upload").start();
	}

	/**
	 * Sends batches until the store is empty or a batch fails.
	 */
	private static void upload(Context context) {
		NdUploadBufferDataAction action;
		do {
			action = new NdUploadBufferDataAction(context);
			if (!NetChannel.send(action)) {
				return;
			}
		} while (!action.completed());
	}
}
