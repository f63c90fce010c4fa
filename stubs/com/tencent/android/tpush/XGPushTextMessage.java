package com.tencent.android.tpush;

/**
 * Stand-in for the push SDK's pass-through message (com.tencent.android.tpush.XGPushTextMessage).
 */
public class XGPushTextMessage {
	/**
	 * Unlike the SDK class, no getTitle() reads this field.
	 */
	String title;
	String content;
	String customContent;

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
