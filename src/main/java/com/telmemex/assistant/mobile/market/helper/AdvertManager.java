/*
 * Wraps the advert SDK in static calls and links download-state broadcasts back to the adverts
 * that started them. init starts the SDK and registers one receiver for the launcher's
 * download-state action. trackPendingDownload reports an event and stores the advert under a key
 * in the shared pendingAdverts map. When a broadcast with state 3 contains that key in its
 * identification or download URL, the receiver reports a click for that advert and drops the
 * entry. Loading, impression, click and display calls pass straight through to the SDK.
 */
package com.telmemex.assistant.mobile.market.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.FrameLayout;

import com.solvelia.ad.AdvertSDKManager;
import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 广告SDK封装管理类
 * 
 */
public class AdvertManager {

	/**
	 * Shared state that trackPendingDownload writes and the receiver reads and clears; putting a
	 * key that is already present replaces the earlier advert.
	 */
	public static HashMap<String, AdvertInfo> pendingAdverts = new HashMap<String, AdvertInfo>();

	private static BroadcastReceiver downloadReceiver;

	public static void init(Context context) {
		AdvertSDKManager.initSdk(context, AppConfig.versionCode, "");
		// The null check stops repeated init calls from registering a second receiver, but the SDK
		// is still initialised on every call.
		if (downloadReceiver == null) {
			downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String downloadUrl = intent.getStringExtra("download_url");
					String identification = intent.getStringExtra("identification");
					// A missing state extra defaults to 6, so only broadcasts that carry state 3
					// reach the matching loop.
					int state = intent.getIntExtra("state", 6);

					if (state == 3) {
						Iterator<String> iterator = pendingAdverts.keySet().iterator();
						while (iterator.hasNext()) {
							String id = iterator.next();
							// This is a substring match, so key "abc" matches identification
							// "com.abc.app"; either extra may be absent.
							if ((identification != null && identification.contains(id)) || (downloadUrl != null && downloadUrl.contains(id))) {
								AdvertSDKManager.reportClickEvent(context, pendingAdverts.get(id), "");
								pendingAdverts.remove(id);
								// Stopping right after removing through the map keeps the key
								// iterator from running on after the change, so at most one advert
								// is reported per broadcast.
								break;
							}
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(LauncherConfig.downloadStateAction);
			context.registerReceiver(downloadReceiver, intentFilter);
		}
	}

	public static List<AdvertInfo> loadAdverts(Context context, String slotId) {
		// Passes zero for both totalCount and lastPlayCount.
		return loadAdverts(context, slotId, 0, 0);
	}

	public static List<AdvertInfo> loadAdverts(Context context, String slotId, int totalCount, int lastPlayCount) {
		return AdvertSDKManager.loadAdverts(context, slotId, totalCount, lastPlayCount);
	}

	public static void reportImpression(Context context, Handler handler, AdvertInfo info) {
		AdvertSDKManager.reportImpression(context, handler, info);
	}

	public static void reportClick(Context context, Handler handler, AdvertInfo info) {
		AdvertSDKManager.reportClick(context, handler, info);
	}

	/**
	 * Must run before the download broadcast arrives, and the key has to appear inside that
	 * broadcast's identification or URL for the click to be reported.
	 */
	public static void trackPendingDownload(Context context, AdvertInfo info, String key) {
		AdvertSDKManager.reportAdvertEvent(context, info, "");
		pendingAdverts.put(key, info);
	}

	public static void showInLayout(Context context, FrameLayout layout, AdvertInfo info, AdvertSDKManager.AdvertCallback callback) {
        AdvertSDKManager.showAdvertWithCallback(context, layout, info, callback);
	}

	public static void showInLayout(Context context, FrameLayout layout, AdvertInfo info) {
        AdvertSDKManager.showAdvert(context, layout, info);
	}

}
