/*
 * Holds the fields shared by market app beans and parses them from the generic JSON shape.
 * parseJson fills the core fields, isDownloadable checks the download URL, and getKey, overriding
 * ListKey, returns identifier as the list key.
 */
package com.telmemex.assistant.mobile.market.bean;

import android.text.Html;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.common.ListKey;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAppBean extends ListKey{
	public String resId;
	public String name;
	public String size;
	public String identifier;
	public String versionCode;
	public String versionName;
	public String downloadUrl;
	public String price;
	public int sourceId;
	public String recommendId;
	/** 渠道ID */
	public int source;
	public String channelId;
	public String dataAnalysisId;
	public String interfaceName;
	public long appId;
	public long apkId;
	/** 排序 */
	public String sortKey;
	/** 评分 */
	public int score;
	/**
	 * @return 下载地址为空或不含act=601时为true
	 */
	public boolean isDownloadable()
	{
		// A null or empty URL counts as downloadable. Otherwise, any URL containing the text
		// act=601 anywhere is not downloadable.
		if(TextUtils.isEmpty(downloadUrl))
			return true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("act=").append(601);
		return !downloadUrl.contains(buffer);
	}
	
	public void parseJson(JSONObject json) throws JSONException
	{
		resId = json.optString("resId");
		name = json.optString("name");
		// The name is HTML-decoded, e.g. "&amp;" becomes "&".
		name = Html.fromHtml(name).toString();
		size = json.optString("size");
		identifier = json.optString("identifier");
		// optString returns "" for a missing key, so an empty identifier falls back to the
		// identifer key; when both keys are missing it stays empty.
		if(identifier == null || identifier.length() == 0)
			identifier = json.optString("identifer");
		versionCode = json.optString("versionCode");
		versionName = json.optString("versionName");
		price = json.optString("price");
	}
	
	@Override
	public String getKey()
	{
		return identifier;
	}
}
