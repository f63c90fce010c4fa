/*
 * Declares the calls an ad service offers. It covers setup with app, key, block and user IDs,
 * click, conversion and impression reports by ad ID and scene, and teardown. Ads come either
 * merged into a content list or returned keyed by Integer.
 */
package com.zensalio.ads;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Ad service contract, looked up by its class name in the framework.
 */
public interface AdHelper {
	public void init(Context context, String appID, String adAppKey, String adBlockID, String userID, boolean debug);

	public void notifyClick(String ID, String scene);

	public void notifyConversion(String ID);

	public void notifyImpression(String ID, String scene);

	public void destroy();

	/**
	 * Each placeAds pair and each getAds pair differ only in whether placements and adChoiceAppKey
	 * are passed, and all of them work on the caller's creative type T.
	 */
	public <T extends AppCreative> List<T> placeAds(List<T> contentList, String scene, boolean shouldCache,
			int cachedMinitues, List<Placement> placements, String adChoiceAppKey,
			CachedRemoteCreative<T> remoteCacheRemoteCreative);

	public <T extends AppCreative> List<T> placeAds(List<T> contentList, String scene, boolean shouldCache,
			int cachedMinitues, CachedRemoteCreative<T> remoteCacheRemoteCreative);

	public <T extends AppCreative> Map<Integer, T> getAds(int adCount, String devCode,
			CachedRemoteCreative<T> remoteCacheRemoteCreative);

	public <T extends AppCreative> Map<Integer, T> getAds(int adCount, String devCode, List<Placement> placements,
			String adChoiceAppKey, CachedRemoteCreative<T> remoteCacheRemoteCreative);
}
