package com.nd.analytics.internal.protocol;

import android.content.Context;

import com.nd.analytics.internal.Constant;
import com.nd.analytics.internal.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One exchange with the analytics server: the action's payload goes out in an envelope that names
 * the app and the action, and a 2xx reply is handed to consumeDownloadPayload.
 */
public abstract class NdProtocol {
	protected Context mContext;
	protected int mActionId;
	/** The encryption the action asks for; the envelope goes out as plain JSON. */
	protected int mEncryptType;
	protected String mUrl;

	public NdProtocol(Context context) {
		mContext = context;
	}

	/**
	 * @return the JSON to send, or null when there is nothing to send
	 */
	protected abstract String buildUploadPayload();

	protected void consumeDownloadPayload(String payload) {
		LogUtil.log("9Analytics", "Action " + mActionId + " reply: " + payload);
	}

	public String getUrl() {
		return mUrl;
	}

	public int getActionId() {
		return mActionId;
	}

	public byte[] encode() {
		String payload = buildUploadPayload();
		if (payload == null) {
			return null;
		}
		try {
			JSONObject envelope = new JSONObject();
			envelope.put("AppId", Constant.customParamBuilder.getAppId());
			envelope.put("AppKey", Constant.customParamBuilder.getAppKey());
			envelope.put("ActionId", mActionId);
			envelope.put("Data", new JSONObject(payload));
			return envelope.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean decode(byte[] data) {
		try {
			consumeDownloadPayload(data == null ? "" : new String(data, "UTF-8"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
