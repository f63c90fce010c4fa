package com.telmemex.assistant.mobile.market.download;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.Logger;

public class DownloadNotifier {
   static MediaPlayer player;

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
            vibrate2(context);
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

   static void vibrate2(Context context) {
      Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(1000L);
   }
}
