/*
 * Static facade that forwards download-flow ad events and queries to the FlowAdHelper service in
 * the plugin framework. init has to be called before any other method, since it fills the
 * framework field that getFlowAdHelper reads. Calls made before init only log an error and do
 * nothing. getDownloadInfo is the one method with a result, and it returns null when the service
 * is missing.
 */
package com.zensalio.ads.flow;

import android.content.Context;

import com.zensalio.ads.FrameworkAdsManager;
import com.zensalio.bsf.util.Logger;
import com.zensalio.bundle.ServiceReference;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

/**
 * Static facade over the FlowAdHelper service, with the same lookup chain as ZensaLioAdHelper. It
 * shares the single framework started by FrameworkAdsManager.
 */
public class ZensaLioFlowAdHelper {

	private static final String TAG = "ZensaLioFlowAdHelper";
	
	/**
	 * Set by init, and stays null if the framework failed to start, which makes every lookup log
	 * an error and fail.
	 */
	private static FrameworkInstance frameworkInstance;
	
	/**
	 * Resolves the service again by interface name on every call. The three log messages tell
	 * whether the framework, the reference or the service object was missing.
	 */
	private static FlowAdHelper getFlowAdHelper() {
		if (frameworkInstance != null) {
			ServiceReference serviceReference = frameworkInstance.getBundleContext().getServiceReference(FlowAdHelper.class.getName());
			if (serviceReference != null) {
				FlowAdHelper flowAdHelper = (FlowAdHelper) serviceReference.getObject();
				if (flowAdHelper != null) {
					return flowAdHelper;
				} else {
					String msg = "flowAdHelper object is null";
					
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
	
	public static void init(Context context, String appID, String adAppKey, String adBlockID, String userID, boolean debug) {
		Logger.debug(TAG, "call init");
		// If another facade has already started the framework, start is skipped and this debug
		// flag only reaches the service.
		frameworkInstance = FrameworkAdsManager.getFrameworkInstanceAndStart(context, debug);
		FlowAdHelper flowAdHelper = getFlowAdHelper();
		if (flowAdHelper != null) {
			flowAdHelper.init(context, appID, adAppKey, adBlockID, userID, debug);
		}
	}
	
    /**
     * downloadStatus is passed through unchecked, so its meaning is defined by the service.
     */
    public static void notifyClick(String downloadID, int downloadStatus, String packageName) {
    	Logger.debug(TAG, "call notifyClick");
        FlowAdHelper flowAdHelper = getFlowAdHelper();
        if (flowAdHelper != null) {
            flowAdHelper.notifyClick(downloadID, downloadStatus, packageName);
        }
    }
	
    public static void notifyConversion(String downloadID) {
    	Logger.debug(TAG, "call notifyConversion");
        FlowAdHelper flowAdHelper = getFlowAdHelper();
        if (flowAdHelper != null) {
            flowAdHelper.notifyConversion(downloadID);
        }
    }
	
    public static void notifyImpression(String downloadID, int downloadStatus, String packageName) {
    	Logger.debug(TAG, "call notifyImpression");
        FlowAdHelper flowAdHelper = getFlowAdHelper();
        if (flowAdHelper != null) {
            flowAdHelper.notifyImpression(downloadID, downloadStatus, packageName);
        }
    }
	
    public static void destroy() {
    	Logger.debug(TAG, "call destroy");
        FlowAdHelper flowAdHelper = getFlowAdHelper();
        if (flowAdHelper != null) {
            flowAdHelper.destroy();
        }
    }
    
    /**
     * Returns null when the service is unavailable, so callers must null-check the info before
     * using it.
     */
    public static FlowAdInfo getDownloadInfo(String packageName, int downloadStatus, String adChoiceID, int versionCode) {
        Logger.debug(TAG, "call getDownloadInfo");
        FlowAdHelper flowAdHelper = getFlowAdHelper();
        if (flowAdHelper != null) {
            return flowAdHelper.getDownloadInfo(packageName, downloadStatus, adChoiceID, versionCode);
        } else {
            return null;
        }
    }
}
