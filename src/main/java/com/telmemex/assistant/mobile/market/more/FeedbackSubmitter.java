/*
 * Posts one feedback entry as a JSON body over HTTP off the main thread and reports the outcome
 * with a toast. submit checks the activity, then queues a background task that builds the JSON,
 * fills request headers from the body and posts it; every UI step is sent back to the main thread.
 * On success the given activity is finished after a short delay; on a null or unsuccessful
 * response, or on any exception, only the failure toast appears.
 */
package com.telmemex.assistant.mobile.market.more;

import android.app.Activity;
import android.widget.Toast;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.web.HttpRequest;
import com.telmemex.assistant.mobile.market.web.HttpResponse2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 反馈意见提交器
 */

public class FeedbackSubmitter {



    public void submit(final Activity activity, final String content, final String qq, final
    String weixin, final String email) {

        // A null activity returns at once and nothing is sent.
        if (activity == null) return;
        activityRef = new WeakReference<Activity>(activity);
        ThreadUtils.executeCached(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = new HttpRequest(feedbackUrl);
                    Map<String, String> headers = new HashMap<String, String>();
                    // If any JSON put fails, info stays empty, and that empty body is still used
                    // for the headers and posted.
                    String info = "";
                    JSONObject json = new JSONObject();
                    try {
                        json.put("content", content);
                        json.put("email", email);
                        json.put("qq", qq);
                        json.put("wx", weixin);
                        info = json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Headers are filled from the same body string that is posted, so they have to
                    // be built after info is final.
                    HttpRequest.fillHeaders(headers, AppGlobals.getAppContext(), info);
                    HttpResponse2 output = request.post(headers, info);
                    if ((output != null && output.isSuccess())) {
                        // Toasts must be shown from the main thread, hence the post from this
                        // worker.
                        AppGlobals.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.feedback_send_success, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The finish runs FINISH_DELAY_MS (2000 ms) after this call on the main
                        // handler, and the success toast is queued before it.
                        AppGlobals.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }, FINISH_DELAY_MS);
                        return;
                    } else {
                        // 显示提交失败提示
                        AppGlobals.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.feedback_send_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions from building, signing or posting are printed, and the failure
                    // toast is shown.
                    e.printStackTrace();
                    AppGlobals.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.feedback_send_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private static String feedbackUrl = "https://feedback-api.example/feedback/submit";
    private static final long FINISH_DELAY_MS = 2000L;
    private WeakReference<Activity> activityRef;
}
