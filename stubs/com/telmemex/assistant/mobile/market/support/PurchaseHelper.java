package com.telmemex.assistant.mobile.market.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

/**
 * Stands in for the payment service of paid apps (download url with act=601): it always answers
 * unpaid and tells the user so, as the service's own page would, so a paid app is not downloaded.
 * Only a test may set paid.
 */
public class PurchaseHelper {
    static boolean paid;

    private Context context;

    public PurchaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Downloads the app once it is paid; returns whether it was.
     */
    public boolean purchase(UrlBuilder url, Object callback) {
        if (!paid) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "未完成付费，无法下载该应用", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        ServerUtil.downloadUseDownloadUrl(context, url.getRawParam("resId"), url.getParam("resName"),
                url.getParam("icon"), url.toString());
        return true;
    }
}
