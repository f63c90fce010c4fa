package com.tencent.android.tpush;

/**
 * Stand-in for the push SDK's notification click or delete result
 * (com.tencent.android.tpush.XGPushClickedResult).
 */
public class XGPushClickedResult {
	public static final int NOTIFACTION_CLICKED_TYPE = 0;
	public static final int NOTIFACTION_DELETED_TYPE = 2;

	/**
	 * Unlike the push SDK, the stub offers no getMsgId, getTitle, getContent.
	 */
	long msgId;
	String title;
	String content;
	String customContent;
	int actionType;

	public int getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", content=" + content
				+ ", customContent=" + customContent + ", actionType=" + actionType + "]";
	}
}
