/*
 * Returns a Notification.Builder that fits the running Android version. From API 26, it first
 * registers a high-importance channel with id "channel_1" and ties the builder to it; earlier
 * versions use the constructor without a channel.
 */
package com.telmemex.assistant.mobile.market.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * <br>功能简述:创建适配多版本的notification builder
 */
public class NotificationUtils {


    /**
     * <br>功能简述:创建适配多版本的notification builder
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder createNotificationBuilder(
            Context context) {
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26, a notification needs a channel to be shown. Registering the same id
            // again does not make a second channel, so each call can register it.
            String CHANNEL_ONE_ID = "channel_1";
            String CHANNEL_ONE_NAME = "channel_name_1";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, CHANNEL_ONE_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder;
    }
}
