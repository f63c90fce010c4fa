/*
 * Keeps two id-keyed string tables in static memory: act parameter strings that replaceAct appends
 * to request URLs, and client config values read through getClientConfig. load() restores both
 * tables from local stores. fetchConfig() downloads a new set, parses it with parseConfig and
 * persists it with save().
 */
package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.util.SparseArray;

import com.telmemex.assistant.mobile.market.cache.ActConfigStore;
import com.telmemex.assistant.mobile.market.cache.ParamConfigStore;
import com.telmemex.assistant.mobile.market.util.net.HttpClient2;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理
 */
public class ConfigManager {
	private static SparseArray<String> acts = new SparseArray<String>();
	private static SparseArray<String> clientConfigs = new SparseArray<String>();

	/**
	 * The URL must already carry a non-empty act parameter, or this throws. When an entry exists
	 * for actId, its parameter string is appended to the URL; when none exists, the URL is left
	 * unchanged.
	 */
	public static void replaceAct(int actId, UrlBuilder urlBuilder) {
		String act = urlBuilder.getRawParam("act");
		if (act == null || "".equals(act)) {
			throw new RuntimeException("act 不存在，不允许替换");
		}
		String actParams = acts.get(actId);
		if (actParams != null) {
			urlBuilder.parseUrlAppend(actParams);
		}
	}

	/**
	 * Returns null for an unknown id or before any load.
	 */
	public static String getClientConfig(int id) {
		return clientConfigs.get(id);
	}

	public static void load(Context context) {
		acts = ActConfigStore.loadActs(context);
		clientConfigs = ParamConfigStore.loadParams(context);
	}

	/**
	 * Both tables are built as new arrays and swapped in only after the whole response has parsed.
	 * A JSONException therefore leaves the current tables untouched, and fetchConfig then skips
	 * save. The acts array is required. clientConfig is optional, and when it is missing the
	 * client config table becomes empty. For duplicate keys, the last value wins.
	 */
	private static void parseConfig(JSONObject resultData) throws JSONException {
		//act
		SparseArray<String> newActs = new SparseArray<String>();
		SparseArray<String> newClientConfigs = new SparseArray<String>();
		
		JSONArray tempJsonArry =  resultData.getJSONArray("acts");
		if (tempJsonArry != null) {
			for (int i=0; i<tempJsonArry.length(); ++i) {
				JSONObject tempJson =  tempJsonArry.getJSONObject(i);
				Integer id = tempJson.getInt("key");
				String value = tempJson.getString("value");
				newActs.put(id, value);
			}
		}
		
		//clientConfig
		if (resultData.has("clientConfig")) {
			JSONArray tempJsonArry1 =  resultData.getJSONArray("clientConfig");
			if (tempJsonArry1 != null) {
				for (int i=0; i<tempJsonArry1.length(); ++i) {
					JSONObject tempJson =  tempJsonArry1.getJSONObject(i);
					Integer id = tempJson.getInt("key");
					String value = tempJson.getString("value");
					newClientConfigs.put(id, value);
				}
			}
		}
		acts = newActs;
		clientConfigs = newClientConfigs;
	}

	private static void save(Context context) {
		ActConfigStore.saveActs(context, acts);
		ParamConfigStore.saveParams(context, clientConfigs);
	}

	public static void fetchConfig(Context context) {
		try {
			JSONObject result = HttpClient2.getJson(
					context,
					RequestUrls.buildConfigUrl(context));
			if (result == null)
				return;
			// Only a response with Code 0 is parsed. Any other code, a null result or any
			// exception keeps both the in-memory tables and the stored copies as they were.
			int code = result.getInt("Code");
			if (code != 0)
				return;
			// 解析配置
			parseConfig(result.getJSONObject("Result"));
			// 保存配置
			save(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
