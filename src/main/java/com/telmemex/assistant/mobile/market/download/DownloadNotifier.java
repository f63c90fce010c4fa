/*
 * Turns download task state changes into one status-bar notification and a sound or vibration
 * alert. onTaskStateChanged sends each status code to a helper that picks a ticker text and icon
 * and calls updateNotification. updateNotification builds a title from DownloadMgr's downloading
 * tasks and a text from task counts and files found by DownloadFileLocator. postNotification then
 * replaces the single notification whose id is R.string.market_app_name. The static suppressed
 * flag blocks posting, and the static player is reused by every sound alert.
 */
package com.telmemex.assistant.mobile.market.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.TextUtils;

import com.android.dynamic.plugin.PluginPendingIntentHelper;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.manage.download.DownloadActivity;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.NotificationUtils;

import java.io.File;
import java.util.List;

public class DownloadNotifier {
   /**
    * Created on the first sound and reused after that; set back to null after a failure so the
    * next call makes a new one.
    */
   static MediaPlayer player;

   /**
    * Only resType 1 and 9 return without an alert; any other value plays a sound in normal ringer
    * mode, vibrates in vibrate mode, and does nothing in silent mode.
    */
   static void alert(Context context, int resType, String apkPath) {
      Logger.debug("AudioNotification", "resType=" + resType);
      switch(resType) {
      case 1:
      case 9:
         return;
      default:
         AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
         if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
         	playSound(context);
         } else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrate(context);
         }
      }
   }

   static void playSound(Context context) {
      try {
         if (player == null) {
            player = MediaPlayer.create(context, R.raw.market_download_complete);
         }

         player.start();
      } catch (Exception e) {
         e.printStackTrace();
         if (player != null) {
            player.release();
         }
         player = null;
      }

   }

   static void vibrate(Context context) {
      Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrates once for 1000 ms.
      vibrator.vibrate(1000L);
   }

	/**
	 * While true, postNotification returns before building anything, so updates are dropped;
	 * cancelIfIdle can still remove the notification.
	 */
	public static boolean suppressed;

	/**
	 * Code 0 goes to notifyStarted, 3 to notifyFinished, 1 to notifyStopped, 4 to notifyInstalled
	 * and 6 to cancelIfIdle; any other code is ignored.
	 */
	public static void onTaskStateChanged(Context context, String taskId, int status) {
		switch (status) {
		case 0:
			notifyStarted(context, taskId);
			break;
		case 3:
			notifyFinished(context, taskId);
			break;
		case 1:
			notifyStopped(context, taskId);
			break;
		case 4:
			notifyInstalled(context, taskId);
			break;
		case 6:
			cancelIfIdle(context);
		}
	}

	private static void notifyStarted(Context context, String taskId) {
		if (context == null) {
			return;
		}
		updateNotification(context, taskId, context.getString(R.string.market_start_download),
				android.R.drawable.stat_sys_download);
	}

	private static void cancelIfIdle(Context context) {
		if (context == null) {
			return;
		}
		// The notification is removed only when DownloadMgr reports no tasks at all.
		if (DownloadMgr.getTaskCount() == 0) {
			NotificationManager s = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			cancelNotification(context, s);
		}
	}

	private static void notifyStopped(Context context, String taskId) {
		if (context == null) {
			return;
		}
		updateNotification(context, taskId, context.getString(R.string.market_stop_download),
				R.drawable.market_stop_download);
	}

	private static void notifyFinished(Context context, String taskId) {
		if (context == null) {
			return;
		}
		updateNotification(context, taskId, context.getString(R.string.market_finish_download),
				android.R.drawable.stat_sys_download_done);
	}

	private static void notifyInstalled(Context context, String taskId) {
		if (context == null) {
			return;
		}
		updateNotification(context, taskId, context.getString(R.string.market_notify_installed),
				R.drawable.market_installed);
	}

	private static void updateNotification(Context context, String taskId, String ticker, int iconId) {
		if (context == null) {
			return;
		}
		String contentTitle = buildContentTitle(taskId);
		String contentText = buildContentText(context);
		// The ticker is taskId followed by the status text, for example "game" plus the started
		// text; with a null taskId the ticker is null and postNotification sets none.
		if (taskId != null) {
			postNotification(context, taskId + ticker, contentTitle, contentText, iconId);
		} else {
			postNotification(context, null, contentTitle, contentText, iconId);
		}
	}

	private static void postNotification(Context context, String ticker, String contentTitle,
			String contentText, int iconId) {
		if (context == null) {
			return;
		}
		if (suppressed) {
			return;
		}
		Notification.Builder notificationBuilder = NotificationUtils.createNotificationBuilder(context);
		notificationBuilder.setSmallIcon(iconId);
		notificationBuilder.setWhen(System.currentTimeMillis());
		if (!TextUtils.isEmpty(ticker)) {
			notificationBuilder.setTicker(ticker);
		}
		// Tapping opens DownloadActivity with isFromNotify set and DeviceInfo.cuid attached.
		Intent clickIntent = new Intent(context, DownloadActivity.class);
		clickIntent.putExtra("isFromNotify", true);
		clickIntent.setPackage(context.getPackageName());
		clickIntent.putExtra("baidu_launcher_cuid", DeviceInfo.cuid);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on every post.
		PendingIntent clickPI = PluginPendingIntentHelper.getActivity(
				context, 1002, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentTitle(contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setContentIntent(clickPI);
		notificationBuilder.setAutoCancel(true);
		@SuppressWarnings("deprecation")
		Notification instance = notificationBuilder.getNotification();
		setTaskNumber(instance);
		NotificationManager s = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Cancelling first means the fixed-id notification is removed and posted again with the
	    // new content.
	    cancelNotification(context, s);
		// A failing notify is only printed, so a state change never throws from here.
		try {
			s.notify(R.string.market_app_name, instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void cancelNotification(Context context, NotificationManager s) {
		s.cancel(R.string.market_app_name);
	}
	private static void setTaskNumber(Notification instance) {
		// The badge number is the total task count from DownloadMgr, not only running tasks.
		instance.number = DownloadMgr.getTaskCount();
	}

	/**
	 * With running tasks A, B and C the title is "A,B..."; with only A it is "A"; with none it is
	 * taskId, which appends as "null" when taskId is null.
	 */
	private static String buildContentTitle(String taskId) {
		List<DownloadTask> downloadingTaskList = DownloadMgr.getDownloadingTasks();
		int taskCount = downloadingTaskList.size();
		StringBuffer contentTitle = new StringBuffer();
		if (taskCount > 1) {
			contentTitle.append(downloadingTaskList.get(0).getResName());
			contentTitle.append(",");
			contentTitle.append(downloadingTaskList.get(1).getResName());
			contentTitle.append("...");
		} else if (taskCount == 1) {
			contentTitle.append(downloadingTaskList.get(0).getResName());
		} else {
			contentTitle.append(taskId);
		}
		return contentTitle.toString();
	}

	private static String buildContentText(Context context) {
		if (context == null) {
			return null;
		}
		int errorTaskCount = DownloadMgr.getErrorTaskCount();
		// Tasks in queue are all tasks minus failed ones; 5 tasks with 2 errors give 3.
		int waitingTaskCount = DownloadMgr.getTaskCount()
				- errorTaskCount;

		// Count the downloaded files of every listed file type
		int[] types = new int[] { 1 };
		int finishedTaskCount = 0;
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			File[] tmp = DownloadFileLocator.getFiles(type);
			if (tmp != null) {
				finishedTaskCount += tmp.length;
			}
		}
		// Queue, error and finished parts are added only when their count is above zero; the click
		// hint is always added last.
		StringBuffer contentText = new StringBuffer(context.getString(R.string.market_notify_task));
		if (waitingTaskCount > 0) {
			contentText.append(context.getString(R.string.market_notify_in_queue, waitingTaskCount + ""));
		}
		if (errorTaskCount > 0) {
			contentText.append(context.getString(R.string.market_notify_error, errorTaskCount + ""));
		}
		if (finishedTaskCount > 0) {
			contentText.append(context.getString(R.string.market_notify_finished, finishedTaskCount + ""));
		}
		contentText.append(context.getString(R.string.market_notify_click_and_look));
		return contentText.toString();
	}
}
