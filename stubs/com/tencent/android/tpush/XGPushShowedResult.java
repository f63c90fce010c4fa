package com.tencent.android.tpush;

/**
 * Stand-in for the push SDK's notification-shown result
 * (com.tencent.android.tpush.XGPushShowedResult).
 */
public class XGPushShowedResult {
	long msgId;
	String title;
	String content;
	String customContent;

	@Override
	public String toString() {
		return "XGPushShowedResult [msgId=" + msgId + ", title=" + title + ", content=" + content
				+ ", customContent=" + customContent + "]";
	}
}
