/*
 * Holds one market app entry and fills it from several sources: parseJson reads the generic list
 * format, fillFromSearch and fillFromAppJson read two other JSON shapes, fillWordFromJson reads
 * hot-word entries, and fillFromBidding and fillFromMyApp copy from other beans. Each fill method
 * writes only the fields it names, so any field it skips keeps whatever a default or an earlier
 * fill left there. Through AppCreative the bean exposes appKey, identifier and versionCode via
 * getAppID, getPackageName and getVersionCode. Equality depends on resId alone.
 */
package com.telmemex.assistant.mobile.market.bean;

import com.zensalio.ads.AppCreative;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用Bean
 */
public class AppBean extends BaseAppBean implements AppCreative {
	public int star = 0;
	public String iconUrl;
	public String author;
	public String downloadCount;
	public boolean warning;

	public int position = -1;
	/**
	 * 标题 -- 底下介绍
	 */
	public String subtitle;
	public String desc;
	public String explain;
	public String markType = null;
	public int actionType;
	/** 关键字 **/
	public String keyword;
	/** 热词搜索的类型 */
	public int type;
	public String detailUrl;
	public int index = 0;

	public int speciesType;
	public long adId = 0;
	public int adSource = 0;
	public String callbackId;
	public int score2;

	public int viewType = 1;

	/** 是否来源于BiddingOS */
	public boolean fromBidding = false;
	/**
	 * Stays "" until fillFromBidding sets it to the bidding ad id, and getAppID returns it.
	 */
	public String appKey = "";
	public String remark;
	public long fileSize;
	/** 上报 */
	public String callbackUrl;
	/**
	 * Defaults to GET. fillFromAppJson replaces it only when a DownloadCallback entry exists, and
	 * fillFromMyApp copies MyAppBean's value, which may be null.
	 */
	public String callbackMethod = "GET";
	public String extra;
	// 标识是否已经选中
	public boolean checked = false;

	/**
	 * Starts at -1. fillFromSearch sets it from its sp argument, and fillFromAppJson sets it from
	 * the Sp key, which gives 0 when the key is absent.
	 */
	public int specialType = -1;

	public int sourceType;

	@Override
	public boolean equals(Object o) {
		// Two beans are equal when their resIds match and every other field is ignored; the
		// argument's resId must be non-null.
		if (o instanceof AppBean) {
			AppBean appBean = (AppBean) o;
			return appBean.resId.equals(resId);
		} else {
			return false;
		}
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		// The base parse fills resId, name, size, identifier, the version fields and price first;
		// the lines after it add the list-specific fields.
		super.parseJson(json);
		star = json.optInt("star");
		iconUrl = json.optString("icon");
		author = json.optString("author");
		downloadCount = json.optString("downnum");
		// The raw downnum text is replaced by FormatUtils.formatCount's rendering of it.
		downloadCount = FormatUtils.formatCount(downloadCount);
		warning = json.optBoolean("warn");
		actionType = json.optInt("actionType");
		markType = json.optString("markType");
		score = json.optInt("score");
		speciesType = json.optInt("speciesType");
		adSource = json.optInt("adSource");
		adId = json.optLong("adId");

		// isNull is true both for a missing key and for JSON null, so downAct wins whenever it
		// holds a value and downloadUrl is only the fallback; detailUrl follows the same rule with
		// detailAct.
		if (json.isNull("downAct"))
			downloadUrl = json.optString("downloadUrl");
		else
			downloadUrl = json.optString("downAct");
		if (json.isNull("detailAct"))
			detailUrl = json.optString("detailUrl");
		else
			detailUrl = json.optString("detailAct");
		// A missing cb gives callbackId "0" rather than an empty string.
		if (json.isNull("cb"))
			callbackId = "0";
		else
			callbackId = json.optString("cb");
		// When explain is absent, the field keeps its earlier value.
		if (!json.isNull("explain"))
			explain = json.optString("explain");
	}

	public void fillFromBidding(AppBean2 bidding) {
		name = bidding.resName;
		// The bidding ad id is prefixed, e.g. "12" becomes "ZENSALIO_12". appKey keeps the bare
		// id, and getAppID returns it.
		resId = "ZENSALIO_" + bidding.biddingAdId;
		downloadUrl = bidding.downloadUrl;
		iconUrl = bidding.icon;
		versionName = bidding.version;
		size = bidding.size;
		downloadCount = bidding.downloadCount;
		star = bidding.star;
		fromBidding = true;
		identifier = bidding.identifier;
		appKey = bidding.biddingAdId;
		fromBidding = true;
	}

