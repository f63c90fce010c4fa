/*
 * Fetches advertisement lists off the main thread and hands them back on the main thread through a
 * callback. loadAds runs AdvertManager.loadAdverts on a cached worker thread, using one of two
 * place ids chosen by firstSlot, and then posts the result to AdvertCallback.onAdsLoaded.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;

import com.solvelia.ad.AdvertSDKManager;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.helper.AdvertManager;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;

import java.util.List;

/**
 * 广告加载器
 */
public class AdvertLoader {
	private static String adTypeName = "Advertisement";
	private static int adPlaceId = 222;
	private static String adUrl = AppConstants.bbxHost
			+ "/softs.ashx?"
			+ HttpClient2.buildCommonParams(adPlaceId)
			+ "&iv=2&places=44&adlt=1";

	/**
	 * The callback runs on the main thread, so it may touch views. It receives the list exactly as
	 * loadAdverts returned it, with no filtering here.
	 */
	public static void loadAds(final Context context, final boolean firstSlot, final AdvertCallback callback) {
		ThreadUtils.executeCached(new Runnable() {
			@Override
			public void run() {
				if (firstSlot) {
					final List<AdvertSDKManager.AdvertInfo> adverts = AdvertManager.loadAdverts(context, "45");
					AppGlobals.postToMainThread(new Runnable() {
						@Override
						public void run() {
							callback.onAdsLoaded(adverts);
						}
					});
				} else {
					final List<AdvertSDKManager.AdvertInfo> adverts2 = AdvertManager.loadAdverts(context, "46");
					AppGlobals.postToMainThread(new Runnable() {
						@Override
						public void run() {
							callback.onAdsLoaded(adverts2);
						}
					});
				}
			}
		});
	}

	/**
	 * Implemented by callers of loadAds. onAdsLoaded is posted once per loadAds call, after the
	 * blocking load on the worker thread has finished.
	 */
	public static interface AdvertCallback {
		public void onAdsLoaded(List<AdvertSDKManager.AdvertInfo> advertInfos);
	}
}
