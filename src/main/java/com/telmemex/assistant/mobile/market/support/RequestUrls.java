/*
 * Builds request URLs for the market servers with UrlBuilder. Each build method parses a host from
 * AppConstants, appends a path, puts an act code and its own parameters, and returns the string.
 * addCommonParams and removeCommonParams add and strip the device parameters taken from DeviceInfo
 * and ScreenUtil. The detail URLs also pass the builder to ConfigManager.replaceAct after act is
 * set to 226.
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.net.URLEncoder;

/**
 * 各种请求的url
 *
 */
public class RequestUrls {
	
	
	/**
	 * imsi, rslt and chl are added only when they have values. dm and chl go through
	 * URLEncoder.encode with the platform default charset, so a space in the model is sent as +.
	 */
	public static void addCommonParams(UrlBuilder urlBuilder) {
		urlBuilder.putParam("mt", "4");
		urlBuilder.putParam("pid", "82");
		urlBuilder.putParam("sv", DeviceInfo.clientVersion);
		urlBuilder.putParam("osv", DeviceInfo.androidVersion);
		urlBuilder.putParam("cpu", DeviceInfo.cpuAbi);
		urlBuilder.putParam("imei", DeviceInfo.imei);
		
		if (DeviceInfo.imsi != null && !"".equals(DeviceInfo.imsi)) {
			urlBuilder.putParam("imsi", DeviceInfo.imsi);
		}
		
		urlBuilder.putParam("nt", DeviceInfo.operatorCode);
		urlBuilder.putParam("dm", URLEncoder.encode(DeviceInfo.model));
		urlBuilder.putParam("cuid", DeviceInfo.cuid);
		urlBuilder.putIntParam("dpi", DeviceInfo.densityDpi);
		urlBuilder.putParam("brand", DeviceInfo.brand);
		// Sent as width*height, e.g. 1080*1920.
		if (ScreenUtil.screenWidth != 0 && ScreenUtil.screenHeight != 0) {
			urlBuilder.putParam("rslt", ScreenUtil.screenWidth + "*" + ScreenUtil.screenHeight);
		}
		if (DeviceInfo.channel != null && !"".equals(DeviceInfo.channel)) {
			urlBuilder.putParam("chl", URLEncoder.encode(DeviceInfo.channel));
		}
	}
	
	/**
	 * Strips nine of the common keys; cuid, dpi, brand, rslt and chl stay in the URL.
	 */
	public static void removeCommonParams(UrlBuilder builder) {
		builder.removeParamIfExists("mt");
		builder.removeParamIfExists("sv");
		builder.removeParamIfExists("osv");
		builder.removeParamIfExists("cpu");
		builder.removeParamIfExists("imei");
		builder.removeParamIfExists("imsi");
		builder.removeParamIfExists("pid");
		builder.removeParamIfExists("nt");
		builder.removeParamIfExists("dm");
	}
	