	/**
	 * 热词搜索添加
	 * 
	 * @param json
	 */
	public void fillWordFromJson(JSONObject json) {
		// name and keyword both come from the word key.
		try {
			name = json.optString("word");
			identifier = json.optString("pkgName");
			iconUrl = json.optString("iconUrl");
			keyword = json.optString("word");
			type = json.optInt("type");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the fields listed are copied; fileSize, star and the others keep their current values.
	 */
	public void fillFromMyApp(MyAppBean bean) {
		name = bean.name;
		iconUrl = bean.iconUrl;
		downloadUrl = bean.downloadUrl;
		resId = bean.resId;
		identifier = bean.packageName;
		size = bean.size;
		// The new version: MyAppBean keeps it in desc, versionName is the installed one.
		versionName = bean.desc;
		// versionCode holds appId as text, and getVersionCode parses it back to an int.
		versionCode = "" + bean.appId;
		viewType = bean.type;
		callbackUrl = bean.callbackUrl;
		callbackMethod = bean.callbackMethod;
	}

	@Override
	public String getAppID() {
		return appKey;
	}

	@Override
	public String getPackageName() {
		return identifier;
	}

	@Override
	public int getVersionCode() {
		// A null or non-numeric versionCode such as "1.2" makes valueOf throw; the trace is
		// printed and 1 is returned.
		try {
			return Integer.valueOf(versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * 填充来自搜索接口
	 * 
	 * @param json
	 * @param sp
	 */
	public void fillFromSearch(JSONObject json, int sp) {
		// optLong gives 0 for a missing Id, so resId becomes "0".
		resId = "" + json.optLong("Id");
		name = json.optString("Name");
		iconUrl = json.optString("IconUrl");
		downloadUrl = json.optString("DownloadUrl");
		size = json.optString("Size");
		String lowSize;
		// fileSize is written only when the text starts with digits. Otherwise it keeps its prior
		// value, which is 0 on a fresh bean and is turned into 1 below.
		if (!(FormatUtils.isEmpty(size))) {
			lowSize = size.toLowerCase().trim();
			// The fraction in the pattern is optional, so both "12.5 mb" and "12 mb" match.
			// A matched number with no unit is taken as bytes.
			final Pattern p = Pattern.compile("^\\d+(\\.\\d+)?");
			final Matcher m = p.matcher(lowSize);
			if (m.find()) {
				// This float shadows the String field size, so the field keeps the original text,
				// such as "12.5 MB".
				float size = Float.valueOf(m.group(0));
				// The unit is read from the end of the lowercased, trimmed text: "12.5 mb" gives
				// 12.5 × 1048576 = 13107200 bytes and "500k" gives 512000.
				if (lowSize.endsWith("mb") || lowSize.endsWith("m")) {
					size = (float) (size * 1024 * 1024);
				} else if (lowSize.endsWith("kb") || lowSize.endsWith("k")) {
					size = (float) (size * 1024);
				} else if (lowSize.endsWith("gb") || lowSize.endsWith("g")) {
					size = (float) (size * 1024 * 1024 * 1024);
				}
				fileSize = (long) size;
			}
		}
		// A zero size becomes 1, so fileSize and score2, which copies it as an int, are not 0
		// after this method.
		if (fileSize == 0)
			fileSize = 1;
		score2 = (int) fileSize;
		versionName = json.optString("VersionName");
		versionCode = json.optString("VersionCode");
		identifier = json.optString("Identifier");
		sourceId = json.optInt("SourceID");
		markType = json.optString("AppType");
		desc = json.optString("Desc");
		specialType = sp;
	}

	public void fillFromAppJson(JSONObject json) {
		try {
			// resId and appId both come from the appId key, and adSource and sourceId both come
			// from sourceId.
			resId = "" + json.optLong("appId");
			apkId = json.optLong("apkId");
			appId = json.optLong("appId");
			name = json.optString("appName");
			iconUrl = json.optString("iconUrl");
			downloadUrl = json.optString("apkUrl");
			// A paid app's price is in its download url, as the detail page reads it.
			price = new UrlBuilder(downloadUrl).getRawParam("price");
			fileSize = json.optLong("fileSize");
			score2 = (int) fileSize;
			size = FormatUtils.formatBytes(fileSize);
			versionName = json.optString("versionName");
			versionCode = json.optString("versionCode");
			adSource = json.optInt("sourceId");
			identifier = json.optString("pkgName");
			downloadCount = json.optString("appDownCount");
			downloadCount = FormatUtils.formatCount(downloadCount);

			sourceId = json.optInt("sourceId");
			recommendId = json.optString("recommendId");
			source = json.optInt("source");

			channelId = json.optString("channelId");
			interfaceName = json.optString("interfaceName");
			dataAnalysisId = json.optString("dataAnalysisId");
			desc = json.optString("apkDesc");

			// 上传内容
			JSONArray jsonCallbackData = json.optJSONArray("DownloadCallback");
			if (jsonCallbackData != null && jsonCallbackData.length() > 0) {
				// Only the first callback entry is used. Its get call is what can throw
				// JSONException; the trace is printed and the fields set before it stay in place.
				JSONObject callbackContent = (JSONObject) jsonCallbackData.get(0);
				callbackUrl = callbackContent.optString("Url");
				callbackMethod = callbackContent.optString("Method");
			}

			specialType = json.optInt("Sp");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
