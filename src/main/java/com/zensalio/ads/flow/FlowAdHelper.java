/*
 * Service contract for download-flow ads: it reports clicks, impressions and conversions keyed by
 * a download ID, and looks up a FlowAdInfo by package name, status, ad choice and version code.
 */
package com.zensalio.ads.flow;

import android.content.Context;

public interface FlowAdHelper {
	public void init(Context context, String appID, String adAppKey, String adBlockID, String userID, boolean debug);

	public void notifyClick(String downloadID, int downloadStatus, String packageName);

	public void notifyConversion(String downloadID);

	public void notifyImpression(String downloadID, int downloadStatus, String packageName);

	public void destroy();

	public FlowAdInfo getDownloadInfo(String packageName, int downloadStatus, String adChoiceID, int versionCode);
}
