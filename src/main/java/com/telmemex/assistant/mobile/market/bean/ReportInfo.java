/*
 * Holds one report entry read from a JSON object with short keys; optInt and optString give 0 or
 * "" for any missing key.
 */
package com.telmemex.assistant.mobile.market.bean;

import org.json.JSONObject;

public class ReportInfo {
	public int index = 0;
	public String packageName = "";
	public String ip = "";
	public int state = 0;
	public String userName  = "";
	public String data = "";
	public ReportInfo(JSONObject json){
		index = json.optInt("i");
		packageName = json.optString("p");
		ip = json.optString("ip");
		state = json.optInt("s");
		userName = json.optString("un");
		data = json.optString("data");
	}
}
