/*
 * Checks the update server for a newer build of this app and offers it in a dialog. checkUpdate
 * waits for the delay on the caller's looper, fetches on a new thread, then returns the result to
 * that looper. fetchNewVersion turns the server's JSON into an AppBean only when its version is
 * higher. offer shows the dialog, and its confirm button passes the bean to the shared download
 * task.
 */
package com.telmemex.assistant.mobile.market.version_checker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.web.HttpHelper;

import org.json.JSONObject;

/**
 * Self-update: asks the update server for a newer version of this app, offers it and downloads it
 * with the app's own downloader.
 */
public class UpdateChecker {

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a thread that
     * has one, normally the main thread. With manual set, a null result, including a failed
     * request, shows the up-to-date toast, while an automatic check stays silent.
     */
    public void checkUpdate(final Activity activity, final int versionCode, final boolean manual, long delayMs) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                new Thread() {
                    public void run() {
                        final AppBean bean = fetchNewVersion(activity, versionCode);
                        handler.post(new Runnable() {
                            public void run() {
                                // The fetch may outlast the screen, so a finishing activity gets
                                // neither dialog nor toast.
                                if (activity.isFinishing()) {
                                    return;
                                }
                                if (bean != null) {
                                    offer(activity, bean);
                                } else if (manual) {
                                    ToastUtil.showToast(activity, R.string.market_update_latest);
                                }
                            }
                        });
                    }
                }.start();
            }
        }, delayMs);
    }

    /**
     * GET sjUpdateHost/update?pkg=&versionCode= → {"versionCode","versionName","downloadUrl","resId","desc"};
     * null when the server has nothing newer.
     */
    AppBean fetchNewVersion(Context context, int versionCode) {
        String text = HttpHelper.fetchText(AppConstants.sjUpdateHost + "/update?pkg=" + context.getPackageName()
                + "&versionCode=" + versionCode);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // optInt gives 0 for a missing or non-numeric versionCode, so such a reply is
            // rejected. For installed version 11, a reply of 12 is offered and 11 is not.
            if (json.optInt("versionCode") <= versionCode || TextUtils.isEmpty(json.optString("downloadUrl"))) {
                return null;
            }
            AppBean bean = new AppBean();
            bean.identifier = context.getPackageName();
            bean.name = context.getString(R.string.market_app_name);
            bean.versionCode = json.optString("versionCode");
            bean.versionName = json.optString("versionName");
            bean.downloadUrl = json.optString("downloadUrl");
            // Without a resId in the reply, the package name serves as the resource id.
            bean.resId = json.optString("resId", bean.identifier);
            bean.desc = json.optString("desc");
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must run on the UI thread with a live activity; checkUpdate calls it only after the
     * isFinishing check.
     */
    void offer(final Activity activity, final AppBean bean) {
        new CustomDialog.Builder(activity)
                .setTitle(activity.getString(R.string.market_update_found, bean.versionName))
                .setMessage(bean.desc)
                .setPositiveButton(R.string.market_common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ServerUtil.startDownloadTask(activity, bean);
                    }
                }).setNegativeButton(R.string.market_common_cancel, null).create().show();
    }
}
