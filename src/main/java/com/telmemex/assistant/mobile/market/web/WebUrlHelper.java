/*
 * Builds the direct-download address for a package on the AppConstants.bbxHost server, under
 * softs.ashx.
 */
package com.telmemex.assistant.mobile.market.web;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

/**
 * 网页与下载用的地址
 */
public class WebUrlHelper {

	/**
	 * 按包名直接下载的地址，与 RequestUrls.buildDownloadUrl 同一接口；resId 为空时只按包名
	 */
	public static String buildUrl(Context context, String packageName, String resId, int sp) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "105");
		urlBuilder.putIntParam("iv", 2);
		// With resId null the query carries only act=105, iv=2, identifier and sp, so the package
		// name alone picks the download.
		if (resId != null) {
			urlBuilder.putParam("resId", resId);
		}
		urlBuilder.putParam("identifier", packageName);
		urlBuilder.putIntParam("sp", sp);
		return urlBuilder.toString();
	}
}