	/**
	 * Only act=203 uses the page key: for pageIndex 3, a URL with act=203 gets page=3 and any
	 * other URL gets pi=3.
	 */
	public static String buildPageUrl(String url, int pageIndex) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(url);
		if ("203".equals(urlBuilder.getRawParam("act")))
			urlBuilder.putParam("page", String.valueOf(pageIndex));
		else
			urlBuilder.putParam("pi", String.valueOf(pageIndex));
		return urlBuilder.toString();
	}
	
	/**
	 * buildTagOneUrl and buildTagThreeUrl differ only in tagId.
	 */
	public static String buildTagOneUrl(int pageIndex) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "2112");
		urlBuilder.putIntParam("iv", 2);
		urlBuilder.putParam("pi", String.valueOf(pageIndex));
		urlBuilder.putParam("tagId", "1");
		return urlBuilder.toString();
	}
	
	public static String buildTagThreeUrl(int pageIndex) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "2112");
		urlBuilder.putIntParam("iv", 2);
		urlBuilder.putParam("pi", String.valueOf(pageIndex));
		urlBuilder.putParam("tagId", "3");
		return urlBuilder.toString();
	}

	/**
	 * Uses tHost instead of bbxHost and carries its own device keys, not the common ones; proj
	 * 5300 matches buildConfigUrl.
	 */
	public static String buildServiceUrl(int index) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.tHost);
		urlBuilder.appendPath("service.ashx");
		urlBuilder.putParam("act", "260");
		urlBuilder.putParam("platform", "4");
		urlBuilder.putParam("fw", DeviceInfo.androidVersion);
		urlBuilder.putParam("imei", DeviceInfo.imei);
		urlBuilder.putIntParam("proj", 5300);
		urlBuilder.putIntParam("iv", 2);
		return urlBuilder.toString();
	}

	public static String buildDetailUrl(String identifier) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("soft/phone/detail.aspx");
		urlBuilder.putParam("act", String.valueOf(226));
		// act is put as 226 first, so replaceAct receives a builder that already carries the
		// default act.
		ConfigManager.replaceAct(226, urlBuilder);
		urlBuilder.putIntParam("iv", 2);
		urlBuilder.putParam("identifier", identifier);
		return urlBuilder.toString();
	}
	
	public static String buildDetailByResIdUrl(String resId) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("soft/phone/detail.aspx");
		urlBuilder.putParam("act", String.valueOf(226));
		ConfigManager.replaceAct(226, urlBuilder);
		urlBuilder.putIntParam("iv", 2);
		urlBuilder.putParam("resId", resId);
		return urlBuilder.toString();
	}
	
	public static String buildCategoryUrl() {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("soft/phone/cat.aspx");
		urlBuilder.putParam("act", "2110");
		urlBuilder.putIntParam("iv", 2);
		return urlBuilder.toString();
	}
	
	/**
	 * Unlike buildCategoryUrl, this URL gets no iv parameter.
	 */
	public static String buildCategoryExtraUrl() {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("soft/phone/cat.aspx");
		urlBuilder.putParam("act", "2133");
		return urlBuilder.toString();
	}
	
	public static String buildResourceUrl(String resId) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "250");
		urlBuilder.putParam("resid", resId);
		urlBuilder.putIntParam("iv", 2);
		return urlBuilder.toString();
	}
	
	/**
	 * An adresType of -1 leaves adresType off the URL; buildDefaultPlacesUrl relies on this.
	 */
	public static String buildPlacesUrl(int places, int adresType) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "222");
		urlBuilder.putParam("places", String.valueOf(places));
		urlBuilder.putIntParam("iv", 8);
		urlBuilder.putParam("adlt", "1");
		if (adresType != -1)
			urlBuilder.putParam("adresType", String.valueOf(adresType));
		return urlBuilder.toString();
	}
	
	public static String buildDefaultPlacesUrl(int places) {
		return buildPlacesUrl(places, -1);
	}
	
	/** 统计代码地址 */
	public static String buildStatUrl() {
		// Only the path is set here, on bbxDataHost, with no act or other parameters.
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxDataHost);
		urlBuilder.appendPath("stat.ashx");
		return urlBuilder.toString();
	}
	
	/** 配置代码地址 */
	public static String buildConfigUrl(Context context) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("config.ashx");
		urlBuilder.putParam("act", String.valueOf(1));
		urlBuilder.putIntParam("proj", 5300);
		return urlBuilder.toString();
	}
	
	public static String buildDownloadUrl(String resId) {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "105");
		urlBuilder.putIntParam("iv", 2);
		urlBuilder.putParam("resId", resId);
		return urlBuilder.toString();
	}
	
	/**
	 * The list URL uses iv 7, while most other builders here use 2.
	 */
	public static String buildPhoneListUrl() {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("soft/phone/list.aspx");
		urlBuilder.putParam("act", "245");
		urlBuilder.putIntParam("iv", 7);
		return urlBuilder.toString();
	}

	public static String buildResTypeUrl() {
		UrlBuilder urlBuilder = new UrlBuilder();
		urlBuilder.parseUrl(AppConstants.bbxHost);
		urlBuilder.appendPath("softs.ashx");
		urlBuilder.putParam("act", "290");
		urlBuilder.putParam("resType", "9");
		return urlBuilder.toString();
	}
	
}
