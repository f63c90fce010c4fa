/*
 * Static facade that forwards ad calls to an AdHelper service found in the shared plugin
 * framework. init must run first because it stores the framework instance that getAdHelper uses to
 * look up the service again on every call. When any lookup step fails, the error is logged and the
 * call does nothing. In that case the placeAds and getAds variants return empty collections
 * instead of null.
 */
package com.zensalio.ads;

import android.content.Context;

import com.zensalio.bsf.util.Logger;
import com.zensalio.bundle.ServiceReference;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZensaLioAdHelper {

	private static final String TAG = "ZensaLioAdHelper";
	
	/**
	 * Null until init runs, and also null after an init whose framework start threw.
	 */
	private static FrameworkInstance frameworkInstance;
	
	/**
	 * Looks the service up by the AdHelper interface name on each call instead of caching it. Each
	 * of the three null steps logs a distinct error and yields null.
	 */
	private static AdHelper getAdHelper() {
		if (frameworkInstance != null) {
			ServiceReference serviceReference = frameworkInstance.getBundleContext().getServiceReference(AdHelper.class.getName());
			if (serviceReference != null) {
				AdHelper adHelper = (AdHelper) serviceReference.getObject();
				if (adHelper != null) {
					return adHelper;
				} else {
					String msg = "adHelper object is null";
					
					Logger.error(TAG, msg);
					
					return null;
				}
			} else {
				String msg = "serviceReference object is null";
				
				Logger.error(TAG, msg);
				
				return null;
			}
		} else {
			String msg = "frameworkInstance object is null";
			
			Logger.error(TAG, msg);
			
			return null;
		}
	}
	
	/**
	 * The debug flag is passed to the service, and it also sets debug mode for the framework, but
	 * only on the call that actually starts it.
	 */
	public static void init(final Context context, final String appID, final String adAppKey, final String adBlockID, final String userID, final boolean debug) {
		Logger.debug(TAG, "call init");
		frameworkInstance = FrameworkAdsManager.getFrameworkInstanceAndStart(context, debug);
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			adHelper.init(context, appID, adAppKey, adBlockID, userID, debug);
		}
	}

	public static void notifyClick(final String ID, final String scene) {
		Logger.debug(TAG, "call notifyClick");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			adHelper.notifyClick(ID, scene);
		}
	}

	public static void notifyConversion(final String ID) {
		Logger.debug(TAG, "call notifyConversion");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			adHelper.notifyConversion(ID);
		}
	}

	public static void notifyImpression(final String ID, final String scene) {
		Logger.debug(TAG, "call notifyImpression");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			adHelper.notifyImpression(ID, scene);
		}
	}

	public static void destroy() {
		Logger.debug(TAG, "call destroy");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			adHelper.destroy();
		}
	}

	/**
	 * All arguments go to the service unchanged. Without a service the result is a new empty list
	 * rather than contentList, so callers must not assume their own content comes back.
	 */
	public static <T extends AppCreative> List<T> placeAds(List<T> contentList, String scene,
			boolean shouldCache, int cachedMinitues, List<Placement> placements, String adChoiceAppKey,
			final CachedRemoteCreative<T> remoteCacheRemoteCreative) {
		Logger.debug(TAG, "call placeAds");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			return adHelper.placeAds(contentList, scene, shouldCache, cachedMinitues, placements, adChoiceAppKey, remoteCacheRemoteCreative);
		} else {
			return new ArrayList<T>();
		}
	}

	/**
	 * Same as the overload above, but without placements and an ad-choice key.
	 */
	public static <T extends AppCreative> List<T> placeAds(List<T> contentList, String scene,
			boolean shouldCache, int cachedMinitues, final CachedRemoteCreative<T> remoteCacheRemoteCreative) {
		Logger.debug(TAG, "call placeAds");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			return adHelper.placeAds(contentList, scene, shouldCache, cachedMinitues, remoteCacheRemoteCreative);
		} else {
			return new ArrayList<T>();
		}
	}

	/**
	 * Returns the service's Integer-keyed map. Without a service a new empty HashMap comes back,
	 * so null can only come from the service itself.
	 */
	public static <T extends AppCreative> Map<Integer, T> getAds(int adCount, String devCode,
			final CachedRemoteCreative<T> remoteCacheRemoteCreative) {
		Logger.debug(TAG, "call getAds");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			return adHelper.getAds(adCount, devCode, remoteCacheRemoteCreative);
		} else {
			return new HashMap<Integer, T>();
		}
	}

	/**
	 * Adds placements and an ad-choice key to the lookup above, and falls back to the same empty
	 * map.
	 */
	public static <T extends AppCreative> Map<Integer, T> getAds(int adCount, String devCode,
			List<Placement> placements, String adChoiceAppKey, final CachedRemoteCreative<T> remoteCacheRemoteCreative) {
		Logger.debug(TAG, "call getAds");
		AdHelper adHelper = getAdHelper();
		if (adHelper != null) {
			return adHelper.getAds(adCount, devCode, placements, adChoiceAppKey, remoteCacheRemoteCreative);
		} else {
			return new HashMap<Integer, T>();
		}
	}
}
