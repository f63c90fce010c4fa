package com.tencent.android.tpush;

/**
 * Stand-in for the push SDK's registration result (com.tencent.android.tpush.XGPushRegisterResult).
 */
public class XGPushRegisterResult {
	String token;

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}
