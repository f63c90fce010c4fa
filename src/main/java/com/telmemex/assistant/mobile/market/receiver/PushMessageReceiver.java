/*
 * Receives callbacks from the Tencent XG push SDK for shown notifications, clicks and clears,
 * registration, tag set and delete, unregistration and pass-through messages. Each callback builds
 * a status text, logs it and passes it to showResult. Only three callbacks act beyond that:
 * onRegisterResult sends the registration token to MarketApi on a background thread, a clicked
 * notification routes the "url" field of its custom JSON through ActionRouter, and onTextMessage
 * does the same from its custom content or, failing that, from its message body.
 */
package com.telmemex.assistant.mobile.market.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.telmemex.assistant.mobile.market.action.ActionRouter;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends XGPushBaseReceiver {
    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context,
            XGPushShowedResult notifiShowedRlt) {
        // Returns early when either argument is null, so nothing is logged for such a callback.
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        String text = "您有1条新消息, " + "通知被展示 ， " + notifiShowedRlt.toString();
        showResult(context, text);
        Log.d("LC", "+++++++++++++++++++++++++++++展示通知的回调");
    }

    // 反注册的回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }

        String text = "";
        // Any code other than SUCCESS is treated as a failure and appended to the text.
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d("PushMessageReceiver", text);
        showResult(context, text);

    }

    // 设置标签的回调
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }

        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            // The tag name is wrapped in double quotes so an empty or spaced tag is still visible
            // in the log.
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d("PushMessageReceiver", text);
        showResult(context, text);

    }

    // 删除标签的回调
    @Override
    public void onDeleteTagResult(Context context, int errorCode,
            String tagName) {
        if (context == null) {
            return;
        }

        String text = "";
        // Builds the same success or failure text as onSetTagResult, for a deleted tag.
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d("PushMessageReceiver", text);
        showResult(context, text);

    }

    // 通知点击回调
    @Override
    public void onNotifactionClickedResult(Context context,
            XGPushClickedResult message) {
        Log.e("LC", "+++++++++++++++ 通知被点击 跳转到指定页面。");
        // Every notification shown by the app is cancelled each time this callback fires, whether
        // the notification was opened or swiped away.
        NotificationManager notification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.cancelAll();
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // For any action type other than these two, the text stays empty.
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
            // 通知在通知栏被点击
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
            // 通知被清除
            text = "通知被清除 :" + message;
        }
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // Parsing only happens for an opened notification with non-empty custom content; a cleared
        // notification never reaches ActionRouter.
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE
                && customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // isNull is true both for a missing "url" key and for a JSON null value, so either
                // case skips routing.
                if (!obj.isNull("url")) {
                    String url = obj.getString("url");
                    Log.d("PushMessageReceiver", "get custom value:" + url);
                    // The url is routed only for a clicked notification.
                    ActionRouter.handleAction(url, null);
                }
            } catch (JSONException e) {
                // Malformed JSON is printed and the callback still logs the status text.
                e.printStackTrace();
            }
        }
        Log.d("PushMessageReceiver", text);
        showResult(context, text);

    }

    // 注册回调
    @Override
    public void onRegisterResult(Context context, int errorCode,
            XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // The token is only read and sent on success; on failure the text records the error code.
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = message + "注册成功";
            // 在这里拿token
            String token = message.getToken();
            // The network report runs on a cached thread rather than in the SDK callback; token
            // and context are captured by the Runnable.
            ThreadUtils.executeCached(new Runnable() {

                @Override
                public void run() {
                    MarketApi.collectPushToken(context, token);

                }
            });

        } else {
            text = message + "注册失败" + "错误码：" + errorCode;
        }
        Log.d("PushMessageReceiver", text);
        showResult(context, text);
    }

    // 消息透传回调
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        // 获取自定义key-value

        String customContent = message.getCustomContent();
        // Custom content takes precedence: the message body is parsed only when custom content is
        // null or empty, so a body holding a "url" is ignored whenever custom content is present,
        // even if that content has no "url".
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("url")) {
                    String url = obj.getString("url");
                    Log.d("PushMessageReceiver", "get custom value:" + url);
                    ActionRouter.handleAction(url, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // 从消息内容中读取
            String content = message.getContent();
            // The body must itself be a JSON object with a "url" field; plain text throws
            // JSONException, which is printed.
            if (content != null && content.length() != 0) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (!obj.isNull("url")) {
                        String url = obj.getString("url");
                        Log.d("PushMessageReceiver", "get custom value:" + url);
                        ActionRouter.handleAction(url, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        }
        Log.d("LC", "++++++++++++++++透传消息");
        Log.d("PushMessageReceiver", text);
        showResult(context, text);
    }

    private void showResult(Context context, String text) {
       
    }
}
