/*
 * Converts JSON object text into plain Java maps and lists by a recursive walk, so callers need no
 * org.json types.
 */
package com.zensalio.bsf.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class JsonUtil {

	/**
	 * Objects become HashMaps and arrays ArrayLists, all the way down; JSON null becomes null.
	 */
	public static HashMap<String, Object> parseToMap(String json) throws JSONException {
		// Text whose top level is an array, or that is not valid JSON, throws JSONException from
		// the JSONObject constructor.
		return toMap(new JSONObject(json));
	}

	private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	/**
	 * For example {"a":[1,{"b":null}]} becomes {a=[1, {b=null}]}, and key b stays in its map with
	 * a null value. Numbers, strings and booleans pass through as org.json gives them.
	 */
	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
