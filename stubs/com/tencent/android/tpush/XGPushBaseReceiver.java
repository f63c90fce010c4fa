package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push SDK's receiver base (com.tencent.android.tpush.XGPushBaseReceiver): turns
 * the broadcast that a push delivers into its callbacks. ACTION_PUSH_MESSAGE carries a
 * pass-through message (extras title, content, custom_content); ACTION_FEEDBACK carries the result
 * named by feedback_type (register, unregister, tag set or deleted, notification clicked or shown).
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final int SUCCESS = 0;

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG = "tag";
	public static final String EXTRA_MSG_ID = "msg_id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_ACTION_TYPE = "action_type";

	public static final int FEEDBACK_REGISTER = 1;
	public static final int FEEDBACK_UNREGISTER = 2;
	public static final int FEEDBACK_SET_TAG = 3;
	public static final int FEEDBACK_DELETE_TAG = 4;
	public static final int FEEDBACK_CLICKED = 5;
	public static final int FEEDBACK_SHOWED = 6;

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			XGPushTextMessage message = new XGPushTextMessage();
			message.title = intent.getStringExtra(EXTRA_TITLE);
			message.content = intent.getStringExtra(EXTRA_CONTENT);
			message.customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
			onTextMessage(context, message);
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, SUCCESS);
			String tag = intent.getStringExtra(EXTRA_TAG);
			switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
			case FEEDBACK_REGISTER:
				XGPushRegisterResult result = new XGPushRegisterResult();
				result.token = intent.getStringExtra(EXTRA_TOKEN);
				onRegisterResult(context, errorCode, result);
				break;
			case FEEDBACK_UNREGISTER:
				onUnregisterResult(context, errorCode);
				break;
			case FEEDBACK_SET_TAG:
				onSetTagResult(context, errorCode, tag);
				break;
			case FEEDBACK_DELETE_TAG:
				onDeleteTagResult(context, errorCode, tag);
				break;
			case FEEDBACK_CLICKED:
				XGPushClickedResult clicked = new XGPushClickedResult();
				clicked.msgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
				clicked.title = intent.getStringExtra(EXTRA_TITLE);
				clicked.content = intent.getStringExtra(EXTRA_CONTENT);
				clicked.customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
				clicked.actionType = intent.getIntExtra(EXTRA_ACTION_TYPE, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
				onNotifactionClickedResult(context, clicked);
				break;
			case FEEDBACK_SHOWED:
				XGPushShowedResult showed = new XGPushShowedResult();
				showed.msgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
				showed.title = intent.getStringExtra(EXTRA_TITLE);
				showed.content = intent.getStringExtra(EXTRA_CONTENT);
				showed.customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
				onNotifactionShowedResult(context, showed);
				break;
			default:
				break;
			}
		}
	}
}
