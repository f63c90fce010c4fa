package com.telmemex.assistant.mobile.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.activity.DownloadManagementActivity;

/**
 * The download button of the title bars: opens the download manager and shows its badge.
 */
public class DownloadHelper {

    public static void openDownloadManager(Context context) {
        Intent intent = new Intent(context, DownloadManagementActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The number of running downloads; with none, a dot when downloaded apps wait to be installed.
     */
    public static void updateDownloadBadge(TextView tipView, ImageView updateImg) {
        int count = ServerUtil.getDownloadTaskCount();
        if (count > 0) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(String.valueOf(count));
        } else {
            tipView.setVisibility(View.GONE);
        }
        if (updateImg != null) {
            updateImg.setVisibility(count == 0 && ServerUtil.getFinishTaskCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
